package com.lanrilor.admin.motorolamx.apf;

import android.text.TextUtils;

import com.lanrilor.admin.common.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ApfEntry
{
    private File file;


    /**
     * Creates a file from the specific extracted stream of the Apf file, then writes the binary
     * stream data to the file
     *
     * @param stream reader positioned at the entry data
     * @param fileName name of the entry
     * @param fileSize number of bytes to copy
     * @param outputDir directory the file is created in
     * @throws IOException if the file can't be created or written
     */
    private void writeFile(final ApfReader stream, final String fileName, int fileSize, final File outputDir) throws IOException
    {

        FileOutputStream outputStream = null;

        try
        {
            file = resolveOutputFile(fileName, outputDir);
            outputStream = new FileOutputStream(file);

            while (fileSize > 0)
            {
                byte[] buffer = new byte[1048576];
                int readCount = fileSize > buffer.length ? buffer.length : fileSize;
                stream.readBytes(buffer, readCount);
                outputStream.write(buffer, 0, readCount);

                fileSize -= readCount;
            }

            file.setReadable(true, false);
            file.setWritable(true, true);
            outputStream.flush();
            outputStream.close();
            outputStream = null;
        } catch (IOException e)
        {
            throw new IOException("IOException occurred creating file from extracted apf");
        } finally
        {
            if (outputStream != null)
            {
                try
                {
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException e)
                {
                    Logger.debug("ApfFile.createFile: IOException occurred closing file output stream");
                }
            }
        }
    }

    /**
     * Reads from the binary stream of the Apf to extract the objects that are written to the
     * disk as files
     *
     * @param stream reader positioned at the entry header
     * @param outputDir directory the file is created in
     * @return - offset following the entry's data, or -1 on failure
     */
    public int extractFrom(final ApfReader stream, final File outputDir)
    {
        int offset;
        try
        {
            String fileName = stream.readString();
            stream.readByte();
            stream.readByte();
            stream.readByte();
            stream.readByte();
            stream.readByte();
            stream.readByte();

            for (int i = 0; i < 10; i++)
            {
                stream.skipString();
            }

            long fileSize = stream.readInt();
            offset = stream.getPosition();
            writeFile(stream, fileName, (int) fileSize, outputDir);

            offset += (int) fileSize;
        } catch (Exception e)
        {
            offset = -1;
            final String message = String.format("Exception(%s) occurred %s. %s", e.getClass().getName(), "reading apf input stream", e.getMessage());
            Logger.verbose("ApfFile", message, e);
        }

        return offset;
    }

    public File getFile()
    {
        return file;
    }

    public File resolveOutputFile(final String entryName, File outputDir)
    {
        String file = entryName.replace('\\', '/');
        final String BASE_NAME = "tmp";
        final String EXTENSION = ".txt";

        if (TextUtils.isEmpty(file))
        {
            file = BASE_NAME + EXTENSION;
        }

        String[] parts = file.split("/");

        String filename = file;
        if (parts.length > 0)
        {
            filename = parts[parts.length - 1];
        }

        File outputFile = new File(outputDir, filename);
        if (outputFile.exists())
        {
            outputFile.delete();
        }

        return outputFile;
    }
}
