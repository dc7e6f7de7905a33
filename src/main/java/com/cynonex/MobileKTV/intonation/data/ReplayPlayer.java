/*
 * Replays a saved MP3 recording with an optional accompaniment track, showing scores taken from
 * stored grading data rather than from live pitch. prepare() loads the erc file into the shared
 * DataSource and into an EvIntonationReplay, which is also given the eur file. If either load
 * fails, the replay object is dropped and audio plays without scores. Each position update from
 * the recording player triggers a score lookup, and the accompaniment player follows start, pause,
 * resume and seek. When the recording reports complete, stop or error, the accompaniment and the
 * data source stop, and the final report is delivered and kept.
 */
package com.cynonex.MobileKTV.intonation.data;

import android.content.Context;

import com.cynonex.EvFramework.util.EvLog;
import com.cynonex.MobileKTV.intonation.data.grade.EvCurScore;
import com.cynonex.MobileKTV.intonation.data.grade.EvIntonationReplay;
import com.cynonex.MobileKTV.intonation.data.grade.EvReport;
import com.cynonex.MobileKTV.intonation.view.IntonationViewBase;
import com.cynonex.MobileKTV.intonation.view.KaraokeLyricViewBase;

/**
 * 回放播放器
 */
public class ReplayPlayer extends IntonationPlayer {
    private static final boolean DEBUG = false;
    private static final String TAG = ReplayPlayer.class.getSimpleName();

    private EvIntonationReplay mIntonationReplay;
    private DataSource mDataSource;
    private EvReport mFinalReport;
    private EvAudioPlayer mRecordPlayer; // 播放音频的多媒体对象
    private EvAudioPlayer mAccPlayer;   // 回放伴奏
    private boolean isNeedAccPlayer = false;    // 是否需要回放伴奏

    /**
     * True before start(). It is set by stop() and by a stop or error event, and cleared by
     * start() and on completion.
     */
    private boolean mIsStoped;
    // 音录回放已经唱完，则置为true。否则置为false，如正在播放，或者被停止了
    private boolean mIsCompleted;

    /**
     * The accompaniment player is not created here; prepare() creates it, and only when an
     * accompaniment path is set.
     */
    public ReplayPlayer(Context context) {
        super(context);
        mDataSource = new DataSource(this);
        mRecordPlayer = new EvAudioPlayer();
        mIsStoped = true;
        mIsCompleted = false;
    }

    @Override
    public void setInterval(long interval) {
        mRecordPlayer.setInterval(interval);
    }

    /**
     * A replay has only the recording to play, so the channel choice is ignored and isOriChannel()
     * always reports false.
     */
    @Override
    public void setOriChannel(boolean isOri) {

    }

    @Override
    public IntonationViewBase.IntonationDataSource getIntonationDataSource() {
        return mDataSource;
    }

    @Override
    public KaraokeLyricViewBase.KaraokeLyricDataSource getKaraokeLyricDataSource() {
        return mDataSource;
    }

    @Override
    public DataSource getDataSource() {
        return mDataSource;
    }

    @Override
    public boolean isPlaying() {
        return mRecordPlayer.isPlaying();
    }

    @Override
    public boolean isStoped() {
        return mIsStoped;
    }

    @Override
    public boolean isCompleted() {
        return mIsCompleted;
    }

