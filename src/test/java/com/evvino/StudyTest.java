/*
 * Robolectric tests of the study screen, run against the test back end in backEnd. Each test first
 * calls login(), which adds a fresh user and signs in through the login screen. openChapter then
 * fetches a book's list file through Book, opens the book page, taps a chapter and builds the
 * StudyActivity it starts. Each such screen goes into players, and closePlayers finishes them
 * after the test. run and pass move the main looper along with wall-clock time, and opened
 * collects the screen an activity started. drawn and playing read canvas text to see which
 * sentence is highlighted, while speaker, saying and decode feed decoded MP3 samples to the
 * recorder so follow-reading gets scored.
 */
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

import com.evvino.activity.LeadSettingActivity;
import com.evvino.activity.LoginActivity;
import com.evvino.activity.RankActivity;
import com.evvino.activity.ReportActivity;
import com.evvino.activity.StudyActivity;
import com.evvino.activity.WordEmptyActivity;
import com.evvino.activity.WordScoreActivity;
import com.evvino.application.App;
import com.evvino.common.Book;
import com.evvino.fragment.PlayerFragment;
import com.evvino.fragment.RankStudyFragment;
import com.evvino.lsp.LSP_Bok_Content_View;
import com.evvino.lsp.LSP_Bok_List_Activity;
import com.evvino.lsp.LSP_Player_Activity;

