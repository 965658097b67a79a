/*
 * Handles files in two ways, local java.io.File calls and "FileMgr" MX documents submitted through
 * MxmsManager and checked with ResultParser.verifyParms. renameFolder, createFolder and createFile
 * work only through File and report through ResultBundleBuilder bundles, with createFile calling
 * createFolder for a missing parent. Single-file copies go through copyFileOnDevice, and deletions
 * of files and empty directories go through deletePathOnDevice. Whole trees are handled by mutual
 * recursion, copyPath with copyDirectory and deletePath with deleteDirectory, where children are
 * removed before their directory. Folders and files created here and copied files are opened to
 * read, write and execute for every user.
 */
package com.lanrilor.admin.motorolamx.commands;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.lanrilor.admin.common.Logger;
import com.lanrilor.admin.common.ResultBundleBuilder;
import com.lanrilor.admin.motorolamx.mdmtoolkit.MxmsManager;
import com.lanrilor.admin.motorolamx.mdmtoolkit.XmlUtil.ConfigParameter;
import com.lanrilor.admin.motorolamx.mdmtoolkit.ResultParser;
import com.lanrilor.admin.motorolamx.mdmtoolkit.WapDocBuilder;

import java.io.File;

/**
 * Uses the MXMS Data API to issue commands to the file manager
 * 
 * @category Commands
 */
public class FileCommands
{
    /**
     * Outer characteristic type of the MX documents and owner of every ConfigParameter verified in
     * this class.
     */
    private final String moduleName = "FileMgr";

    /**
     * Null or empty paths return false with a reason naming the empty argument, and nothing is
     * touched. Otherwise the result is renameTo's boolean, and any exception gives false with a
     * message that includes both paths.
     */
    public Bundle renameFolder(String oldPath, String newPath)
    {
        Bundle result = null;
        ResultBundleBuilder bundleBuilder = new ResultBundleBuilder();
        if (TextUtils.isEmpty(oldPath))
        {
            result = bundleBuilder.buildBooleanResult(false, "old path is null or empty");
        } else if (TextUtils.isEmpty(newPath))
        {
            result = bundleBuilder.buildBooleanResult(false, "new path is null or empty");
        } else
        {
            String reason = "";
            boolean renamed = false;
            try
            {
                File source = new File(oldPath);
                File dest = new File(newPath);
                // A source that does not exist skips the rename, so the bundle carries false with
                // an empty reason.
                if (source.exists())
                {
                    // Rename returns true if the rename succeeded but false if
                    // it failed
                    renamed = source.renameTo(dest);

                    if (!renamed)
                    {
                        reason = "Failed to create directory. No exceptions thrown.";
                    }
                }
            } catch (Exception e)
            {
                reason = String.format(
                        "Exception occurred while attempting to rename folder %s to %s. %s", oldPath,
                        newPath, e.getMessage());
                Logger.verbose(reason, e);
            }

            result = bundleBuilder.buildBooleanResult(renamed, reason);
        }
        return result;
    }

    /**
     * Copies one file or a whole tree. Null arguments are logged and return false.
     */
    public boolean copyPath(File source, File dest,
            String accessMethod)
    {
        // Only a single file goes to the device, as FileAction "1" with accessMethod as the source
        // access method. Directories are handed to copyDirectory, which calls back into this
        // method for each child.
        boolean result = false;
        if (source != null && dest != null)
        {
            try
            {
                // new File(null) throws NullPointerException, so a source or destination without a
                // parent, such as the bare relative name "a.txt", ends in the catch below and
                // returns false.
                File sourceParent = new File(source.getParent());
                File destParent = new File(dest.getParent());
                if (source.isDirectory())
                {
                    result = copyDirectory(source, dest, accessMethod);
                } else
                {
                    // The device copy is given a destination whose parent folders already exist
                    // locally.
                    if (!destParent.exists())
                        destParent.mkdirs();
                    result = copyFileOnDevice("1", accessMethod, source.getAbsolutePath(),
                            dest.getAbsolutePath());
                    // Runs whether or not the copy was verified, and only has an effect if the
                    // destination file now exists.
                    makeWorldAccessible(dest);
                }
            } catch (Exception e)
            {
                Logger.verbose(e.getClass().getName() + " occurred while copying directory.", e);
            }catch(Error e)
            {
                Logger.verbose(e.getClass().getName() + " occurred while copying directory.", e);
            }
        } else
        {
            Logger.error("Source or destination is empty");
        }
        return result;
    }

