/*
 * Tests MainActivity's shelf tab against the running back end and provides helpers that the other
 * test classes reuse. loggedIn stores a login in the "user.data" preferences before building
 * SplashActivity, so the splash logs in for real and the MainActivity intent it starts follows
 * that login. opened drains the recorded started intents until one for the wanted class turns up.
 * Each shelf change is checked both on screen, through the grid, and on the server, through
 * shelfOnBackEnd.
 */
package com.evvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.evvino.activity.MainActivity;
import com.evvino.activity.SplashActivity;
import com.evvino.application.App;
import com.evvino.lsp.LSP_Bok_List_Activity;
import com.evvino.zxing.activity.QRCodeScanActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/** The book shelf tab of MainActivity: the user's books, adding by a scanned code, removing, the "+" menu. */
public class BookShelfTest extends AppTestBase
{
	@Test
	public void menuOpensLibraryAndScannerAndAScannedBookGoesOnTheShelfOpensAndIsRemoved() throws Exception
	{
		// The id is kept so shelfOnBackEnd can read this user's shelf later.
		int uid = backEnd.store.addUser("13900011001", "secret", "Shelf").id;
		MainActivity main = loggedIn("13900011001", "secret");
		GridView grid = main.findViewById(R.id.info_list);
		// an empty shelf sends the user to the library tab first
		waitFor("the library tab", () -> shown(main, R.id.library_title));
		main.findViewById(R.id.btn_bookshelf).performClick();
		// An empty shelf still has one adapter item, so a count of 1 here and in the later wait
		// means no books; the tip text must also be laid out.
		waitFor("the empty shelf", () -> grid.isShown() && grid.getAdapter().getCount() == 1
				&& !texts(main.findViewById(R.id.tv_tip)).isEmpty());
		assertTrue(texts(main.findViewById(R.id.tv_tip)).get(0).startsWith("您的书架还是空的"));
		main.findViewById(R.id.btn_add).performClick();
		// The "+" menu is a PopupWindow; its library entry must switch back to the library tab.
		latestPopup().getContentView().findViewById(R.id.tv_menu_library).performClick();
		waitFor("the library tab", () -> shown(main, R.id.library_title));
		main.findViewById(R.id.btn_bookshelf).performClick();

		ShadowActivity.IntentForResult scan = scan(main);
		assertEquals(QRCodeScanActivity.class.getName(), scan.intent.getComponent().getClassName());
		// The scanner is never run: its result is delivered directly, carrying "book/7" in the
		// "QResult" extra.
		Shadows.shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("QResult", "book/7"));
		Intent book = opened(main, LSP_Bok_List_Activity.class);
		// The book page gets the book as a HashMap in the "data" extra, whose "ID" names the book.
		assertEquals("7", ((HashMap<?, ?>) book.getSerializableExtra("data")).get("ID"));
		assertEquals("[7]", shelfOnBackEnd(uid));
		assertTrue(texts(grid).contains("English Reader 1_a"));
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertEquals("7", ((HashMap<?, ?>) opened(main, LSP_Bok_List_Activity.class).getSerializableExtra("data")).get("ID"));

		// Calls the grid's item long-click listener directly to bring up the delete popup for the
		// first book.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		latestPopup().getContentView().findViewById(R.id.tv_pop_delete).performClick();
		// Back to one item means the book is gone from the grid; the next line checks that the
		// server agrees.
		waitFor("the emptied shelf", () -> grid.getAdapter().getCount() == 1);
		assertEquals("[]", shelfOnBackEnd(uid));
	}

	@Test
	public void visitorOpeningASharedBookGetsTheDefaultBook()
	{
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// No login is stored in this test, so MainActivity handles the shared-book link as a
		// visitor.
		MainActivity main = launch(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("yibaiyi-book://share/8")));
		Intent book = opened(main, LSP_Bok_List_Activity.class);
		LSP_Bok_List_Activity page = launch(LSP_Bok_List_Activity.class, book);
		waitFor("the chapters", () -> page.adapter != null);
		List<String> shown = texts(page.getWindow().getDecorView());
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("English Reader 2", "Wang Fang", "Unit 1 Animals", "Unit 2 The Weather")));
		// The visitor's page ends with the toast about the first chapter being free to read.
		assertEquals("第一章节免费阅读", lastToast());
	}

	/** Logs in as SplashActivity does with the saved login, and opens the main screen it starts. */
	static MainActivity loggedIn(String phone, String password)
	{
		App app = (App) RuntimeEnvironment.getApplication();
		// commit rather than apply, so the login is written before SplashActivity reads it.
		app.getSharedPreferences("user.data", 0).edit().putString("UserName", phone).putString("Password", password).commit();
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// setup runs the splash through create, start and resume at once, so the preferences and
		// permission must be in place first.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = opened(splash, MainActivity.class);
		return launch(MainActivity.class, next);
	}

	/** Waits until the activity starts one of the given type, and returns its intent. */
	static Intent opened(Activity from, Class<?> type)
	{
		// A one-element array lets the lambda hand back the intent it found.
		Intent[] found = new Intent[1];
		waitFor(type.getSimpleName(), () -> {
			// getNextStartedActivity removes each intent it returns, so intents for other classes
			// are consumed and dropped here; a later opened call will not see them.
			Intent i = Shadows.shadowOf(from).getNextStartedActivity();
			// Intents without a component are skipped along with those naming another class.
			while (i != null && (i.getComponent() == null || !i.getComponent().getClassName().equals(type.getName())))
				i = Shadows.shadowOf(from).getNextStartedActivity();
			found[0] = i;
			return i != null;
		});
		return found[0];
	}

	/** Opens the shelf's "+" menu and picks the scanner; returns the scan it asked for. */
	static ShadowActivity.IntentForResult scan(MainActivity main)
	{
		main.findViewById(R.id.btn_add).performClick();
		latestPopup().getContentView().findViewById(R.id.tv_menu_scan).performClick();
		// Takes the most recent start-for-result, which here is the scanner's.
		return Shadows.shadowOf(main).getNextStartedActivityForResult();
	}

	/** Whether the activity shows the view (a fragment's views come once the fragment is added). */
	static boolean shown(Activity activity, int id)
	{
		// findViewById gives null until a fragment's views are added; isShown also needs the view
		// and each ancestor to be visible.
		return activity.findViewById(id) != null && activity.findViewById(id).isShown();
	}

	static PopupWindow latestPopup()
	{
		// Reads from the application's shadow, so popups from any activity count.
		return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** The ids of the books on the user's shelf as the back end lists them (book.jsp flag 1). */
	static String shelfOnBackEnd(int uid) throws Exception
	{
		try (InputStream in = new URL("http://mobile.bookshelf.example/mobile/interface/book.jsp?act=category&flag=1&id=" + uid).openStream())
		{
			JSONObject shelf = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			List<String> ids = new ArrayList<>();
			// A reply without "data" gives an empty list; each book adds its "ID" string.
			for (int i = 0; shelf.has("data") && i < shelf.getJSONArray("data").length(); i++)
				ids.add(shelf.getJSONArray("data").getJSONObject(i).getString("ID"));
			// For example, one book with id 7 yields "[7]".
			return ids.toString();
		}
	}
}