import org.junit.After;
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
import java.util.Collections;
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
	/**
	 * Static, so it keeps counting across test methods in one run; it makes each login's phone
	 * number and reader name unique (1 gives phone 13579240001 and "Reader 1").
	 */
	private static int users = 0;
	/**
	 * Back-end id of the user last made by login(); studied() reads its stored seconds, and
	 * reportAndRanking copies it before the next login replaces it.
	 */
	private int uid;
	/** the screens that play a chapter, closed after each test (their timers would go on driving the shared player) */
	private final List<Activity> players = new ArrayList<>();

	/**
	 * Runs after every test so no chapter screen from one test keeps ticking into the next.
	 */
	@After
	public void closePlayers()
	{
		for (Activity a : players)
			if (!a.isFinishing())
				a.finish();
	}

	/** Like waitFor, but lets the clock run along with real time, so delayed messages and animations come due. */
	static void run(String what, BooleanSupplier condition)
	{
		// A fixed 60 s of wall time, however far the looper clock has moved.
		long deadline = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("timed out waiting for " + what);
			// Each step moves the looper clock 20 ms and sleeps 20 ms, so simulated and real time
			// advance together for code that reads either clock.
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				// Wrapped so run keeps no checked exception and callers can pass it lambdas
				// freely.
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Waits until the looper's uptime has moved by ms; since each run step adds 20 ms, pass(1500)
	 * takes about 75 steps, or about 1.5 s of real time too.
	 */
	static void pass(long ms)
	{
		long until = SystemClock.uptimeMillis() + ms;
		run(ms + " ms", () -> SystemClock.uptimeMillis() >= until);
	}

	/** A new user, logged in through the login screen. */
	private void login()
	{
		// %04d pads the counter to four digits; past 9999 the number simply grows longer.
		String phone = String.format("1357924%04d", ++users);
		uid = backEnd.store.addUser(phone, "secret1", "Reader " + users).id;
		// An empty intent opens the login screen fresh, with nothing prefilled.
		LoginActivity login = launch(LoginActivity.class, new Intent());
		((EditText) login.findViewById(R.id.edit_usr)).setText(phone);
		((EditText) login.findViewById(R.id.edit_pwd)).setText("secret1");
		login.findViewById(R.id.btn_log).performClick();
		// The login screen starting another screen marks the login done; opened also clears the
		// queue so later started() checks see only new screens.
		opened(login);
	}

	/** Opens a book's page (its list file fetched as the shelf does) and a chapter on it; the study screen it starts. */
	private ActivityController<StudyActivity> openChapter(String bookId, int chapter)
	{
		// The entry a book page needs, built the way the shelf would hand it to Book: the download
		// URL of its list file and the path App gives for saving it.
		HashMap<String, String> map = new HashMap<>();
		map.put("ID", bookId);
		map.put("Name", "Book " + bookId);
		map.put("Picture", bookId + ".jpg");
		map.put("Author", "");
		map.put("Grade", "");
		map.put("Style", "");
		map.put("download", "http://File.vendor.example/Vendor_ForProduct/VendorListFile/" + bookId + ".100e");
		map.put("save", App.app.GetMuLuPath(bookId));
		// A plain activity gives Book a context and captures the screen it starts, which is read
		// back below.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		boolean[] fetched = new boolean[1];
		// Book reports progress through this handler; a message with what 1000 is taken as the
		// list file having arrived, which is what the wait below needs.
		Book book = new Book(host, new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				// OR-assigned so a later message with another code cannot clear the flag once set.
				fetched[0] |= msg.what == 1000;
			}
		});
		book.StartDownload(map);
		// The book detail is opened only after the fetch completes, matching the order on the
		// shelf.
		waitFor("the list file", () -> fetched[0]);
		book.OnBookDetail(map);
		LSP_Bok_List_Activity page = launch(LSP_Bok_List_Activity.class, Shadows.shadowOf(host).getNextStartedActivity());
		ListView chapters = (ListView) page.findViewById(R.id.info_list);
		// The count must exceed the index, so chapter 0 needs at least one row and chapter 1 at
		// least two.
		waitFor("the chapters", () -> chapters.getAdapter() != null && chapters.getAdapter().getCount() > chapter);
		// The click is driven through the list's item handler with no row view and id 0, since
		// only the position matters here.
		chapters.performItemClick(null, chapter, 0);
		Intent study = opened(page);
		assertEquals(StudyActivity.class.getName(), study.getComponent().getClassName());
		// setup() runs create, start and resume, so the player fragment and its views exist on
		// return.
		ActivityController<StudyActivity> screen = Robolectric.buildActivity(StudyActivity.class, study).setup();
		// Recorded so closePlayers finishes it even if the test fails midway.
		players.add(screen.get());
		return screen;
	}

	/** The screen the app opened last (waiting for it), forgetting any before it. */
	static Intent opened(Activity from)
	{
		// Waits for at least one started screen, keeps one intent and then empties both queues,
		// including screens started for a result, so earlier launches cannot answer a later wait.
		run("a screen opened", () -> started(from) != null);
		Intent last = Shadows.shadowOf(from).getNextStartedActivity();
		while (Shadows.shadowOf(from).getNextStartedActivity() != null)
			;
		while (Shadows.shadowOf(from).getNextStartedActivityForResult() != null)
			;
		return last;
	}

	static PlayerFragment player(StudyActivity study)
	{
		// The player fragment is looked up by the tag equal to its class name; the result is null
		// if it was never added.
		return (PlayerFragment) study.getSupportFragmentManager().findFragmentByTag(PlayerFragment.class.getName());
	}

	/** The texts a view draws, each with its colour. */
	static List<String> drawn(View v)
	{
		// The view must already be laid out with a non-zero size, because createBitmap rejects a
		// zero width or height.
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
		// A sentence counts as drawn plain only if its whole text appears with exactly ff000000;
		// one split into coloured pieces fails that test.
		List<String> drawn = drawn(page);
		int playing = -1;
		for (int i = 0; i < sentences.length; i++)
			if (!drawn.contains(sentences[i] + "#ff000000"))
			{
				// A second sentence off black makes the answer ambiguous, so -1 is returned
				// instead of either index.
				if (playing >= 0)
					return -1;
				playing = i;
			}
		return playing;
	}

	/**
	 * The microphone hears what the speaker says at each recording: here the sentence being followed, read as its own
	 * clip (clip + sentence number), decoded and at the recorder's rate; the given part of it.
	 */
	static void speaker(LSP_Bok_Content_View page, String clip, double part)
	{
		// One source per AudioRecord object, so the sentence current when a recorder is first read
		// stays its clip for the whole recording.
		Map<Object, ShadowAudioRecord.AudioRecordSource> mics = new HashMap<>();
		ShadowAudioRecord.setSourceProvider(record -> mics.computeIfAbsent(record, r -> {
			// The clip file is the prefix plus the current sentence id, so each sentence hears its
			// own audio.
			short[] pcm = decode(new File("stubs/server/data/audio/" + clip + page.getCurrentSentenceId() + ".mp3"));
			// part cuts the clip short: 0.7 of 10000 samples keeps the first 7000, giving a weaker
			// reading.
			return saying(Arrays.copyOf(pcm, (int) (pcm.length * part)));
		}));
	}

	/** A microphone source: 0.2 s of silence, the samples, then silence. */
	static ShadowAudioRecord.AudioRecordSource saying(short[] pcm)
	{
		// Starting the index at -4410 gives 0.2 s of zeros at 22050 samples a second before the
		// clip begins.
		int[] at = { -4410 };
		return new ShadowAudioRecord.AudioRecordSource()
		{
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking)
			{
				// Past the clip's end it returns zeros forever, and every read is filled and
				// reports the full size, so the recorder never stalls.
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
				// The decoder's buffer holds interleaved 16-bit samples, one per channel in each
				// frame.
				SampleBuffer b = (SampleBuffer) decoder.decodeFrame(frame, bits);
				// Stepping by twice the channel count keeps the first channel of every other
				// frame, which halves 44.1 kHz to 22.05 kHz.
				int step = 2 * b.getChannelCount();
				for (int i = 0; i + step <= b.getBufferLength(); i += step)
				{
					// Low byte first, then the high byte (write keeps the low 8 bits), so 0x1234
					// becomes 0x34 then 0x12, matching the little-endian read below.
					out.write(b.getBuffer()[i]);
					out.write(b.getBuffer()[i] >> 8);
				}
				bits.closeFrame();
			}
		}
		catch (Exception e)
		{
			// A missing or undecodable clip fails the test outright instead of feeding silence.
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
		// Both permissions are granted before the start button, since recording and saving the WAV
		// files need them.
		Shadows.shadowOf(study.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// the prompt before each recording: Robolectric's player needs to know how long a sound is
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		// The 测评 button switches to follow-reading and 开始 starts it, in that order.
		study.findViewById(R.id.btn_repeat).performClick();
		study.findViewById(R.id.btn_read_study_start).performClick();
		TextView sentence = (TextView) study.findViewById(R.id.tv_player_read_sentence);
		ImageView score = (ImageView) study.findViewById(R.id.img_sentence_score);
		Map<String, String> shown = new LinkedHashMap<>();
		run("the chapter's score submitted", () -> {
			// A sentence is recorded only while it shows coloured words and a score picture;
			// seeing it again overwrites its value, while the map keeps the order of first sight.
			if (sentence.getText() instanceof Spanned && score.getVisibility() == View.VISIBLE)
			{
				StringBuilder colours = new StringBuilder();
				for (ForegroundColorSpan span : ((Spanned) sentence.getText()).getSpans(0, sentence.length(), ForegroundColorSpan.class))
					colours.append(span.getForegroundColor() == Color.GREEN ? 'G' : span.getForegroundColor() == Color.BLUE ? 'B' : 'R');
				// The score comes from the name of the resource the picture was made from: the
				// text after its last underscore, so a name ending "_90" gives "90", which callers
				// parse as a number.
				String picture = study.getResources().getResourceEntryName(Shadows.shadowOf(score.getDrawable()).getCreatedFromResId());
				shown.put(sentence.getText().toString(), colours + " " + picture.substring(picture.lastIndexOf('_') + 1));
			}
			// The wait ends once the study screen starts another screen, the rank screen after
			// submission.
			return started(study) != null;
		});
		return shown;
	}

	/** The study seconds the back end stored for the user. */
	private long studied()
	{
		long seconds = 0;
		// A user with no stored entry counts as 0 seconds.
		for (long s : backEnd.notices.studied.getOrDefault(uid, new HashMap<>()).values())
			seconds += s;
		return seconds;
	}

	@Test
	public void followReading() throws Exception
	{
		login();
		ActivityController<StudyActivity> screen = openChapter("7", 0);
		StudyActivity study = screen.get();
		// Wall-clock time, since the app measures study time with the real clock.
		long opened = System.currentTimeMillis();
		LSP_Bok_Content_View page = player(study).getContent_View();
		String[] sentences = { "Hello, I am Tom.", "Nice to meet you.", "How are you today?" };
		assertEquals(Arrays.asList("Hello, I am Tom.#ff000000", "Nice to meet you.#ff000000", "How are you today?#ff000000"),
				drawn(page));

		// Lets 1.5 s of delayed work run on the screen before play is tapped.
		pass(1500);
		study.findViewById(R.id.layout_play).performClick();
		List<Integer> played = new ArrayList<>();
		run("the chapter played through", () -> {
			int p = playing(page, sentences);
			// A sentence is added only when it differs from the last one added, so each
			// highlighted stretch counts once and three stretches end the wait.
			if (p >= 0 && (played.isEmpty() || played.get(played.size() - 1) != p))
				played.add(p);
			return played.size() == 3;
		});
		assertEquals(Arrays.asList(0, 1, 2), played);
		study.findViewById(R.id.layout_stop).performClick();

		// The full clip of each sentence, so each reading should score well.
		speaker(page, "s701_", 1);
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
		// Each sentence's recording is kept as its own file under ebeaudio, three in all.
		File[] wavs = new File(Environment.getExternalStorageDirectory(), "ebeaudio").listFiles();
		assertEquals(3, wavs.length);
		for (File wav : wavs)
			assertEquals("RIFF", new String(Files.readAllBytes(wav.toPath()), 0, 4, StandardCharsets.ISO_8859_1));
		Intent next = opened(study);
		assertEquals(RankActivity.class.getName(), next.getComponent().getClassName());
		RankActivity rank = launch(RankActivity.class, next);
		TextView mine = (TextView) rank.findViewById(R.id.tv_rank_score);
		waitFor("my score", () -> mine.length() > 0);
		// The rank screen shows the integer average: scores 85, 90 and 92 sum to 267, and 267 / 3
		// gives 89.
		assertEquals(String.valueOf(sum / 3), mine.getText().toString());

		// leaving after a minute on the screen (the app's own clock is the real one)
		long before = studied();
		// Just over 60 s, so the screen has been open at least a full minute.
		run("a minute of study", () -> System.currentTimeMillis() - opened > 61000);
		study.findViewById(R.id.btn_back).performClick();
		assertTrue(study.isFinishing());
		// The study time report is awaited only after the pause that follows the back tap.
		screen.pause();
		waitFor("the study time reported", () -> studied() > before);
	}

	/** The word buttons of the sentence to build, by their words. */
	static Map<String, View> wordButtons(StudyActivity study)
	{
		android.view.ViewGroup common = (android.view.ViewGroup) study.findViewById(R.id.sentence_common);
		Map<String, View> out = new HashMap<>();
		for (int i = 0; i < common.getChildCount(); i++)
		{
			View v = common.getChildAt(i);
			// Only tagged views with a click handler are word buttons; a word appearing twice
			// would keep only its last button.
			if (v.getTag(R.id.view_item_value) != null && v.hasOnClickListeners())
				out.put((String) v.getTag(R.id.view_item_value), v);
		}
		return out;
	}

	@Test
	public void sentenceBuilding()
	{
		login();
		StudyActivity study = openChapter("7", 0).get();
		Map<String, String> english = new HashMap<>();
		english.put("你好，我是汤姆。", "Hello, I am Tom.");
		english.put("很高兴见到你。", "Nice to meet you.");
		english.put("你今天好吗？", "How are you today?");
		// The tools menu, then the spelling option, opens the 连词成句 page.
		study.findViewById(R.id.layout_tool).performClick();
		study.findViewById(R.id.button_spell).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("连词成句", ((TextView) study.findViewById(R.id.txt_study_title)).getText().toString());
		study.findViewById(R.id.img_show_chinese).performClick();
		TextView chinese = (TextView) study.findViewById(R.id.chinese_content);
		TextView progress = (TextView) study.findViewById(R.id.tv_sentence_hint);
		View next = study.findViewById(R.id.img_next_sentence);
		for (int n = 1; n <= 3; n++)
		{
			String hint = n + "/3";
			// Each round waits for its "n/3" hint and four word buttons before reading the
			// sentence.
			run("sentence " + hint, () -> progress.getText().toString().equals(hint) && wordButtons(study).size() == 4);
			// The Chinese sentence shown picks which English sentence is expected.
			String sentence = english.get(chinese.getText().toString());
			List<String> words = new ArrayList<>(Arrays.asList(sentence.split(" ")));
			// Compared as sorted sets, so the buttons' order on screen does not matter.
			assertEquals(new java.util.TreeSet<>(words), new java.util.TreeSet<>(wordButtons(study).keySet()));
			// the last one built in a wrong order
			if (n == 3)
				Collections.swap(words, 0, 1);
			Map<String, View> buttons = wordButtons(study);
			for (String w : words)
			{
				buttons.get(w).performClick();
				ShadowLooper.idleMainLooper();
			}
			next.performClick();
			assertEquals(n < 3 ? View.VISIBLE : View.INVISIBLE, study.findViewById(R.id.good_job).getVisibility());
			assertEquals(n < 3 ? View.INVISIBLE : View.VISIBLE, study.findViewById(R.id.wrong).getVisibility());
		}
		TextView answer = (TextView) study.findViewById(R.id.answer_content);
		// After the wrong build the correct sentence is shown and must equal the expected English.
		run("the right answer shown", () -> answer.isShown());
		assertEquals(english.get(chinese.getText().toString()), answer.getText().toString());
		next.performClick();
		RankActivity rank = launch(RankActivity.class, opened(study));
		TextView mine = (TextView) rank.findViewById(R.id.tv_rank_score);
		waitFor("my score", () -> mine.length() > 0);
		// two of three built right
		assertEquals("66", mine.getText().toString());
	}

	/** Types a word on the word screen's key pad and presses OK. */
	static void spell(StudyActivity study, String word)
	{
		// Every letter must have a key view named tv_key_pad_ plus that letter; "meet" presses m,
		// e, e, t and then OK.
		for (char c : word.toCharArray())
			study.findViewById(study.getResources().getIdentifier("tv_key_pad_" + c, "id", study.getPackageName())).performClick();
		study.findViewById(R.id.tv_key_pad_ok).performClick();
	}

	@Test
	public void wordPractice()
	{
		login();
		StudyActivity study = openChapter("7", 0).get();
		// the clip of each word: Robolectric's player needs to know how long a sound is
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		// Meaning text mapped to its word, used to answer whatever the screen shows.
		Map<String, String> words = new LinkedHashMap<>();
		words.put("int. 你好", "hello");
		words.put("v. 遇见", "meet");
		words.put("n. 今天", "today");
		words.put("adj. 好的", "nice");
		study.findViewById(R.id.btn_word).performClick();
		// the page is added at once, as on a device: its first load comes from a timer 1 ms later
		study.getSupportFragmentManager().executePendingTransactions();
		ShadowLooper.idleMainLooper();
		assertEquals("背单词", ((TextView) study.findViewById(R.id.txt_study_title)).getText().toString());

		// spelling: the meaning shows and the word is typed; the first word is misspelt once
		TextView meaning = (TextView) study.findViewById(R.id.tv_word2_mean_str);
		View ok = study.findViewById(R.id.tv_key_pad_ok);
		TextView answer = (TextView) study.findViewById(R.id.tv_word2_answer_spell);
		// Becomes true after the first word, so only the first is misspelt, and only that one
		// shows the answer.
		boolean missed = false;
		while (true)
		{
			// Loops until the group's score screen starts; each pass waits for an enabled OK key
			// and a meaning to answer.
			run("a word to spell", () -> started(study) != null || ok.isEnabled() && meaning.length() > 0);
			if (started(study) != null)
				break;
			String word = words.get(meaning.getText().toString());
			// A misspelling adds "s", so "hello" is typed as "hellos".
			spell(study, missed ? word : word + "s");
			assertEquals(!missed, answer.isShown());
			if (!missed)
				assertEquals(word, answer.getText().toString());
			missed = true;
		}
		Intent group = opened(study);
		assertEquals(WordScoreActivity.class.getName(), group.getComponent().getClassName());
		WordScoreActivity score = launch(WordScoreActivity.class, group);
		// Four words in the group, three mastered and the misspelt one unfamiliar.
		assertEquals(Arrays.asList("本组4个单词", "您已掌握3个单词", "1个单词不熟悉"), Arrays.asList(
				((TextView) score.findViewById(R.id.tv_score_1)).getText().toString(),
				((TextView) score.findViewById(R.id.tv_score_2)).getText().toString(),
				((TextView) score.findViewById(R.id.tv_score_3)).getText().toString()));
		score.findViewById(R.id.today_score).performClick();
		View chart = score.findViewById(R.id.line_chart);
		// Today's date in the chart's M-dd label style, searched in the chart's drawn text.
		String today = new java.text.SimpleDateFormat("M-dd").format(new java.util.Date());
		waitFor("today's chart", () -> chart.isShown() && drawn(chart).toString().contains(today + "#"));

		// the next group: none left in the chapter
		score.findViewById(R.id.next_group).performClick();
		// Hands the score screen's result back to the study screen as if it had returned, which is
		// what triggers the next step.
		Shadows.shadowOf(study).receiveResult(group, Shadows.shadowOf(score).getResultCode(), Shadows.shadowOf(score).getResultIntent());
		Intent empty = opened(study);
		assertEquals(WordEmptyActivity.class.getName(), empty.getComponent().getClassName());
		WordEmptyActivity left = launch(WordEmptyActivity.class, empty);
		TextView book = (TextView) left.findViewById(R.id.tv_cur_book);
		assertTrue(book.isShown());
		// The chapter's four words are done, but four more remain in the book.
		assertEquals("本书还有4个单词没有背", book.getText().toString());
		left.findViewById(R.id.tv_cur_book_work).performClick();
		Shadows.shadowOf(study).receiveResult(empty, Shadows.shadowOf(left).getResultCode(), Shadows.shadowOf(left).getResultIntent());
		// The book's other words have meanings outside this chapter's map.
		run("the book's other words", () -> ok.isEnabled() && meaning.length() > 0 && !words.containsKey(meaning.getText().toString()));

		// meaning: the word shows and its meaning is chosen of four
		study.findViewById(R.id.tv_word2_meaning).performClick();
		TextView spelling = (TextView) study.findViewById(R.id.tv_word2_spell_str);
		int[] choices = { R.id.layout_word2_choice_a, R.id.layout_word2_choice_b, R.id.layout_word2_choice_c, R.id.layout_word2_choice_d };
		int[] checks = { R.id.img_word2_check_A, R.id.img_word2_check_B, R.id.img_word2_check_C, R.id.img_word2_check_D };
		int[] means = { R.id.tv_word2_A_mean_str, R.id.tv_word2_B_mean_str, R.id.tv_word2_C_mean_str, R.id.tv_word2_D_mean_str };
		while (true)
		{
			run("a word to choose the meaning of", () -> started(study) != null || spelling.length() > 0 && study.findViewById(choices[0]).isClickable());
			if (started(study) != null)
				break;
			int right = -1;
			// The right choice is the one whose meaning maps to the word shown; if none matches,
			// right stays -1 and the array lookup throws.
			for (int i = 0; i < 4; i++)
				if (spelling.getText().toString().equals(words.get(((TextView) study.findViewById(means[i])).getText().toString())))
					right = i;
			study.findViewById(choices[right]).performClick();
			assertTrue(study.findViewById(checks[right]).isShown());
		}
		WordScoreActivity second = launch(WordScoreActivity.class, opened(study));
		// With every meaning chosen right, all four are mastered and no unfamiliar line shows.
		assertEquals("您已掌握4个单词", ((TextView) second.findViewById(R.id.tv_score_2)).getText().toString());
		assertTrue(!second.findViewById(R.id.tv_score_3).isShown());
	}

	@Test
	public void silentReading()
	{
		login();
		StudyActivity study = openChapter("9", 0).get();
		// a book without words to practise
		assertEquals(View.GONE, study.findViewById(R.id.btn_word).getVisibility());
		// An empty clip means the recorder hears only zeros.
		ShadowAudioRecord.setSource(saying(new short[0]));
		Shadows.shadowOf(study.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		study.findViewById(R.id.btn_repeat).performClick();
		study.findViewById(R.id.btn_read_study_start).performClick();
		run("the silence noticed", () -> "五秒没有侦测到录音，请响亮地读出来。".equals(lastToast()));
		// nothing is kept or scored, and the sentence is played again to be read after
		assertTrue(!new File(Environment.getExternalStorageDirectory(), "ebeaudio").exists());
		LSP_Bok_Content_View page = player(study).getContent_View();
		run("the sentence again", () -> {
			List<String> drawn = drawn(page);
			// The sentence is drawn in three pieces; the first two, without their grey colour,
			// join to the whole sentence.
			return drawn.size() == 3 && (drawn.get(0) + drawn.get(1)).replaceAll("#ff666666", "").equals("We walked along the river.");
		});
		// Plain text means no word colours were set, so nothing was scored.
		assertTrue(!(((TextView) study.findViewById(R.id.tv_player_read_sentence)).getText() instanceof Spanned));
		TextView start = (TextView) study.findViewById(R.id.btn_read_study_start);
		// A tap on the start button here leaves its label at 开始.
		start.performClick();
		assertEquals("开始", start.getText().toString());
	}

	/** A new reader follow-reads chapter 802 (book 8's second), the microphone hearing the given part of each
	 *  sentence; the chapter's score shown. */
	private int readChapter802(double part)
	{
		login();
		// Chapter index 1 of book 8 is the chapter 802 that the clips are named after.
		ActivityController<StudyActivity> screen = openChapter("8", 1);
		speaker(player(screen.get()).getContent_View(), "s802_", part);
		int sum = 0;
		for (String shown : followRead(screen.get()).values())
			sum += Integer.parseInt(shown.split(" ")[1]);
		assertEquals(RankActivity.class.getName(), opened(screen.get()).getComponent().getClassName());
		screen.get().findViewById(R.id.btn_back).performClick();
		// The whole lifecycle is run to close the screen, so its timers stop before the next
		// reader.
		screen.pause().stop().destroy();
		return sum / 2;
	}

	@Test
	public void reportAndRanking() throws Exception
	{
		// The first reader hears full clips, the second only 70% of each, so the first must score
		// higher.
		int best = readChapter802(1);
		String first = "Reader " + users;
		int firstUid = uid;
		int mine = readChapter802(0.7);
		String second = "Reader " + users;
		assertTrue(best + " " + mine, best > mine);

		// the report, from the menu of the chapter's follow-reading
		StudyActivity study = openChapter("8", 1).get();
		study.findViewById(R.id.btn_repeat).performClick();
		View menu = study.findViewById(R.id.img_study_menu);
		menu.performClick();
		android.widget.PopupWindow pop = Shadows.shadowOf(study.getApplication()).getLatestPopupWindow();
		assertEquals(Arrays.asList("学习报告", "排行榜"), texts(pop.getContentView()));
		pop.getContentView().findViewById(R.id.tv_menu_report).performClick();
		ReportActivity report = launch(ReportActivity.class, opened(study));
		TextView score = (TextView) report.findViewById(R.id.tv_report_score);
		waitFor("my report", () -> score.length() > 0);
		assertEquals(second, ((TextView) report.findViewById(R.id.tv_report_username)).getText().toString());
		assertEquals(String.valueOf(mine), score.getText().toString());
		assertEquals("句子总数（2个）", ((TextView) report.findViewById(R.id.tv_report_type_sentence)).getText().toString());

		// the ranking: second of two, by score and by time
		List<ShadowMediaPlayer> made = new ArrayList<>();
		// Every media player created from here on is collected, to find the one playing the
		// recording.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> made.add(shadow));
		menu.performClick();
		Shadows.shadowOf(study.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_menu_rank).performClick();
		RankActivity rank = launch(RankActivity.class, opened(study));
		TextView order = (TextView) rank.findViewById(R.id.tv_rank_order);
		// Both rank lists must be filled, not just the order text.
		waitFor("the ranking", () -> order.length() > 0 && lists(rank).size() == 2);
		assertEquals("2", order.getText().toString());
		assertEquals(String.valueOf(mine), ((TextView) rank.findViewById(R.id.tv_rank_score)).getText().toString());
		assertEquals("恭喜您已成功打败 0.0% 的用户", ((TextView) rank.findViewById(R.id.tv_rank_rate)).getText().toString());
		// The lists come back by time first, then by score.
		ListView byTime = lists(rank).get(0), byScore = lists(rank).get(1);
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList(second, first), Arrays.asList(row(byTime, 0).get(1), row(byTime, 1).get(1)));
		// Row cells: index 0 is the rank, 1 the name, 3 the score with 分.
		assertEquals(Arrays.asList("1", first, best + "分"), Arrays.asList(row(byScore, 0).get(0), row(byScore, 0).get(1), row(byScore, 0).get(3)));
		assertEquals(Arrays.asList("2", second, mine + "分"), Arrays.asList(row(byScore, 1).get(0), row(byScore, 1).get(1), row(byScore, 1).get(3)));

		// the best reader's recording plays: the chapter read, as one WAV the back end serves
		byScore.getChildAt(0).performClick();
		waitFor("the recording playing", () -> made.stream().anyMatch(p -> p.isReallyPlaying()));
		// The URL is read from the data source's private dataSource field, since the shadow does
		// not expose it.
		java.lang.reflect.Field source = org.robolectric.shadows.util.DataSource.class.getDeclaredField("dataSource");
		source.setAccessible(true);
		String url = (String) source.get(made.stream().filter(p -> p.isReallyPlaying()).findFirst().get().getDataSource());
		// The URL names the first reader's uid and chapter 802.
		assertTrue(url, url.contains("/reading_" + firstUid + "_802_"));
		// The recording is fetched from the back end and must be a WAV file.
		byte[] wav = new URL(url).openStream().readAllBytes();
		assertEquals("RIFF", new String(wav, 0, 4, StandardCharsets.ISO_8859_1));

		// sharing offers WeChat, which is not installed here: nothing opens
		rank.findViewById(R.id.img_rank_share).performClick();
		pop = Shadows.shadowOf(rank.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		assertEquals(Arrays.asList("微信好友", "朋友圈", "取消"), texts(pop.getContentView()));
		// WeChat was never installed in this test, so tapping share closes the popup and starts no
		// screen.
		pop.getContentView().findViewById(R.id.tv_share_wechat_friend).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(!pop.isShowing());
		assertEquals(null, started(rank));
	}

	/** The rank screen's lists: by time, by score. */
	static List<ListView> lists(RankActivity rank)
	{
		List<ListView> out = new ArrayList<>();
		// Only rank fragments that already have views count, taken in the fragment manager's
		// order.
		for (android.support.v4.app.Fragment f : rank.getSupportFragmentManager().getFragments())
			if (f instanceof RankStudyFragment && f.getView() != null)
				out.add((ListView) f.getView().findViewById(R.id.recycler_rank));
		return out;
	}

	/** The texts of a list's row. */
	static List<String> row(ListView list, int i)
	{
		// Only rows laid out as children exist, so i must be a visible row.
		return texts(list.getChildAt(i));
	}

	/** The sentence playing and how many of its letters are drawn as played ("2:5"), or null when not to be told. */
	static String played(View page, String[] sentences)
	{
		int i = playing(page, sentences);
		if (i < 0)
			return null;
		List<String> parts = new ArrayList<>();
		// Every piece not drawn plain black is kept, without its colour.
		for (String t : drawn(page))
			if (!t.endsWith("#ff000000"))
				parts.add(t.substring(0, t.lastIndexOf('#')));
		// Exactly two coloured pieces mean part of the sentence is played; "1:5" means sentence
		// 1's first piece has 5 letters.
		return parts.size() == 2 ? i + ":" + parts.get(0).length() : null;
	}

	@Test
	public void guideSettingsAndPlayerScreen()
	{
		login();
		ActivityController<StudyActivity> screen = openChapter("7", 0);
		StudyActivity study = screen.get();
		study.findViewById(R.id.button_lead_option).performClick();
		Intent lead = opened(study);
		assertEquals(LeadSettingActivity.class.getName(), lead.getComponent().getClassName());
		LeadSettingActivity settings = launch(LeadSettingActivity.class, lead);
		android.widget.Switch enable = (android.widget.Switch) settings.findViewById(R.id.sw_lead_enable);
		// Guided playing starts off, with a count of 1.
		assertTrue(!enable.isChecked());
		assertEquals(1, ((android.widget.NumberPicker) settings.findViewById(R.id.np_lead_number)).getValue());
		enable.performClick();
		settings.findViewById(R.id.btn_back).performClick();
		assertTrue(settings.isFinishing());
		// A fresh launch shows the switch still on, so the choice was saved when the screen
		// closed.
		assertTrue(launch(LeadSettingActivity.class, lead).<android.widget.Switch>findViewById(R.id.sw_lead_enable).isChecked());

		// guided playing: each sentence is played, then its time again in silence for the learner to read it after
		String[] sentences = { "Hello, I am Tom.", "Nice to meet you.", "How are you today?" };
		LSP_Bok_Content_View page = player(study).getContent_View();
		pass(1500);
		study.findViewById(R.id.layout_play).performClick();
		List<String> seen = new ArrayList<>();
		run("the second sentence", () -> {
			String p = played(page, sentences);
			// Kept only when it differs from the last entry, so the list traces how the highlight
			// moves.
			if (p != null && !p.equals(seen.isEmpty() ? null : seen.get(seen.size() - 1)))
				seen.add(p);
			// Stops as soon as the second sentence begins playing.
			return p != null && p.startsWith("1:");
		});
		int replays = 0;
		// A replay is sentence 0's played length dropping between two consecutive entries: the
		// highlight starting over while the learner reads after.
		for (int i = 1; i < seen.size(); i++)
			if (seen.get(i).startsWith("0:") && seen.get(i - 1).startsWith("0:")
					&& Integer.parseInt(seen.get(i).substring(2)) < Integer.parseInt(seen.get(i - 1).substring(2)))
				replays++;
		// The list is the assert's message, so a failure shows what was seen.
		assertEquals(seen.toString(), 1, replays);
		study.findViewById(R.id.layout_stop).performClick();
		study.findViewById(R.id.btn_back).performClick();
		// The study screen is fully closed before the player screen is opened.
		screen.pause().stop().destroy();

		// the chapter player screen (the manifest's, for the chapter last opened): in Chinese, playing
		LSP_Player_Activity playing = launch(LSP_Player_Activity.class, new Intent());
		players.add(playing);
		View view = playing.findViewById(R.id.view_player);
		assertEquals(Arrays.asList("Hello, I am Tom.#ff000000", "Nice to meet you.#ff000000", "How are you today?#ff000000"),
				drawn(view));
		// Switches the sentences to Chinese, all drawn in plain black.
		playing.findViewById(R.id.button_languege).performClick();
		String[] chinese = { "你好，我是汤姆。", "很高兴见到你。", "你今天好吗？" };
		assertEquals(Arrays.asList("你好，我是汤姆。#ff000000", "很高兴见到你。#ff000000", "你今天好吗？#ff000000"), drawn(view));
		pass(1500);
		playing.findViewById(R.id.button_play).performClick();
		// Waits until the first Chinese sentence is highlighted.
		run("the first sentence playing", () -> playing(view, chinese) == 0);
		playing.findViewById(R.id.button_repeat).performClick();
		// Turning on repeat shows this toast.
		assertEquals("您打开了循环状态", lastToast());
		// back to English: the choice is kept for every chapter page (the study screen resets it only when it closes)
		playing.findViewById(R.id.button_languege).performClick();
	}
}
