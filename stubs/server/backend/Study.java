// Part of the stand-in for the app's own back end: follow-reading — recordings, sentence scoring (a plain stand-in
// for speech scoring, which can't be had), chapter scores, the chapter leaderboard and report; kept in memory.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

class Study
{
	/** A user's results in one function (the app's functionid) of a chapter. */
	static class Result
	{
		int user, chapter, function;
		int best, latest;
		long bestTime, time;
		/** the last summary sent (ReportScoreData, or the sentence building counts) */
		JsonObject summary = new JsonObject();
		/** URL of the reading that earned the best score; "" if none */
		String recording = "";
	}

	private final Store s;
	private final BookFiles files;
	/** uploaded and made recordings, by file name */
	private final Map<String, byte[]> uploads = new HashMap<>();
	/** the latest scored recording's file name of each sentence number, by "user_chapter" */
	private final Map<String, TreeMap<Integer, String>> readings = new HashMap<>();
	/** by "user_chapter_function" */
	private final Map<String, Result> results = new LinkedHashMap<>();
	private int uploadCount;

	Study(BackEnd be, BookFiles files)
	{
		s = be.store;
		this.files = files;
		be.on("/service/", "uploadfile", this::upload);
		be.on("/upload/*", null, this::download);
		be.on("/deal_sentence/", null, this::dealSentence);
		be.on("/service/", "dosubmitpress", this::submit);
		be.on("/service/", "toplistpressproduct", this::rank);
		be.on("/service/", "reportpress", this::report);
		be.on("/share/press.jsp", null, this::sharePage);
	}

	private int uid(Request r)
	{
		Store.User u = s.current(r);
		return u == null ? 0 : u.id;
	}

	/** POST /service/?action=uploadfile&filename=<wav>, multipart "file": stored; desc = the URL it is served at. */
	private void upload(Request r) throws Exception
	{
		byte[] file = r.files.get("file");
		if (file == null)
		{
			r.json(Accounts.map("code", 1, "desc", "没有上传文件"));
			return;
		}
		String name = ++uploadCount + "_" + r.param("filename").replaceAll("[^A-Za-z0-9._-]", "_");
		uploads.put(name, file);
		r.json(Accounts.map("code", 0, "desc", "http://upload.example/upload/" + name));
	}

	private void download(Request r) throws Exception
	{
		byte[] file = uploads.get(r.path.substring(r.path.lastIndexOf('/') + 1));
		if (file == null)
			r.status(404);
		else
			r.bytes("audio/wav", file);
	}

	/** GET /deal_sentence/?userid=&sent=<bookId>_<contentId>_<sentenceNo>_.wav&url=<uploaded recording> */
	private void dealSentence(Request r) throws Exception
	{
		String[] part = r.param("sent").split("_");
		BookFiles.Chapter c = part.length >= 3 && part[1].matches("\\d+") ? files.chapter(Integer.parseInt(part[1])) : null;
		int n = part.length >= 3 && part[2].matches("\\d+") ? Integer.parseInt(part[2]) : 0;
		String url = r.param("url");
		String name = url.substring(url.lastIndexOf('/') + 1);
		byte[] wav = uploads.get(name);
		if (c == null || n < 1 || n > c.sentences.size() || wav == null)
		{
			r.json(Accounts.map("state", 1, "s", 0, "sent", new ArrayList<>()));
			return;
		}
		int user = r.intParam("userid") > 0 ? r.intParam("userid") : uid(r);
		readings.computeIfAbsent(user + "_" + c.id, k -> new TreeMap<>()).put(n, name);
		r.json(score(wav, c.sentences.get(n - 1)[0], BookFiles.samples(files.sentenceClip(c, n - 1)) / 44100.0));
	}

	/**
	 * Scores a reading of a sentence, plainly and the same way every time. The recording (PCM WAV) is cut into 10 ms
	 * frames; a frame is voiced when its RMS level is above both a tenth of the loudest frame's and 200 (of 32767).
	 * The stretch from the first to the last voiced frame is shared among the sentence's words by their expected
	 * share: letters + 1 (the gap after it). A word scores 100 × min(1, voiced fraction of its share / 0.7) × the
	 * tempo, which is 1 while the stretch is 0.5 to 1.5 times the length of the sentence's own clip and falls with
	 * the square of the ratio outside (so reading only part of the sentence, or far too slowly, scores low). The
	 * sentence scores the mean of its words. A silent recording scores 0 throughout.
	 */
	static Map<String, Object> score(byte[] wav, String sentence, double referenceSeconds)
	{
		List<String> words = new ArrayList<>();
		for (String token : sentence.toLowerCase().split("\\s+"))
		{
			String w = token.replaceAll("^[^\\p{L}\\p{N}']+|[^\\p{L}\\p{N}']+$", "");
			if (!w.isEmpty())
				words.add(w);
		}
		double[] rms = frameLevels(wav);
		double peak = 0;
		for (double v : rms)
			peak = Math.max(peak, v);
		double threshold = Math.max(200, peak / 10);
		int first = -1, last = -1;
		for (int i = 0; i < rms.length; i++)
			if (rms[i] > threshold)
			{
				if (first < 0)
					first = i;
				last = i;
			}
		int total = 0;
		for (String w : words)
			total += w.length() + 1;
		int span = last - first + 1;
		double ratio = span / 100.0 / referenceSeconds;
		double tempo = ratio < 0.5 ? Math.pow(ratio / 0.5, 2) : ratio > 1.5 ? Math.pow(1.5 / ratio, 2) : 1;
		List<Map<String, Object>> sent = new ArrayList<>();
		int sum = 0;
		double at = first;
		for (String w : words)
		{
			int score = 0;
			if (first >= 0)
			{
				double end = at + span * (w.length() + 1) / (double) total;
				int voiced = 0, frames = 0;
				for (int i = (int) at; i < (int) Math.ceil(end) && i <= last; i++, frames++)
					if (rms[i] > threshold)
						voiced++;
				double fraction = frames == 0 ? 0 : voiced / (double) frames;
				score = (int) Math.round(100 * Math.min(1, fraction / 0.7) * tempo);
				at = end;
			}
			sum += score;
			sent.add(Accounts.map("w", w, "s", score));
		}
		return Accounts.map("state", 0, "s", words.isEmpty() ? 0 : Math.round(sum / (float) words.size()), "sent", sent);
	}

