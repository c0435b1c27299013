// Part of the stand-in for the app's own back end: notices (data/notices.txt) and study time — the seconds each
// user reports leaving a study screen (person.jsp flag 5), kept per day in memory.
package backend;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Notices
{
	/** homework notices are channel 1; any other channel is a class id */
	private static final String HOMEWORK = "1";

	private final Store s;
	/** rows of notices.txt: Channel, Title, Sender, BuildDate */
	private final List<String[]> notices;
	/** seconds studied by user id, by day */
	public final Map<Integer, Map<LocalDate, Long>> studied = new ConcurrentHashMap<>();

	Notices(BackEnd be, File data) throws IOException
	{
		s = be.store;
		notices = Books.rows(new File(data, "notices.txt"));
		notices.sort((a, b) -> a[3].compareTo(b[3]));
		be.on("/mobile/interface/notice.jsp", "4", r -> r.json(list(r.param("cid"))));
		be.on("/mobile/interface/notice.jsp", "5", r -> r.json(list(HOMEWORK)));
		be.on("/mobile/interface/person.jsp", "5", this::studyTime);
	}

	private void studyTime(Request r) throws Exception
	{
		Store.User u = s.users.get(r.intParam("uid"));
		if (u == null)
		{
			r.json(Accounts.map("state", 0, "info", "登录后才能记录学习时间"));
			return;
		}
		studied.computeIfAbsent(u.id, k -> new ConcurrentHashMap<>()).merge(LocalDate.now(), Math.max(0L, Long.parseLong(r.param("time").trim())), Long::sum);
		r.json(Accounts.map("state", 1, "info", ""));
	}

	/** A channel's notices, oldest first (the app shows the last first). */
	private List<Map<String, Object>> list(String channel)
	{
		List<Map<String, Object>> rows = new ArrayList<>();
		for (String[] n : notices)
			if (n[0].equals(channel))
				rows.add(Accounts.map("Title", n[1], "Name", n[2], "BuildDate", n[3]));
		return rows;
	}
}