    @Override
    public void prepare() {
        mDataSource.setDataFromFile(mErcFilePath);
        mFinalReport = null;
        // A failed load of either file releases the replay object and sets it to null. Every later
        // use checks for null, so playback continues with null scores.
        mIntonationReplay = new EvIntonationReplay();
        boolean isSuccess = mIntonationReplay.setDataFromFile(mErcFilePath);
        if (!isSuccess) {
            EvLog.e(TAG, "IntonationReplay.setDataFromFile Error");
            mIntonationReplay.release();
            mIntonationReplay = null;
        } else {
            isSuccess = mIntonationReplay.setEurFilePath(mEurFilePath);
            if (!isSuccess) {
                EvLog.e(TAG, "IntonationReplay.setEurFilePath Error");
                mIntonationReplay.release();
                mIntonationReplay = null;
            }
        }

        // isNeedAccPlayer records whether mAccPlayer was created in this call and guards each
        // later use of it.
        if (null != mAccFilePath) {
            isNeedAccPlayer = true;
            mAccPlayer = new EvAudioPlayer();
            mAccPlayer.setPlayFileURL(mAccFilePath);
        } else {
            isNeedAccPlayer = false;
        }

        mRecordPlayer.setPlayFileURL(mMp3FilePath);

        mRecordPlayer.setAudioPlayerListener(new EvAudioPlayer.IAudioPlayerListener() {
            @Override
            public void onUpdate(int curPos) {
                if (null != mOnPlayerListener) {
                    // 获取当前评分信息，这里只处理显示，评分信息可能会有偏差
                    EvCurScore curScore = null;
                    if (null != mIntonationReplay) {
                        // Integer division floors the position to a whole unit before the lookup.
                        // For example, with a 50 ms unit, 1234 becomes 24 * 50 = 1200.
                        long retPos = (curPos / EvIntonationReplay.UNIT_MS) * EvIntonationReplay.UNIT_MS;
                        curScore = mIntonationReplay.getCurScore(retPos);
                    }

                    mOnPlayerListener.onUpdatePos(curPos, curScore);
                }
            }

            @Override
            public void onPlayEvent(EvAudioPlayer.EvAudioPlayerEvent event, int param) {
                switch (event) {
                case EvPlayer_Start:
                    break;
                case EvPlayer_Pause:
                    break;
                case EvPlayer_Resume:
                    break;
                case EvPlayer_Error:
                case EvPlayer_Stop:
                case EvPlayer_Complete:
                    if (EvAudioPlayer.EvAudioPlayerEvent.EvPlayer_Complete == event) {
                        mIsCompleted = true;
                        mIsStoped = false;
                    } else {
                        mIsCompleted = false;
                        mIsStoped = true;
                    }

                    // Detach first so this teardown runs only once.
                    mRecordPlayer.setAudioPlayerListener(null);
                    if (isNeedAccPlayer) {
                        mAccPlayer.stop();
                    }
                    mDataSource.stop();
                    if (null != mIntonationReplay) {
                        // The report is read before stop() and release() and kept in mFinalReport.
                        // That way it can be delivered here and still be returned by
                        // getGradeReport() afterwards.
                        mFinalReport = mIntonationReplay.getReport();
                        if (null != mOnPlayerListener) {
                            if (event == EvAudioPlayer.EvAudioPlayerEvent.EvPlayer_Complete) {
                                mOnPlayerListener.onCompleted(mFinalReport);
                            } else {
                                mOnPlayerListener.onStoped(mFinalReport);
                            }
                        }

                        mIntonationReplay.stop();
                        mIntonationReplay.release();
                        mIntonationReplay = null;
                    }
                    break;
                default:
                    break;
                }
            }
        });
    }

    @Override
    public void start() {
        // The score replay starts before the audio, and the accompaniment is started just before
        // the recording.
        mDataSource.start();

        if (null != mIntonationReplay) {
            mIntonationReplay.start(1);
        }

        if (isNeedAccPlayer) {
            mAccPlayer.play();
        }

        mRecordPlayer.play();
        mIsStoped = false;
        mIsCompleted = false;
    }

    @Override
    public void pause() {
        if (isNeedAccPlayer) {
            mAccPlayer.pause();
        }
        mRecordPlayer.pause();
    }

    @Override
    public void resume() {
        if (isNeedAccPlayer) {
            mAccPlayer.resume();
        }
        mRecordPlayer.resume();
    }

    @Override
    public void stop() {
        // Only the recording player is stopped here. The accompaniment and the data source stop in
        // onPlayEvent when the recording reports the stop.
        mRecordPlayer.stop();
        mIsStoped = true;
    }

    @Override
    public void release() {
        // The accompaniment is released only if prepare() created it.
        stop();
        mRecordPlayer.release();
        mRecordPlayer = null;
        if (isNeedAccPlayer) {
            mAccPlayer.release();
            mAccPlayer = null;
        }
    }

    @Override
    public boolean isOriChannel() {
        return false;
    }

    @Override
    public void seekTo(int msec) {
        // The recording is paused for the seek and resumed afterwards. The accompaniment, when
        // present, is moved to the same msec without being paused.
        mRecordPlayer.pause();

        mRecordPlayer.seekToTime(msec);

        if (isNeedAccPlayer) {
            mAccPlayer.seekToTime(msec);
        }

        mRecordPlayer.resume();
    }

    @Override
    public int getCurrentPosition() {
        return (int) mRecordPlayer.getCurrentTime();
    }

    @Override
    public int getDuration() {
        return (int) mRecordPlayer.getDuration();
    }

    @Override
    public EvReport getGradeReport() {
        // Prefers the live report. If the replay object is gone or returns null, it falls back to
        // the report saved at the end of playback.
        EvReport report = null;
        if (null != mIntonationReplay) {
            report = mIntonationReplay.getReport();
        }
        if (null == report) {
            report = mFinalReport;
        }

        return report;
    }

    @Override
    public EvCurScore getCurScore(long startTime) {
        // Unlike the position updates in prepare(), startTime is passed through as given, without
        // flooring to a unit.
        if (null != mIntonationReplay) {
            return mIntonationReplay.getCurScore(startTime);
        }

        return null;
    }
}
