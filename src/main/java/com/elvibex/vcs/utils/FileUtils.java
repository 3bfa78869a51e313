/*
 * Derives names, suffixes and sibling paths from "/"-separated file paths by slicing strings, and
 * renames files on disk through java.io.File. renameByUUIDToPath chains the two: rename builds the
 * target path, renameFile moves the file, and an existence check picks which path to return.
 */
package com.elvibex.vcs.utils;

import android.text.TextUtils;

import java.io.File;

/**
 * Description:<br>
 * File tool class<br>
 *
 */
public class FileUtils {


    /**
     * file path to file name
     *
     * @return file raw name
     */
    public static String byFilePathToName(String oldPath) {
        // Keeps the text after the last "/" and then cuts it at the last "."; for
        // "/sdcard/v/clip.mp4" the first step gives "clip.mp4" and the second gives "clip". An
        // empty or null path returns "".
        String fileName = "";
        if (!TextUtils.isEmpty(oldPath)) {
            fileName = oldPath.substring(oldPath.lastIndexOf("/") + 1, oldPath.length());
            fileName = fileName.substring(0, fileName.lastIndexOf("."));
        }
        return fileName;
    }

    /**
     * rename file
     *
     */
    public static void renameFile(String oldPath, String newPath) {
        try {
            // The rename is skipped when either path is empty or both are equal. The boolean from
            // renameTo is ignored, so a failed rename shows only in whether the new file exists
            // afterwards.
            if (!TextUtils.isEmpty(oldPath) && !TextUtils.isEmpty(newPath) && !oldPath.equals(newPath)) {
                File fileOld = new File(oldPath);
                File fileNew = new File(newPath);
                fileOld.renameTo(fileNew);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *  rename file to uuid path with the latest path; the old path when the rename failed
     */
    public static String renameByUUIDToPath(String renamePath, String fileName) {
        String finalPath = rename(renamePath, fileName);
        renameFile(renamePath, finalPath);
        // renameFile reports nothing, so this existence check is how a failed rename falls back to
        // the old path.
        return new File(finalPath).exists() ? finalPath : renamePath;
    }

    /**
     * rename
     */
    public static String rename(String filePath, String fileName) {
        String finalPath = "";
        if (!TextUtils.isEmpty(filePath)) {
            // Keeps the directory with its trailing "/", and the suffix from the last "." onward;
            // "/d/v.mp4" with fileName "abc" gives "/d/abc.mp4".
            String path = filePath.substring(0, filePath.lastIndexOf("/") + 1) ;
            String suffix = filePath.substring(filePath.lastIndexOf("."), filePath.length());
            finalPath = path + fileName + suffix;
        }
        return finalPath;
    }

    /**
     * file path to suffix
     * photo or video
     */
    public static String getByFileSuffix(String filePath) {
        String suffix;
        if (TextUtils.isEmpty(filePath)) {
            suffix = "";
        } else {
            // The suffix includes the dot, so "/d/p.jpg" gives ".jpg".
            suffix = filePath.substring(filePath.lastIndexOf("."), filePath.length());
        }
        return suffix;
    }
}