	/** The RMS level of each 10 ms frame of a 16-bit PCM WAV (channels mixed); none if it is not one. */
	private static double[] frameLevels(byte[] wav)
	{
		Pcm pcm = Pcm.of(wav);
		if (pcm == null)
			return new double[0];
		ByteBuffer data = ByteBuffer.wrap(wav, pcm.offset, pcm.length).order(ByteOrder.LITTLE_ENDIAN);
		int perFrame = Math.max(1, pcm.rate / 100);
		double[] out = new double[pcm.length / 2 / pcm.channels / perFrame];
		for (int f = 0; f < out.length; f++)
		{
			double sq = 0;
			for (int i = 0; i < perFrame; i++)
			{
				int mix = 0;
				for (int ch = 0; ch < pcm.channels; ch++)
					mix += data.getShort();
				sq += Math.pow(mix / (double) pcm.channels, 2);
			}
			out[f] = Math.sqrt(sq / perFrame);
		}
		return out;
	}

	/** Where the samples of a 16-bit PCM WAV lie, and their format. */
	private static class Pcm
	{
		int channels, rate, offset, length;

		static Pcm of(byte[] wav)
		{
			if (wav.length < 12 || !new String(wav, 0, 4).equals("RIFF") || !new String(wav, 8, 4).equals("WAVE"))
				return null;
			ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
			Pcm p = new Pcm();
			int bits = 0;
			for (int at = 12; at + 8 <= wav.length && b.getInt(at + 4) >= 0; at += 8 + b.getInt(at + 4) + (b.getInt(at + 4) & 1))
			{
				String id = new String(wav, at, 4);
				if (id.equals("fmt "))
				{
					p.channels = b.getShort(at + 10);
					p.rate = b.getInt(at + 12);
					bits = b.getShort(at + 22);
				}
				else if (id.equals("data"))
				{
					p.offset = at + 8;
					p.length = Math.min(b.getInt(at + 4), wav.length - p.offset) & ~1;
					break;
				}
			}
			return bits == 16 && p.channels > 0 && p.rate > 0 && p.offset > 0 ? p : null;
		}
	}

	/** GET /service/?action=dosubmitpress&fromid=1&functionid=&score=&chapterid=&summary=<JSON> */
	private void submit(Request r) throws Exception
	{
		int user = uid(r), chapter = r.intParam("chapterid"), function = r.intParam("functionid");
		Result res = results.computeIfAbsent(user + "_" + chapter + "_" + function, k -> new Result());
		res.user = user;
		res.chapter = chapter;
		res.function = function;
		res.latest = r.intParam("score");
		res.time = System.currentTimeMillis();
		try
		{
			JsonElement summary = JsonParser.parseString(r.param("summary"));
			res.summary = summary.isJsonObject() ? summary.getAsJsonObject() : new JsonObject();
		}
		catch (RuntimeException e)
		{
			res.summary = new JsonObject();
		}
		if (res.bestTime == 0 || res.latest >= res.best)
		{
			res.best = res.latest;
			res.bestTime = res.time;
			res.recording = followReading(function) ? chapterReading(user, chapter) : "";
		}
		r.json(Accounts.map("code", 0, "desc", ""));
	}

	/** Follow-reading: function 1, or 10 + panel (sentence building is 5 and 100 + 2 × panel). */
	private static boolean followReading(int function)
	{
		return function == 1 || (function > 10 && function < 100);
	}

