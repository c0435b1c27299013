// Part of the stand-in for the live-class servers, which can't be had (LiveCourseFragment, LiveActivity): the course
// list, each classroom's information page, its control requests (hand up and down, on and off stage) and its PPT
// page, on the back end's port 80; the classrooms themselves (members, raised hands, stages, the teacher's voice and
// picture) from data/rooms.txt. Their streams (FLV out, FFM upload in) are served by LiveStream.
package backend;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.LockSupport;

import javax.imageio.ImageIO;

public class Live
{
	/** the streams' host (stubs/hosts) and port: the back end's port 80 can't hold long-lived exchanges */
	static final String STREAMS = "http://stream.liveclass.example:" + LiveStream.PORT + "/live/";
	private static final String CONTROL = "http://chat.liveclass.example/ForIMClient/GroupControl.asp?GroupID=";
	private static final String PAGES = "http://chat.liveclass.example/ForIMClient/PPT/";
	/** the teacher's audio goes out 4 MP3 frames (of 1152 samples at 44.1 kHz) a tick */
	private static final int FRAMES_PER_TICK = 4;
	private static final long TICK_NANOS = FRAMES_PER_TICK * 1152 * 1000000000L / 44100;
	/** FLV audio tag flags: MP3, 44 kHz, 16 bit, mono */
	static final int MP3_MONO_44K = 0x2E;

	/** One classroom. Slot 1 is the teacher's, slots 2 and 3 the students'; each slot has its own FLV stream, and
	 *  the room's messages go on slot 1's. Its members are the users with slot 1's stream open. */
	class Room
	{
		int id, classId, teacherId, contentId, period;
		String name, teacher, datetime, shows, welcome;
		final Map<Store.User, Integer> members = new LinkedHashMap<>();
		final Set<Integer> hands = new LinkedHashSet<>();
		/** who is on each slot's stage, 0: nobody */
		final int[] stage = new int[4];
		/** the open FLV streams of slots 1..3 (index 0 unused) */
		final List<List<BlockingQueue<byte[]>>> streams = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
				new ArrayList<>());
		/** the teacher's voice: the chapter's sentence clips, frame by frame, over and over */
		final List<byte[]> voice = new ArrayList<>();
		int voiceAt;

		synchronized void send(int slot, byte[] tag)
		{
			for (BlockingQueue<byte[]> q : streams.get(slot))
				q.offer(tag);
		}

		/** A message of the room, to all its members. */
		void say(String... kv)
		{
			send(1, LiveStream.tag(1, LiveStream.message(kv)));
		}

		synchronized void open(int slot, BlockingQueue<byte[]> q, Store.User u)
		{
			streams.get(slot).add(q);
			if (slot != 1 || u == null)
				return;
			q.offer(LiveStream.tag(1, LiveStream.message("MAC", "UserUp_Notice", "UID", "" + teacherId, "VID", "1")));
			for (int s = 2; s < stage.length; s++)
				if (stage[s] != 0)
					q.offer(LiveStream.tag(1, LiveStream.message("MAC", "UserUp_Notice", "UID", "" + stage[s], "VID", "" + s)));
			q.offer(LiveStream.tag(1, LiveStream.message(content())));
			if (members.merge(u, 1, Integer::sum) == 1)
				say("MAC", "RSLogIN", "UID", "" + u.id, "UName", u.name, "UNick", nick(u), "UIconId", "0", "UIcon", "0",
						"UIP", "127.0.0.1", "UPort", "0", "USID", "1", "UMH", "0", "GID", "" + id, "ISVIP", "0");
			q.offer(LiveStream.tag(1, LiveStream.message("MAC", "TextMessage", "UID", "" + teacherId, "Text", LiveStream.rtf(welcome))));
		}

		synchronized void close(int slot, BlockingQueue<byte[]> q, Store.User u)
		{
			streams.get(slot).remove(q);
			if (slot != 1 || u == null || members.merge(u, -1, Integer::sum) > 0)
				return;
			members.remove(u);
			lowerHand(u.id);
			for (int s = 2; s < stage.length; s++)
				if (stage[s] == u.id)
					down(s);
			say("MAC", "RSLogOut", "UID", "" + u.id);
		}

		/** What the room shows: its PPT page, or the book page of its chapter. */
		private String[] content()
		{
			if (shows.equals("book"))
			{
				BookFiles.Chapter c = files.chapter(contentId);
				return new String[] { "MAC", "ConBook", "UID", "" + teacherId, "WebVisible", "0", "BookFileName", c.file,
						"ListFileID", "" + c.bookId, "BookID", "" + c.id, "PanelID", "0", "BookWavStart", "-1", "LanguageID", "1" };
			}
			return new String[] { "MAC", "ConBook", "UID", "" + teacherId, "WebVisible", "2", "Page_Url", PAGES + id + ".png" };
		}

