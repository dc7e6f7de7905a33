/*
 * Plays an original or accompaniment track while recording the singer, scoring the recording and
 * encoding it to MP3 at the same time. prepare() must run before start(). It builds the recorder,
 * grading task and MP3 encoder, and wires the recorder so every captured chunk goes to both the
 * grader and the encoder. It also loads the erc file into the shared DataSource. Player position
 * updates go to the listener together with the current score. When the player reports any event
 * other than start, pause or resume, the recorder and both tasks are stopped and dropped, and the
 * final report is kept in mFinalReport.
 */
package com.cynonex.MobileKTV.intonation.data;

import android.content.Context;

import com.cynonex.MobileKTV.intonation.data.grade.EvCurScore;
import com.cynonex.MobileKTV.intonation.data.grade.EvReport;
import com.cynonex.MobileKTV.intonation.view.IntonationViewBase;
import com.cynonex.MobileKTV.intonation.view.KaraokeLyricViewBase;

/**
 * 跟音播放器
 */
public class RecordPlayer extends IntonationPlayer {
    private static final boolean DEBUG = false;
    private static final String TAG = RecordPlayer.class.getSimpleName();

    private final static int GRADE_DATA_UNIT_IN_MS = 70; // 每个评分数据包含歌曲长度

    private Context mContext;
    private EvAudioRecord mAudioRecord;
    private DataSource mDataSource;
    private EvPlayer mOriAccPlayer;
    private EvGradeTask mGradeTask;
    private EvReport mFinalReport;
    private EvMp3EncodeTask mMp3EncodeTask;

    private String mOriFilePath;
    private String mAccFilePath;
    private String mErcFilePath;
    private String mEurFilePath;
    private String mMp3FilePath;

    /**
     * True until start() runs. It is set again by stop() or by a stop or error event, and cleared
     * when playback completes.
     */
    private boolean mIsStoped;
    // 是否播放完毕
    private boolean mIsCompleted;

    /**
     * Only the DataSource and the player are created here; the recorder and both tasks are rebuilt
     * on each prepare().
     */
    public RecordPlayer(Context context) {
        super(context);
        mContext = context;
        mDataSource = new DataSource(this);
        mOriAccPlayer = new EvPlayer(context);
        mIsStoped = true;
        mIsCompleted = false;
    }

    @Override
    public void setOriFilePath(String oriFilePath) {
        mOriFilePath = oriFilePath;
    }

    @Override
    public void setAccFilePath(String accFilePath) {
        mAccFilePath = accFilePath;
    }

    @Override
    public void setErcFilePath(String ercFilePath) {
        mErcFilePath = ercFilePath;
    }

    @Override
    public void setEurFilePath(String eurFilePath) {
        mEurFilePath = eurFilePath;
    }

    @Override
    public void setMp3FilePath(String mp3FilePath) {
        mMp3FilePath = mp3FilePath;
    }

    @Override
    public void setInterval(long interval) {
        mOriAccPlayer.setInterval(interval);
    }

