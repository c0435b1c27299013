// Part of the stand-in for the app's own back end (which can't be had): one HTTP exchange, its parameters and its answer.
package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Request
{
	static final Gson GSON = new Gson();

	final HttpExchange ex;
	final String path;
	final Map<String, String> params = new HashMap<>();
	final Map<String, String> cookies = new HashMap<>();
	final Map<String, byte[]> files = new HashMap<>();
	boolean answered;

	Request(HttpExchange ex) throws IOException
	{
		this.ex = ex;
		this.path = ex.getRequestURI().getRawPath();
		addQuery(ex.getRequestURI().getRawQuery());
		byte[] body = readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data"))
			readMultipart(body, type.substring(type.indexOf("boundary=") + 9));
		else if (body.length > 0)
			addQuery(new String(body, StandardCharsets.ISO_8859_1));
		List<String> cookieHeaders = ex.getRequestHeaders().get("Cookie");
		if (cookieHeaders != null)
			for (String header : cookieHeaders)
				for (String pair : header.split(";"))
				{
					int eq = pair.indexOf('=');
					if (eq > 0)
						cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
				}
	}

	/** Query pairs split on '&' and on '?' too (the app sometimes sends "act=category?flag=1"). */
	private void addQuery(String query)
	{
		if (query == null)
			return;
		for (String pair : query.split("[&?]"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
		}
	}

	static String decode(String s)
	{
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private void readMultipart(byte[] body, String boundary)
	{
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split("--" + boundary))
		{
			int headEnd = part.indexOf("\r\n\r\n");
			if (headEnd < 0)
				continue;
			String head = part.substring(0, headEnd);
			String data = part.substring(headEnd + 4, Math.max(headEnd + 4, part.length() - 2));
			String name = between(head, "name=\"", "\"");
			if (name == null)
				continue;
			if (head.contains("filename=\""))
				files.put(name, data.getBytes(StandardCharsets.ISO_8859_1));
			else
				params.put(name, new String(data.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
	}

	private static String between(String s, String from, String to)
	{
		int a = s.indexOf(from);
		if (a < 0)
			return null;
		int b = s.indexOf(to, a + from.length());
		return b < 0 ? null : s.substring(a + from.length(), b);
	}

	static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	String param(String name)
	{
		String v = params.get(name);
		return v == null ? "" : v;
	}

	/** A parameter that the app URL-encodes itself before the transport encodes it again. */
	String twiceEncoded(String name)
	{
		String v = param(name);
		return v.contains("%") ? decode(v) : v;
	}

	int intParam(String name)
	{
		try
		{
			return Integer.parseInt(param(name).trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	void setCookie(String name, String value)
	{
		// every back-end host name of the app ends in .example
		ex.getResponseHeaders().add("Set-Cookie", name + "=" + value + "; Domain=.example; Path=/");
	}

	void json(Object value) throws IOException
	{
		bytes("application/json; charset=utf-8", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
	}

	void text(String value, Charset charset) throws IOException
	{
		bytes("text/plain; charset=" + charset.name(), value.getBytes(charset));
	}

	void html(String value) throws IOException
	{
		bytes("text/html; charset=utf-8", value.getBytes(StandardCharsets.UTF_8));
	}

	void bytes(String type, byte[] data) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(data);
		}
		answered = true;
	}

	void status(int code) throws IOException
	{
		ex.sendResponseHeaders(code, -1);
		ex.close();
		answered = true;
	}
}
