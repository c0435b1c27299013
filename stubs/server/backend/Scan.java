// Part of the stand-in for the app's own back end: what a scanned QR code (or a yibaiyi-book://qrcode/ link) names.
// Keys: "book/<bookId>[/<chapterId>]" → a book (code 1), "room/<roomId>" → a live classroom (code 2),
// a user's login key (Store.User.qrKey) → a login (code 4, with a session); anything else → code 0 (无法识别).
package backend;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

class Scan
{
	private final Store s;
	private final Books books;
	private final Shelf shelf;

	Scan(BackEnd be)
	{
		s = be.store;
		books = be.books;
		shelf = be.shelf;
		be.on("/service/", "scancode", this::scan);
	}

	private void scan(Request r) throws Exception
	{
		String key = r.twiceEncoded("key");
		String[] part = key.replaceFirst("^/+", "").split("/");
		if (part.length >= 2 && part[0].equals("book") && part[1].matches("\\d+") && books.get(Integer.parseInt(part[1])) != null)
		{
			int chapter = part.length >= 3 && part[2].matches("\\d+") ? Integer.parseInt(part[2]) : 0;
			r.json(Accounts.map("code", 1, "data", data(Integer.parseInt(part[1]), chapter, 0)));
			return;
		}
		if (part.length >= 2 && part[0].equals("room") && part[1].matches("\\d+"))
		{
			r.json(Accounts.map("code", 2, "data", data(0, 0, Integer.parseInt(part[1]))));
			return;
		}
		for (Store.User u : s.users.values())
			if (!key.isEmpty() && key.equals(u.qrKey))
			{
				s.newSession(r, u);
				// the app opens data's book after the login: the one the user put on the shelf last, if any
				List<Integer> mine = shelf.of(u.id);
				r.json(Accounts.map("code", 4, "data", data(mine.isEmpty() ? 0 : mine.get(0), 0, 0),
						"logindata", Accounts.map("userId", u.id, "trueName", URLEncoder.encode(u.nick, StandardCharsets.UTF_8))));
				return;
			}
		r.json(Accounts.map("code", 0, "data", data(0, 0, 0)));
	}

	private static Object data(int bookId, int chapterId, int roomId)
	{
		return Accounts.map("bookid", bookId, "chapterid", chapterId, "roomid", roomId);
	}
}
