/*
 * Tests the word book, the screen shown when a chapter has no words left, and word study, all
 * under Robolectric. Each test sets up a user or the current book, launches activities, clicks
 * their views and waits for replies with waitFor. It then checks the texts shown, the result
 * intents and the WordInfo rows saved in the database. The submit helper posts spelling answers to
 * the back end first, importWords loads a book's word file into the database, and study answers
 * every word until the finished list appears.
 */
package com.evvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.pc.ioc.db.sqlite.DbUtils;
import com.android.pc.ioc.db.sqlite.Selector;
import com.evvino.activity.StudyWordActivity;
import com.evvino.activity.WordBookActivity;
import com.evvino.activity.WordEmptyActivity;
import com.evvino.activity.WordListActivity;
import com.evvino.application.App;
import com.evvino.application.StringHandler;
import com.evvino.common.WordInfo;
import com.evvino.lsp.LSP_ReadingStream;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The word book (WordBookActivity, WordListActivity, WordEmptyActivity) and word study (StudyWordActivity). */
public class WordsTest extends AppTestBase
{
	@Test
	public void wordBookShowsBooksWordsAndScoresPractisesAndDeletes()
	{
		backEnd.store.addUser("13900130001", "secret1", "Words1");
		Steps.logIn("13900130001", "secret1");
		// a round of spelling practice (WordFragment3): hello right at once, meet after a miss
		submit("hello,0;meet,1");

		WordBookActivity book = launch(WordBookActivity.class, new Intent());
		ListView books = book.findViewById(R.id.info_list);
		waitFor("the word book", () -> books.getChildCount() > 0);
		// The row counts the two words submitted above out of the book's eight.
		assertEquals(Arrays.asList("English Reader 1_a", "已背2/8个单词", "背单词", "查看", "删除"), texts(books.getChildAt(0)));

		books.getChildAt(0).findViewById(R.id.btn_view).performClick();
		waitFor("the word list", () -> started(book) != null);
		WordListActivity words = launch(WordListActivity.class, Shadows.shadowOf(book).getNextStartedActivity());
		ListView list = words.findViewById(R.id.info_list);
		waitFor("the words", () -> list.getAdapter() != null && list.getAdapter().getCount() == 8);
		// The submitted words come first: meet, missed once (flag 1), reads 不熟悉, hello, right at
		// once, reads 已掌握, and today, never submitted, reads 未学.
		assertEquals(Arrays.asList("meet", "miːt", "v. 遇见", "不熟悉"), rowTexts(list, 0));
		assertEquals(Arrays.asList("hello", "həˈləʊ", "int. 你好", "已掌握"), rowTexts(list, 1));
		assertEquals(Arrays.asList("today", "təˈdeɪ", "n. 今天", "未学"), rowTexts(list, 2));

		// The practise button starts no activity: it finishes the book screen with RESULT_OK and
		// puts book, chapter and preUnit in the result.
		books.getChildAt(0).findViewById(R.id.btn_work).performClick();
		waitFor("practising the book", book::isFinishing);
		Intent practise = Shadows.shadowOf(book).getResultIntent();
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(book).getResultCode());
		assertEquals(Arrays.asList(7, 0, 1), Arrays.asList(practise.getIntExtra("bookId", -1),
				practise.getIntExtra("contentId", -1), practise.getIntExtra("preUnit", -1)));

