/*
 * Checks that MainActivity's library tab shows a WebView and that the WebView's client sorts its
 * links. Robolectric's WebView renders nothing, so the test fetches the page the WebView was last
 * told to load and resolves its hrefs against that page's URL. A link carrying version= is left to
 * the WebView, and the back button then shows. A link carrying androidbookid=8 is taken by the
 * client, which opens LSP_Bok_List_Activity with the book's data map and leaves a non-empty file
 * named 8.100e in the app's files.
 */
package com.evvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvino.activity.MainActivity;
import com.evvino.lsp.LSP_Bok_List_Activity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.net.URL;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The library tab of MainActivity: the back end's library page in a WebView, whose book links open the book. */
public class LibraryTabTest extends AppTestBase
{
	@Test
	public void libraryPageLoadsAndItsBookLinkOpensTheBook() throws Exception
	{
		// The grant comes before the launch, so the activity already holds storage permission when
		// it starts.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MainActivity main = launch(MainActivity.class, new Intent());
		main.findViewById(R.id.btn_library).performClick();
		waitFor("the library tab", () -> BookShelfTest.shown(main, R.id.webView));
		WebView web = main.findViewById(R.id.webView);

		// the WebView can't load pages under Robolectric: the test reads the page it was sent to, and follows its links
		URL page = new URL(Shadows.shadowOf(web).getLastLoadedUrl());
		String html = Steps.get(page);
		assertTrue(html, html.contains("English Reader 2"));
		WebViewClient client = Shadows.shadowOf(web).getWebViewClient();
		// Captures the whole href value, in group 1, of the first link whose target contains
		// version=.
		Matcher version = Pattern.compile("href=\"([^\"]*version=[^\"]*)\"").matcher(html);
		assertTrue(version.find());
		// False means the client lets the WebView load the link itself instead of handling it.
		assertFalse(client.shouldOverrideUrlLoading(web, new URL(page, version.group(1)).toString()));
		assertEquals(View.VISIBLE, main.findViewById(R.id.btn_back).getVisibility());

		// Only a link with androidbookid=8 matches; a relative href is resolved below with new
		// URL(page, href).
		Matcher book = Pattern.compile("href=\"([^\"]*androidbookid=8[^\"]*)\"").matcher(html);
		assertTrue(book.find());
		// True means the client took this link over, which is what starts the book screen checked
		// next.
		assertTrue(client.shouldOverrideUrlLoading(web, new URL(page, book.group(1)).toString()));
		Intent opened = BookShelfTest.opened(main, LSP_Bok_List_Activity.class);
		HashMap<?, ?> data = (HashMap<?, ?>) opened.getSerializableExtra("data");
		assertEquals("English Reader 2", data.get("Name"));
		// getFileStreamPath points into the app's files directory, and length() is 0 for a missing
		// file, so this checks the book file exists and has content.
		assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("8.100e").length() > 0);
	}
}
