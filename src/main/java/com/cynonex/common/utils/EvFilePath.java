/*
 * Builds the app's working directory paths on external storage. The app type passed to
 * initEvFilePath picks the folder: 0 for "/MobileKTV", 1 for "/MobileKTVme". initEvFilePath also
 * creates the storage, LocalFile and Buffer directories when external storage is mounted. Also
 * finds a USB storage mount under /mnt and searches a directory tree for a named entry.
 */
package com.cynonex.common.utils;

import android.content.Context;
import android.os.Environment;

import com.cynonex.EvFramework.util.EvLog;

import java.io.File;

public class EvFilePath {

    private static final String KGE_PATH = "/MobileKTVme";
    private static final String DIANGE_PATH = "/MobileKTV";
    private static final String KME_LOCAL_FILE_PATH = "/LocalFile/";
    private static final String KME_BUFFER_PATH = "/Buffer/";
    public static final String PACKAGE_NAME = "com.cynonex.MobileKTV";
    public static final String LOCAL_FILE_PATH = "/data/data/com.cynonex.MobileKTV/";
    public static final String LOCAL_DB_PATH = "/data/data/com.cynonex.MobileKTV/databases/";
    public static final String BACKGROUND_IMG_NAME = "bg.png";
    public static final String SINGER_FILE_NAME = "singers_J.img";
    public static final String SONG_DB_VERSION_NAME = "SongDBVersion.xml";
    public static final String TEMP_FILE_TAG = ".tmp";
    public static final String PACKAGE_DATA_PATH = "/data/data/com.cynonex.MobileKTV/";

    /**
     * Any value other than 0 or 1 makes getAppPath return null, which string concatenation turns
     * into a "null" path segment.
     */
    private static int m_appType = 0;

    public static String getLocalDBPath(Context context) {
        return "/sdcard/";
    }

    public static String getSDCardDir() {
        // Null when storage is not mounted. getFileStorageDir would then begin with "null", so
        // checkStorageDir tests this first.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? Environment
                .getExternalStorageDirectory().getPath() : null;
    }

    public static String getUSBStorageDir() {
        String path = null;
        String[] files = EvFile.getFileList("/mnt/");
        if (files != null) {
            for (String file : files) {
                // Picks the first /mnt entry starting with "sd" other than "sdcard"; e.g. "sda1"
                // gives "/mnt/sda1". File.list() fixes no order, so with several matches any one
                // may be chosen.
                if (file.startsWith("sd") && file.toLowerCase().compareTo("sdcard") != 0) {
                    path = "/mnt/" + file;
                    break;
                }
            }
        }
        return path;
    }

    public static String getFlashDir() {
        return "/mnt/flash";
    }
    
    /**
     * Returns the directory path, with a trailing "/", that directly contains an entry named name,
     * or null.
     */
    public static String searchDir(String root, String name) {
        if (root == null) return null;
        
        String[] files = EvFile.getFileList(root);
        if (root.endsWith("/") == false) {
            root += "/";
        }

        if (files != null) {
            for (String file : files) {
                if (file.compareTo(name) == 0) {
                    return root;
                }
            }

            // 只进入第一个子目录继续查找
            for (String file : files) {
                String fullPath = root + file;
                File fileObj = new File(fullPath);
                if (fileObj.isDirectory()) {
                    // The search returns here even when the first subdirectory does not hold name,
                    // so a null result may still mean name exists under a later sibling.
                    return searchDir(fullPath, name);
                }
            }
        }
        return null;
    }

    public static void makeDir(String dir) {
        File wdir = new File(dir);
        if (wdir.exists() == false) {
            // mkdir creates only the last level, so the storage directory must be made before
            // LocalFile and Buffer, as checkStorageDir does.
            wdir.mkdir();
        }
    }

    public static void checkStorageDir() {
        String path = getSDCardDir();
        if (path != null) {
            // 创建工作目录
            makeDir(getFileStorageDir());
            makeDir(getLocalFileDir());
            makeDir(getBufferFileDir());
        }
    }

    public static void initEvFilePath(int app_type) {
        m_appType = app_type;
        checkStorageDir();
        // Logs the three resolved paths so the chosen app folder can be checked.
        test();
    }

    private static void test() {
        EvLog.e("filestorage:" + getFileStorageDir());
        EvLog.e("localfiledir:" + getLocalFileDir());
        EvLog.e("bufferdir:" + getBufferFileDir());
    }

    public static String getLocalFileDir() {
        return getFileStorageDir() + KME_LOCAL_FILE_PATH;
    }

    public static String getBufferFileDir() {
        return getFileStorageDir() + KME_BUFFER_PATH;
    }

    public static String getFileStorageDir() {
        return getSDCardDir() + getAppPath();
    }

    private static final String getAppPath() {
        if (m_appType == 0) {
            return DIANGE_PATH;
        } else if (m_appType == 1) {
            return KGE_PATH;
        }

        return null;
    }
}