		/** A request to GroupHost: MAC=HandUp, HandDown (UID), UserSelf_Up or UserSelf_Down (VID). */
		synchronized void control(Store.User u, String mac, int uid, int vid)
		{
			if (u == null || !members.containsKey(u))
				return;
			switch (mac)
			{
			case "HandUp":
				if (hands.add(u.id))
					say("MAC", "HandNotice", "UID", "" + u.id);
				break;
			case "HandDown":
				lowerHand(uid > 0 ? uid : u.id);
				break;
			case "UserSelf_Up":
				if (vid < 2 || vid >= stage.length || stage[vid] != 0)
					break;
				for (int s : stage)
					if (s == u.id)
						return;
				lowerHand(u.id);
				stage[vid] = u.id;
				say("MAC", "Speaker_FFM", "UID", "" + u.id, "VFFM", STREAMS + id + "/" + vid + ".ffm");
				say("MAC", "UserUp_Notice", "UID", "" + u.id, "VID", "" + vid);
				break;
			case "UserSelf_Down":
				if (vid >= 2 && vid < stage.length && stage[vid] == u.id)
					down(vid);
				break;
			}
		}

		/** A HandNotice without a user: no hand is up any more. */
		private void lowerHand(int uid)
		{
			if (hands.remove(uid) && hands.isEmpty())
				say("MAC", "HandNotice");
		}

		private void down(int slot)
		{
			say("MAC", "UserDown_Notice", "UID", "" + stage[slot], "VID", "" + slot);
			stage[slot] = 0;
		}

