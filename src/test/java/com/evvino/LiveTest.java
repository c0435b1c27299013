package com.evvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvino.activity.LiveActivity;
import com.evvino.activity.MainActivity;
import com.evvino.live.code.Audio_PlayBack;
import com.evvino.live.code.VideoAudioDecoder;
import com.evvino.live.tool.ArrayReader;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The live class: the course list (LiveCourseFragment in MainActivity) and the classroom (LiveActivity). */
public class LiveTest extends AppTestBase
{
	@After
	public void releaseDevices()
	{
		ShadowAudioRecord.clearSource();
		ShadowCamera.clearCameraInfo();
	}

	@Test
	public void courseListEntersClassroom()
	{
		Steps.logIn(backEnd.store.addUser("13914000001", "pass14", "Xiao Ming").phone, "pass14");
		MainActivity main = launch(MainActivity.class, new Intent());
		ListView courses = showCourses(main);
		List<String> shown = texts(courses);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Unit 1 Hello", "老师：李老师", "2026-12-20 19:00",
				"课时：45", "Unit 2 My School", "2026-12-22 19:00")));

		// on mobile data (Robolectric's default network) the Wi-Fi notice asks first
		enter(courses, 0);
		Dialog notice = ShadowDialog.getLatestDialog();
		assertTrue(notice.isShowing());
		assertTrue(texts(notice.getWindow().getDecorView()).contains(
				"当前不是WiFi网络，观看直播会消耗流量，是否继续？"));
		notice.findViewById(R.id.tv_dialog_livecourse_ok).performClick();
		assertFalse(notice.isShowing());
		waitFor("the classroom", () -> started(main) != null);
		assertClassroom(started(main), 101, "李老师", "Unit 1 Hello");
	}

	@Test
	public void enteringAClassChecksNetworkAndLogin()
	{
		MainActivity main = launch(MainActivity.class, new Intent());
		ListView courses = showCourses(main);

		network(main, null);
		enter(courses, 1);
		assertEquals("手机暂时没网络", lastToast());

		network(main, ConnectivityManager.TYPE_MOBILE);
		enter(courses, 1);
		Dialog notice = ShadowDialog.getLatestDialog();
		notice.findViewById(R.id.tv_dialog_livecourse_no).performClick();
		assertFalse(notice.isShowing());
		// going on over mobile data still needs a login
		enter(courses, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_livecourse_ok).performClick();
		assertEquals("请登录后再进入教室", lastToast());

		network(main, ConnectivityManager.TYPE_WIFI);
		enter(courses, 1);
		assertEquals("请登录后再进入教室", lastToast());
		ShadowLooper.idleMainLooper();
		assertNull(started(main));

		// logged in on Wi-Fi: the room's information is asked for first, then the classroom opens
		Steps.logIn(backEnd.store.addUser("13914000003", "pass14", "").phone, "pass14");
		enter(courses, 1);
		waitFor("the classroom", () -> started(main) != null);
		assertClassroom(started(main), 102, "李老师", "Unit 2 My School");
	}

	@Test
	public void classroom() throws Exception
	{
		int me = backEnd.store.addUser("13914000002", "pass14", "Xiao Hong").id;
		Steps.logIn("13914000002", "pass14");
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		ShadowAudioRecord.setSource(new Microphone());
		LiveActivity room = launch(LiveActivity.class, new Intent().putExtra("roomId", 101).putExtra("teacher", "李老师")
				.putExtra("name", "Unit 1 Hello"));
		List<Thread> running = null;
		try
		{
			// the room joins: the teacher's welcome in the chat, the teacher's picture and voice on the teacher's slot
			assertEquals("李老师-Unit 1 Hello", ((TextView) room.findViewById(R.id.tv_live_title)).getText().toString());
			ListView chat = room.findViewById(R.id.lv_live_msg);
			waitFor("the welcome", () -> chat.getCount() > 0);
			assertEquals(Arrays.asList("李老师：", "Hello everyone! 欢迎来到直播课。"),
					texts(chat.getAdapter().getView(0, null, chat)));
			ImageView teacherSound = room.findViewById(R.id.img_live_sound_teacher);
			waitFor("the teacher's picture and voice", () -> VideoAudioDecoder.findCoderBitmap(1) != null
					&& Shadows.shadowOf(teacherSound.getDrawable()).getCreatedFromResId() != R.drawable.img_sound_off
					&& VideoAudioDecoder.getDb_T() > 0);
			assertEquals(0xFF4A6FA5, VideoAudioDecoder.findCoderBitmap(1).getPixel(5, 5));

			// the courseware, tapped, takes the big place
			View courseware = room.findViewById(R.id.img_live_ppt), board = room.findViewById(R.id.img_live_ppt_teacher);
			touch(courseware, MotionEvent.ACTION_DOWN, 20, 20);
			touch(courseware, MotionEvent.ACTION_UP, 20, 20);
			assertEquals(View.VISIBLE, board.getVisibility());
			ticking("the board's layout", () -> board.getWidth() > 0);

			TextView hand = room.findViewById(R.id.tv_live_handup), stage = room.findViewById(R.id.tv_live_up);
			hand.performClick();
			assertEquals("取消举手", hand.getText().toString());
			waitFor("the hand up", () -> backEnd.live.handUp(101, me));
			hand.performClick();
			assertEquals("举手", hand.getText().toString());
			waitFor("the hand down", () -> !backEnd.live.handUp(101, me));

			// on stage: the camera and the microphone go up to the room, which relays them on the student slot's stream
			stage.performClick();
			waitFor("the stage", () -> stage.getText().equals("下台"));
			assertFalse(hand.isClickable());
			byte[] picture = new byte[320 * 240 * 3 / 2];
			Arrays.fill(picture, 0, 320 * 240, (byte) 200);
			Arrays.fill(picture, 320 * 240, picture.length, (byte) 128);
			Camera camera = camera(room);
			assertTrue(Shadows.shadowOf(camera).isPreviewing());
			ticking("the relayed picture and voice", () -> {
				Shadows.shadowOf(camera).invokePreviewCallback(picture.clone());
				Bitmap relayed = VideoAudioDecoder.findCoderBitmap(2);
				return relayed != null && relayed.getPixel(5, 5) == 0xFFC8C8C8 && VideoAudioDecoder.getDb_S() > 0;
			});

			// a stroke on the board comes back from the room in the student's blue
			float scale = board.getWidth() / 636f;
			drawing(board);
			float[][] stroke = { { 40, 40 }, { 80, 60 }, { 120, 90 }, { 150, 100 } };
			touch(board, MotionEvent.ACTION_DOWN, stroke[0][0], stroke[0][1]);
			touch(board, MotionEvent.ACTION_MOVE, stroke[1][0], stroke[1][1]);
			touch(board, MotionEvent.ACTION_MOVE, stroke[2][0], stroke[2][1]);
			touch(board, MotionEvent.ACTION_UP, stroke[3][0], stroke[3][1]);
			// in the page's own pixels; the pen-down point starts the path
			List<ShadowPath.Point> expected = new ArrayList<>();
			expected.add(new ShadowPath.Point((int) (stroke[0][0] / scale), (int) (stroke[0][1] / scale),
					ShadowPath.Point.Type.MOVE_TO));
			for (float[] p : stroke)
				expected.add(new ShadowPath.Point((int) (p[0] / scale), (int) (p[1] / scale), ShadowPath.Point.Type.LINE_TO));
			ticking("the stroke", () -> bluePaths(drawing(board)).equals("[" + expected + "]"));

			stage.performClick();
			waitFor("off the stage", () -> stage.getText().equals("上台"));
			assertTrue(Shadows.shadowOf(camera).isReleased());
			assertTrue(hand.isClickable());
		}
		finally
		{
			running = liveThreads();
			room.findViewById(R.id.img_live_back).performClick();
		}
		assertLeft(room, running);
	}

	@Test
	public void bookClassroomShowsTheChapter()
	{
		Steps.logIn(backEnd.store.addUser("13914000004", "pass14", "Xiao Bai").phone, "pass14");
		LiveActivity room = launch(LiveActivity.class, new Intent().putExtra("roomId", 102).putExtra("teacher", "李老师")
				.putExtra("name", "Unit 2 My School"));
		// the room shows its chapter's book page: the book file is fetched, then drawn in the courseware's place
		View book = room.findViewById(R.id.book_live);
		ticking("the book page", () -> book.getVisibility() == View.VISIBLE && texts(drawing(book)).equals(
				Arrays.asList("This is my school.", "I like my teacher.", "We read books in the classroom.")));
		List<Thread> running = liveThreads();
		room.findViewById(R.id.img_live_back).performClick();
		assertLeft(room, running);
	}

	/** A stroke point's time (a TDateTime on the wire) comes back as it was, however long it travels. */
	@Test
	public void pointTimeSurvivesTheTrip() throws Exception
	{
		long drawn = System.currentTimeMillis();
		byte[] wire = new byte[8];
		ArrayReader.saveDoubleDateToBytes(wire, drawn, 0);
		Thread.sleep(500);
		long back = ArrayReader.loadDoubleDateForBytes(wire, 0);
		assertTrue(drawn + " came back as " + back, Math.abs(back - drawn) <= 1);
	}

	private static ListView showCourses(MainActivity main)
	{
		main.findViewById(R.id.btn_live).performClick();
		waitFor("the course list", () -> main.findViewById(R.id.lv_livefragment_course) != null
				&& ((ListView) main.findViewById(R.id.lv_livefragment_course)).getCount() == 2);
		return main.findViewById(R.id.lv_livefragment_course);
	}

	private static void enter(ListView courses, int position)
	{
		courses.performItemClick(courses.getChildAt(position), position, position);
		ShadowLooper.idleMainLooper();
	}

	private static void assertClassroom(Intent intent, int roomId, String teacher, String name)
	{
		assertEquals(LiveActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(roomId, intent.getIntExtra("roomId", 0));
		assertEquals(teacher, intent.getStringExtra("teacher"));
		assertEquals(name, intent.getStringExtra("name"));
	}

	/** The active network: none, or connected mobile data or Wi-Fi. */
	private static void network(Activity a, Integer type)
	{
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		Shadows.shadowOf(cm).setActiveNetworkInfo(type == null ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** The classroom's camera (the test stands in for its hardware, feeding the preview). */
	private static Camera camera(LiveActivity room) throws Exception
	{
		return (Camera) field(field(room, "mmCamera"), "camera");
	}

	private static Object field(Object o, String name) throws Exception
	{
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Like waitFor, but the main looper's clock runs too (the board replays strokes on a 20 ms timer). */
	private static void ticking(String what, BooleanSupplier condition)
	{
		waitFor(what, () -> {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			return condition.getAsBoolean();
		});
	}

	private static void touch(View v, int action, float x, float y)
	{
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** Draws a view as the screen would; Robolectric's canvas keeps what was drawn. */
	private static ShadowLegacyCanvas drawing(View v)
	{
		Canvas canvas = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
		v.draw(canvas);
		return Shadow.extract(canvas);
	}

	private static List<String> texts(ShadowLegacyCanvas drawing)
	{
		List<String> out = new ArrayList<>();
		for (int i = 0; i < drawing.getTextHistoryCount(); i++)
			out.add(drawing.getDrawnTextEvent(i).text);
		return out;
	}

	/** The points of each blue path (the student's board) drawn. */
	private static String bluePaths(ShadowLegacyCanvas drawing)
	{
		List<String> paths = new ArrayList<>();
		for (int i = 0; i < drawing.getPathPaintHistoryCount(); i++)
			if (drawing.getDrawnPathPaint(i).getColor() == Color.BLUE)
				paths.add(((ShadowPath) Shadow.extract(drawing.getDrawnPath(i))).getPoints().toString());
		return paths.toString();
	}

	/**
	 * Left by its back button, the classroom closes: its streams close and every thread of the class that ran before
	 * ends. A player started after leaving is allowed for: exitClassRoom disconnects the streams before it closes the
	 * decoders, so a stream thread still finishing a chunk it read can hand over one more audio frame, and
	 * VideoAudioDecoder.decodAudioFrame then starts a new Audio_PlayBack for it.
	 */
	private static void assertLeft(LiveActivity room, List<Thread> running)
	{
		assertTrue(room.isFinishing());
		try
		{
			waitFor("the classroom's threads to end", () -> liveThreads().stream().allMatch(t -> !running.contains(t)
					&& t.getClass().getName().equals(Audio_PlayBack.class.getName() + "$AudioDecodeThread")));
		}
		catch (AssertionError e)
		{
			List<String> left = new ArrayList<>();
			for (Thread t : liveThreads())
				left.add(t.getClass().getName() + " at " + Arrays.toString(t.getStackTrace()));
			throw new AssertionError("still running: " + left, e);
		}
	}

	/** The classroom's threads still running (the streams, the uploader, recording, playback, stroke upload). */
	private static List<Thread> liveThreads()
	{
		List<Thread> out = new ArrayList<>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.isAlive() && t.getClass().getName().matches("com\\.evvino\\.(live\\.|ui\\.PPTView).*"))
				out.add(t);
		return out;
	}

	/** A microphone hearing a steady tone, read at the pace it records. */
	private static class Microphone implements ShadowAudioRecord.AudioRecordSource
	{
		@Override
		public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking)
		{
			try
			{
				Thread.sleep(sizeInBytes * 1000L / (2 * 44100));
			}
			catch (InterruptedException e)
			{
				return 0;
			}
			for (int i = 0; i + 1 < sizeInBytes; i += 2)
			{
				short v = (short) (8000 * Math.sin(i * Math.PI / 100));
				audioData[offsetInBytes + i] = (byte) v;
				audioData[offsetInBytes + i + 1] = (byte) (v >> 8);
			}
			return sizeInBytes;
		}
	}
}
