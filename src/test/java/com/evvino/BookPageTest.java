/*
 * Drives a book's page against the running back end: each test registers a user under its own
 * phone number, reaches the page through bookPage, and then taps chapters, the shelf button, the
 * share menu or the purchase flow. bookPage chains BookShelfTest's helpers. It logs in through the
 * splash screen, opens the library tab, hands the WebView client a book link, and launches the
 * LSP_Bok_List_Activity intent that this produces. It then waits until every chapter row is laid
 * out, so tests can tap rows by index.
 */
package com.evvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.evvino.activity.BookDetailActivity;
import com.evvino.activity.LoginActivity;
import com.evvino.activity.MainActivity;
import com.evvino.activity.PurchaseActivity;
import com.evvino.activity.StudyActivity;
import com.evvino.application.App;
import com.evvino.lsp.LSP_Bok_List;
import com.evvino.lsp.LSP_Bok_List_Activity;

import org.junit.Test;
import org.robolectric.Shadows;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

/** A book's page: its list file, its chapters, studying one, sharing, buying; and BookDetailActivity. */
public class BookPageTest extends AppTestBase
{
	@Test
	public void chapterDownloadsAndOpensTheStudyScreenBookGoesOnTheShelfAndSharingOffersWeChat() throws Exception
	{
		// The returned id is what shelfOnBackEnd queries later, so the shelf check reads only this
		// user's shelf.
		int uid = backEnd.store.addUser("13900011041", "secret", "Reader").id;
		LSP_Bok_List_Activity page = bookPage("13900011041", "9");
		ListView chapters = page.findViewById(R.id.info_list);
		assertTrue(texts(chapters).containsAll(Arrays.asList("Story 1 A Walk", "Story 2 At the Market")));
		Button add = page.findViewById(R.id.btn_add);
		add.performClick();
		// The add is answered from another thread, so the test polls until the button's label
		// turns to 已收藏 instead of asserting at once.
		waitFor("the book on the shelf", () -> add.getText().toString().equals("已收藏"));
		// The string is List.toString of the shelf's ids, so "[9]" means exactly one book, id 9.
		assertEquals("[9]", BookShelfTest.shelfOnBackEnd(uid));

		// Passing row 0's view to performItemClick fires the list's item listener as a tap on the
		// first chapter would.
		chapters.performItemClick(chapters.getChildAt(0), 0, 0);
		BookShelfTest.opened(page, StudyActivity.class);
		// No wait here: by the time StudyActivity has been started, the chapter's audio is
		// expected in the app's files directory with a non-zero length.
		assertTrue(page.getFileStreamPath("b9u1.mp3").length() > 0);

		page.findViewById(R.id.img_share).performClick();
		// latestPopup returns the most recent popup, which is the share menu just opened, not the
		// earlier one.
		List<String> offered = texts(BookShelfTest.latestPopup().getContentView());
		assertTrue(offered.toString(), offered.containsAll(Arrays.asList("微信好友", "朋友圈")));
		// Nothing is asserted after this tap, so it only checks that choosing the WeChat friend
		// option does not throw.
		BookShelfTest.latestPopup().getContentView().findViewById(R.id.tv_share_wechat_friend).performClick();
	}

	@Test
	public void chapterThatMustBeBoughtOpensThePurchasePageWhichStaysUnpaidAndAsksALoggedOutUserToLogIn() throws Exception
	{
		backEnd.store.addUser("13900011042", "secret", "Buyer");
		LSP_Bok_List_Activity page = bookPage("13900011042", "9");
		ListView chapters = page.findViewById(R.id.info_list);
		// Row 1 is the second chapter, which this user has not bought; the page answers with a
		// toast and starts PurchaseActivity.
		chapters.performItemClick(chapters.getChildAt(1), 1, 1);
		// Robolectric only records started activities, so the recorded intent is launched by hand
		// to get a live PurchaseActivity.
		PurchaseActivity purchase = launch(PurchaseActivity.class, BookShelfTest.opened(page, PurchaseActivity.class));
		assertEquals("用户权限验证失败，请购买后使用", lastToast());
		assertEquals("购买课本", ((TextView) purchase.findViewById(R.id.tv_purchase_title)).getText().toString());

		WebView web = purchase.findViewById(R.id.web_purchase);
		// getFile keeps the path and query and drops scheme, host and port, so the check holds
		// wherever the page was served from.
		assertEquals("/pay/book.jsp?bookid=9", new URL(Shadows.shadowOf(web).getLastLoadedUrl()).getFile());
		String pay = Steps.links(web).stream().filter(link -> link.startsWith("yibaiyi-pay://")).findFirst().orElse(null);
		assertNotNull(pay);
		// A true result means the app handles the payment link itself rather than letting the
		// WebView load it.
		assertTrue(Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, pay));
		// The payment's answer arrives asynchronously and ends in a toast, so the test polls
		// lastToast.
		waitFor("the payment's answer", () -> "暂不支持微信支付".equals(lastToast()));

