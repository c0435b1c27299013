/*
 * Drives MainActivity's tabs, its link handling, its update prompt and several screens it leads
 * to, under Robolectric against the test back end. A link in an in-app WebView is followed by
 * taking the VIEW intent the activity starts, checking that it resolves to MainActivity, and
 * delivering it through the ActivityController as pause, newIntent, resume. nextOpened then
 * reports what the main screen launched, or null after about three seconds. The selected tab is
 * read from label colors: #FF6600 is selected and #333333 is not. The update test changes
 * backEnd.pages.versionCode and puts it back in a finally block.
 */
package com.evvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvino.activity.InspiritActivity;
import com.evvino.activity.LiveActivity;
import com.evvino.activity.LiveCourseActivity;
import com.evvino.activity.MainActivity;
import com.evvino.activity.MsgActivity;
import com.evvino.activity.NavActivity;
import com.evvino.activity.PurchaseActivity;
import com.evvino.activity.LoginActivity;
import com.evvino.lsp.LSP_Bok_List_Activity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

/** The main screen's tabs, the find tab, the update check, the app's links, and the screens they lead to. */
public class MainTabsTest extends AppTestBase
{
	/**
	 * Each link on the find page goes out and back through the main screen, and the main screen
	 * opens that link's target.
	 */
	@Test
	public void findTabsLinksOpenTheirTargetsThroughTheMainScreen() throws Exception
	{
		backEnd.store.addUser("13900130021", "secret21", "Reader21");
		// The intent that Steps.logIn returns is what the main screen is built from, so the user
		// is logged in from the start.
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
				Steps.logIn("13900130021", "secret21")).setup();
		MainActivity main = screen.get();
		// a new user's shelf is empty: the main screen turns to the library tab
		waitFor("the library tab", () -> color(main, R.id.tv_library) == Color.parseColor("#FF6600"));
		// Only one label has the selected color at a time, so the shelf label is back to grey.
		assertEquals(Color.parseColor("#333333"), color(main, R.id.tv_bookshelf));
		main.findViewById(R.id.btn_find).performClick();
		waitFor("the find tab", () -> main.findViewById(R.id.web_find) != null);
		assertEquals(Color.parseColor("#FF6600"), color(main, R.id.tv_find));
		assertEquals(Color.parseColor("#333333"), color(main, R.id.tv_library));
		WebView find = main.findViewById(R.id.web_find);
		// The find page lists five links in this order, one for each scheme the main screen
		// handles.
		assertEquals(Arrays.asList("yibaiyi-book://share/7", "yibaiyi-course://room/101", "yibaiyi-365://vip",
				"yibaiyi-inspirit://home", "yibaiyi-tab://4"), Steps.links(find));