    /**
     * Puts FileAction "4" on the module at "0.6" and the target path in a "file-details" child. It
     * returns true when verifyParms accepts both parms. Both deletePath, for files, and
     * deleteDirectory, for directories that have been emptied, use it.
     */
    public boolean deletePathOnDevice(String path)
    {
        Pair<String, String> deleteFile = new Pair<String, String>("FileAction", "4");
        Pair<String, String> sourceFile = new Pair<String, String>("TargetPathAndFolderName",
                path);

        WapDocBuilder xmlBuilder = new WapDocBuilder();

        WapDocBuilder.CharacteristicBuilder fileDetailsBuilder = xmlBuilder.new CharacteristicBuilder();
        fileDetailsBuilder.addCharacteristic("file-details", sourceFile);

        xmlBuilder.addCharacteristicWithChildren(moduleName, "0.6", new Pair<?, ?>[] { deleteFile },
                new WapDocBuilder.CharacteristicBuilder[] { fileDetailsBuilder });

        String inputXml = xmlBuilder.toString();
        Logger.debug(inputXml);
        String result = MxmsManager.getInstance().submit(inputXml);
        ConfigParameter fileAction = new ConfigParameter(moduleName, "FileAction");
        ConfigParameter fileActionTarget = new ConfigParameter(moduleName, "TargetPathAndFolderName");

        boolean deleteResult = ResultParser.verifyParms(inputXml, result, fileAction, fileActionTarget);
        return deleteResult;
    }

    /**
     * All five parms sit flat on the module at "0.6", and the caller supplies the action and the
     * source access method.
     */
    public boolean copyFileOnDevice(String action, String sourceAccess,
            String sourcePath, String targetPath)
    {
        Pair<String, String> fileAction = new Pair<String, String>("FileAction", action);
        Pair<String, String> sourceAccessMethod = new Pair<String, String>("SourceAccessMethod",
                sourceAccess);
        Pair<String, String> sourcePathAndFileName = new Pair<String, String>("SourcePathAndFileName",
                sourcePath);
        // Fixed for every copy, and left out of the verification below, which checks only the
        // action, the source method, the source path and the target path.
        Pair<String, String> targetAccessMethod = new Pair<String, String>("TargetAccessMethod", "2");
        Pair<String, String> targetPathAndFileName = new Pair<String, String>("TargetPathAndFileName",
                targetPath);

        WapDocBuilder xmlBuilder = new WapDocBuilder();

        xmlBuilder.addCharacteristic(moduleName, "0.6", fileAction, sourceAccessMethod,
                sourcePathAndFileName, targetAccessMethod, targetPathAndFileName);

        String inputXml = xmlBuilder.toString();
        Logger.debug(inputXml);
        String result = MxmsManager.getInstance().submit(inputXml);
        // Verify
        ConfigParameter fileActionParm = new ConfigParameter(moduleName, "FileAction");
        ConfigParameter sourceAccessMethodParm = new ConfigParameter(moduleName, "SourceAccessMethod");
        ConfigParameter sourcePathAndFileNameParm = new ConfigParameter(moduleName, "SourcePathAndFileName");
        ConfigParameter targetPathAndFileNameParm = new ConfigParameter(moduleName, "TargetPathAndFileName");
        boolean copyResult = ResultParser.verifyParms(inputXml, result, fileActionParm,
                sourceAccessMethodParm, sourcePathAndFileNameParm, targetPathAndFileNameParm);
        return copyResult;
    }

