/*
 * File helpers: static rename, delete and list wrap java.io.File, and an instance copy streams one
 * file to another in 1 KB chunks. Another thread can stop the copy through setCancel, which the
 * copy loop checks before each chunk.
 */
package com.cynonex.common.utils;

import com.cynonex.EvFramework.util.EvLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class EvFile {
    private static String TAG = "EvFile";
    
    /**
     * copyTo reads this field directly on each chunk, and the volatile modifier makes a cancel
     * from another thread visible there.
     */
    private volatile boolean mCancel = false;
	public synchronized boolean isCancel() {
		return mCancel;
	}

	public synchronized void setCancel(boolean bCancel) {
		this.mCancel = bCancel;
	}
    
    public static boolean rename(String oldFileName, String newFileName) {
        File oldFile = new File(oldFileName);
        File newFile = new File(newFileName);
        return oldFile.renameTo(newFile);
    }
    
    public static boolean delete(String sFileName) {
        File file = new File(sFileName);
        return file.delete();
    }
    
    public static String[] getFileList(String path) {
        File file = new File(path);
        // Returns null when the path is not a directory or cannot be read.
        return file.list();
    }

	public boolean copyTo(String sPath, String dPath) {
		BufferedOutputStream bOutputStream = null;
		InputStream inputStream = null;
		try {
			File file = new File(dPath);
			File sFile = new File(sPath);
			// A missing source returns false without touching the destination.
			if (sFile.exists()) {
				if (file.exists()) {
					EvLog.e(TAG, "file=" + dPath + " is exist,and delete it");
					file.delete();
				}
				EvLog.e(TAG, "starting..." + sPath + " copy To " + dPath);
				bOutputStream = new BufferedOutputStream(
						new FileOutputStream(dPath));
				inputStream = new FileInputStream(sPath);
				BufferedInputStream bInputStream = new BufferedInputStream(
						inputStream);
				long bufferCount = 0;
				// available() is taken as the file size. Example: 2500 bytes copies as 1024, 1024
				// and 452, then bufferCount equals fileSize and the loop ends.
				long fileSize = bInputStream.available();
				EvLog.e(TAG, "fileSize = " + fileSize);
				while (!mCancel && bufferCount < fileSize) {
					byte[] buffer = new byte[1024];
					int count = bInputStream.read(buffer);
					// Also ends the copy at end of stream, even if fewer bytes than fileSize were
					// read.
					if (count <= 0) {
						break;
					}

					bufferCount += count;
					bOutputStream.write(buffer, 0, count);
				}
				EvLog.e(TAG, "finish..." + sPath + " copy To " + dPath);
				bInputStream.close();
				bOutputStream.close();
			} else {
				EvLog.e(TAG, "src file=" + sPath + " is not exist");
				return false;
			}
		} catch (IOException e) {
			EvLog.e(TAG, e.getMessage());
			return false;
		} finally {
			closeQuietly(inputStream);
			closeQuietly(bOutputStream);
		}

		// A cancelled copy returns false and leaves a partial file at dPath.
		return !mCancel;
	}

	/**
	 * Logs close failures instead of throwing, so cleanup in finally cannot replace copyTo's
	 * return value.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				EvLog.e(TAG, e.getMessage());
			}
		}
	}
}