		assertEquals(InspiritActivity.class.getName(), open(screen, find, "yibaiyi-inspirit://home").getComponent().getClassName());
		Intent vip = open(screen, find, "yibaiyi-365://vip");
		assertEquals(PurchaseActivity.class.getName(), vip.getComponent().getClassName());
		// The vip link opens PurchaseActivity with type 0; the default of -1 would show the extra
		// was missing.
		assertEquals(0, vip.getIntExtra("type", -1));
		Intent live = open(screen, find, "yibaiyi-course://room/101");
		assertEquals(LiveActivity.class.getName(), live.getComponent().getClassName());
		// The room number in the path, 101 here, becomes the roomId extra.
		assertEquals(101, live.getIntExtra("roomId", 0));
		// leaving the room comes back to the main screen, which stays
		screen.pause().resume();
		// A pause and resume with no new intent must not open anything again.
		assertEquals(null, nextOpened(main));
		assertEquals(LSP_Bok_List_Activity.class.getName(), open(screen, find, "yibaiyi-book://share/7").getComponent().getClassName());
		// The tab link starts no screen. Instead it selects tab 4, which the colors below show is
		// the library tab.
		assertEquals(null, open(screen, find, "yibaiyi-tab://4"));
		assertEquals(Color.parseColor("#FF6600"), color(main, R.id.tv_library));
		assertEquals(Color.parseColor("#333333"), color(main, R.id.tv_find));
		// links whose tab or room is no number, or names no tab, change nothing
		for (String link : Arrays.asList("yibaiyi-tab://9", "yibaiyi-tab://abc", "yibaiyi-course://room/abc"))
			screen.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link))).resume();
		// None of the three bad links opened a screen within nextOpened's three-second wait.
		assertEquals(null, nextOpened(main));
		main.findViewById(R.id.btn_find).performClick();
		// The tab buttons still work after the bad links.
		assertEquals(Color.parseColor("#FF6600"), color(main, R.id.tv_find));
	}

	@Test
	public void aCourseLinkOpensTheRoomOnceTheUserHasLoggedIn()
	{
		backEnd.store.addUser("13900130022", "secret22", "Reader22");
		// The app starts straight from a course link, as if the link came from outside, with no
		// user logged in.
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("yibaiyi-course://room/101"))).setup();
		MainActivity main = screen.get();
		// Without a login, the course link first sends the user to LoginActivity.
		waitFor("the login screen", () -> started(main) != null);
		Intent login = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// Steps.logIn answers the login screen and returns the intent that comes back to the main
		// screen. Delivering it below lets the pending room link go through.
		Intent back = Steps.logIn(login, "13900130022", "secret22");
		screen.pause().newIntent(back).resume();
		waitFor("the room", () -> started(main) != null);
		Intent live = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(LiveActivity.class.getName(), live.getComponent().getClassName());
		assertEquals(101, live.getIntExtra("roomId", 0));
		// back on the main screen, a link to a room the back end doesn't have is refused
		screen.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("yibaiyi-course://room/998"))).resume();
		// Room 998 does not exist on the back end, so the refusal arrives as a toast and no screen
		// opens.
		waitFor("the refusal", () -> "该课程暂时不支持Android客户端".equals(lastToast()));
		assertEquals(null, nextOpened(main));
	}

	@Test
	public void anOlderVersionIsOfferedTheUpdate()
	{
		// The back end reports version code 2, newer than the app's own, so launching the app
		// raises the update question.
		backEnd.pages.versionCode = 2;
		try
		{
			MainActivity main = launch(MainActivity.class, new Intent());
			waitFor("the update question", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
			View question = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
			// Shows the question text first, then the cancel and update buttons.
			assertEquals(Arrays.asList("发现新版本，更新会有好运~", "暂不更新", "立即更新"), texts(question));
			question.findViewById(R.id.btn_ok).performClick();
			Intent download = Shadows.shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, download.getAction());
			// Confirming opens the download address in a browser-style VIEW intent and shows the
			// progress text.
			assertEquals(Uri.parse("http://update.example/download/evvino.apk"), download.getData());
			assertEquals("正在玩命下载更新中，请稍候！", ((TextView) main.findViewById(R.id.content)).getText().toString());
		}
		finally
		{
			// Restored even when an assertion above fails.
			backEnd.pages.versionCode = 1;
		}
	}

	@Test
	public void inspiritPageHandsItsLinksToTheApp() throws Exception
	{
		InspiritActivity inspirit = launch(InspiritActivity.class, new Intent());
		WebView web = inspirit.findViewById(R.id.web_inspirit);
		List<String> links = Steps.links(web);
		// The inspirit page lists the same five app links as the find page, in a different order.
		assertEquals(Arrays.asList("yibaiyi-course://room/101", "yibaiyi-365://vip", "yibaiyi-inspirit://home", "yibaiyi-tab://4",
				"yibaiyi-book://share/7"), links);
		Steps.follow(web, "yibaiyi-book://share/7");
		Intent link = Shadows.shadowOf(inspirit).getNextStartedActivity();
		// resolveActivity checks the manifest: the link is not opened inside InspiritActivity, but
		// Android routes it to MainActivity.
		assertEquals(MainActivity.class.getName(), inspirit.getPackageManager().resolveActivity(link, 0).activityInfo.name);
		assertEquals("yibaiyi-book://share/7", link.getDataString());
		// After handing the link on, the inspirit screen closes itself.
		assertTrue(inspirit.isFinishing());
	}

	@Test
	public void msgActivityListsAChannelsNoticesNewestFirst()
	{
		// as the school tab (SchoolFragment) opens a channel of its notice list
		MsgActivity homework = launch(MsgActivity.class, new Intent().putExtra("ID", "1").putExtra("Title", "作业通知")
				.putExtra("Picture", "http://images.example/icons/channel1.png"));
		ListView list = homework.findViewById(R.id.info_list);
		waitFor("the notices", () -> list.getAdapter() != null);
		assertEquals("作业通知", ((TextView) homework.findViewById(R.id.label_title)).getText().toString());
		// Newest first: the notice of 2026-12-08 comes before the one of 2026-12-01.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(Arrays.asList("2026-12-08", "Ms Li", "Learn the words of Unit 2"), texts(list.getAdapter().getView(0, null, list)));
		assertEquals(Arrays.asList("2026-12-01", "Ms Li", "Read Unit 1 aloud three times"), texts(list.getAdapter().getView(1, null, list)));

		MsgActivity cls = launch(MsgActivity.class, new Intent().putExtra("ID", "2").putExtra("Title", "Mr Wang")
				.putExtra("Picture", "http://images.example/icons/channel2.png"));
		ListView notices = cls.findViewById(R.id.info_list);
		waitFor("the notices", () -> notices.getAdapter() != null);
		// The title shown is 班级通知, not the Title extra "Mr Wang", so channel 2's heading is not
		// taken from the intent.
		assertEquals("班级通知", ((TextView) cls.findViewById(R.id.label_title)).getText().toString());
		assertEquals(Arrays.asList("2026-12-05", "Mr Wang", "Class meeting on Friday"), texts(notices.getAdapter().getView(0, null, notices)));
	}

	@Test
	public void navPagesAreSwipedThroughAndLiveCourseShows()
	{
		NavActivity nav = launch(NavActivity.class, new Intent());
		View pages = nav.findViewById(R.id.relative_nav);
		// Each left swipe moves the background on one page, nav2 to nav3 to nav4.
		for (int page : new int[] { R.drawable.nav2, R.drawable.nav3, R.drawable.nav4 })
		{
			swipeLeft(nav);
			assertEquals(page, Shadows.shadowOf(pages.getBackground()).getCreatedFromResId());
		}
		// A swipe past the last page finishes the guide.
		swipeLeft(nav);
		assertTrue(nav.isFinishing());

		LiveCourseActivity course = launch(LiveCourseActivity.class, new Intent());
		assertEquals(Arrays.asList("直播课程"), texts(course.getWindow().getDecorView()));
	}

	/**
	 * Follows a link of a page in the app: the link goes out as a VIEW intent, which Android hands to the main
	 * screen (singleTask: onNewIntent, then onResume). Returns the screen the main screen opens, if any.
	 */
	private static Intent open(ActivityController<MainActivity> screen, WebView web, String href) throws Exception
	{
		MainActivity main = screen.get();
		Steps.follow(web, href);
		Intent link = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(href, link.getDataString());
		assertEquals(MainActivity.class.getName(), main.getPackageManager().resolveActivity(link, 0).activityInfo.name);
		// This mirrors how Android hands a link to a running singleTask activity: pause, then
		// onNewIntent, then resume.
		screen.pause().newIntent(link).resume();
		return nextOpened(main);
	}

	/** The screen the activity opens within a few seconds, or null. */
	private static Intent nextOpened(Activity a)
	{
		// This is a deadline three seconds ahead. Once it passes, the condition holds, so the wait
		// ends quietly and the method returns null instead of failing.
		long quiet = System.currentTimeMillis() + 3000;
		waitFor("a while", () -> started(a) != null || System.currentTimeMillis() > quiet);
		return Shadows.shadowOf(a).getNextStartedActivity();
	}

	private static int color(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getCurrentTextColor();
	}

	private static void swipeLeft(Activity a)
	{
		// A press at x=300 and a release at x=100 10 ms later make a 200-pixel move to the left.
		a.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0));
		a.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100, 100, 0));
	}
}
