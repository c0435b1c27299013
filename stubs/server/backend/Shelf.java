// Part of the stand-in for the app's own back end: each user's book shelf, kept in memory, and the book
// info asked for visitors.
package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Shelf
{
	private final Store s;
	private final Books books;
	/** book ids by user id, the latest added first */
	private final Map<Integer, List<Integer>> shelves = new HashMap<>();

	Shelf(BackEnd be)
	{
		s = be.store;
		books = be.books;
		be.on("/mobile/interface/book.jsp", null, r -> r.json(Accounts.map("state", 0)));
		be.on("/mobile/interface/book.jsp", "1", this::list);
		be.on("/mobile/interface/book.jsp", "7", this::add);
		be.on("/mobile/interface/book.jsp", "8", this::remove);
		be.on("/book/", "defaultBookInfo", this::bookInfo);
	}

	/** The user's shelf, the latest added first. */
	List<Integer> of(int uid)
	{
		return shelves.computeIfAbsent(uid, k -> new ArrayList<>());
	}

	/** How many shelves hold the book. */
	int holders(int bookId)
	{
		int n = 0;
		for (List<Integer> shelf : shelves.values())
			if (shelf.contains(bookId))
				n++;
		return n;
	}

	/** The user named by a request parameter (the shelf requests carry the user id); null for a visitor. */
	private Store.User user(Request r, String param)
	{
		return s.users.get(r.intParam(param));
	}

	private void list(Request r) throws Exception
	{
		Store.User u = user(r, "id");
		List<Map<String, Object>> rows = new ArrayList<>();
		if (u != null)
			for (int id : of(u.id))
				rows.add(Books.row(books.get(id)));
		r.json(rows.isEmpty() ? Accounts.map("state", 0) : Accounts.map("state", 1, "data", rows));
	}

	private void add(Request r) throws Exception
	{
		Store.User u = user(r, "uid");
		Books.Book b = books.get(r.intParam("bid"));
		if (u == null)
			r.json(Accounts.map("state", 2, "info", "请先登录"));
		else if (b == null)
			r.json(Accounts.map("state", 0, "info", "没有找到这本书"));
		else
		{
			List<Integer> shelf = of(u.id);
			if (!shelf.contains(b.id))
				shelf.add(0, b.id);
			r.json(Accounts.map("state", 1, "info", "收藏成功"));
		}
	}

	private void remove(Request r) throws Exception
	{
		Store.User u = user(r, "uid");
		if (u == null)
		{
			r.json(Accounts.map("state", 2, "info", "请先登录"));
			return;
		}
		for (String id : r.param("bid").split(","))
			if (!id.trim().isEmpty())
				of(u.id).remove(Integer.valueOf(id.trim()));
		r.json(Accounts.map("state", 1, "info", "删除成功"));
	}

	private void bookInfo(Request r) throws Exception
	{
		Books.Book b = books.get(r.intParam("id"));
		if (b == null)
			r.json(new HashMap<>());
		else
			r.json(Accounts.map("id", b.id, "name", b.name, "picture", b.picture(), "author", b.author,
					"grade", b.grade, "style", b.style));
	}
}
