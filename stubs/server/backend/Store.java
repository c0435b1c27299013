// Part of the stand-in for the app's own back end: its users, sessions and codes, kept in memory.
package backend;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Store
{
	public static class User
	{
		public int id;
		public String name = "", phone = "", pwdMd5 = "", nick = "";
		public String wxId = "", wxNick = "";
		public boolean needEditInfo;
		/** the profile's IsInspirit: the person tab then offers the test information page */
		public boolean inspirit;
		public String qrKey = "";
	}

	final File data;
	final SecureRandom random = new SecureRandom();
	final Map<Integer, User> users = new HashMap<>();
	final Map<String, Integer> sessions = new HashMap<>();
	/** captcha text by session id */
	final Map<String, String> captchas = new HashMap<>();
	/** the SMS code last "sent" to each phone; kept so that a test can read it */
	public final Map<String, String> smsCodes = new HashMap<>();
	final Set<String> verifiedPhones = new HashSet<>();
	/** whether the splash asks for the ad screen */
	public boolean showAd;
	private int nextId = 1000;

	Store(File data)
	{
		this.data = data;
	}

	public synchronized User addUser(String phone, String password, String nick)
	{
		User u = new User();
		u.id = nextId++;
		u.name = phone;
		u.phone = phone;
		u.pwdMd5 = password.isEmpty() ? "" : md5(password);
		u.nick = nick;
		users.put(u.id, u);
		return u;
	}

	public synchronized String captcha(String sid)
	{
		return captchas.get(sid);
	}

	User byName(String name)
	{
		for (User u : users.values())
			if (!name.isEmpty() && (name.equals(u.name) || name.equals(u.phone)))
				return u;
		return null;
	}

	User byWx(String wxId)
	{
		for (User u : users.values())
			if (!wxId.isEmpty() && wxId.equals(u.wxId))
				return u;
		return null;
	}

	String newSession(Request r, User u)
	{
		String sid = token();
		// a new login ends the user's earlier session
		sessions.values().removeIf(id -> id == u.id);
		sessions.put(sid, u.id);
		r.setCookie("JSESSIONID", sid);
		return sid;
	}

	String token()
	{
		return new BigInteger(64, random).toString(16);
	}

	/** The request's user: by its session cookie, else by its uid parameter; none without either. */
	User current(Request r)
	{
		Integer id = sessions.get(r.cookies.get("JSESSIONID"));
		return users.get(id != null ? id : r.intParam("uid"));
	}

	static String md5(String s)
	{
		try
		{
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, d));
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
