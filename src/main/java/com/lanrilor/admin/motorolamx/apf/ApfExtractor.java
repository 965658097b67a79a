/*
 * Unpacks an APF archive into the directory that holds it and records the absolute paths of three
 * known APK entries. extract() checks the archive and its parent folder, opens a read-only
 * ApfReader, reads past the header fields and ten more zero-terminated strings, then passes the
 * reader to extractEntries. extractEntries reads the entry count and lets a fresh ApfEntry write
 * each entry next to the archive. The success flag and message come back as a Pair and are packed
 * into a Bundle by ResultBundleBuilder. The path getters return null for any APK not found, so
 * they only carry values after extract() has run.
 */
package com.lanrilor.admin.motorolamx.apf;

import android.os.Bundle;
import android.support.v4.util.Pair;

import com.lanrilor.admin.common.Logger;
import com.lanrilor.admin.common.ResultBundleBuilder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class ApfExtractor
{
    /**
     * The parent folder of this file is both the extraction target and the place every entry is
     * written.
     */
    File apfFile;
    /**
     * Each of the three paths stays null until extractEntries writes an entry whose file name
     * contains the matching APK name.
     */
    private String agentApkPath;
    private String motorolaServiceApkPath;
    private String wifiConfigApkPath;

    public ApfExtractor(final File apfFile)
    {
        this.apfFile = apfFile;
    }

    /**
     * Reads the streams from the APF file and extracts and creates the files from the entries of the Apf file
     *
     * @param stream reader positioned at the entry count
     * @return - pair containing the result and a string message
     */
    private Pair<Boolean, String> extractEntries(final ApfReader stream)
    {
        String message = "";
        boolean result = true;

        try
        {
            // The count is a signed big-endian 16-bit value; a count of zero or less skips the
            // loop and returns true with an empty message.
            short entryCount = stream.readShort();
            for (int i = 0; i < entryCount; i++)
            {
                ApfEntry entry = new ApfEntry();
                // extractFrom leaves the reader after the entry data and returns the offset just
                // past that data, or -1 on any failure.
                int offset = entry.extractFrom(stream, apfFile.getParentFile());
                if (offset != -1)
                {
                    File entryFile = entry.getFile();
                    if (entryFile != null && entryFile.exists())
                    {
                        // Names are tested with contains in this order and the first match wins,
                        // so a file named "OldLanriLorAgent.apk" would also be taken as the agent
                        // APK.
                        if (entryFile.getName().contains("LanriLorAgent.apk"))
                        {
                            agentApkPath = entryFile.getAbsolutePath();
                        }
                        else if (entryFile.getName().contains("LanriLorMotorolaMXService.apk"))
                        {
                            motorolaServiceApkPath = entryFile.getAbsolutePath();
                        }
                        else if (entryFile.getName().contains("WiFiConfig.apk"))
                        {
                            wifiConfigApkPath = entryFile.getAbsolutePath();
                        }
                        // Seeking to the returned offset puts the reader at the next entry's
                        // header.
                        stream.seek(offset);
                    }
                }
                else
                {
                    message = "Apf file extraction failed.";
                    result = false;
                    // Stopping at the first failed entry keeps files and paths from earlier
                    // entries in place.
                    break;
                }
            }
        } catch (IOException e)
        {
            message = "IOException occurred seeking the apf input stream";
            Logger.verbose("Apf", message, e);
            result = false;
        }

        return new Pair<>(result, message);
    }

    /**
     * Creates file streams to read the contents of the Apf file
     * Extracts the contents of the file to create files in the same directory
     *
     * @return - A bundle containing the result of the extraction and a possible message
     */
    public Bundle extract()
    {
        String message;
        boolean result = false;

        if (apfFile == null || !apfFile.exists() || !apfFile.canRead())
        {
            message = "Error extracting Apf: Unable to extract apf file (File is null, doesn't exist, or can't read)";
            Logger.verbose("Apf", message);
            return new ResultBundleBuilder().buildBooleanResult(false, message);
        }

        File extractFolder = apfFile.getParentFile();
        if (extractFolder == null || !extractFolder.isDirectory())
        {
            if (extractFolder == null)
            {
                message = "Error extracting Apf: The directory is null.";
            }
            else
            {
                message = "Error extracting Apf: The directory(" + extractFolder.getAbsolutePath() + ") is not a directory";
            }
            Logger.verbose("Apf", message);
            return new ResultBundleBuilder().buildBooleanResult(false, message);
        }

        ApfReader stream = null;
        try
        {
            Logger.info("Apf", "extracting apf in directory: " + extractFolder.getAbsolutePath());
            // Mode "r" opens the archive read-only; a missing or unreadable file throws here and
            // is reported by the catch below.
            stream = new ApfReader(new RandomAccessFile(apfFile.getAbsoluteFile(), "r"));

            //skip past header info
            stream.seek(0);

            // Header fields are read in this fixed order and width (short, two strings, two ints,
            // three bytes, three strings) to move the reader to the entry table; changing any
            // width would misalign every later read.
            short version = stream.readShort();
            String name = stream.readString();
            String heading = stream.readString();
            long size = stream.readInt();
            long headerSize = stream.readInt();
            byte preAllocTemp = stream.readByte();
            byte mxosVersionCode = stream.readByte();
            byte digestAlgo = stream.readByte();
            String digest = stream.readString();
            String files = stream.readString();
            String preAlloc = stream.readString();

            // Ten more zero-terminated strings follow the header, just as ten follow each entry
            // header in ApfEntry.
            for (int i = 0; i < 10; i++)
            {
                stream.skipString();
            }

            // extractEntries handles IOException itself, so only other exceptions from it reach
            // the catch here.
            Pair<Boolean, String> extractResult = extractEntries(stream);
            result = extractResult.first;
            message = extractResult.second;
        } catch (Exception e)
        {
            message = String.format("Exception(%s) occurred %s. %s", e.getClass().getName(), "reading apf input stream", e.getMessage());
            Logger.verbose("Apf", message, e);
            result = false;
        } finally
        {
            // stream is still null when the RandomAccessFile constructor threw.
            if (stream != null)
            {
                stream.close();
            }
        }

        return new ResultBundleBuilder().buildBooleanResult(result, message);
    }


    public String getAgentApkPath()
    {
        return agentApkPath;
    }

    public String getMotorolaServiceApkPath()
    {
        return motorolaServiceApkPath;
    }

    public String getWifiConfigApkPath()
    {
        return wifiConfigApkPath;
    }
}