	/** The user's latest scored reading of each sentence of the chapter, one after another in one WAV; its URL. */
	private String chapterReading(int user, int chapter) throws IOException
	{
		TreeMap<Integer, String> mine = readings.get(user + "_" + chapter);
		if (mine == null)
			return "";
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		Pcm format = null;
		for (String name : mine.values())
		{
			byte[] wav = uploads.get(name);
			Pcm p = Pcm.of(wav);
			if (p == null || (format != null && (p.rate != format.rate || p.channels != format.channels)))
				continue;
			format = p;
			pcm.write(wav, p.offset, p.length);
		}
		if (format == null)
			return "";
		ByteBuffer head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		head.put("RIFF".getBytes()).putInt(36 + pcm.size()).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) format.channels).putInt(format.rate).putInt(format.rate * format.channels * 2)
				.putShort((short) (format.channels * 2)).putShort((short) 16).put("data".getBytes()).putInt(pcm.size());
		ByteArrayOutputStream wav = new ByteArrayOutputStream();
		wav.write(head.array());
		pcm.writeTo(wav);
		String name = "reading_" + user + "_" + chapter + "_" + ++uploadCount + ".wav";
		uploads.put(name, wav.toByteArray());
		return "http://upload.example/upload/" + name;
	}

	private List<Result> resultsOf(int chapter, int function)
	{
		List<Result> out = new ArrayList<>();
		for (Result res : results.values())
			if (res.chapter == chapter && res.function == function)
				out.add(res);
		return out;
	}

	private String name(int user)
	{
		Store.User u = s.users.get(user);
		return u == null ? "游客" : u.nick.isEmpty() ? u.name : u.nick;
	}

	private static String icon(int user)
	{
		return "http://images.example/icons/user" + user + ".png";
	}

	/** POST /service/?action=toplistpressproduct: chapterid, functionid, orderby = time | score. */
	private void rank(Request r) throws Exception
	{
		int user = uid(r), chapter = r.intParam("chapterid"), function = r.intParam("functionid");
		List<Result> list = resultsOf(chapter, function);
		if (r.param("orderby").equals("time"))
			list.sort((a, b) -> Long.compare(b.time, a.time));
		else
			list.sort((a, b) -> a.best != b.best ? b.best - a.best : Long.compare(a.bestTime, b.bestTime));
		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
		List<Map<String, Object>> data = new ArrayList<>();
		for (Result res : list)
			data.add(Accounts.map("truename", name(res.user), "usericon", icon(res.user), "score", res.best,
					"completedate", date.format(new Date(res.time)), "mp3url", res.recording, "playState", 0));
		Result mine = results.get(user + "_" + chapter + "_" + function);
		int order = 0, beaten = 0;
		if (mine != null)
		{
			order = 1;
			for (Result res : list)
				if (res.best > mine.best)
					order++;
				else if (res.best < mine.best)
					beaten++;
		}
		int others = list.size() - (mine == null ? 0 : 1);
		r.json(Accounts.map("code", 0, "countdata", Accounts.map("truename", name(user), "usericon", icon(user),
				"order", order, "score", mine == null ? 0 : mine.best,
				"performance", share(beaten, others), "mp3url", mine == null ? "" : mine.recording,
				"sharelink", "http://www.learnapp.example/share/press.jsp?uid=" + user + "&chapterid=" + chapter
						+ "&functionid=" + function), "data", data));
	}

	/** A share 0..1 as the numeric string the app parses; 0 when there is nothing to share. */
	private static String share(int part, int whole)
	{
		return String.format(Locale.ROOT, "%.2f", whole == 0 ? 0 : part / (double) whole);
	}

	/** POST /service/?action=reportpress: chapterid, functionid. The user's last result, its counts and how much of
	 *  the chapter it got done (sentences read at 60 or better, or sentences built right). */
	private void report(Request r) throws Exception
	{
		int user = uid(r);
		Result mine = results.get(user + "_" + r.intParam("chapterid") + "_" + r.intParam("functionid"));
		JsonObject sum = mine == null ? new JsonObject() : mine.summary;
		String done = share(count(sum, "sentencegood") + count(sum, "sentencenormal") + count(sum, "correctnum"),
				count(sum, "sentencenum") + count(sum, "totalnum"));
		r.json(Accounts.map("truename", name(user), "usericon", icon(user), "score", mine == null ? 0 : mine.latest,
				"performance", done, "summary", sum));
	}

	private static int count(JsonObject o, String key)
	{
		try
		{
			return o.has(key) ? o.get(key).getAsInt() : 0;
		}
		catch (RuntimeException e)
		{
			return 0;
		}
	}

	/** GET /share/press.jsp?uid=&chapterid=&functionid=: the page a leaderboard share links to. */
	private void sharePage(Request r) throws Exception
	{
		Result res = results.get(r.intParam("uid") + "_" + r.intParam("chapterid") + "_" + r.intParam("functionid"));
		BookFiles.Chapter c = files.chapter(r.intParam("chapterid"));
		String title = c == null ? "跟读" : c.name;
		String body = res == null ? "<p>还没有成绩。</p>"
				: "<p>" + name(res.user) + " 得分 " + res.best + "</p>"
						+ (res.recording.isEmpty() ? "" : "<audio controls src=\"" + res.recording + "\"></audio>");
		r.html("<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + body + "</body></html>");
	}
}
