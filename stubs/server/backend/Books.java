// Part of the stand-in for the app's own back end: the book catalogue, read from data/books.txt.
package backend;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Books
{
	public static class Book
	{
		public int id, gradeTag, styleTag, wordLibNo;
		public String name, author, grade, style, version, barcode, publishDate, description;

		/** The cover's name, appended by the app to R.string.book_img_pre_path (http://images.example/covers/). */
		public String picture()
		{
			return id + ".png";
		}
	}

	/** by id, in file order */
	public final Map<Integer, Book> all = new LinkedHashMap<>();

	Books(File data) throws IOException
	{
		for (String[] c : rows(new File(data, "books.txt")))
		{
			Book b = new Book();
			b.id = Integer.parseInt(c[0]);
			b.name = c[1];
			b.author = c[2];
			b.grade = c[3];
			b.style = c[4];
			b.gradeTag = Integer.parseInt(c[5]);
			b.styleTag = Integer.parseInt(c[6]);
			b.version = c[7];
			b.barcode = c[8];
			b.publishDate = c[9];
			b.wordLibNo = Integer.parseInt(c[10]);
			b.description = c[11];
			all.put(b.id, b);
		}
	}

	public Book get(int id)
	{
		return all.get(id);
	}

	/** The tab-separated rows of a data file, without its '#' comment lines and empty lines. */
	static List<String[]> rows(File f) throws IOException
	{
		List<String[]> out = new ArrayList<>();
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
			if (!line.isEmpty() && !line.startsWith("#"))
				out.add(line.split("\t", -1));
		return out;
	}

	/** The book row the app's lists read: ID, Name, Picture, Author, Grade, Style (all strings). */
	static Map<String, Object> row(Book b)
	{
		return Accounts.map("ID", String.valueOf(b.id), "Name", b.name, "Picture", b.picture(), "Author", b.author,
				"Grade", b.grade, "Style", b.style);
	}
}