		// A new WordBookActivity is launched because the first one is finishing after the practise
		// click.
		WordBookActivity again = launch(WordBookActivity.class, new Intent());
		ListView rows = again.findViewById(R.id.info_list);
		waitFor("the word book", () -> rows.getChildCount() > 0);
		rows.getChildAt(0).findViewById(R.id.btn_delete).performClick();
		waitFor("the question", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Confirming deletes the only book, so the list turns GONE and the empty view shows.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_ok).performClick();
		waitFor("the empty word book", () -> again.findViewById(R.id.list_empty).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, rows.getVisibility());
	}

	@Test
	public void wordEmptyOffersTheEarlierChaptersWordsAndOtherBooks()
	{
		backEnd.store.addUser("13900130002", "secret2", "Words2");
		Steps.logIn("13900130002", "secret2");
		submit("school,0;teacher,0;read,1;classroom,0;hello,0");
		App.app.setCurrentBookID(7);
		App.app.setCurrentContentID(702);
		// what WordFragment3 asks for the chapter and, with no word left, hands to WordEmptyActivity
		String[] answer = { null };
		// The one-element array lets the anonymous handler hand the reply to the test thread,
		// where waitFor polls it.
		App.getHttp("http://words.example/service/", new StringHandler()
		{
			@Override
			public void onMessage(String msg)
			{
				answer[0] = msg;
			}
		}, "action", "get_book_word", "contentId", "702", "bookId", "7", "preUnit", "0", "option", "1");
		waitFor("the chapter's words", () -> answer[0] != null);
		// The raw reply goes in unparsed as the "json" extra.
		WordEmptyActivity empty = launch(WordEmptyActivity.class, new Intent().putExtra("json", answer[0]).putExtra("(t)", 1));
		// Only the first six texts are compared, which are the header and buttons above the
		// related books.
		assertEquals(Arrays.asList("返回", "本章单词已背完", "前置章节有3个单词没有背", "查看单词", "开始背诵", "相关图书"),
				texts(empty.getWindow().getDecorView()).subList(0, 6));
		ListView related = empty.findViewById(R.id.info_list);
		waitFor("the other books", () -> related.getChildCount() > 0);
		assertEquals(Arrays.asList("English Reader 2", "已背0/7个单词", "背单词", "查看"), texts(related.getChildAt(0)));

		empty.findViewById(R.id.tv_pre_content_view).performClick();
		waitFor("the word list", () -> started(empty) != null);
		WordListActivity words = launch(WordListActivity.class, Shadows.shadowOf(empty).getNextStartedActivity());
		ListView list = words.findViewById(R.id.info_list);
		waitFor("the words", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		assertEquals(Arrays.asList("meet", "miːt", "v. 遇见", "未学"), rowTexts(list, 0));

		empty.findViewById(R.id.tv_pre_content_work).performClick();
		// The click sets the result at once, so it is read without waiting.
		Intent practise = Shadows.shadowOf(empty).getResultIntent();
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(empty).getResultCode());
		assertEquals(Arrays.asList(7, 702, 5), Arrays.asList(practise.getIntExtra("bookId", -1),
				practise.getIntExtra("contentId", -1), practise.getIntExtra("preUnit", -1)));
		assertTrue(empty.isFinishing());
	}

	@Test
	public void studyWordPractisesAChaptersWordsAndStoresTheirWeights()
	{
		// Every media source reports a 300 ms length and no preparation delay, so word audio plays
		// and ends in the shadow player.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		App.app.setCurrentBookID(7);
		// The import fills the WordInfo table, and meanings maps each spelling to its meaning so
		// study() can pick the right choice.
		importWords(7);
		Map<String, String> meanings = new HashMap<>();
		for (WordInfo w : DbUtils.create(App.app).<WordInfo>findAll(Selector.from(WordInfo.class)))
			meanings.put(w.word_spelling, w.word_mean);
		// the chapter list (WordFragment.clicks1) opens the study with the chapter's id as text
		// 1 认识, 2 有点印象 (then the meaning is chosen), 3 不认识
		Map<String, Integer> rating = Map.of("hello", 2, "meet", 3, "today", 1, "nice", 2);
		StudyWordActivity study = launch(StudyWordActivity.class, new Intent().putExtra("content_id", "701"));
		View done = study.findViewById(R.id.list);
		// new words in order, then reviewed by weight: 1 once, 5 twice, 2 once
		assertEquals(Arrays.asList("hello", "meet", "today", "nice", "today", "meet", "hello", "nice", "meet"),
				study(study, rating, meanings));
		assertTrue(texts(done).containsAll(Arrays.asList("hello", "meet", "today", "nice", "完成")));

		study.findViewById(R.id.btn_next).performClick();
		assertTrue(study.isFinishing());
		Map<String, List<Integer>> stored = new HashMap<>();
		for (WordInfo w : DbUtils.create(App.app).<WordInfo>findAll(Selector.from(WordInfo.class).where("content_id", "=", 701)))
			stored.put(w.word_spelling, Arrays.asList(w.cnt, w.weight, w.history_weight));
		// Each word was studied once, and its weight follows its rating: 1 gives 1, 2 gives 2 and
		// 3 gives 5.
		assertEquals(Map.of("hello", Arrays.asList(1, 2, 22), "meet", Arrays.asList(1, 5, 225), "today", Arrays.asList(1, 1, 21),
				"nice", Arrays.asList(1, 2, 22)), stored);
		// CurrentCnt equals the four new words studied in this chapter.
		assertEquals(4, study.getSharedPreferences("user.data", 0).getInt("CurrentCnt", 0));

		// studied again, the chapter has no new word left: its words are reviewed, then the list shows
		StudyWordActivity again = launch(StudyWordActivity.class, new Intent().putExtra("content_id", "701"));
		assertTrue(study(again, rating, meanings).size() > 0);
		assertTrue(texts(again.findViewById(R.id.list)).contains("完成"));
	}

	/** Answers each word StudyWordActivity shows by its rating and meaning until the list of studied words shows; gives the words shown. */
	private static List<String> study(StudyWordActivity study, Map<String, Integer> rating, Map<String, String> meanings)
	{
		TextView spelling = study.findViewById(R.id.label_spelling);
		TextView tip1 = study.findViewById(R.id.label_tip1), tip2 = study.findViewById(R.id.label_tip2);
		View done = study.findViewById(R.id.list);
		Button[] choices = { study.findViewById(R.id.btn_select1), study.findViewById(R.id.btn_select2),
				study.findViewById(R.id.btn_select3) };
		List<String> shown = new ArrayList<>();
		waitFor("the first word", () -> spelling.getText().length() > 0);
		// Every shown word must be a key in rating, or rating.get throws on unboxing.
		while (done.getVisibility() != View.VISIBLE)
		{
			// The hint texts are captured before answering, so the wait below can tell when the
			// next word has replaced them.
			String word = spelling.getText().toString(), tips = tip1.getText() + " " + tip2.getText();
			shown.add(word);
			// The rating is clicked only at the first stage, when the first button reads 认识, and
			// the value 1 to 3 picks the button.
			if (choices[0].getText().toString().equals("认识"))
				choices[rating.get(word) - 1].performClick();
			// If the buttons now hold meanings, the one equal to the word's meaning is clicked in
			// the same pass, and break stops after that one click.
			for (Button b : choices)
				if (b.getText().toString().equals(meanings.get(word)))
				{
					b.performClick();
					break;
				}
			// The wait ends either when the hints change or when the finished list appears, which
			// also ends the loop.
			waitFor("the next word", () -> done.getVisibility() == View.VISIBLE || !tips.equals(tip1.getText() + " " + tip2.getText()));
		}
		return shown;
	}

	/** Submits spelling answers ("spelling,flag;...", flag 0: right at once) as WordFragment3 does. */
	private static void submit(String words)
	{
		// Any reply counts as sent, and its content is not checked.
		boolean[] sent = { false };
		App.getHttp("http://words.example/service/", new StringHandler()
		{
			@Override
			public void onMessage(String msg)
			{
				sent[0] = true;
			}
		}, "action", "submit_book_word", "option", "1", "words", words);
		waitFor("the answers", () -> sent[0]);
	}

	private static List<String> rowTexts(ListView list, int i)
	{
		// With a null convertView the adapter builds a fresh row, so rows that the ListView has
		// not laid out can still be read.
		return texts(list.getAdapter().getView(i, null, list));
	}

	/**
	 * Stores a book's words as the word-library import of the left-out fragment/WordFragment does: the back end's
	 * word file in the files folder, one WordInfo a record.
	 */
	private static void importWords(int bookId)
	{
		// %04d zero-pads the id, so book 7 gives "Word0007.100e".
		String name = String.format("Word%04d.100e", bookId);
		boolean[] saved = { false };
		// The download is saved under GetContentPath(name), where the reading stream below opens
		// it by name.
		App.getHttpFile("http://files.word-app.example/ForProduct/WordFile/" + name, new File(App.app.GetContentPath(name)),
				new StringHandler()
				{
					@Override
					public void onFileOK(String url, File file)
					{
						saved[0] = true;
					}
				});
		waitFor("the word file", () -> saved[0]);
		LSP_ReadingStream rs = new LSP_ReadingStream(App.app, name, "r");
		// The header holds the record count, the offset of the string table and its size, and the
		// records follow it at offset 12.
		int count = rs.ReadInteger(), stringPos = rs.ReadInteger(), stringSize = rs.ReadInteger();
		rs.seek(stringPos);
		String[] s = rs.ReadStringList(stringSize);
		rs.seek(12);
		DbUtils db = DbUtils.create(App.app);
		for (int i = 0; i < count; i++)
		{
			// Each record has seven integers: r[2], r[3] and r[4] index the string table s, and
			// r[0] is read but not stored.
			int[] r = new int[7];
			for (int j = 0; j < 7; j++)
				r[j] = rs.ReadInteger();
			// Ids run from i + 1, so they start at 1 in each book, and since DbUtils keys rows by
			// id and book_id, books don't clash.
			db.save(new WordInfo(i + 1, bookId, r[1], s[r[2]], s[r[3]], s[r[4]], r[5], r[6], 0, 0, 0));
		}
		rs.close();
	}
}
