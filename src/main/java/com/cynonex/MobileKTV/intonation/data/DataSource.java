/*
 * Feeds intonation and karaoke lyric views from an EvIntonationDataSource loaded from an ERC file,
 * and reports per-sentence scores. setDataFromFile must come before start(). start() opens the
 * file and primes three independent forward cursors, for lyric times, lyric words and pitches,
 * each tracking a last and a current record. Each getter advances its cursor until it reaches an
 * item starting at or after the requested offset, and rewinds to index 0 when the offset has moved
 * backward. updateToTime drives the time cursor and, once playback passes a sentence's final word,
 * asks the player for the grade report and current score and passes them to the listener. stop()
 * releases the source.
 */
package com.cynonex.MobileKTV.intonation.data;

import com.cynonex.EvFramework.util.EvLog;
import com.cynonex.MobileKTV.intonation.data.grade.EvCurScore;
import com.cynonex.MobileKTV.intonation.data.grade.EvIntonationDataSource;
import com.cynonex.MobileKTV.intonation.data.grade.EvLyricData;
import com.cynonex.MobileKTV.intonation.data.grade.EvPitchData;
import com.cynonex.MobileKTV.intonation.data.grade.EvReport;
import com.cynonex.MobileKTV.intonation.view.IntonationToneData;
import com.cynonex.MobileKTV.intonation.view.IntonationViewBase;
import com.cynonex.MobileKTV.intonation.view.KaraokeLyricViewBase;
import com.cynonex.MobileKTV.intonation.view.KaraokeLyricWordData;

import java.util.ArrayList;
import java.util.List;

