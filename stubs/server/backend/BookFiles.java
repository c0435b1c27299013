// Part of the stand-in for the app's own back end: the binary files the app downloads, written from the plain data
// (chapters.txt, sentences.txt, words.txt, audio/) in the formats the app's own readers read: a book's
// list file <bookId>.100e, each chapter's content file (MP3 audio with the book data after it, marked encrypted where
// the chapter must be bought), a book's word file Word%04d.100e, and each word's clip. The licence check is answered
// too: it always refuses.
package backend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

class BookFiles
{
	static class Chapter
	{
		int bookId, id;
		String name, file;
		/** a chapter that must be bought: its content file is marked encrypted, so the app asks the licence check */
		boolean paid;
		/** {English, Chinese}, in reading order */
		final List<String[]> sentences = new ArrayList<>();
	}

	static class Word
	{
		int bookId, contentId;
		String spelling, phonic, mean;
	}

	static final Charset GBK = Charset.forName("GBK");
	/** samples of one MPEG-1 Layer III frame; all clips are 44.1 kHz, the unit of the content file's audio spans */
	private static final int FRAME_SAMPLES = 1152;
	private static final int[] BITRATES = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 };
	/** X-SAMPA for the IPA letters of English phonetics that GBK (the word file's text) can't hold */
	private static final Map<Character, String> XSAMPA = new HashMap<>();
	static
	{
		String[] pairs = { "ə@", "ˈ\"", "ˌ%", "ː:", "ʊU", "ɪI", "ʃS", "ʒZ", "æ{", "ɒQ", "ɜ3", "ʌV", "ɔO", "ŋN", "θT", "ðD",
				"ɛE", "ʤdZ", "ʧtS" };
		for (String p : pairs)
			XSAMPA.put(p.charAt(0), p.substring(1));
	}

	private final Store s;
	private final Books books;
	private final File audio;
	/** in file order */
	final List<Chapter> chapters = new ArrayList<>();
	final List<Word> words = new ArrayList<>();

	BookFiles(BackEnd be) throws IOException
	{
		s = be.store;
		books = be.books;
		audio = new File(s.data, "audio");
		Map<Integer, Chapter> byId = new HashMap<>();
		for (String[] c : Books.rows(new File(s.data, "chapters.txt")))
		{
			Chapter ch = new Chapter();
			ch.bookId = Integer.parseInt(c[0]);
			ch.id = Integer.parseInt(c[1]);
			ch.name = c[2];
			ch.file = c[3];
			ch.paid = c[4].equals("1");
			chapters.add(ch);
			byId.put(ch.id, ch);
		}
		for (String[] c : Books.rows(new File(s.data, "sentences.txt")))
			byId.get(Integer.parseInt(c[0])).sentences.add(new String[] { c[1], c[2] });
		for (String[] c : Books.rows(new File(s.data, "words.txt")))
		{
			Word w = new Word();
			w.bookId = Integer.parseInt(c[0]);
			w.contentId = Integer.parseInt(c[1]);
			w.spelling = c[2];
			w.phonic = c[3];
			w.mean = c[4];
			words.add(w);
		}
		be.on("/Vendor_ForProduct/VendorListFile/*", null, this::listFile);
		be.on("/Vendor_ForProduct/VendorMediaFile/*", null, this::contentFile);
		be.on("/ForProduct/MediaFile/*", null, this::contentFile);
		be.on("/ForProduct/WordFile/*", null, this::wordFile);
		be.on("/audio/*", null, this::clip);
		be.on("/ForProduct/Check_LogIn.asp", null, this::checkLogIn);
		// the licence check of encrypted content (LSP_Bok_Content): a first line other than 2 refuses
		be.on("/ForProduct/Phone/Check_Code.asp", null, r -> r.text("0\r\n", StandardCharsets.UTF_8));
	}

	/** Where book.jsp flag 9 sends the app for a book's list file, without the scheme (the app adds "http://"
	 *  and saves the body as files/<bookId>.100e). The folder is LSP_Bok_List.ListPath. */
	static String listFilePath(int bookId)
	{
		return "File.vendor.example/Vendor_ForProduct/VendorListFile/" + bookId + ".100e";
	}

	Chapter chapter(int id)
	{
		for (Chapter c : chapters)
			if (c.id == id)
				return c;
		return null;
	}

	List<Chapter> chaptersOf(int bookId)
	{
		List<Chapter> out = new ArrayList<>();
		for (Chapter c : chapters)
			if (c.bookId == bookId)
				out.add(c);
		return out;
	}

	List<Word> wordsOf(int bookId)
	{
		List<Word> out = new ArrayList<>();
		for (Word w : words)
			if (w.bookId == bookId)
				out.add(w);
		return out;
	}

	/** The absolute URL of a word's clip (the app downloads it to files/words/<its last path part>). */
	static String clipUrl(Word w)
	{
		return "http://words.example/audio/" + wordClip(w.spelling);
	}

	private static String wordClip(String spelling)
	{
		return "w_" + spelling.toLowerCase().replaceAll("[^a-z0-9]", "_") + ".mp3";
	}

	/** The clip of a chapter's sentence i (0-based), as audio/make.sh names it. */
	byte[] sentenceClip(Chapter c, int i) throws IOException
	{
		return Files.readAllBytes(new File(audio, "s" + c.id + "_" + (i + 1) + ".mp3").toPath());
	}

	/** The length of a clip in 1/44100 s. */
	static int samples(byte[] mp3)
	{
		return frames(mp3)[2] * FRAME_SAMPLES;
	}

	/** The MPEG-1 Layer III 44.1 kHz frames of a clip: {offset of the first, offset after the last, count}. */
	static int[] frames(byte[] mp3)
	{
		int p = 0;
		if (mp3.length > 10 && mp3[0] == 'I' && mp3[1] == 'D' && mp3[2] == '3')
			p = 10 + ((mp3[6] & 0x7f) << 21 | (mp3[7] & 0x7f) << 14 | (mp3[8] & 0x7f) << 7 | (mp3[9] & 0x7f));
		int start = p, n = 0;
		// sync, MPEG-1, Layer III; bitrate index 1..14; sample rate index 0 (44.1 kHz)
		while (p + 4 <= mp3.length && (mp3[p] & 0xff) == 0xff && (mp3[p + 1] & 0xfe) == 0xfa
				&& ((mp3[p + 2] >> 4) & 15) != 0 && ((mp3[p + 2] >> 4) & 15) != 15 && ((mp3[p + 2] >> 2) & 3) == 0)
		{
			p += frameLength(mp3, p);
			n++;
		}
		if (n == 0)
			throw new IllegalArgumentException("not an MPEG-1 Layer III 44.1 kHz clip");
		return new int[] { start, Math.min(p, mp3.length), n };
	}

	/** The length of the MPEG-1 Layer III 44.1 kHz frame at p: its bit rate's bytes, one more if padded. */
	static int frameLength(byte[] mp3, int p)
	{
		return 144000 * BITRATES[(mp3[p + 2] >> 4) & 15] / 44100 + ((mp3[p + 2] >> 1) & 1);
	}

	/** GET /Vendor_ForProduct/VendorListFile/<bookId>.100e: the book's list file (LSP_Bok_List). */
	private void listFile(Request r) throws Exception
	{
		String name = r.path.substring(r.path.lastIndexOf('/') + 1);
		Books.Book b = name.matches("\\d+\\.100e") ? books.get(Integer.parseInt(name.substring(0, name.length() - 5))) : null;
		if (b == null)
			r.status(404);
		else
			r.bytes("application/octet-stream", listFile(b));
	}

	byte[] listFile(Books.Book b) throws IOException
	{
		List<Chapter> list = chaptersOf(b.id);
		Out o = new Out();
		o.str("100e", 15); // Idstring
		o.i32(b.id); // MainProductID
		o.str(b.name, 150); // the app drops the text after its last '_'
		o.str("", 142); // UpLoadAddr
		o.i32(0); // URLListStart, URLListLength, TitlePicStart, TitlePicLen
		o.i32(0);
		o.i32(0);
		o.i32(0);
		o.i32(list.size()); // DirItemsCount
		o.i32(350); // DirItemStart: right after this header
		o.i32(0); // DownloadListStart, DownloadListLength
		o.i32(0);
		o.i32(b.wordLibNo); // 0: no word library
		for (Chapter c : list)
		{
			o.i32(c.id);
			o.str(c.name, 200);
			o.f64(version(b)); // ContentVersion
			o.i32((contentFile(c).length + 1023) / 1024); // ContentLen, in KB
			o.str(c.file, 20);
			o.i8(0); // UseState
			o.i32(0); // Score
			o.f64(0); // LastTime
			o.i32(0); // Temp[0..1]
			o.i32(0);
		}
		return o.toByteArray();
	}

	/** A Delphi TDateTime: days since 1899-12-30; here the book's publishing date. */
	private static double version(Books.Book b)
	{
		return ChronoUnit.DAYS.between(LocalDate.of(1899, 12, 30), LocalDate.parse(b.publishDate));
	}

	/** GET .../VendorMediaFile/<file> (the book reader) or /ForProduct/MediaFile/<file> (the live class). */
	private void contentFile(Request r) throws Exception
	{
		String name = Request.decode(r.path.substring(r.path.lastIndexOf('/') + 1));
		for (Chapter c : chapters)
			if (c.file.equals(name))
			{
				r.bytes("application/octet-stream", contentFile(c));
				return;
			}
		r.status(404);
	}

	/**
	 * A chapter's content file (LSP_FilePath_Service, LSP_Bok_Content): a 1024-byte ID3v2 tag whose
	 * PRIV frame holds the ten '*' and after them the end of the audio and the scrambling key, then the sentences'
	 * clips one after another (their spans counted in frames) and a quarter second of silence, then the data: the
	 * control block, the signature, the book head, one record per sentence (positions left to the app's own layout),
	 * the string table (English and Chinese line of each sentence), no actors, no pictures. Offsets are real file
	 * offsets (kwavDataEnd = kmp3DataEnd - 44). At 32 kbit/s the app's duration estimate ((kmp3DataEnd - 1024) / 5 ms)
	 * keeps its timing scale at 4, that is, as written. The file goes out scrambled, as a real server sends it.
	 */
	byte[] contentFile(Chapter c) throws IOException
	{
		int n = c.sentences.size();
		ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
		int[] start = new int[n], length = new int[n];
		int pos = 0;
		for (int i = 0; i < n; i++)
		{
			byte[] clip = sentenceClip(c, i);
			int[] f = frames(clip);
			mp3.write(clip, f[0], f[1] - f[0]);
			start[i] = pos;
			length[i] = f[2] * FRAME_SAMPLES;
			pos += length[i];
		}
		// the audio runs on a little after the last sentence, as a book's does (the reader waits for a position past
		// a sentence's end, which the end of the audio never passes): 10 silent frames, all-zero side info and data
		for (int i = 0; i < 10; i++)
		{
			mp3.write(new byte[] { (byte) 0xff, (byte) 0xfb, 0x10, (byte) 0xc4 });
			mp3.write(new byte[100]);
		}
		int mp3End = 1024 + mp3.size();

		Out o = new Out();
		o.write("ID3".getBytes(StandardCharsets.ISO_8859_1));
		o.i8(3); // ID3v2.3, no flags, size 1014 as a syncsafe integer
		o.i8(0);
		o.i8(0);
		o.write(new byte[] { 0, 0, 1014 >> 7, 1014 & 0x7f });
		byte[] owner = "evvino\0**********".getBytes(StandardCharsets.ISO_8859_1);
		o.write("PRIV".getBytes(StandardCharsets.ISO_8859_1));
		o.write(new byte[] { 0, 0, 0, (byte) (owner.length + 24), 0, 0 });
		o.write(owner);
		o.i32(mp3End); // kmp3DataEnd
		o.i32(mp3End - 44); // kwavDataEnd
		int codePos = o.size();
		o.zeros(16); // SaveCode[1..4]: written by scramble
		o.zeros(1024 - o.size());
		mp3.writeTo(o);

		// control block, 128 Int32: all zero is not encrypted; a chapter that must be bought is marked encrypted
		// (Int32 i + 64 = Int32 i - (i + 1) for i = 54..63). Its records are not scrambled: the licence check that
		// would hand out the keys always refuses.
		for (int i = 0; i < 128; i++)
			o.i32(c.paid && i >= 118 ? 63 - i : 0);
		o.i32(0); // list count
		o.str("程序员：李华3", 19); // signature
		int dataPos = o.size() + 524;
		int stringPos = dataPos + n * 148;
		List<String> lines = new ArrayList<>();
		for (String[] sentence : c.sentences)
		{
			lines.add(sentence[0]);
			lines.add(sentence[1]);
		}
		byte[] strings = String.join("\r\n", lines).getBytes(GBK);
		int actorsPos = stringPos + strings.length + 16;
		int picturePos = actorsPos + 1;

		Books.Book b = books.get(c.bookId);
		o.i32(1); // CurBokCount
		o.str(c.name, 187);
		o.f64(version(b));
		o.i32(c.id); // BokId
		o.i16(n); // SentenceCount
		o.i8(0); // PictureCount
		o.i8(0); // BackPictureCount: none, so the app lays the text out itself
		o.i32(dataPos);
		o.i32(stringPos);
		o.i32(actorsPos);
		o.i32(picturePos);
		o.i32(0); // BackColor: default
		o.i32(0); // WavStart, WavLength: the whole text
		o.i32(pos);
		o.i32(0); // Upset1, Upset2: no exercises
		o.i32(0);
		o.str(c.name, 139); // EnglishName
		o.str("", 139); // ChineseName
		for (int i = 0; i < n; i++)
		{
			o.i16(4); // TextStyle: a paragraph of its own; below 17 with audio, so it is read after
			o.i16(0); // RoleNum
			o.i32(start[i]); // WavStart, WavLen
			o.i32(length[i]);
			o.i32(0); // ChiWavStart, ChiWavLen: no Chinese audio
			o.i32(0);
			o.i16(2 * i); // EnglishLn
			o.i16(2 * i + 1); // ChineseLn
			o.zeros(124); // PositionRec: laid out by the app
		}
		o.write(strings);
		o.zeros(16); // end of the strings, Int32 0 (extension blocks follow), and an empty block sign ending them
		o.zeros(1); // actors: none
		return scramble(o.toByteArray(), codePos);
	}

	/**
	 * Scrambles a content file as the app's LSP_FilePath_Service.DecodeFile unscrambles it (XOR undoes itself): random
	 * SaveCode[1..3] and their check SaveCode[4] at codePos; after them, past the blocks of 128 Int32 that DecodeFile
	 * skips (those ending in two zeros, and the first that doesn't), each whole block XORed with the key derived from
	 * the SaveCode. A partial block at the end stays as it is.
	 */
	private static byte[] scramble(byte[] file, int codePos)
	{
		ByteBuffer b = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
		Random random = new Random();
		int[] saveCode = new int[5];
		for (int i = 1; i <= 3; i++)
			saveCode[i] = random.nextInt();
		saveCode[4] = saveCode[1] ^ saveCode[2] ^ saveCode[3] ^ 0x43EDBAC8;
		for (int i = 1; i <= 4; i++)
			b.putInt(codePos + 4 * (i - 1), saveCode[i]);
		int[] code = new int[129];
		for (int i = 1; i <= 128; i++)
			code[i] = saveCode[i % 4 + 1] << i % 5 ^ saveCode[(i * 7 / 3 + 3) % 4 + 1] >> i % 4;
		int pos = codePos + 16;
		while (pos + 512 <= file.length)
		{
			pos += 512;
			if ((b.getInt(pos - 8) | b.getInt(pos - 4)) != 0)
				break;
		}
		for (; pos + 512 <= file.length; pos += 512)
			for (int i = 0; i < 128; i++)
				b.putInt(pos + 4 * i, b.getInt(pos + 4 * i) ^ code[i + 1]);
		return file;
	}

	/** GET /ForProduct/WordFile/Word%04d.100e (the number is the book id). */
	private void wordFile(Request r) throws Exception
	{
		String name = r.path.substring(r.path.lastIndexOf('/') + 1);
		Books.Book b = name.matches("Word\\d+\\.100e") ? books.get(Integer.parseInt(name.substring(4, name.length() - 5))) : null;
		if (b == null || b.wordLibNo == 0)
			r.status(404);
		else
			r.bytes("application/octet-stream", wordFile(b.id));
	}

	/**
	 * A book's word file (WordFragment2.EncodeWordFile): a header, one 28-byte record per word, the
	 * string table (spelling, phonetic, meaning of each word; GBK lines, the phonetics' IPA letters that GBK lacks
	 * in X-SAMPA), then each word's whole clip.
	 */
	byte[] wordFile(int bookId) throws IOException
	{
		List<Word> list = wordsOf(bookId);
		List<String> lines = new ArrayList<>();
		List<byte[]> clips = new ArrayList<>();
		for (Word w : list)
		{
			lines.add(w.spelling);
			lines.add(gbkPhonetic(w.phonic));
			lines.add(w.mean);
			clips.add(Files.readAllBytes(new File(audio, wordClip(w.spelling)).toPath()));
		}
		byte[] strings = String.join("\r\n", lines).getBytes(GBK);
		int stringPos = 12 + 28 * list.size();
		int clipPos = stringPos + strings.length;
		Out o = new Out();
		o.i32(list.size()); // WordCount, StringPose, StringSize
		o.i32(stringPos);
		o.i32(strings.length);
		for (int i = 0; i < list.size(); i++)
		{
			o.i32(i + 1); // WordID
			o.i32(list.get(i).contentId);
			o.i32(3 * i); // SpellingID, PhonicID, MeanID
			o.i32(3 * i + 1);
			o.i32(3 * i + 2);
			o.i32(clipPos); // AudioStart, AudioLength
			o.i32(clips.get(i).length);
			clipPos += clips.get(i).length;
		}
		o.write(strings);
		for (byte[] clip : clips)
			o.write(clip);
		return o.toByteArray();
	}

	private static String gbkPhonetic(String ipa)
	{
		CharsetEncoder gbk = GBK.newEncoder();
		StringBuilder out = new StringBuilder();
		for (char ch : ipa.toCharArray())
			out.append(gbk.canEncode(ch) ? String.valueOf(ch) : XSAMPA.getOrDefault(ch, "?"));
		return out.toString();
	}

	/** GET /audio/<clip>: a word's clip. */
	private void clip(Request r) throws Exception
	{
		String name = r.path.substring(r.path.lastIndexOf('/') + 1);
		File f = new File(audio, name);
		if (!name.matches("[a-z0-9_]+\\.mp3") || !f.isFile())
			r.status(404);
		else
			r.bytes("audio/mpeg", Files.readAllBytes(f.toPath()));
	}

	/** GET /ForProduct/Check_LogIn.asp: who is logged in, as "key=value" lines (the password is not handed out). */
	private void checkLogIn(Request r) throws Exception
	{
		Store.User u = s.current(r);
		r.text(u == null ? "ID=0\r\n" : "ID=" + u.id + "\r\nName=" + u.name + "\r\nPass=\r\n", StandardCharsets.UTF_8);
	}

	/** Little-endian fields as LSP_ReadingStream reads them. */
	private static class Out extends ByteArrayOutputStream
	{
		void i8(int v)
		{
			write(v);
		}

		void i16(int v)
		{
			write(v);
			write(v >> 8);
		}

		void i32(int v)
		{
			i16(v);
			i16(v >> 16);
		}

		void f64(double v)
		{
			long bits = Double.doubleToLongBits(v);
			i32((int) bits);
			i32((int) (bits >> 32));
		}

		void zeros(int count)
		{
			write(new byte[count], 0, count);
		}

		/** Str(n): a length byte, then n bytes of which the first are the GBK text. */
		void str(String text, int n)
		{
			byte[] b = text.getBytes(GBK);
			while (b.length > n)
				b = (text = text.substring(0, text.length() - 1)).getBytes(GBK);
			write(b.length);
			write(b, 0, b.length);
			zeros(n - b.length);
		}

		@Override
		public void write(byte[] b)
		{
			write(b, 0, b.length);
		}
	}
}