		// without the login in the WebView's store the licence service's login check knows no user
		CookieManager.getInstance().removeAllCookies(null);
		// The same chapter tapped again without cookies now leads to LoginActivity with needLogin
		// set, instead of the purchase page.
		chapters.performItemClick(chapters.getChildAt(1), 1, 1);
		assertTrue(BookShelfTest.opened(page, LoginActivity.class).getBooleanExtra("needLogin", false));
		assertEquals("需要用户登录后使用", lastToast());
	}

	@Test
	public void bookDetailShowsTheSameBookAndDownloadsATappedChapter() throws Exception
	{
		backEnd.store.addUser("13900011043", "secret", "Reader");
		bookPage("13900011043", "8");
		// bookPage runs first for its side effects, leaving the user logged in and book 8 loaded,
		// which LSP_Bok_List.Instance() is read for below.
		BookDetailActivity detail = launch(BookDetailActivity.class, new Intent().putExtra("ID", "8"));
		ListView chapters = detail.findViewById(R.id.info_list);
		// The title and the chapter adapter are waited for together, since either may show up
		// first.
		waitFor("the book and its chapters", () -> texts(detail.getWindow().getDecorView()).contains("English Reader 2")
				&& chapters.getAdapter() != null);
		List<String> shown = texts(detail.getWindow().getDecorView());
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Wang Fang", "四年级", "人教版 (8)", "Unit 1 Animals", "Unit 2 The Weather")));

		// with storage allowed, a tapped chapter is downloaded to where the app keeps chapters
		Shadows.shadowOf(detail.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The expected path is built with the app's own naming for the first chapter, and it must
		// not exist yet, so the wait below proves this tap downloaded it.
		File chapter = new File(App.app.GetContentPath(LSP_Bok_List.Instance().InfoContent[0].GetContentFileName()));
		assertFalse(chapter.exists());
		chapters.performItemClick(chapters.getChildAt(0), 0, 0);
		waitFor("the chapter's file", chapter::exists);
	}

	/** Logs the user in, follows the library tab's link to the book (its list file downloads), and opens the page it starts. */
	static LSP_Bok_List_Activity bookPage(String phone, String bookId) throws Exception
	{
		MainActivity main = BookShelfTest.loggedIn(phone, "secret");
		main.findViewById(R.id.btn_library).performClick();
		waitFor("the library tab", () -> BookShelfTest.shown(main, R.id.webView));
		WebView web = main.findViewById(R.id.webView);
		URL page = new URL(Shadows.shadowOf(web).getLastLoadedUrl());
		// The book link is resolved against the loaded page's URL, so it keeps the back end's host
		// and port; the WebView client reacts by starting the book page.
		Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new URL(page, "/m/app/book.jsp?androidbookid=" + bookId).toString());
		LSP_Bok_List_Activity book = launch(LSP_Bok_List_Activity.class, BookShelfTest.opened(main, LSP_Bok_List_Activity.class));
		ListView chapters = book.findViewById(R.id.info_list);
		// Waits until every adapter item has a row view, because callers tap rows through
		// getChildAt.
		waitFor("the chapters", () -> chapters.getAdapter() != null && chapters.getChildCount() == chapters.getAdapter().getCount());
		return book;
	}
}
