/*
 * Runs at most one logcat child process at a time, writing error-level log lines to a file.
 * startLog first calls stopLog to end any earlier capture and deletes the old file before it
 * launches a new process. The static process handle is the only state the two methods share.
 */
package com.cynonex.common.StatisticLog;

import com.cynonex.EvFramework.util.EvLog;
import com.cynonex.common.utils.EvFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LogToFile {

    private static final String LOG_TAG = "LogToFile";

    /**
     * Handle of the running logcat process. It is null when none has been started, after stopLog,
     * or when the last exec threw.
     */
    private static Process mProcess = null;

    /**
     * 保存error日志到文件
     *
     * @param sFilePath 保存文件路径
     */
    public static void startLog(String sFilePath) {
        stopLog();
        EvLog.d(LOG_TAG, "startLog (" + sFilePath + ")");
        EvFile.delete(sFilePath);

        List<String> lstCmd = new ArrayList<String>();
        lstCmd.add("logcat");
        lstCmd.add("-f");
        lstCmd.add(sFilePath);
        // Standard logcat options: -r 128 rotates the output file at 128 kB, -n 0 keeps no rotated
        // copies, and -v time puts a timestamp on each line.
        lstCmd.add("-r");
        lstCmd.add("128");
        lstCmd.add("-n");
        lstCmd.add("0");
        lstCmd.add("-v");
        lstCmd.add("time");
        //若要抓其他等级的log，换上V/D/I/W/E/A（参见android.util.Log）
        lstCmd.add("*:E");

        try {
            // If exec throws IOException, mProcess keeps the null that stopLog left, so a later
            // stopLog does nothing.
            mProcess = Runtime.getRuntime().exec(lstCmd.toArray(new String[lstCmd.size()]));
            EvLog.d(LOG_TAG, "startLog success, process: " + mProcess.toString());
        } catch (IOException e) {
            EvLog.w(LOG_TAG, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * 停止日志
     */
    public static void stopLog() {
        if (mProcess != null) {
            EvLog.d(LOG_TAG, "stopLog, process: " + mProcess.toString());
            mProcess.destroy();
            mProcess = null;
        }
    }

}