		/** Every tick the teacher's next frames of voice; every 10th a picture, and a sign of life on the students'
		 *  streams (so that closed ones are noticed). */
		synchronized void tick(long n)
		{
			if (!streams.get(1).isEmpty() && !voice.isEmpty())
			{
				ByteArrayOutputStream audio = new ByteArrayOutputStream();
				audio.write(MP3_MONO_44K);
				for (int i = 0; i < FRAMES_PER_TICK; i++, voiceAt = (voiceAt + 1) % voice.size())
					audio.writeBytes(voice.get(voiceAt));
				send(1, LiveStream.tag(8, audio.toByteArray()));
			}
			if (n % 10 == 0)
			{
				send(1, TEACHER_PICTURE);
				send(2, LiveStream.tag(18, new byte[0]));
				send(3, LiveStream.tag(18, new byte[0]));
			}
		}
	}

	/** The teacher's camera: a plain placeholder, 160x120 24-bit pixels (B,G,R) in the video packet layout. */
	private static final byte[] TEACHER_PICTURE;
	static
	{
		byte[] px = new byte[160 * 120 * 3];
		for (int y = 0; y < 120; y++)
			for (int x = 0; x < 160; x++)
			{
				boolean figure = x >= 55 && x < 105 && y >= 30;
				int p = (y * 160 + x) * 3;
				px[p] = (byte) (figure ? 0xE0 : 0xA5);
				px[p + 1] = (byte) (figure ? 0xE0 : 0x6F);
				px[p + 2] = (byte) (figure ? 0xE0 : 0x4A);
			}
		TEACHER_PICTURE = LiveStream.tag(9, LiveStream.videoPacket(160, 120, 24, px));
	}

	final Store store;
	private final BookFiles files;
	final Map<Integer, Room> rooms = new LinkedHashMap<>();

	/** Whether the user's hand is up in the room, as the room has taken the requests so far. */
	public boolean handUp(int room, int user)
	{
		Room r = rooms.get(room);
		synchronized (r)
		{
			return r.hands.contains(user);
		}
	}

	Live(BackEnd be, BookFiles files) throws IOException
	{
		store = be.store;
		this.files = files;
		for (String[] c : Books.rows(new File(store.data, "rooms.txt")))
		{
			Room room = new Room();
			room.id = Integer.parseInt(c[0]);
			room.classId = Integer.parseInt(c[1]);
			room.name = c[2];
			room.teacher = c[3];
			room.teacherId = Integer.parseInt(c[4]);
			room.datetime = c[5];
			room.period = Integer.parseInt(c[6]);
			room.contentId = Integer.parseInt(c[7]);
			room.shows = c[8];
			room.welcome = c[9];
			BookFiles.Chapter chapter = files.chapter(room.contentId);
			for (int i = 0; i < chapter.sentences.size(); i++)
				room.voice.addAll(frames(files.sentenceClip(chapter, i)));
			rooms.put(room.id, room);
		}
		be.on("/course/", "courselist", this::courseList);
		be.on("/IMClient/GetGroupInfo2008.asp", null, this::groupInfo);
		be.on("/ForIMClient/GetGroupInfo2008.asp", null, this::groupInfo);
		be.on("/ForIMClient/GroupControl.asp", null, this::control);
		be.on("/ForIMClient/PPT/*", null, this::page);
		new LiveStream(this);
		Thread ticks = new Thread(this::ticks, "live classes");
		ticks.setDaemon(true);
		ticks.start();
	}

	private void ticks()
	{
		long start = System.nanoTime();
		for (long n = 1; ; n++)
		{
			LockSupport.parkNanos(start + n * TICK_NANOS - System.nanoTime());
			for (Room room : rooms.values())
				room.tick(n);
		}
	}

	/** The frames of an MPEG-1 Layer III 44.1 kHz clip (the span BookFiles.frames finds). */
	private static List<byte[]> frames(byte[] mp3)
	{
		List<byte[]> out = new ArrayList<>();
		int[] span = BookFiles.frames(mp3);
		for (int p = span[0]; p < span[1]; )
		{
			int len = BookFiles.frameLength(mp3, p);
			out.add(Arrays.copyOfRange(mp3, p, Math.min(p + len, span[1])));
			p += len;
		}
		return out;
	}

	private static String nick(Store.User u)
	{
		return (u.nick.isEmpty() ? u.name : u.nick).replaceAll("[<>\r\n]", "");
	}

	/** GET /course/?action=courselist&userid=: the classes. */
	private void courseList(Request r) throws Exception
	{
		List<Object> data = new ArrayList<>();
		for (Room room : rooms.values())
			data.add(Accounts.map("classId", room.classId, "roomId", room.id, "name", room.name, "datetime", room.datetime,
					"period", room.period, "teacher", room.teacher));
		r.json(Accounts.map("code", 0, "desc", "", "data", data));
	}

	/** GET .../GetGroupInfo2008.asp?GroupID=: the room's page, GBK, "<Key>Value" lines (LF): its streams, its control
	 *  URL, then its users (the teacher and the members), each ending with IsVIP. No streams for an unknown room. */
	private void groupInfo(Request r) throws Exception
	{
		Room room = rooms.get(r.intParam("GroupID"));
		StringBuilder page = new StringBuilder("<GroupID>" + r.intParam("GroupID") + "\n");
		if (room == null)
		{
			r.text(page + "<GroupUserCount>0\n", BookFiles.GBK);
			return;
		}
		synchronized (room)
		{
			page.append("<GroupName>").append(room.name).append('\n');
			page.append("<GroupHost>").append(CONTROL).append(room.id).append('\n');
			for (int slot = 1; slot <= 3; slot++)
				page.append("<GroupFLV").append(slot).append('>').append(STREAMS).append(room.id).append('/').append(slot).append(".flv\n");
			page.append("<GroupUserCount>").append(1 + room.members.size()).append('\n');
			user(page, room, room.teacherId, "teacher" + room.teacherId, room.teacher);
			for (Store.User u : room.members.keySet())
				user(page, room, u.id, u.name, nick(u));
		}
		r.text(page.toString(), BookFiles.GBK);
	}

	private static void user(StringBuilder page, Room room, int id, String name, String nick)
	{
		String[] kv = { "UserID", "" + id, "UserName", name, "UserNickName", nick, "UserIconId", "0", "UserIconNo", "0",
				"UserCityName", "", "UserOutIP", "127.0.0.1", "UserOutPort", "0", "UserMsgListHandle", "0", "UserServerID", "1",
				"UserGroupID", "" + room.id, "IsVIP", "0" };
		for (int i = 0; i < kv.length; i += 2)
			page.append('<').append(kv[i]).append('>').append(kv[i + 1]).append('\n');
	}

	/** GET <GroupHost>&MAC=...: the room grants what it can; the answer is not read. */
	private void control(Request r) throws Exception
	{
		Room room = rooms.get(r.intParam("GroupID"));
		if (room != null)
			room.control(store.current(r), r.param("MAC"), r.intParam("UID"), r.intParam("VID"));
		r.text("OK", BookFiles.GBK);
	}

	/** GET /ForIMClient/PPT/<room>.png: the room's PPT page, a plain placeholder 636 pixels wide (the width the app's
	 *  strokes are measured in). */
	private void page(Request r) throws Exception
	{
		String file = r.path.substring(r.path.lastIndexOf('/') + 1);
		Room room = file.matches("\\d+\\.png") ? rooms.get(Integer.parseInt(file.substring(0, file.length() - 4))) : null;
		if (room == null)
		{
			r.status(404);
			return;
		}
		BufferedImage img = new BufferedImage(636, 477, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 636, 477);
		g.setColor(new Color(0x4A6FA5));
		g.fillRect(0, 0, 636, 80);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 36));
		g.drawString(room.name, 30, 55);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		r.bytes("image/png", png.toByteArray());
	}
}
