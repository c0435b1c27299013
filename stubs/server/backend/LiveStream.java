// Part of the stand-in for the live-class servers, which can't be had: the classrooms' streams, on
// their own port, as the app's raw-socket clients (live/socket) speak them. GET /live/<room>/<slot>.flv: a
// chunked FLV stream that never ends, carrying the room's messages (tag 1, a BaseMessage each) and its audio (8) and
// video (9). GET /live/<room>/<slot>.ffm: the FFM header (one chunk); POST there: the uploader's chunked FFM packets,
// whose frames are relayed on the slot's FLV stream: strokes (stream 126) as they are, audio as MP3 tags, video as
// frames of the packet layout the app's VideoBoardHead reads.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

class LiveStream
{
	/** ffserver's port: the JDK server on port 80 holds the back end's lock for a whole exchange */
	static final int PORT = 8090;
	private static final byte[] FLV_HEADER = { 'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0 };
	/** the camera frames the uploader takes: 320x240 NV21 */
	private static final int W = 320, H = 240;

	private final Live live;

	LiveStream(Live live) throws IOException
	{
		this.live = live;
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
		http.createContext("/live/", this::serve);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
	}

	private void serve(HttpExchange ex)
	{
		try
		{
			String[] part = ex.getRequestURI().getPath().split("/");
			Live.Room room = part.length == 4 && part[2].matches("\\d+") ? live.rooms.get(Integer.parseInt(part[2])) : null;
			String file = part.length == 4 ? part[3] : "";
			int slot = file.matches("[123]\\.(flv|ffm)") ? file.charAt(0) - '0' : 0;
			boolean get = ex.getRequestMethod().equals("GET");
			if (room == null || slot == 0)
				ex.sendResponseHeaders(404, -1);
			else if (get && file.endsWith(".flv"))
				flv(ex, room, slot);
			else if (get)
			{
				ex.sendResponseHeaders(200, 0);
				OutputStream out = ex.getResponseBody();
				out.write(ffmHeader());
				out.flush();
			}
			else if (ex.getRequestMethod().equals("POST"))
				feed(ex.getRequestBody(), room, slot);
			else
				ex.sendResponseHeaders(405, -1);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			ex.close();
		}
	}

	/** The slot's stream, until the client goes away. Slot 1's makes its user (if known) a member of the room. */
	private void flv(HttpExchange ex, Live.Room room, int slot) throws Exception
	{
		Store.User u = null;
		if (slot == 1)
			synchronized (live.store)
			{
				u = live.store.current(new Request(ex));
			}
		BlockingQueue<byte[]> tags = new LinkedBlockingQueue<>(1000);
		ex.getResponseHeaders().set("Content-Type", "video/x-flv");
		ex.sendResponseHeaders(200, 0);
		OutputStream out = ex.getResponseBody();
		room.open(slot, tags, u);
		try
		{
			out.write(FLV_HEADER);
			out.flush();
			while (true)
			{
				out.write(tags.take());
				out.flush();
			}
		}
		catch (IOException gone)
		{
		}
		finally
		{
			room.close(slot, tags, u);
		}
	}

	/** The uploader's feed: packets ("fm": 4096 bytes; "k"+hex digit N: 256*N bytes), each with its count of unused
	 *  bytes at 2, and frames (16-byte header: stream, flags, be24 size, ...) from 14 on, running across packets. */
	private void feed(InputStream in, Live.Room room, int slot)
	{
		byte[] packet = new byte[4096];
		ByteArrayOutputStream pending = new ByteArrayOutputStream();
		int need = 16;
		// the feed has no end: it stops when the uploader goes away
		while (readNBytes(in, packet, 0, 2) == 2)
		{
			int size = packet[0] == 'f' && packet[1] == 'm' ? 4096 : packet[0] == 'k' ? 256 * Character.digit(packet[1], 16) : 0;
			if (size <= 0 || readNBytes(in, packet, 2, size - 2) != size - 2)
				break;
			int valid = Math.min(size, 4096 - ((packet[2] & 0xff) << 8 | packet[3] & 0xff));
			if (valid > 14)
				pending.write(packet, 14, valid - 14);
			if (pending.size() < need)
				continue;
			byte[] data = pending.toByteArray();
			int p = 0;
			need = 16;
			while (data.length - p >= 16)
			{
				int len = (data[p + 2] & 0xff) << 16 | (data[p + 3] & 0xff) << 8 | data[p + 4] & 0xff;
				if (data.length - p - 16 < len)
				{
					need = 16 + len;
					break;
				}
				frame(room, slot, data[p] & 0xff, Arrays.copyOfRange(data, p + 16, p + 16 + len));
				p += 16 + len;
			}
			pending.reset();
			pending.write(data, p, data.length - p);
		}
	}

	private static int readNBytes(InputStream in, byte[] b, int off, int len)
	{
		try
		{
			return in.readNBytes(b, off, len);
		}
		catch (IOException gone)
		{
			return -1;
		}
	}

	/** One uploaded frame, relayed on the slot's stream. The video is the codec stand-in's output, the camera's NV21
	 *  picture as it is; it goes out at half size as 8-bit grey (the packet's sizes are 16 bit). */
	private static void frame(Live.Room room, int slot, int stream, byte[] data)
	{
		if (stream == 126)
			room.send(slot, tag(1, data));
		else if (stream == 1)
		{
			byte[] audio = new byte[1 + data.length];
			audio[0] = (byte) Live.MP3_MONO_44K;
			System.arraycopy(data, 0, audio, 1, data.length);
			room.send(slot, tag(8, audio));
		}
		else if (stream == 0 && data.length == W * H * 3 / 2)
		{
			byte[] grey = new byte[W / 2 * H / 2];
			for (int y = 0; y < H / 2; y++)
				for (int x = 0; x < W / 2; x++)
					grey[y * W / 2 + x] = data[2 * y * W + 2 * x];
			room.send(slot, tag(9, videoPacket(W / 2, H / 2, 8, grey)));
		}
	}

	/** An FLV tag: type, be24 size, timestamp and stream id (0), the data, be32 previous tag size. */
	static byte[] tag(int type, byte[] data)
	{
		ByteBuffer b = ByteBuffer.allocate(11 + data.length + 4);
		b.put((byte) type).put((byte) (data.length >> 16)).putShort((short) data.length);
		b.position(11);
		b.put(data).putInt(11 + data.length);
		return b.array();
	}

	/** A BaseMessage's wire image without a body: LE int32 length of the rest, LE int32 body size 0, then the
	 *  "name=value" lines (CRLF, GBK; "\", LF and "=" escaped). Empty values are left out, as BaseMessage does. */
	static byte[] message(String... kv)
	{
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2)
			if (!kv[i + 1].isEmpty())
				text.append(escape(kv[i])).append('=').append(escape(kv[i + 1])).append("\r\n");
		byte[] t = text.toString().getBytes(BookFiles.GBK);
		ByteBuffer b = ByteBuffer.allocate(8 + t.length).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(4 + t.length).putInt(0).put(t);
		return b.array();
	}