    /**
     * A null, empty or non-existent path returns false. Directories are deleted recursively; any
     * other path is deleted through deletePathOnDevice, and its result is returned.
     */
    public boolean deletePath(String path)
    {
        boolean result = false;
        if (TextUtils.isEmpty(path))
        {
            Logger.verbose("Delete", "Path is null or empty");
        } else
        {
            // Any exception, including one thrown by the device calls, gives false after logging.
            try
            {
                File file = new File(path);
                if (file.exists())
                {
                    // Recursion step: deleteDirectory calls back into this method for each child.
                    if (file.isDirectory())
                    {
                        result = deleteDirectory(file);
                    } else
                    {
                        result = deletePathOnDevice(path);
                    }
                }
            } catch (Exception e)
            {
                Logger.verbose("Exception occurred while attempting to delete folder (%s).", path);
            }
        }
        return result;
    }

    /**
     * Deletes each child through deletePath and stops at the first failure. For example, with
     * children a and b where b fails, a is gone, the directory stays and the result is false. Only
     * when every child succeeded and a fresh listing is empty is the directory itself deleted on
     * the device. A null listing of the children gives false.
     */
    private boolean deleteDirectory(File dir)
    {
        boolean result = false;

        boolean deleteChildren = true;
        // delete children first
        File[] children = dir.listFiles();
        // An empty directory skips the loop, so deleteChildren stays true and the directory itself
        // is deleted.
        if (children != null && children.length > 0)
        {
            for (File file : children)
            {
                result = deletePath(file.getAbsolutePath());
                if (!result)
                {
                    deleteChildren = false;
                    break;
                }
            }
        }

        if (deleteChildren)
        {
            // A second listing confirms that the directory is really empty before the device is
            // asked to remove it, so a file that appeared in the meantime leaves the result false.
            File[] filesInDirectory = dir.listFiles();
            if (filesInDirectory != null && filesInDirectory.length == 0)
            {
                result = deletePathOnDevice(dir.getAbsolutePath());
            }
        }

        return result;
    }

    /**
     * Probes by creating a "test" directory either inside the path, if it is a directory, or else
     * beside it in its parent. For example "/sdcard/x.txt" probes "/sdcard/test". The result is
     * true only if that entry exists and can be written, and the probe is then deleted. Any
     * exception gives false.
     */
    public static boolean isPathWritable(String path)
    {
        boolean result = true;
        File file = new File(path);
        String testPath = file.isDirectory() ? file.getAbsolutePath() : file.getParent();
        testPath = testPath + "/test";
        File testFile = new File(testPath);
        
        try
        {
            testFile.mkdirs();
            if (testFile.exists() && testFile.canWrite())
            {
                result = true;
                testFile.delete();
            } else
                result = false;
        } catch (Exception e)
        {
            Logger.error("Exception occurred in isPathPermissible: Path is not permissible");
            result = false;
        }

        return result;
    }

    /**
     * An existing path leaves createdFolder false with an empty reason, so callers cannot tell
     * "already there" from failure by the boolean alone. createFile relies on parent.isDirectory()
     * to cover that case.
     */
    public Bundle createFolder(String path)
    {
        Bundle result = null;
        String reason = "";
        boolean createdFolder = false;
        ResultBundleBuilder bundleBuilder = new ResultBundleBuilder();
        if (TextUtils.isEmpty(path))
        {
            result = bundleBuilder.buildBooleanResult(false, "path is null or empty");
        } else
        {
            try
            {
                // If the path is a valid path and the file doesn't exist then
                // create the folder.
                File folder = new File(path);
                if (!folder.exists())
                {
                    // mkdir doesn't create the parent path if it doesn't exist.
                    // mkdirs creates the parent path if it doesn't exist.
                    createdFolder = folder.mkdirs();
                    if (createdFolder)
                    {
                        // Only the leaf folder is opened up. Parents created by mkdirs keep their
                        // default permissions.
                        makeWorldAccessible(folder);
                    } else
                        reason = "Failed to create directory. No exceptions thrown.";
                }
            } catch (Exception e)
            {
                reason = String.format(
                        "Exception occurred while attempting to create folder(%s). %s", path,
                        e.getMessage());
                Logger.verbose(reason, e);
            }
            result = bundleBuilder.buildBooleanResult(createdFolder, reason);
        }
        return result;
    }

