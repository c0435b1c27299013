// Part of the stand-in for the app's own back end: notices (data/notices.txt) and study time — the seconds each
// user reports leaving a study screen (person.jsp flag 5), kept per day in memory, summed for the school tab.
package backend;

import java.io.File;
import java.io.IOException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Notices
{
	/** homework notices are channel 1; any other channel is a class id */
	private static final String HOMEWORK = "1";
	private static final String[] DAYS = { "sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday" };

	private final Store s;
	/** rows of notices.txt: Channel, Title, Sender, BuildDate */
	private final List<String[]> notices;
	/** seconds studied by user id, by day */
	private final Map<Integer, Map<LocalDate, Long>> studied = new HashMap<>();

	Notices(BackEnd be, File data) throws IOException
	{
		s = be.store;
		notices = Books.rows(new File(data, "notices.txt"));
		notices.sort((a, b) -> a[3].compareTo(b[3]));
		be.on("/mobile/interface/notice.jsp", "1", this::school);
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
		studied.computeIfAbsent(u.id, k -> new HashMap<>()).merge(LocalDate.now(), Math.max(0L, Long.parseLong(r.param("time").trim())), Long::sum);
		r.json(Accounts.map("state", 1, "info", ""));
	}

	/** The school tab: this month's study seconds, this week's seconds per weekday (Sunday first), the notice channels. */
	private void school(Request r) throws Exception
	{
		Map<LocalDate, Long> days = studied.getOrDefault(r.intParam("uid"), new HashMap<>());
		LocalDate today = LocalDate.now();
		long month = 0;
		for (Map.Entry<LocalDate, Long> e : days.entrySet())
			if (e.getKey().getYear() == today.getYear() && e.getKey().getMonth() == today.getMonth())
				month += e.getValue();
		Map<String, Object> out = new LinkedHashMap<>();
		out.put("time", month);
		LocalDate sunday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
		for (int i = 0; i < 7; i++)
			out.put(DAYS[i], days.getOrDefault(sunday.plusDays(i), 0L));
		// one row per channel, with its latest notice's date; a class channel is named by its sender
		Map<String, Map<String, Object>> channels = new LinkedHashMap<>();
		for (String[] n : notices)
			channels.put(n[0], Accounts.map("ID", n[0], "Title", n[0].equals(HOMEWORK) ? "作业通知" : n[2],
					"Picture", "http://images.example/icons/channel" + n[0] + ".png", "Time", n[3]));
		out.put("data", new ArrayList<>(channels.values()));
		r.json(out);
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