public class DataSource implements IntonationViewBase.IntonationDataSource
	, KaraokeLyricViewBase.KaraokeLyricDataSource {

	private final static String TAG = DataSource.class.getSimpleName();
	private final static boolean DEBUG = false;
	
	private IntonationPlayer mPlayer;
	private OnUpdateScoreListener mOnUpdateScoreListener;

	private static final int TONE_LEVEL_TOTAL = 10;

	/**
	 * When true, the views are served by Test_TestDataSource, and updateToTime and getNextDataTime
	 * return without doing anything.
	 */
	private boolean TEST = false;						// 是否使用测试数据
	private boolean mRunning = false;
	private String mErcFilePath;
	private long mCurTime;
	private long mLastTime;

	private EvLyricData mCurrentLyricData;
	private EvLyricData mLastLyricData;
	private EvPitchData mCurrentPitchData;
	private EvPitchData mLastPitchData;

	/**
	 * The final word of a sentence waits in the Next field when the lyric view fetches it. It
	 * moves here when the following sentence's final word is fetched, and updateToTime clears it
	 * after scoring.
	 */
	private EvLyricData mSentenceFinalLyricData;
	private EvLyricData mSentenceFinalLyricDataNext;

	// 具体数据源
	private EvIntonationDataSource mDataSource;
	
	public interface OnUpdateScoreListener {
		public void updateScore(float totalScore, float curTotalScore);
	}
	
	public DataSource(IntonationPlayer player) {
		mPlayer = player;
	}
	
	public void setOnUpdateScoreListener(OnUpdateScoreListener listener)
	{
		mOnUpdateScoreListener = listener;
	}

	public void setDataFromFile(String ercFilePath)
	{
		mErcFilePath = ercFilePath;
	}
	
	public boolean isRunning() {
		return mRunning;
	}

	public void start() {
		if (TEST) {
			Test_TestDataSource.instance().reset();
		}
		// start() is a no-op while running. Any source left over from before is released before a
		// new one is opened.
		if (!mRunning) {
			if (mDataSource != null) {
				mDataSource.release();
				mDataSource = null;
			}
			mDataSource = new EvIntonationDataSource();

			// 设置数据源
			boolean success = mDataSource.setDataFromFile(mErcFilePath);
			// On failure the object stays not running with no source, so the getters return null
			// or 0.
			if (!success) {
				EvLog.e(TAG, "DataSource.setDataFromFile Error");
				mDataSource.release();
				mDataSource = null;
			} else {
				mSentenceFinalLyricData = null;
				mSentenceFinalLyricDataNext = null;
				mLastLyricData = null;
				mLastPitchData = null;
				mCurrentLyricData = mDataSource.getNextLyricData();
				mCurrentPitchData = mDataSource.getNextPitchData();
				mLastTime = 0;
				// The time cursor is primed with the first lyric time; a negative value means
				// there is no more data.
				mCurTime = mDataSource.getNextLyricTime();
				
				mRunning = true;
			}
		}
	}

	public void stop() {
		if (mRunning) {
			if (mDataSource != null) {
				mDataSource.release();
				mDataSource = null;
			}

			mRunning = false;
		}
	}
	
	// 更新内部时间(更新时间必须与玩法步骤保持一致)
	public void updateToTime(long time) {
		
		if (mDataSource == null || TEST) {
			return;
		}
		/* 更新到某句最后一个字的时候返回评分 */
		this.getNextDataTime(time);
		if (null != mSentenceFinalLyricData && mOnUpdateScoreListener != null && mPlayer != null)
		{
			// Scores once per sentence: the target is cleared after reporting, so later updates do
			// not report it again.
			if (time >= mSentenceFinalLyricData.endTime)
			{
				EvReport report = mPlayer.getGradeReport();
				EvCurScore curScore = mPlayer.getCurScore(mSentenceFinalLyricData.startTime);
				if (report != null && curScore != null)
				{
					mOnUpdateScoreListener.updateScore(report.totalScore, curScore.totalScore);
				}
				mSentenceFinalLyricData = null;
			}
		}
	}

	// 跳到下次数据位置
	public long getNextDataTime(long offsetTime) {

		if (mDataSource == null || TEST) {
			return 0;
		}

		// 由于调用快进、快退等会或出现offsetTime跳变的问题，重新从头开始取数据
		if ((mCurTime < 0 || mCurTime > offsetTime) && mLastTime >= offsetTime) {
			mDataSource.setTimeLineIndex(0);
			mLastTime = 0;
			mCurTime = mDataSource.getNextLyricTime();
		}
		
		// 如果数据为空， 不再继续读取数据
		if (mCurTime < 0)
			return -1;
	
		/* 取不早于offsetTime的下一个歌词时间 */
		do {
			// Advances until an item starts at or after the offset; for example, times 100, 400,
			// 900 with offset 500 return 900 and leave the last time at 400.
			if (mCurTime >= offsetTime) {
				break;
			}
			
			mLastTime = mCurTime;
			mCurTime = mDataSource.getNextLyricTime();
		} while (mCurTime >= 0);
		
		// 如果数据为空
		if (mCurTime < 0) {
			return -1;
		}
		
		return mCurTime;
	}
	
	/**
	 * Returns the cached time without advancing, or 0 when no source is open.
	 */
	public long getNextDataTime() {
		if (mDataSource == null) {
			return 0;
		}

		return mCurTime;
	}

	@Override
	public KaraokeLyricWordData getNextLyricAfterVirtualOffset(long virtualOffset) {
		if (mDataSource == null)
			return null;
		
		if (TEST) {
			return Test_TestDataSource.instance().getNextLyricAfterVirtualOffset(virtualOffset);
		}

		// 由于调用快进、快退等会或出现offsetTime跳变的问题，重新从头开始取数据
		if ((mCurrentLyricData == null  || mCurrentLyricData.startTime > virtualOffset)
				&& mLastLyricData != null
				&& mLastLyricData.startTime >= virtualOffset) {
			mDataSource.setLyricLineIndex(0);
			mLastLyricData = null;
			mCurrentLyricData = mDataSource.getNextLyricData();
		}

		// 如果数据为空，直接返回
		if (null == mCurrentLyricData)
		{
			return null;
		}

		KaraokeLyricWordData lyricWordData = null;
		do {
			if (mCurrentLyricData.startTime >= virtualOffset) {
				break;
			}
			
			mLastLyricData = mCurrentLyricData;
			mCurrentLyricData = mDataSource.getNextLyricData();

		} while (mCurrentLyricData != null);

		// 取不到数据
		if (null == mCurrentLyricData) {
			return null;
		}
		
		lyricWordData = new KaraokeLyricWordData();
		lyricWordData.index = mCurrentLyricData.index;
		lyricWordData.lyric = mCurrentLyricData.lyric;
		lyricWordData.virtualOffset = mCurrentLyricData.startTime;
		lyricWordData.virtualLength = mCurrentLyricData.endTime - mCurrentLyricData.startTime;
		
		// The end of a sentence shifts the scoring targets by one. Scoring lags one sentence
		// behind the lyric lookahead: the word just fetched becomes the target only when the next
		// sentence's final word is fetched.
		if (mCurrentLyricData.flag ==  EvLyricData.FLAG_LAST)
		{
			lyricWordData.flag = KaraokeLyricWordData.WordFlag.LastWord;
			/* 因为最后一个字并不是最终显示完毕的时间点 */
			mSentenceFinalLyricData = mSentenceFinalLyricDataNext;
			
			mSentenceFinalLyricDataNext = mCurrentLyricData;
		}
		else
		{
			lyricWordData.flag = KaraokeLyricWordData.WordFlag.None;
		}
		return lyricWordData;
	}

	@Override
	public int getToneLevelTotal() {
		return TONE_LEVEL_TOTAL;
	}

	@Override
	public IntonationToneData getNextToneAfterVirtualOffset(long virtualOffset) {
		if (mDataSource == null)
			return null;
		
		if (TEST) {
			return Test_TestDataSource.instance().getNextToneAfterVirtualOffset(virtualOffset);
		}
		
		// 由于调用快进、快退等会或出现offsetTime跳变的问题，重新从头开始取数据
		if ((mCurrentPitchData == null || mCurrentPitchData.startTime > virtualOffset)
				&& mLastPitchData != null
				&& mLastPitchData.startTime >= virtualOffset) {
			mDataSource.setPitchLineIndex(0);
			mLastPitchData = null;
			mCurrentPitchData = mDataSource.getNextPitchData();
		}

		// 如果数据为空，直接返回
		if (null == mCurrentPitchData)
		{
			return null;
		}
		
		IntonationToneData toneData = null;
		do {
			if (mCurrentPitchData.startTime >= virtualOffset) {
				break;
			}
			
			mLastPitchData = mCurrentPitchData;
			mCurrentPitchData = mDataSource.getNextPitchData();

		} while (mCurrentPitchData != null);
		
		// 取不到数据
		if (null == mCurrentPitchData) {
			return null;
		}

		 toneData = new IntonationToneData();

		// Each tone carries the index of the lyric it belongs to, which links it to the lyric word
		// data.
		toneData.index = mCurrentPitchData.lyricIndex;
		// Pitch is scaled by 10 and truncated, so 0.37 gives level 3. A pitch of 1.0 gives 10,
		// which is lowered to 9 to stay below TONE_LEVEL_TOTAL.
		toneData.level = (int)(mCurrentPitchData.pitch * 10.0F);
		if (toneData.level == TONE_LEVEL_TOTAL)
			toneData.level--;

		toneData.virtualOffset = mCurrentPitchData.startTime;
		toneData.virtualLength = mCurrentPitchData.endTime - mCurrentPitchData.startTime;

		if (mCurrentPitchData.lyricDataFlag == EvLyricData.FLAG_LAST_PITCH) {
			toneData.flag = IntonationToneData.ToneFlag.LastWord;
		} else {
			toneData.flag = IntonationToneData.ToneFlag.None;
		}

		return toneData;
	}

	/**
	 * Synthetic singleton source of 600 items. Both getters ignore virtualOffset and return the
	 * items in order, each through its own counter; start() calls reset() to rewind both counters
	 * when TEST is on.
	 */
	private static class Test_TestDataSource implements
			IntonationViewBase.IntonationDataSource,
			KaraokeLyricViewBase.KaraokeLyricDataSource {
		private static Test_TestDataSource _instance = null;

		private static class TestData {
			public String lyric = null;
			public int level = 0;
			public long virtualOffset = 0;
			public long virtualLength = 0;

			public boolean bLastWord = false;
		}

		private List<TestData> _list = new ArrayList<Test_TestDataSource.TestData>();
		private long _length = 0;

		private int indexIntonation = 0;
		private int indexKaraokeLyric = 0;

		public static Test_TestDataSource instance() {
			if (_instance == null) {
				_instance = new Test_TestDataSource();
			}
			return _instance;
		}

		private Test_TestDataSource() {
			long offset = 0;
			for (int i = 0; i < 600; i++) {
				TestData data = new TestData();

				_list.add(data);

				// The gap before each item is 50 to 249 and its length is 300 to 499. For example,
				// a random value of 0.12345 gives 1234 % 200 = 34, so the gap is 84.
				offset += 50 + (long) (Math.random() * 10000) % 200;
				data.virtualOffset = offset;
				data.virtualLength = 300 + (long) (Math.random() * 10000) % 200;
				offset += data.virtualLength;

				data.lyric = String.valueOf(data.virtualLength);
				data.level = (int) ((long) (Math.random() * 10000) % 10);
				// Items 12, 24, 36 and every later multiple of 12 are marked as the end of a
				// sentence; item 0 is excluded.
				if (i != 0 && i % 12 == 0) {
					data.bLastWord = true;
				}
			}

			// The total length is the end time of the last generated item.
			TestData data = _list.get(_list.size() - 1);
			_length = data.virtualOffset + data.virtualLength;
		}

		public long length() {
			return _length;
		}

		public void reset() {
			indexIntonation = 0;
			indexKaraokeLyric = 0;
		}

		@Override
		public int getToneLevelTotal() {
			return TONE_LEVEL_TOTAL;
		}

		@Override
		public IntonationToneData getNextToneAfterVirtualOffset(long virtualOffset) {
			IntonationToneData toneData = new IntonationToneData();
			// Returns the item after the previous one each time, whatever offset is requested.
			TestData data = _list.get(indexIntonation);
			indexIntonation++;

			toneData.level = data.level;
			toneData.virtualOffset = data.virtualOffset;
			toneData.virtualLength = data.virtualLength;
			if (data.bLastWord) {
				toneData.flag = IntonationToneData.ToneFlag.LastWord;
			}
			return toneData;
		}

		@Override
		public KaraokeLyricWordData getNextLyricAfterVirtualOffset(long virtualOffset) {
			// The test lyric gets no index, only its text, timing and the last-word flag.
			KaraokeLyricWordData lyricWordData = new KaraokeLyricWordData();
			TestData data = _list.get(indexKaraokeLyric);
			indexKaraokeLyric++;

			lyricWordData.lyric = data.lyric;
			lyricWordData.virtualOffset = data.virtualOffset;
			lyricWordData.virtualLength = data.virtualLength;
			if (data.bLastWord) {
				lyricWordData.flag = KaraokeLyricWordData.WordFlag.LastWord;
			}
			return lyricWordData;
		}

	}
}
