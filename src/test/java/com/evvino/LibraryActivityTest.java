/*
 * Launches LibraryActivity with an empty intent and walks through its recommendations, ranking,
 * filter, text search and barcode search, tapping entries by their shown text and checking which
 * book id each opens. Fragments are looked up by class from the support fragment manager, because
 * the activity swaps them. results notes the current ResultFragment's adapter before an action and
 * waits for a different one under the expected heading, so a stale list from the previous search
 * cannot pass. Every book check goes through openedBook, which reads the "ID" from the data extra
 * of the started book page.
 */
package com.evvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evvino.activity.LibraryActivity;
import com.evvino.activity.VersionBooksActivity;
import com.evvino.fragment.RankFragment;
import com.evvino.fragment.RecommentFragment;
import com.evvino.fragment.ResultFragment;
import com.evvino.lsp.LSP_Bok_List_Activity;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** LibraryActivity: recommendations, the popularity ranking, a version's books, filtering and searching, each opening a book. */
public class LibraryActivityTest extends AppTestBase
{
	@Test
	public void recommendationsRankingAndVersionBooksOpenBooks()
	{
		LibraryActivity library = launch(LibraryActivity.class, new Intent());
		View recommended = fragment(library, RecommentFragment.class).getView();
		// The recommendations load asynchronously; "Stories for Adults" being listed means the
		// fragment has its data.
		waitFor("the recommendations", () -> texts(recommended).contains("Stories for Adults"));
		// click climbs from the text to its nearest ancestor that has a click listener, so a tap
		// on a title reaches its row.
		click(recommended, "English Reader 2");
		assertEquals("8", openedBook(library));

		library.findViewById(R.id.btn_rank).performClick();
		// RankFragment may not be added right after the click, so the lookup is repeated until it
		// exists and lists its books.
		waitFor("the ranking", () -> fragment(library, RankFragment.class) != null
				&& texts(fragment(library, RankFragment.class).getView()).contains("Stories for Adults"));
		View ranking = fragment(library, RankFragment.class).getView();
		click(ranking, "Stories for Adults");
		assertEquals("9", openedBook(library));
		// Tapping a version's name in the ranking opens VersionBooksActivity instead of a book
		// page.
		click(ranking, "人教版");
		Intent version = BookShelfTest.opened(library, VersionBooksActivity.class);

		VersionBooksActivity books = launch(VersionBooksActivity.class, version);
		ListView list = books.findViewById(R.id.info_list);
		// The version has two books; the count is polled because the list arrives asynchronously.
		waitFor("the version's books", () -> list.getAdapter().getCount() == 2);
		assertTrue(texts(list).containsAll(Arrays.asList("人教版", "English Reader 1_a", "English Reader 2")));
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("7", openedBook(books));
	}

	@Test
	public void filterTextAndBarcodeSearchFindBooks()
	{
		LibraryActivity library = launch(LibraryActivity.class, new Intent());
		library.findViewById(R.id.btn_select).performClick();
		// The filter's buttons exist only once the filter view has been added.
		waitFor("the filter", () -> library.findViewById(R.id.btn_346) != null);
		library.findViewById(R.id.btn_346).performClick();
		library.findViewById(R.id.btn_304).performClick();
		// The heading must match this text exactly, which is how the wait tells this result list
		// from others.
		ListView found = results(library, "三年级 同步教材结果", () -> library.findViewById(R.id.btn_ok).performClick());
		assertEquals(Arrays.asList("English Reader 1_a"), titles(found));
		found.performItemClick(found.getChildAt(0), 0, 0);
		assertEquals("7", openedBook(library));

		((EditText) library.findViewById(R.id.edit_search)).setText("reader");
		found = results(library, "reader结果", () -> library.findViewById(R.id.btn_search).performClick());
		assertEquals(Arrays.asList("English Reader 1_a", "English Reader 2"), titles(found));

		library.findViewById(R.id.btn_qrCode).performClick();
		ShadowActivity.IntentForResult scan = Shadows.shadowOf(library).getNextStartedActivityForResult();
		// The scanner's result is delivered directly with a barcode in "QResult", which starts the
		// barcode search.
		found = results(library, "条形码扫描结果", () -> Shadows.shadowOf(library).receiveResult(scan.intent, Activity.RESULT_OK,
				new Intent().putExtra("QResult", "9787560000009")));
		assertEquals(Arrays.asList("Stories for Adults"), titles(found));
		found.performItemClick(found.getChildAt(0), 0, 0);
		assertEquals("9", openedBook(library));
	}

	static Fragment fragment(LibraryActivity library, Class<? extends Fragment> type)
	{
		for (Fragment f : library.getSupportFragmentManager().getFragments())
			if (type.isInstance(f))
				return f;
		return null;
	}

	/** Runs the action, then waits for the new result list under the given heading. */
	static ListView results(LibraryActivity library, String heading, Runnable action)
	{
		ResultFragment before = (ResultFragment) fragment(library, ResultFragment.class);
		// The previous adapter is noted so the wait below needs a new one, not the last search's.
		Object old = before == null ? null : before.myadapter;
		action.run();
		// Advances the main looper's clock by 100 ms so the delayed search runs before polling
		// starts.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // a search is sent 100 ms later
		waitFor(heading, () -> {
			ResultFragment f = (ResultFragment) fragment(library, ResultFragment.class);
			// All of these must hold: the fragment exists and is visible, shows the expected
			// heading, and has a new adapter.
			return f != null && f.isVisible() && f.label_key.getText().toString().equals(heading) && f.myadapter != old;
		});
		ListView list = fragment(library, ResultFragment.class).getView().findViewById(R.id.info_list);
		// Rows are laid out separately from the adapter, and titles reads only laid-out rows.
		waitFor(heading + " listed", () -> list.getChildCount() == list.getAdapter().getCount());
		return list;
	}

	static List<String> titles(ListView list)
	{
		List<String> out = new ArrayList<>();
		// Reads the title of each laid-out row in order, e.g. two rows give a two-element list.
		for (int i = 0; i < list.getChildCount(); i++)
			out.add(((TextView) list.getChildAt(i).findViewById(R.id.label_title)).getText().toString());
		return out;
	}

	/** Clicks the clickable view that holds the given text. */
	static void click(View root, String text)
	{
		View v = find(root, text);
		// The text must exist and have an ancestor with a click listener; if not, v becomes null
		// and this throws.
		while (!v.hasOnClickListeners())
			v = (View) v.getParent();
		v.performClick();
	}

	private static View find(View v, String text)
	{
		// Exact equality, and the first match in depth-first order wins.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The id of the book whose page the activity opened (after downloading its list file where needed). */
	static String openedBook(Activity from)
	{
		Intent page = BookShelfTest.opened(from, LSP_Bok_List_Activity.class);
		// The page intent carries the book as a HashMap whose "ID" entry is a string.
		return (String) ((HashMap<?, ?>) page.getSerializableExtra("data")).get("ID");
	}
}
