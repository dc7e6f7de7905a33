/*
 * Abstract base for a karaoke player that scores the singer, and subclasses supply playback,
 * grading, position and the lyric and pitch data sources. The base class only stores the listener
 * and the file paths passed to its setters, and nothing here checks or reads those paths. It also
 * implements volume control directly on the system music stream through AudioManager.
 */
package com.cynonex.MobileKTV.intonation.data;

import android.content.Context;
import android.media.AudioManager;

import com.cynonex.MobileKTV.intonation.data.grade.EvCurScore;
import com.cynonex.MobileKTV.intonation.data.grade.EvReport;
import com.cynonex.MobileKTV.intonation.view.IntonationViewBase;
import com.cynonex.MobileKTV.intonation.view.KaraokeLyricViewBase;

public abstract class IntonationPlayer
{
    private AudioManager mAudioManager;                              // 系统音频管理类
    protected String mOriFilePath;
    protected String mAccFilePath;
    protected String mErcFilePath;
    protected String mEurFilePath;
    protected String mMp3FilePath;
    protected OnPlayerListener mOnPlayerListener;
    
    /**
     * Callbacks that subclasses can fire with the current score or the final grade report.
     */
    public interface OnPlayerListener
    {
        void onUpdatePos(int pos, EvCurScore curScore);

        void onUpdateGrade(EvCurScore curScore);

        void onStoped(EvReport report);

        void onCompleted(EvReport report);
    }
    
    public IntonationPlayer(Context context) 
    {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void setOnPlayerListener(OnPlayerListener onPlayerListener)
    {
        this.mOnPlayerListener = onPlayerListener;
    }

    public void setOriFilePath(String oriFilePath)
    {
        this.mOriFilePath = oriFilePath;
    }

    public void setAccFilePath(String accFilePath)
    {
        this.mAccFilePath = accFilePath;
    }

    public void setErcFilePath(String ercFilePath)
    {
        this.mErcFilePath = ercFilePath;
    }

    public void setEurFilePath(String eurFilePath)
    {
        this.mEurFilePath = eurFilePath;
    }

    public void setMp3FilePath(String mp3FilePath)
    {
        this.mMp3FilePath = mp3FilePath;
    }

    public abstract void prepare();
    
    public abstract void release();
    
    public abstract void start();
    
    public abstract void pause();
    
    public abstract void resume();
    
    public abstract void stop();
    
    public abstract void setOriChannel(boolean isOri);
    
    public abstract boolean isOriChannel();
    
    public abstract int getCurrentPosition();
    
    public abstract DataSource getDataSource();
    
    public abstract EvReport getGradeReport();

    public abstract boolean isCompleted();
    
    public abstract boolean isStoped();

    public abstract boolean isPlaying();
    
    public abstract int getDuration();
    
    public abstract void setInterval(long interval);
    
    public abstract void seekTo(int seekPos);

    public abstract IntonationViewBase.IntonationDataSource getIntonationDataSource();
    
    public abstract KaraokeLyricViewBase.KaraokeLyricDataSource getKaraokeLyricDataSource();

    public abstract EvCurScore getCurScore(long curPos);

    public void setVolume(int vol)
    {
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
    }

    /**
     * Returns the value it computed locally rather than reading the volume back. For example, with
     * a maximum of 15, 7 becomes 8 and 8 is returned, and at 15 it returns 15 without calling
     * setVolume.
     */
    public int increaseVolume() 
    {
        int volume = getVolume();
        if (volume < getMaxVolume()) {
            volume++;
            setVolume(volume);
        }
        return volume;
    }

    /**
     * Mirrors increaseVolume with a floor of 0, returning the computed value.
     */
    public int decreaseVolume() 
    {
        int volume = getVolume();
        if (volume > 0) {
            volume--;
            setVolume(volume);
        }
        return volume;
    }

    public int getVolume() 
    {
        return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }
    
    /**
     * Asked from AudioManager on every call instead of being cached.
     */
    public int getMaxVolume() 
    {
        return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }
    
    public String getComment(EvReport report) 
    {
        // Returns null when there is no report, instead of throwing.
        return report == null ? null : report.comment;
    }
    
}
