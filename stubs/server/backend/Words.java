// Part of the stand-in for the app's own back end: word practice — the words to practise, the results of each round,
// today's and this month's report, the word book; each user's answers kept in memory, per mode (option 1 spelling,
// 2 meaning).
package backend;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Words
{
	static class Answer
	{
		LocalDate day;
		String spelling;
		/** right at the first try */
		boolean right;
	}

	/** words handed out for one round */
	private static final int GROUP = 10;
	/** words in a page of book_word_list (page 0 comes with user_word_list) */
	private static final int PAGE = 20;

	private final Store s;
	private final Books books;
	private final BookFiles files;
	/** oldest first, by "user_option" */
	private final Map<String, List<Answer>> answers = new HashMap<>();

	Words(BackEnd be, BookFiles files)
	{
		s = be.store;
		books = be.books;
		this.files = files;
		be.on("/service/", "get_book_word", this::bookWords);
		be.on("/service/", "submit_book_word", this::submit);
		be.on("/service/", "user_today_report", this::todayReport);
		be.on("/service/", "book_word_report", this::wordBook);
		be.on("/service/", "word_delete_book", this::deleteBook);
		be.on("/service/", "user_word_list", this::userWordList);
		be.on("/service/", "book_word_list", this::bookWordList);
	}

	private List<Answer> answers(Request r)
	{
		Store.User u = s.current(r);
		return answers.computeIfAbsent((u == null ? 0 : u.id) + "_" + r.intParam("option"), k -> new ArrayList<>());
	}

	/**
	 * Each word's memory level after the answers: 2 (weakest) to 8 (mastered). A new word right at the first try is
	 * mastered, a known one moves two levels up; one with mistakes goes (back) to 2. The app shows a level L as
	 * (8 - L) × 4, 0 being "已掌握" (adapter/WordListAdapter). Words never answered have none.
	 */
	private static Map<String, Integer> levels(List<Answer> list)
	{
		Map<String, Integer> out = new HashMap<>();
		for (Answer a : list)
			out.put(a.spelling, !a.right ? 2 : out.containsKey(a.spelling) ? Math.min(8, out.get(a.spelling) + 2) : 8);
		return out;
	}

	/** A word as WordData.getFormJSONArray reads it. */
	private static Map<String, Object> item(BookFiles.Word w)
	{
		return Accounts.map("spelling", w.spelling, "phonic", w.phonic, "mean", w.mean, "mp3", BookFiles.clipUrl(w),
				"contentId", w.contentId);
	}

	/** The book's words in the chapters before a chapter (none if the chapter is not the book's). */
	private List<BookFiles.Word> before(int bookId, int contentId)
	{
		List<Integer> earlier = new ArrayList<>();
		for (BookFiles.Chapter c : files.chaptersOf(bookId))
		{
			if (c.id == contentId)
			{
				List<BookFiles.Word> out = new ArrayList<>();
				for (BookFiles.Word w : files.wordsOf(bookId))
					if (earlier.contains(w.contentId))
						out.add(w);
				return out;
			}
			earlier.add(c.id);
		}
		return new ArrayList<>();
	}

	private static List<BookFiles.Word> unlearnt(List<BookFiles.Word> words, Map<String, Integer> levels)
	{
		List<BookFiles.Word> out = new ArrayList<>();
		for (BookFiles.Word w : words)
			if (!levels.containsKey(w.spelling))
				out.add(w);
		return out;
	}

	/**
	 * GET /service/?action=get_book_word&contentId=&bookId=&preUnit=&option=: up to GROUP words not answered yet, of
	 * the chapter (preUnit 0), the book (1) or the chapters before the chapter (5); "means" holds every other meaning
	 * for the choices. With none left, what is left elsewhere (for WordEmptyActivity).
	 */
	private void bookWords(Request r) throws Exception
	{
		int bookId = r.intParam("bookId"), contentId = r.intParam("contentId"), preUnit = r.intParam("preUnit");
		Map<String, Integer> levels = levels(answers(r));
		List<BookFiles.Word> book = files.wordsOf(bookId), scope;
		if (preUnit == 0)
		{
			scope = new ArrayList<>();
			for (BookFiles.Word w : book)
				if (w.contentId == contentId)
					scope.add(w);
		}
		else if (preUnit == 5)
			scope = before(bookId, contentId);
		else
			scope = book;
		List<BookFiles.Word> group = unlearnt(scope, levels);
		group = group.subList(0, Math.min(GROUP, group.size()));
		List<Map<String, Object>> data = new ArrayList<>();
		Set<String> taken = new LinkedHashSet<>(), means = new LinkedHashSet<>();
		for (BookFiles.Word w : group)
		{
			data.add(item(w));
			taken.add(w.mean);
		}
		for (BookFiles.Word w : files.words)
			if (!taken.contains(w.mean))
				means.add(w.mean);
		Map<String, Object> out = Accounts.map("data", data, "means", means);
		if (data.isEmpty())
		{
			int pre = unlearnt(before(bookId, contentId), levels).size();
			out.put("bookWords", Accounts.map("has_preWord", pre, "has_nextWord", unlearnt(book, levels).size() - pre,
					"bookId", bookId, "contentId", contentId));
			List<Map<String, Object>> related = new ArrayList<>();
			for (Books.Book b : books.all.values())
				if (b.id != bookId && !files.wordsOf(b.id).isEmpty())
					related.add(bookRow(b, levels));
			out.put("booksRelated", related);
			out.put("bookInfo", Accounts.map("wordCount", book.size()));
		}
		r.json(out);
	}

	/** A book of the word book (adapter/WordBookAdapter): its id, name, words and how many of them the user has answered. */
	private Map<String, Object> bookRow(Books.Book b, Map<String, Integer> levels)
	{
		List<BookFiles.Word> words = files.wordsOf(b.id);
		return Accounts.map("bookId", b.id, "bookName", b.name, "wordCount", words.size(),
				"addedCount", words.size() - unlearnt(words, levels).size());
	}

	/** GET /service/?action=submit_book_word&option=&words=<spelling,flag;...> (flag 0: right at the first try; in a
	 *  spelling "\\" is "\", "\1" is "," and "\2" is ";"). */
	private void submit(Request r) throws Exception
	{
		List<Answer> mine = answers(r);
		for (String entry : r.param("words").split(";"))
		{
			int comma = entry.lastIndexOf(',');
			if (comma <= 0)
				continue;
			Answer a = new Answer();
			a.day = LocalDate.now();
			a.spelling = unescape(entry.substring(0, comma));
			a.right = entry.substring(comma + 1).equals("0");
			mine.add(a);
		}
		r.json(Accounts.map("code", 0, "desc", ""));
	}

	private static String unescape(String s)
	{
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length())
			{
				char next = s.charAt(++i);
				out.append(next == '1' ? ',' : next == '2' ? ';' : next);
			}
			else
				out.append(c);
		}
		return out.toString();
	}

	private String meaning(String spelling)
	{
		for (BookFiles.Word w : files.words)
			if (w.spelling.equals(spelling))
				return w.mean;
		return "";
	}

	/**
	 * GET /service/?action=user_today_report&option=: today's words by level ("words", "means": element L lists the
	 * words at level L, or null), and for each of the last 6 days and months (index 0 the latest) a
	 * "select,total,start,day_select" string, null for one with no answers: total = words answered in it, select =
	 * those whose last answer in it was right, start = words answered before it, day_select = words whose last
	 * answer by its end was right. pre_date / pre_month: the same for the day / month before those six.
	 */
	private void todayReport(Request r) throws Exception
	{
		List<Answer> mine = answers(r);
		LocalDate today = LocalDate.now();
		Map<String, Integer> levels = levels(mine);
		List<List<String>> words = new ArrayList<>(), means = new ArrayList<>();
		for (int level = 0; level <= 8; level++)
		{
			words.add(null);
			means.add(null);
		}
		Set<String> todays = new LinkedHashSet<>();
		for (Answer a : mine)
			if (a.day.equals(today))
				todays.add(a.spelling);
		for (String w : todays)
		{
			int level = levels.get(w);
			if (words.get(level) == null)
			{
				words.set(level, new ArrayList<>());
				means.set(level, new ArrayList<>());
			}
			words.get(level).add(w);
			means.get(level).add(meaning(w));
		}
		List<String> dayScore = new ArrayList<>(), latestDay = new ArrayList<>();
		List<String> monthScore = new ArrayList<>(), latestMonth = new ArrayList<>();
		LocalDate month = today.withDayOfMonth(1);
		for (int i = 0; i < 6; i++)
		{
			LocalDate day = today.minusDays(i), m = month.minusMonths(i);
			dayScore.add(row(mine, day, day, false));
			latestDay.add(day.toString());
			monthScore.add(row(mine, m, m.plusMonths(1).minusDays(1), false));
			latestMonth.add(m.toString());
		}
		LocalDate preDay = today.minusDays(6), preMonth = month.minusMonths(6);
		r.json(Accounts.map("words", words, "means", means, "day_score", dayScore, "latest_day", latestDay,
				"pre_date", row(mine, preDay, preDay, true), "month_score", monthScore, "latest_month", latestMonth,
				"pre_month", row(mine, preMonth, preMonth.plusMonths(1).minusDays(1), true)));
	}

	/** "select,total,start,day_select" of the days from..to; null if none was answered then, unless always. */
	private static String row(List<Answer> list, LocalDate from, LocalDate to, boolean always)
	{
		Map<String, Boolean> inside = new HashMap<>(), byEnd = new HashMap<>();
		Set<String> earlier = new LinkedHashSet<>();
		for (Answer a : list)
		{
			if (a.day.isBefore(from))
				earlier.add(a.spelling);
			else if (!a.day.isAfter(to))
				inside.put(a.spelling, a.right);
			if (!a.day.isAfter(to))
				byEnd.put(a.spelling, a.right);
		}
		if (inside.isEmpty() && !always)
			return null;
		return count(inside) + "," + inside.size() + "," + earlier.size() + "," + count(byEnd);
	}

	private static int count(Map<String, Boolean> right)
	{
		int n = 0;
		for (boolean b : right.values())
			if (b)
				n++;
		return n;
	}

	/** GET /service/?action=book_word_report&option=: the books the user has answered words of. */
	private void wordBook(Request r) throws Exception
	{
		Map<String, Integer> levels = levels(answers(r));
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Books.Book b : books.all.values())
		{
			Map<String, Object> row = bookRow(b, levels);
			if ((int) row.get("addedCount") > 0)
				rows.add(row);
		}
		r.json(Accounts.map("books", rows));
	}

	/** GET /service/?action=word_delete_book&book=&option=: forgets the user's answers of the book's words. */
	private void deleteBook(Request r) throws Exception
	{
		Set<String> spellings = new LinkedHashSet<>();
		for (BookFiles.Word w : files.wordsOf(r.intParam("book")))
			spellings.add(w.spelling);
		answers(r).removeIf(a -> spellings.contains(a.spelling));
		r.json(Accounts.map("code", 0, "desc", ""));
	}

	/** GET /service/?action=user_word_list&book=&option=: page 0 of the book's words, and the user's levels of them. */
	private void userWordList(Request r) throws Exception
	{
		Map<String, Integer> levels = levels(answers(r));
		List<Map<String, Object>> user = new ArrayList<>();
		Set<String> listed = new LinkedHashSet<>();
		for (BookFiles.Word w : files.wordsOf(r.intParam("book")))
			if (levels.containsKey(w.spelling) && listed.add(w.spelling))
				user.add(Accounts.map("spelling", w.spelling, "state", levels.get(w.spelling)));
		r.json(Accounts.map("list_book", page(r.intParam("book"), 0), "list_user", user));
	}

	/** GET /service/?action=book_word_list&book=&page=&option=: a page of the book's words (empty past the end). */
	private void bookWordList(Request r) throws Exception
	{
		r.json(Accounts.map("list_book", page(r.intParam("book"), r.intParam("page"))));
	}

	private List<Map<String, Object>> page(int bookId, int page)
	{
		List<BookFiles.Word> all = files.wordsOf(bookId);
		List<Map<String, Object>> out = new ArrayList<>();
		for (int i = page * PAGE; i >= 0 && i < Math.min(all.size(), (page + 1) * PAGE); i++)
			out.add(item(all.get(i)));
		return out;
	}
}