    /**
     * Passing ownerOnly false to each setter applies the permission to all users. A null or
     * missing file is ignored, and the setters' boolean results are not checked.
     */
    @SuppressLint({"SetWorldReadable", "SetWorldWritable"})
    private void makeWorldAccessible(File file)
    {
        if (file != null && file.exists())
        {
            file.setReadable(true, false);
            file.setWritable(true, false);
            file.setExecutable(true, false);
        }
    }

    /**
     * A missing target is created first. Every child is copied, and the result is true only when
     * each of them was; an empty or unlistable source returns false.
     */
    private boolean copyDirectory(File sourceLocation,
            File targetLocation, String accessMethod)
    {
        boolean isSuccess = false;

        if (!targetLocation.exists())
            targetLocation.mkdirs();

        String[] children = sourceLocation.list();
        if (children != null && children.length > 0)
        {
            // Starts true so that the loop can AND in each child's result.
            isSuccess = true;
            for (int index = 0; index < children.length; index++)
            {
                File dest = new File(targetLocation, children[index]);
                File src = new File(sourceLocation, children[index]);
                Logger.verbose("Copying... src: " + sourceLocation + " dest: " + targetLocation);
                // copyPath is evaluated first, so every child is still copied after an earlier
                // failure. For example, with a failing first child and a succeeding second child,
                // the value goes false, then true && false, which is still false.
                isSuccess = copyPath(src, dest, accessMethod) && isSuccess;
            }
        }

        return isSuccess;
    }

    /**
     * An existing file returns false with an empty reason. The file is created only once its
     * parent exists, made by createFolder where it is missing.
     */
    public Bundle createFile(String file)
    {
        Bundle result = null;
        String reason = "";
        boolean isCreated = false;
        ResultBundleBuilder bundleBuilder = new ResultBundleBuilder();

        if (TextUtils.isEmpty(file))
        {
            result = bundleBuilder.buildBooleanResult(false, "file is null or empty");
        } else
        {
            try
            {
                // Does the file exist?
                // If parent folder doesn't exist then ensure it gets created.
                File fileObj = new File(file);
                if (!fileObj.exists())
                {
                    // A path with no parent makes parent null, and getAbsolutePath then throws.
                    // The catch below turns that into false with the exception message as the
                    // reason.
                    File parent = fileObj.getParentFile();
                    Bundle createFolderResult = createFolder(parent.getAbsolutePath());
                    // A parent that already exists is used as it is. Otherwise a missing "Result"
                    // key counts as failure, and createFolder's reason is passed on.
                    isCreated = createFolderResult.getBoolean("Result", false) || parent.isDirectory();
                    if (isCreated)
                    {
                        // Then create the file
                        if (fileObj.createNewFile())
                        {
                            isCreated = true;
                            makeWorldAccessible(fileObj);
                        } else
                        {
                            isCreated = false;
                            reason = "Failed to create file. No exceptions thrown.";
                        }
                    } else
                    {
                        reason = createFolderResult.getString("Reason");
                    }
                }
            } catch (Exception e)
            {
                reason = String.format(
                        "Exception occurred while attempting to create file(%s). %s", file,
                        e.getMessage());
                Logger.verbose(reason, e);
            }
            result = bundleBuilder.buildBooleanResult(isCreated, reason);
        }

        return result;
    }

}