	private static String escape(String s)
	{
		return s.replace("\\", "\\\\").replace("\n", "\\n").replace("=", "\\=");
	}

	/** A chat line as TextMessage's Text: upper-case hex of the GBK bytes of an RTF fragment, each GBK character as
	 *  a \'xx\'xx pair, between "\lang2052\f0\fs20 " and "\par". */
	static String rtf(String line)
	{
		StringBuilder body = new StringBuilder();
		for (char c : line.toCharArray())
			if (c < 0x80)
				body.append(c);
			else
				for (byte x : String.valueOf(c).getBytes(BookFiles.GBK))
					body.append(String.format("\\'%02x", x & 0xff));
		String rtf = "{\\rtf1\\ansi\\ansicpg936\\deff0{\\fonttbl{\\f0\\fnil\\fcharset134 SimSun;}}\r\n"
				+ "\\viewkind4\\uc1\\pard\\lang2052\\f0\\fs20 " + body + "\\par\r\n}";
		StringBuilder hex = new StringBuilder();
		for (byte x : rtf.getBytes(StandardCharsets.ISO_8859_1))
			hex.append(String.format("%02X", x & 0xff));
		return hex.toString();
	}

	/** A video packet as VideoBoardHead reads it: LE u16 total size, u8 format length (40), LE u16 frame size, a
	 *  BITMAPINFOHEADER, the frame: here uncompressed pixels, rows top-down, which the codec stand-in paints. */
	static byte[] videoPacket(int w, int h, int bitCount, byte[] pixels)
	{
		ByteBuffer b = ByteBuffer.allocate(5 + 40 + pixels.length).order(ByteOrder.LITTLE_ENDIAN);
		b.putShort((short) (5 + 40 + pixels.length)).put((byte) 40).putShort((short) pixels.length);
		b.putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) bitCount).putInt(0).putInt(pixels.length);
		b.position(5 + 40);
		b.put(pixels);
		return b.array();
	}

	/** The feed's header, 4096 bytes (big-endian): "FFM2", packet size 4096, write index, then chunks: MAIN (2
	 *  streams), COMM + S2VI of the video (H.264, 320x240, 10 fps), COMM + S2AU of the audio (MP3, 32 kbit/s,
	 *  44.1 kHz mono, frames of 1152), and zeros (tag 0 ends them). */
	static byte[] ffmHeader()
	{
		ByteBuffer b = ByteBuffer.allocate(4096);
		b.put("FFM2".getBytes(StandardCharsets.ISO_8859_1)).putInt(4096).putLong(0);
		b.putInt(0x4D41494E).putInt(8).putInt(2).putInt(8000 + 32000);
		comm(b, 28, 0, 8000);
		options(b, 0x53325649, "video_size=320x240,time_base=1/10,g=10,b=8000");
		comm(b, 86017, 1, 32000);
		options(b, 0x53324155, "b=32000,ar=44100,ac=1,frame_size=1152");
		return b.array();
	}

	private static void comm(ByteBuffer b, int codecId, int type, int bitRate)
	{
		b.putInt(0x434F4D4D).putInt(21).putInt(codecId).put((byte) type).putInt(bitRate).putInt(0).putInt(0).putInt(0);
	}

	private static void options(ByteBuffer b, int tag, String opts)
	{
		byte[] s = opts.getBytes(StandardCharsets.ISO_8859_1);
		b.putInt(tag).putInt(s.length + 1).put(s).put((byte) 0);
	}
}
