package com.evvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvino.activity.LoginActivity;
import com.evvino.activity.RankActivity;
import com.evvino.activity.StudyActivity;
import com.evvino.application.App;
import com.evvino.common.Book;
import com.evvino.fragment.PlayerFragment;
import com.evvino.lsp.LSP_Bok_Content_View;
import com.evvino.lsp.LSP_Bok_List_Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/** The study jobs, a chapter opened from its book page. */
public class StudyTest extends AppTestBase
{
	private static int users = 0;
	private int uid;

	/** Like waitFor, but lets the clock run along with real time, so delayed messages and animations come due. */
	static void run(String what, BooleanSupplier condition)
	{
		long deadline = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("timed out waiting for " + what);
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	static void pass(long ms)
	{
		long until = SystemClock.uptimeMillis() + ms;
		run(ms + " ms", () -> SystemClock.uptimeMillis() >= until);
	}

	/** A new user, logged in through the login screen. */
	private void login()
	{
		String phone = String.format("139100%05d", ++users);
		uid = backEnd.store.addUser(phone, "secret1", "Reader " + users).id;
		LoginActivity login = launch(LoginActivity.class, new Intent());
		((EditText) login.findViewById(R.id.edit_usr)).setText(phone);
		((EditText) login.findViewById(R.id.edit_pwd)).setText("secret1");
		login.findViewById(R.id.btn_log).performClick();
		waitFor("login", () -> started(login) != null);
		Shadows.shadowOf(login).getNextStartedActivity();
	}

	/** Opens a book's page (its list file fetched as the shelf does) and a chapter on it; the study screen it starts. */
	private ActivityController<StudyActivity> openChapter(String bookId, int chapter)
	{
		HashMap<String, String> map = new HashMap<>();
		map.put("ID", bookId);
		map.put("Name", "Book " + bookId);
		map.put("Picture", bookId + ".jpg");
		map.put("Author", "");
		map.put("Grade", "");
		map.put("Style", "");
		map.put("download", "http://File.vendor.example/Vendor_ForProduct/VendorListFile/" + bookId + ".100e");
		map.put("save", App.app.GetMuLuPath(bookId));
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		boolean[] fetched = new boolean[1];
		Book book = new Book(host, new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				fetched[0] |= msg.what == 1000;
			}
		});
		book.StartDownload(map);
		waitFor("the list file", () -> fetched[0]);
		book.OnBookDetail(map);
		LSP_Bok_List_Activity page = launch(LSP_Bok_List_Activity.class, Shadows.shadowOf(host).getNextStartedActivity());
		ListView chapters = (ListView) page.findViewById(R.id.info_list);
		waitFor("the chapters", () -> chapters.getAdapter() != null && chapters.getAdapter().getCount() > chapter);
		chapters.performItemClick(null, chapter, 0);
		waitFor("the study screen", () -> started(page) != null);
		Intent study = Shadows.shadowOf(page).getNextStartedActivity();
		assertEquals(StudyActivity.class.getName(), study.getComponent().getClassName());
		return Robolectric.buildActivity(StudyActivity.class, study).setup();
	}

	static PlayerFragment player(StudyActivity study)
	{
		return (PlayerFragment) study.getSupportFragmentManager().findFragmentByTag(PlayerFragment.class.getName());
	}

	/** The texts a view draws, each with its colour. */
	static List<String> drawn(View v)
	{
		Canvas canvas = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
		v.draw(canvas);
		ShadowCanvas drawn = Shadows.shadowOf(canvas);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < drawn.getTextHistoryCount(); i++)
			out.add(drawn.getDrawnTextEvent(i).text + "#" + Integer.toHexString(drawn.getDrawnTextEvent(i).paint.getColor()));
		return out;
	}

	/** The one sentence not drawn plain black (the one playing), or -1. */
	static int playing(View page, String[] sentences)
	{
		List<String> drawn = drawn(page);
		int playing = -1;
		for (int i = 0; i < sentences.length; i++)
			if (!drawn.contains(sentences[i] + "#ff000000"))
			{
				if (playing >= 0)
					return -1;
				playing = i;
			}
		return playing;
	}

	/**
	 * The microphone hears what the speaker says at each recording: here the sentence being followed, read as its own
	 * clip (clip + sentence number), decoded and at the recorder's rate.
	 */
	static void speaker(LSP_Bok_Content_View page, String clip)
	{
		Map<Object, ShadowAudioRecord.AudioRecordSource> mics = new HashMap<>();
		ShadowAudioRecord.setSourceProvider(record -> mics.computeIfAbsent(record,
				r -> saying(decode(new File("stubs/server/data/audio/" + clip + page.getCurrentSentenceId() + ".mp3")))));
	}

	/** A microphone source: 0.2 s of silence, the samples, then silence. */
	static ShadowAudioRecord.AudioRecordSource saying(short[] pcm)
	{
		int[] at = { -4410 };
		return new ShadowAudioRecord.AudioRecordSource()
		{
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking)
			{
				for (int i = 0; i < size; i++, at[0]++)
					data[offset + i] = at[0] >= 0 && at[0] < pcm.length ? pcm[at[0]] : 0;
				return size;
			}
		};
	}

	/** A 44.1 kHz MP3 clip decoded to 22.05 kHz samples, the rate of the app's recorder. */
	static short[] decode(File mp3)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = new FileInputStream(mp3))
		{
			Bitstream bits = new Bitstream(in);
			Decoder decoder = new Decoder();
			Header frame;
			while ((frame = bits.readFrame()) != null)
			{
				SampleBuffer b = (SampleBuffer) decoder.decodeFrame(frame, bits);
				int step = 2 * b.getChannelCount();
				for (int i = 0; i + step <= b.getBufferLength(); i += step)
				{
					out.write(b.getBuffer()[i]);
					out.write(b.getBuffer()[i] >> 8);
				}
				bits.closeFrame();
			}
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
		ShortBuffer samples = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
		short[] pcm = new short[samples.remaining()];
		samples.get(pcm);
		return pcm;
	}

	/**
	 * Follow-reads the chapter on the study screen (测评, 开始) until its score is submitted and the rank screen opens;
	 * the word colours and the score picture each sentence showed, by sentence.
	 */
	static Map<String, String> followRead(StudyActivity study)
	{
		Shadows.shadowOf(study.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// the prompt before each recording: Robolectric's player needs to know how long a sound is
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		study.findViewById(R.id.btn_repeat).performClick();
		study.findViewById(R.id.btn_read_study_start).performClick();
		TextView sentence = (TextView) study.findViewById(R.id.tv_player_read_sentence);
		ImageView score = (ImageView) study.findViewById(R.id.img_sentence_score);
		Map<String, String> shown = new LinkedHashMap<>();
		run("the chapter's score submitted", () -> {
			if (sentence.getText() instanceof Spanned && score.getVisibility() == View.VISIBLE)
			{
				StringBuilder colours = new StringBuilder();
				for (ForegroundColorSpan span : ((Spanned) sentence.getText()).getSpans(0, sentence.length(), ForegroundColorSpan.class))
					colours.append(span.getForegroundColor() == Color.GREEN ? 'G' : span.getForegroundColor() == Color.BLUE ? 'B' : 'R');
				String picture = study.getResources().getResourceEntryName(Shadows.shadowOf(score.getDrawable()).getCreatedFromResId());
				shown.put(sentence.getText().toString(), colours + " " + picture.substring(picture.lastIndexOf('_') + 1));
			}
			return started(study) != null;
		});
		return shown;
	}

	/** The back end's study seconds of this month for the user (the school tab's figure). */
	private long studied() throws Exception
	{
		String page = new String(new URL("http://api.eduapp.example/mobile/interface/notice.jsp?act=category&flag=1&uid=" + uid)
				.openStream().readAllBytes(), StandardCharsets.UTF_8);
		return new JSONObject(page).getLong("time");
	}

	@Test
	public void followReading() throws Exception
	{
		login();
		ActivityController<StudyActivity> screen = openChapter("7", 0);
		StudyActivity study = screen.get();
		long opened = System.currentTimeMillis();
		LSP_Bok_Content_View page = player(study).getContent_View();
		String[] sentences = { "Hello, I am Tom.", "Nice to meet you.", "How are you today?" };
		assertEquals(Arrays.asList("Hello, I am Tom.#ff000000", "Nice to meet you.#ff000000", "How are you today?#ff000000"),
				drawn(page));

		pass(1500);
		study.findViewById(R.id.layout_play).performClick();
		List<Integer> played = new ArrayList<>();
		run("the chapter played through", () -> {
			int p = playing(page, sentences);
			if (p >= 0 && (played.isEmpty() || played.get(played.size() - 1) != p))
				played.add(p);
			return played.size() == 3;
		});
		assertEquals(Arrays.asList(0, 1, 2), played);
		study.findViewById(R.id.layout_stop).performClick();

		speaker(page, "s701_");
		Map<String, String> shown = followRead(study);
		assertEquals(Arrays.asList(sentences), new ArrayList<>(shown.keySet()));
		int sum = 0;
		for (String s : sentences)
		{
			// a colour for each word, and the sentence's score: a good reading, as it is the sentence's own audio
			String[] colours = shown.get(s).split(" ");
			assertEquals(s.split(" ").length, colours[0].length());
			assertTrue(shown.toString(), Integer.parseInt(colours[1]) >= 80);
			sum += Integer.parseInt(colours[1]);
		}
		File[] wavs = new File(Environment.getExternalStorageDirectory(), "ebeaudio").listFiles();
		assertEquals(3, wavs.length);
		for (File wav : wavs)
			assertEquals("RIFF", new String(Files.readAllBytes(wav.toPath()), 0, 4, StandardCharsets.ISO_8859_1));
		Intent next = Shadows.shadowOf(study).getNextStartedActivity();
		assertEquals(RankActivity.class.getName(), next.getComponent().getClassName());
		RankActivity rank = launch(RankActivity.class, next);
		TextView mine = (TextView) rank.findViewById(R.id.tv_rank_score);
		waitFor("my score", () -> mine.length() > 0);
		assertEquals(String.valueOf(sum / 3), mine.getText().toString());

		// leaving after a minute on the screen (the app's own clock is the real one)
		long before = studied();
		run("a minute of study", () -> System.currentTimeMillis() - opened > 61000);
		study.findViewById(R.id.btn_back).performClick();
		assertTrue(study.isFinishing());
		screen.pause();
		waitFor("the study time reported", () -> {
			try
			{
				return studied() > before;
			}
			catch (Exception e)
			{
				throw new AssertionError(e);
			}
		});
	}
}
