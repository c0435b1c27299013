/*
 * Wraps a RandomAccessFile for reading and writing binary records. It handles little-endian
 * integers, shorts and doubles, big-endian short arrays, GBK text fields and zero-terminated,
 * CRLF-separated string lists. The usual order is: construct, check FileOpened, move with seek or
 * skip, read or write, then close. Nearly every method catches I/O failures itself and returns a
 * default (0, "", null or an unchanged buffer), so callers cannot tell a failure from a real zero
 * or empty value.
 */
package com.evvino.lsp;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class LSP_ReadingStream
{
    private RandomAccessFile mFile;
    public static final String Charset = "GBK";
    Context context1;

    /**
     * Resolves FileName inside the app's private files directory through getFileStreamPath and
     * opens it with a RandomAccessFile mode such as "r" or "rw". A missing file leaves mFile null,
     * which FileOpened reports.
     */
    public LSP_ReadingStream(Context context, String FileName, String mode)
    {
        try
        {
            context1 = context;
            File file = context.getFileStreamPath(FileName);
            mFile = new RandomAccessFile(file, mode);
        }
        catch (FileNotFoundException ex)
        {
            mFile = null;
        }

    }

    /**
     * Any failure, including a mode string RandomAccessFile rejects, is printed and leaves mFile
     * null.
     */
    public LSP_ReadingStream(File file, String mode)
    {
        try
        {
            mFile = new RandomAccessFile(file, mode);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            mFile = null;
        }
    }

    /**
     * The read, write and seek methods call mFile directly, so this should be true before they are
     * used.
     */
    public boolean FileOpened()
    {
        return mFile != null;
    }

    public void close()
    {
        if (mFile != null)
        {
            try
            {
                mFile.close();
            }
            catch (IOException ex)
            {
            }
            // Clearing the field turns a second close, such as the one from finalize, into a
            // no-op.
            mFile = null;
        }
    }

    @Override
    public void finalize()
    {
        close();
    }

    public int position()
    {
        int Position;
        try
        {
            // The long file pointer is narrowed to int.
            Position = (int) mFile.getFilePointer();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            Position = 0;
        }
        return Position;
    }

    public void seek(int offset)
    {
        try
        {
            mFile.seek(offset);
        }
        catch (IOException ex)
        {

        }
    }

    public int length()
    {
        int Length = 0;

        try
        {
            // An I/O failure gives 0, the same as an empty file.
            Length = (int) mFile.length();

        }
        catch (IOException ex)
        {
        }
        return Length;
    }

    public void skip(int Count)
    {
        try
        {
            // skipBytes can skip fewer bytes near end of file, and that shortfall is not reported.
            mFile.skipBytes(Count);
        }
        catch (IOException ex)
        {

        }
    }

    public int ReadBytes(byte[] buf, int len)
    {
        int count = 0;
        try
        {
            // Returns the byte count, -1 at end of file (RandomAccessFile.read), or 0 after an
            // IOException.
            count = mFile.read(buf, 0, len);
        }
        catch (IOException ex)
        {
        }
        return count;
    }

    public int ReadShorts(short[] buf, int len)
    {
        int count = 0;
        try
        {
            byte[] temp = new byte[len * 2];
            // Pairs are big-endian. An odd trailing byte is consumed but dropped. At end of file
            // read gives -1, and -1 / 2 is 0, so count is 0.
            count = mFile.read(temp, 0, len * 2) / 2;
            int j = 0;
            for (int i = 0; i < count; i++)
            {
                // Masking with 0xFF stops negative bytes from sign-extending; bytes 0x01, 0x02
                // become 0x0102 = 258.
                buf[i] = (short) (((temp[j] & 0x00FF) << 8) | (temp[j + 1] & 0x00FF));
                j = j + 2;
            }
        }
        catch (IOException ex)
        {

        }
        return count;
    }

    public int ReadIntegers(int[] buf, int len)
    {
        int count = 0;
        try
        {
            byte[] temp = new byte[len * 4];

            // Unlike ReadShorts this decodes little-endian; at end of file -1 / 4 gives a count of
            // 0.
            count = mFile.read(temp, 0, len * 4) / 4;

            int j = 0;
            for (int i = 0; i < count; i++)
            {
                // Bytes 01 02 03 04 become 0x04030201.
                buf[i] = (temp[j] & 0x00FF) | ((temp[j + 1] & 0x00FF) << 8) | ((temp[j + 2] & 0x00FF) << 16) | ((temp[j + 3] & 0x00FF) << 24);
                j = j + 4;
            }
        }
        catch (IOException ex)
        {
        }
        return count;
    }

    public int WriteIntegers(int[] buf, int len)
    {
        int count;
        try
        {
            // This is the inverse of ReadIntegers: 0x04030201 is written as 01 02 03 04, and the
            // result is len on success or 0 after an IOException.
            byte[] temp = new byte[len * 4];
            int j = 0;
            for (int i = 0; i < len; i++)
            {
                temp[j] = (byte) (buf[i] & 0x00FF);
                temp[j + 1] = (byte) ((buf[i] >> 8) & 0x00FF);
                temp[j + 2] = (byte) ((buf[i] >> 16) & 0x00FF);
                temp[j + 3] = (byte) ((buf[i] >> 24) & 0x00FF);
                j = j + 4;
            }

            mFile.write(temp, 0, len * 4);

            count = len;
        }
        catch (IOException ex)
        {
            count = 0;
        }
        return count;
    }

    public String ReadString()
    {
        String str = "";
        try
        {
            // readUTF reads a two-byte big-endian length followed by modified UTF-8, the format
            // WriteString produces.
            str = mFile.readUTF();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return str;
    }

    public void WriteString(String str)
    {
        try
        {
            mFile.writeUTF(str);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads a fixed-width field made of one length byte and then Count bytes, decoding the used
     * part as GBK.
     */
    public String ReadString(int Count)
    {
        String Str = "";
        try
        {
            int Len = mFile.readUnsignedByte();//count value 1byte
            // With Count 20 and a length byte of 5, it reads 5 bytes and skips 15, so 21 bytes are
            // consumed; a length byte of 30 is clamped to 20 and nothing is skipped.
            if (Len > Count)
                Len = Count;
            byte[] buf = new byte[Len];
            mFile.read(buf, 0, Len);
            mFile.skipBytes(Count - Len);
            Str = new String(buf, Charset);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return Str;
    }

    public String[] ReadStringList(int count)
    {
        try
        {
            byte[] buf = new byte[count];
            // Exactly count bytes must arrive or the result is null. String.split drops trailing
            // empty strings, so a block ending in CRLF yields no final empty entry.
            int nCount = mFile.read(buf, 0, count);

            if (nCount == count)
            {
                String str = new String(buf, Charset);

                return str.split("\r\n");
            }
            else
                return null;

        }
        catch (IOException ex)
        {
            return null;
        }
    }

    /**
     * Measures the text up to the next zero byte or end of file, then hands that length to
     * ReadStringList(int).
     */
    public String[] ReadStringList()
    {
        try
        {
            long Position = mFile.getFilePointer();

            byte[] buf = new byte[2048];
            long MaxLength = mFile.length();
            long pos = Position;
            int count = 2048;

            do
            {
                // Clips the last block so pos never runs past the file length.
                if (count + pos > MaxLength)
                    count = (int) (MaxLength - pos);
                mFile.read(buf, 0, count);

                for (int i = 0; i < count; i++)
                {
                    // With Position 100 and a zero at offset 130, the first block finds i = 30, so
                    // pos becomes 130 and count 0 ends the loop. The zero byte itself is not
                    // consumed.
                    if (buf[i] == 0)
                    {
                        pos = pos + i;
                        count = 0;
                        break;
                    }
                }
                // Only a full 2048-byte block without a zero keeps scanning; a shorter final block
                // or a found zero stops it.
                pos = pos + count;
            } while (count == 2048);


            // Scanning moved the pointer, so it is restored before the overload rereads the same
            // bytes.
            mFile.seek(Position);

            return ReadStringList((int) (pos - Position));
        }
        catch (IOException ex)
        {
            return null;
        }
    }

    public int ReadInteger()
    {
        int ret;
        try
        {
            // readInt is big-endian, so reversing yields little-endian, matching ReadIntegers:
            // bytes 01 00 00 00 give 1.
            ret = mFile.readInt();
            ret = Integer.reverseBytes(ret);
        }
        catch (IOException e)
        {
            ret = 0;
        }
        return ret;
    }

    public int ReadShort()
    {
        short ret;
        try
        {
            // The short is little-endian and is sign-extended into the int result, so bytes FF FF
            // give -1.
            ret = mFile.readShort();
            ret = Short.reverseBytes(ret);
        }
        catch (IOException ex)
        {
            ret = 0;
        }
        return ret;
    }

    public int Readbyte()
    {
        byte ret;
        try
        {
            // Signed, -128 to 127; a failure returns 0, which looks like a real zero byte.
            ret = mFile.readByte();
        }
        catch (IOException ex)
        {
            ret = 0;
        }
        return ret;
    }

    public double ReadDatetime()
    {
        double dat;
        try
        {
            // Eight little-endian bytes are taken as the bit pattern of an IEEE double.
            long where = mFile.readLong();
            where = Long.reverseBytes(where);
            dat = Double.longBitsToDouble(where);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            dat = 0;
        }

        return dat;
    }
}
