// Part of the stand-in for the app's own back end: the library (its HTML home page, book details, filters,
// recommendations, popularity, versions, search), the list-file path of a book, and the book covers.
package backend;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

class Library
{
	private final Books books;
	private final Shelf shelf;

	Library(BackEnd be)
	{
		books = be.books;
		shelf = be.shelf;
		be.on("/m/app/book.jsp", null, this::home);
		be.on("/mobile/interface/book.jsp", "2", this::detail);
		be.on("/mobile/interface/book.jsp", "3", this::filter);
		be.on("/mobile/interface/book.jsp", "4", r -> r.json(threes(new ArrayList<>(books.all.values()), false)));
		be.on("/mobile/interface/book.jsp", "5", this::popular);
		be.on("/mobile/interface/book.jsp", "6", this::version);
		be.on("/mobile/interface/book.jsp", "9", this::listPath);
		be.on("/interface/book.jsp", null, this::search);
		be.on("/covers/*", null, Library::placeholder);
		be.on("/icons/*", null, Library::placeholder);
	}

	/** The library page: the textbook versions and every book, each book a link the app catches by its androidbookid;
	 *  with "version" only that version's books. */
	private void home(Request r) throws Exception
	{
		String version = r.param("version");
		StringBuilder h = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>")
				.append(version.isEmpty() ? "书库" : version).append("</title></head><body>");
		if (version.isEmpty())
		{
			List<String> versions = new ArrayList<>();
			for (Books.Book b : books.all.values())
				if (!versions.contains(b.version))
					versions.add(b.version);
			for (String v : versions)
				h.append("<a href=\"/m/app/book.jsp?version=").append(URLEncoder.encode(v, StandardCharsets.UTF_8))
						.append("\">").append(v).append("</a> ");
		}
		for (Books.Book b : books.all.values())
			if (version.isEmpty() || version.equals(b.version))
				h.append("<p><a href=\"/m/app/book.jsp?androidbookid=").append(b.id).append("\"><img src=\"http://images.example/covers/")
						.append(b.picture()).append("\">").append(b.name).append("</a> ").append(b.grade).append(' ')
						.append(b.style).append("</p>");
		r.html(h.append("</body></html>").toString());
	}

	private void detail(Request r) throws Exception
	{
		Books.Book b = books.get(r.intParam("id"));
		if (b == null)
		{
			r.json(new HashMap<>());
			return;
		}
		Map<String, Object> m = Books.row(b);
		m.put("Description", b.description);
		m.put("PublishDate", b.publishDate);
		r.json(m);
	}

	private void filter(Request r) throws Exception
	{
		int grade = r.intParam("grade"), style = r.intParam("style");
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Books.Book b : books.all.values())
			if ((grade == 0 || grade == b.gradeTag) && (style == 0 || style == b.styleTag))
				rows.add(Books.row(b));
		r.json(rows);
	}

	/** Books by popularity (how many shelves hold them), in rows of one textbook version each, named in "Author". */
	private void popular(Request r) throws Exception
	{
		List<Books.Book> byHolders = new ArrayList<>(books.all.values());
		byHolders.sort(Comparator.comparingInt((Books.Book b) -> -shelf.holders(b.id)));
		Map<String, List<Books.Book>> byVersion = new LinkedHashMap<>();
		for (Books.Book b : byHolders)
			byVersion.computeIfAbsent(b.version, k -> new ArrayList<>()).add(b);
		List<Map<String, Object>> rows = new ArrayList<>();
		for (List<Books.Book> list : byVersion.values())
			rows.addAll(threes(list, true));
		r.json(rows);
	}

	/** Rows of three books: ID1..3, Name1..3, Picture1..3, Author1..3, Grade1..3, Style1..3 ("" for empty
	 *  places), and "Author" = the first book's version where the row is one version's. */
	private static List<Map<String, Object>> threes(List<Books.Book> list, boolean versionRows)
	{
		List<Map<String, Object>> rows = new ArrayList<>();
		for (int i = 0; i < list.size(); i += 3)
		{
			Map<String, Object> row = new LinkedHashMap<>();
			for (int k = 1; k <= 3; k++)
			{
				Books.Book b = i + k - 1 < list.size() ? list.get(i + k - 1) : null;
				row.put("ID" + k, b == null ? "" : String.valueOf(b.id));
				row.put("Name" + k, b == null ? "" : b.name);
				row.put("Picture" + k, b == null ? "" : b.picture());
				row.put("Author" + k, b == null ? "" : b.author);
				row.put("Grade" + k, b == null ? "" : b.grade);
				row.put("Style" + k, b == null ? "" : b.style);
			}
			row.put("Author", versionRows ? list.get(i).version : list.get(i).author);
			rows.add(row);
		}
		return rows;
	}

	private void version(Request r) throws Exception
	{
		String name = r.twiceEncoded("name");
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Books.Book b : books.all.values())
			if (b.version.equals(name))
				rows.add(Books.row(b));
		r.json(rows);
	}

	/** Where the book's list file is downloaded from, without the scheme (the app adds "http://"). */
	private void listPath(Request r) throws Exception
	{
		Books.Book b = books.get(r.intParam("bid"));
		if (b == null)
			r.json(Accounts.map("state", 0, "info", "没有找到这本书"));
		else
			r.json(Accounts.map("state", 1, "info", "", "path", BookFiles.listFilePath(b.id)));
	}

	/** Text or barcode search: the key in a book's name, author or version, or equal to its barcode. */
	private void search(Request r) throws Exception
	{
		String key = r.twiceEncoded("name").trim().toLowerCase();
		List<Map<String, Object>> found = new ArrayList<>();
		for (Books.Book b : books.all.values())
			if (!key.isEmpty() && (b.name.toLowerCase().contains(key) || b.author.toLowerCase().contains(key)
					|| b.version.toLowerCase().contains(key) || b.barcode.equals(key)))
				found.add(Accounts.map("id", String.valueOf(b.id), "name", b.name, "pic", b.picture(), "author", b.author,
						"tagName2", b.grade, "tagName3", b.style));
		r.json(Accounts.map("books", found));
	}

	/** A plain placeholder image: a solid colour picked from the file name. */
	static void placeholder(Request r) throws Exception
	{
		String name = r.path.substring(r.path.lastIndexOf('/') + 1);
		BufferedImage img = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.85f));
		g.fillRect(0, 0, 120, 160);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		r.bytes("image/png", png.toByteArray());
	}
}