    @Override
    public void setOriChannel(boolean isOri) {
        mOriAccPlayer.setOriChannel(isOri);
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
    public int getDuration() {
        return (int) mOriAccPlayer.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return mOriAccPlayer.isPlaying();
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
        final Config config = Config.getConfig(mContext);

        mAudioRecord = new EvAudioRecord(config.getSampleRate(), GRADE_DATA_UNIT_IN_MS, mMp3FilePath);
        // Each recorded chunk becomes a GradeData carrying its length, time offset and duration,
        // and the same bytes are queued for MP3 encoding. The listener reads mGradeTask and
        // mMp3EncodeTask, which are assigned further down, so it relies on the recorder not
        // delivering data before start().
        mAudioRecord.setOnUpdateListener(new EvAudioRecord.OnUpdateListener() {
            @Override
            public void onUpdate(byte[] data, long timeOffset, long duration) {
                mGradeTask.addData(new EvGradeTask.GradeData(data, data.length, timeOffset, duration));
                mMp3EncodeTask.addData(data);
            }
        });

        // The encoder takes the recorder's channel count, so the MP3 matches the layout of the
        // captured samples.
        mMp3EncodeTask = new EvMp3EncodeTask(
                config.getSampleRate(),
                config.getMp3BitRate(),
                config.getMp3Quality(),
                mAudioRecord.getChannelNumber());
        mMp3EncodeTask.setFilePath(mMp3FilePath);

        // Reset so that a report from an earlier run is not kept.
        mFinalReport = null;
        int sourceSampleRate = config.getSampleRate();
        int bufSize = mAudioRecord.getBufferSize();
        mGradeTask = new EvGradeTask(sourceSampleRate, bufSize);
        mGradeTask.setFiles(mErcFilePath, mEurFilePath);
        mGradeTask.setOnGradeListener(new EvGradeTask.OnGradeListener() {
            @Override
            public void onUpdateGrade(EvCurScore evCurScore) {
                if (null != mOnPlayerListener) {
                    mOnPlayerListener.onUpdateGrade(evCurScore);
                }
            }

            @Override
            public void onGradeCompleted(EvReport evReport) {
                if (null != mOnPlayerListener) {
                    // 如果是唱完了，则回调播放完毕
                    if (mIsCompleted) {
                        mOnPlayerListener.onCompleted(evReport);
                    } else {// 停止了，则回调播放停止
                        mOnPlayerListener.onStoped(evReport);
                    }
                }
            }
        });

        // Loads the erc file into the one DataSource returned for both the pitch view and the
        // lyric view.
        mDataSource.setDataFromFile(mErcFilePath);

        mOriAccPlayer.setPlayMode(EvPlayer.PlayMode.PM_OneChannel);
        mOriAccPlayer.setPlayFileURL(mOriFilePath, mAccFilePath);
        mOriAccPlayer.setAudioPlayerListener(new EvAudioPlayer.IAudioPlayerListener() {
            @Override
            public void onUpdate(int curPos) {
                // mGradeTask is null after teardown, so position updates that arrive late are
                // dropped instead of reading a task that is gone.
                if (null != mOnPlayerListener && null != mGradeTask) {
                    mOnPlayerListener.onUpdatePos(curPos, mGradeTask.getCurScore());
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
                default:
                    // Any event not handled above ends the session. The flags are set first, then
                    // everything is torn down.
                    if (EvAudioPlayer.EvAudioPlayerEvent.EvPlayer_Complete == event) {
                        mIsCompleted = true;
                        mIsStoped = false;
                    } else {
                        mIsCompleted = false;
                        mIsStoped = true;
                    }
                    // Detach the listener so later events cannot run this teardown a second time.
                    mOriAccPlayer.setAudioPlayerListener(null);
                    if (null != mDataSource) {
                        mDataSource.stop();
                    }

                    // The recorder is detached and stopped before the tasks because its listener
                    // feeds mGradeTask and mMp3EncodeTask, which are set to null just below.
                    if (null != mAudioRecord) {
                        mAudioRecord.setOnUpdateListener(null);
                        mAudioRecord.stop();
                        mAudioRecord = null;
                    }

                    if (null != mGradeTask) {
                        mGradeTask.stop();
                        // Take the report before dropping the task so getGradeReport() still has a
                        // result after the run.
                        mFinalReport = mGradeTask.getReport();
                        mGradeTask = null;
                    }
                    if (null != mMp3EncodeTask) {
                        mMp3EncodeTask.stop();
                        mMp3EncodeTask = null;
                    }
                    break;
                }
            }
        });
    }

    @Override
    public void start() {
        // The consumers start before the recorder that feeds them, and the player starts last.
        // This needs a prior prepare(), since the recorder and tasks are created there.
        mDataSource.start();
        mGradeTask.start();
        mMp3EncodeTask.start();
        mAudioRecord.start();
        mOriAccPlayer.play();
        mIsStoped = false;
        mIsCompleted = false;
    }

    @Override
    public void pause() {
        // Playback is paused before recording, and resume() reverses that order. Both methods
        // check for null because teardown or release() may already have dropped these objects.
        if (null != mOriAccPlayer) {
            mOriAccPlayer.pause();
        }

        if (null != mAudioRecord) {
            mAudioRecord.pause();
        }
    }

    @Override
    public void resume() {
        if (mAudioRecord != null) {
            mAudioRecord.resume();
        }
        if (null != mOriAccPlayer) {
            mOriAccPlayer.resume();
        }
    }

    @Override
    public void stop() {
        // Only playback is stopped here. The recorder and tasks are torn down in onPlayEvent if
        // the player then reports an ending event.
        if (null != mOriAccPlayer) {
            mOriAccPlayer.stop();
        }
        mIsStoped = true;
    }

    @Override
    public void release() {
        stop();
        mOriAccPlayer.release();
        mOriAccPlayer = null;
    }

    @Override
    public boolean isOriChannel() {
        return mOriAccPlayer.isOriChannel();
    }

    @Override
    public void seekTo(int msec) {
    }

    @Override
    public int getCurrentPosition() {
        return (int) mOriAccPlayer.getCurrentTime();
    }

    @Override
    public EvReport getGradeReport() {
        // During a run this returns the task's live report. After teardown it returns the copy
        // taken in onPlayEvent, or null if no run has ended since prepare().
        if (null != mGradeTask) {
            return mGradeTask.getReport();
        } else {
            return mFinalReport;
        }
    }

    @Override
    public EvCurScore getCurScore(long startTime) {
        // startTime is not used. The score comes from the live grading task, and null is returned
        // once that task has been torn down.
        if (null != mGradeTask) {
            return mGradeTask.getCurScore();
        }

        return null;
    }
}
