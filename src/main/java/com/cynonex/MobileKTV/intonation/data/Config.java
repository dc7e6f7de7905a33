/*
 * Process-wide singleton that holds the recording sample rate and MP3 encoding settings. These are
 * chosen once, when it is first built, from CPU0's current frequency read from sysfs. The defaults
 * of 8000 Hz, bit rate 64 and quality 5 stay in place when the file is missing or unreadable, when
 * it is empty, or when the frequency is low.
 */
package com.cynonex.MobileKTV.intonation.data;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class Config {

	private static final String TAG = "Intonation/Config";
	
	private static final boolean DEBUG = true;
	
	private static Config sConfig = null;
	private Context mContext;
	
	private int mSampleRate = 8000;
	/**
	 * The bit rate is never changed by init, so it is always 64.
	 */
	private int mMp3BitRate = 64;
	private int mMp3Quality = 5;

	private Config(Context context)
	{
		mContext = context;
		init();
	}

	// 根据CPU当前主频(KHz)选择录音采样率和MP3压缩质量
	private void init()
	{
		BufferedReader br = null;
		try {
			FileReader fr = new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq");
			br=new BufferedReader(fr);				
			String cpuFreqStr=br.readLine();
			
			if (cpuFreqStr != null) {
				int cpuFreq = Integer.valueOf(cpuFreqStr).intValue();
				if (DEBUG) Log.d(TAG, "cpuFreq = " + cpuFreq + "KHZ");
				// Thresholds are in KHz: for example, 1100000 selects 16000 Hz with quality 2, and
				// 1500000 selects 44100 Hz with quality 2.
				if (cpuFreq < 1000000) {
					// 主频较低，保持默认设置
				} else if (cpuFreq < 1200000) {
					mSampleRate = 16000;
					mMp3Quality = 2;
				} else {
					mSampleRate = 44100;
					mMp3Quality = 2;
				}
				if (DEBUG) Log.d(TAG, "smapleRate = " + mSampleRate + ", brate = " + mMp3BitRate + ", quality = " + mMp3Quality);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Built lazily on the first call. The first caller's context is kept, and the context passed
	 * by later callers is ignored.
	 */
	public static Config getConfig(Context context)
	{
		if (sConfig == null) {
			sConfig = new Config(context);
		}
		return sConfig;
	}

	public int getSampleRate()
	{
		return mSampleRate;
	}

	public int getMp3Quality()
	{
		return mMp3Quality;
	}

	public int getMp3BitRate()
	{
		return mMp3BitRate;
	}

}
