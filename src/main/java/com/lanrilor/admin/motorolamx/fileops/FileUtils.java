/*
 * Two static helpers: deleteBackup opens up a file's permissions and deletes it, and copyRecursive
 * copies a single file or a whole directory tree, widening permissions on the parent folders of
 * source and target at each level. Both catch exceptions and report failure by returning false
 * instead of throwing.
 */
package com.lanrilor.admin.motorolamx.fileops;

import com.lanrilor.admin.common.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileUtils {

    /**
     * Permissions are widened for all users before the existence check; a missing file returns
     * false, otherwise the result of File.delete is returned.
     */
    public static boolean deleteBackup(File fileToDelete ) {
        boolean isDeleted;
        try {
            fileToDelete.setReadable(true, false);
            fileToDelete.setWritable(true, false);
            fileToDelete.setExecutable(true, false);
            if (fileToDelete.exists()) {
                isDeleted = fileToDelete.delete();

                Logger.debug("Backup file sucessfully deleted");
            } else {
                isDeleted = false;
                Logger.debug("Backup file doesnt exists to delet");
            }
        } catch (Exception e) {
            isDeleted = false;
            Logger.error("Failed to delete backuped Application", e);
        }
        return isDeleted;
    }

    /**
     * Copies a file or a directory recursively, making the parent folders readable and writable
     * for their owner
     *
     * @param src file or directory to copy
     * @param dest target file or directory
     * @return true if the copy succeeded
     */
    public static boolean copyRecursive(File src, File dest) {
        boolean isCopied = true;
        try {
            // A path with no parent, such as "a.txt", makes getParent return null, and new File
            // with a null String throws NullPointerException, which the catch turns into false.
            File srcfile = new File(src.getParent());
            File destfile = new File(dest.getParent());

            srcfile.setReadable(true, true);
            srcfile.setWritable(true, true);
            srcfile.setExecutable(true, true);

            destfile.setReadable(true, true);
            destfile.setWritable(true, true);
            destfile.setExecutable(true, true);

            // Directory branch: creates the target folder if needed, then copies each child by
            // calling itself.
            if (src.isDirectory()) {
                if (!dest.exists()) {
                    dest.mkdirs();
                }



                // list returns null when the folder can't be read; the resulting exception is
                // caught and yields false.
                String[] files = src.list();
                for (int i = 0; i < files.length; i++) {
                    File destFile = new File(dest, files[i]);
                    File srcFile = new File(src, files[i]);
                    Logger.verbose("Copying... src: " + src + " dest: " + dest);
                    // The recursive call comes before && so every child is still copied after an
                    // earlier failure, while isCopied keeps that failure.
                    isCopied = copyRecursive(srcFile, destFile) && isCopied;
                }
            } else {
                // File branch: creates the target's parent folders before opening the output
                // stream.
                if (!destfile.exists()) {
                    destfile.mkdirs();
                }

                srcfile.setReadable(true, true);
                srcfile.setWritable(true, true);
                srcfile.setExecutable(true, true);

                destfile.setReadable(true, true);
                destfile.setWritable(true, true);
                destfile.setExecutable(true, true);

                // try-with-resources closes both streams even on failure; FileOutputStream
                // replaces any existing target content.
                try (FileInputStream inputStream = new FileInputStream(src);
                     FileOutputStream outputStream = new FileOutputStream(dest)) {
                    byte[] buf = new byte[2048];
                    int len;
                    // read returns -1 at end of file, and each pass writes only the len bytes just
                    // read, at most 2048.
                    while ((len = inputStream.read(buf)) >= 0) {
                        Logger.verbose(buf.toString());
                        outputStream.write(buf, 0, len);
                    }
                }
            }
        } catch (Exception e) {
            isCopied = false;
            Logger.error("Exception occurred while copying directory. " + e);
        } catch (Error e) {
            isCopied = false;
            Logger.error("Error occurred while copying directory. " + e);
        }
        return isCopied;
    }
}
