/*
 * Wraps a RandomAccessFile with the reads the APF parser needs: big-endian short and int, single
 * bytes, fixed-length byte blocks and zero-terminated strings, plus seek and position for jumping
 * between entries. Reading past the end of the file raises EOFException from RandomAccessFile.
 */
package com.lanrilor.admin.motorolamx.apf;

import com.lanrilor.admin.common.Logger;

import java.io.IOException;
import java.io.RandomAccessFile;

public class ApfReader
{

    private RandomAccessFile file;

    public ApfReader(final RandomAccessFile file)
    {
        this.file = file;
    }

    public short readShort() throws IOException
    {
        return file.readShort();
    }

    public void seek(int offset) throws IOException
    {
        file.seek(offset);
    }

    public void readBytes(final byte[] buffer, int length) throws IOException
    {
        // A short read throws, so callers get either exactly length bytes or an exception.
        if (file.read(buffer, 0, length) != length)
        {
            throw new IOException();
        }
    }

    /**
     * The signed 32-bit value is widened to long, so it keeps its sign.
     */
    public long readInt() throws IOException
    {
        return file.readInt();
    }

    public byte readByte() throws IOException
    {
        return file.readByte();
    }

    /**
     * Reads one byte at a time until a zero byte, which is consumed but not kept; each byte
     * becomes one char, so bytes 'A','B',0 give "AB" and leave the reader after the zero.
     */
    public String readString() throws IOException
    {
        byte character;
        StringBuilder builder = new StringBuilder();

        while (true)
        {
            character = file.readByte();
            if (character != 0)
            {
                builder.append((char) character);
            }
            else
            {
                break;
            }
        }

        return builder.toString();
    }


    public void skipString() throws IOException
    {
        byte character;
        while (true)
        {
            character = file.readByte();
            if (character == 0)
            {
                break;
            }
        }
    }

    /**
     * The file pointer is cast to int.
     */
    public int getPosition() throws IOException
    {
        return (int) file.getFilePointer();
    }

    /**
     * Failures are logged rather than thrown, so this can be called from a finally block without
     * its own try.
     */
    public void close()
    {
        try
        {
            file.close();
        } catch (IOException e)
        {
            Logger.error("Exception closing apf file", e);
        }
    }
}
