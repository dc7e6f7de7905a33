/*
 * Plays a song as two synchronized tracks, one for the original vocal and one for the
 * accompaniment, and picks which one is heard by muting one of them. Transport calls go to both
 * players and are guarded by a loaded flag. setPlayFileURL sets that flag and stop clears it, so a
 * load must come before playback and again after every stop. Volume and mute act on the system
 * music stream, not on either track. Position, duration, playing state and the listener's timed
 * callbacks come from the original-track player, while error and completion events come from the
 * accompaniment player.
 */
package com.cynonex.MobileKTV.intonation.data;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.cynonex.EvFramework.util.EvLog;

public class EvPlayer
{
    private EvAudioPlayer mPlayerOri    = null;                             // 原唱
    private EvAudioPlayer mPlayerAcc    = null;                             // 伴奏
    /**
     * Set and cleared only by the scrubbing methods, and read only by isScrubbing.
     */
    private boolean       mIsScrub      = false;                            // 默认是非拖动状态
    private AudioManager  mAudioManager = null;
    private EvAudioPlayer.IAudioPlayerListener mAudioPlayerEvent = null;
    /**
     * Becomes true once the original file loads in setPlayFileURL, and becomes false again in
     * stop; every transport, seek and mute call checks it first.
     */
    private boolean         mIsLoadSuc = false;                             // 是否完成加载原唱和伴奏文件
    private PlayMode        mPlayMode = PlayMode.PM_OneChannel;
    /**
     * The 20 is only a default; the constructor replaces it with the stream's real maximum, which
     * IncreaseVolume uses as its ceiling.
     */
    private int             mMaxVolume = 20;                                // 设置最大音量
    private boolean         mIsOri = false;                                 // 当前是否是在原唱状态,默认不是
    /**
     * Records only the stream mute this class applied itself, so setMute and setPlayFileURL can
     * pair each mute with one unmute.
     */
    private boolean         mIsMute = false;
    
    public EvPlayer(Context context)
    {
        initPlayer();
        mAudioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        // Read once here and cached; getMaxVolume returns this value instead of asking the system
        // again.
        mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /*
     * 设置播放模式：双声道或单声道
     */
    public void setPlayMode(PlayMode playModel)
    {
        mPlayMode = playModel;
    }

    public PlayMode getPlayMode()
    {
        return mPlayMode;
    }

    /**
     * Only the accompaniment player gets MediaPlayer error and completion listeners. They read
     * mAudioPlayerEvent when the event fires, so a listener set after construction still receives
     * them.
     */
    private void initPlayer()
    {
        mPlayerAcc = new EvAudioPlayer();
        mPlayerOri = new EvAudioPlayer();

        mPlayerAcc.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                if (mAudioPlayerEvent != null)
                {
                    mAudioPlayerEvent.onPlayEvent(EvAudioPlayer.EvAudioPlayerEvent.EvPlayer_Error, what);
                }

                return false;
            }
        });

        mPlayerAcc.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                if (mAudioPlayerEvent != null)
                {
                    mAudioPlayerEvent.onPlayEvent(EvAudioPlayer.EvAudioPlayerEvent.EvPlayer_Complete, 0);
                }
            }
        });
    }
    
     /**
     *   设置播放器回调事件
     *   @param event 回调事件监听器
     */
    public void setAudioPlayerListener(EvAudioPlayer.IAudioPlayerListener event)
    {
        // The same listener also gets the original player's own events, while the accompaniment's
        // events reach it through the handlers installed in initPlayer.
        mAudioPlayerEvent = event;

        mPlayerOri.setAudioPlayerListener(mAudioPlayerEvent);
    }

    /**
     * 设置播放器回调间隔
     */
    public void setInterval(long interval)
    {
        mPlayerOri.setInterval(interval);
    }

    /**
     * Loads the original first and the accompaniment only if that succeeds, then resets to the
     * accompaniment channel and unmutes the stream. The return value is the accompaniment's load
     * result. If the original fails, it returns false and the flags, mute and channel stay as they
     * were.
     */
    public boolean setPlayFileURL(String originalUrl, String accompanyUrl)
    {
        boolean ret = false;
   
        ret = mPlayerOri.setPlayFileURL(originalUrl);
        if (ret == true)
        {
            ret = mPlayerAcc.setPlayFileURL(accompanyUrl);

            mIsLoadSuc = true;
            
            mIsOri = false;
            if (mIsMute)
            {
                // Unmutes only if this class muted the stream, so no unmatched unmute reaches
                // AudioManager.
                mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            }
            mIsMute = false;
            
            initPlayerVolume(mIsOri);
        }
        
        return ret;
    }
    
    /**
     * In one-channel mode exactly one track is audible: the original when bIsOri is true,
     * otherwise the accompaniment. In twin-channel mode only the original's mute is switched, and
     * the accompaniment keeps whatever mute state it already had.
     */
    private void initPlayerVolume(boolean bIsOri)
    {
        // 双声道，原唱伴奏都要播放
        if (bIsOri)
        {
            // A null mode from setPlayMode makes this call throw NullPointerException.
            if (mPlayMode.equals(PlayMode.PM_TwinChannel))
            {
                mPlayerOri.setMute(false);
            }
            else if (mPlayMode.equals(PlayMode.PM_OneChannel))
            {
                mPlayerAcc.setMute(true);
                mPlayerOri.setMute(false);
            }
        }
        else
        {
            if (mPlayMode.equals(PlayMode.PM_TwinChannel))
            {
                mPlayerOri.setMute(true);
            }
            else if (mPlayMode.equals(PlayMode.PM_OneChannel))
            {
                mPlayerAcc.setMute(false);
                mPlayerOri.setMute(true);
            }
        }
    }

    /**
     * 
     * 功能说明： 播放录音
     *
     * @return 播放启动结果
     */
    public boolean play()
    {
        boolean bRet = true;
        
        if (!mIsLoadSuc)
        {
            EvLog.e("文件尚未加载");
            bRet = false;
        }
        else
        {
            // The original starts first and the accompaniment immediately after, so the two begin
            // together.
            mPlayerOri.play();
            mPlayerAcc.play();
        }

        return bRet;
    }

    /**
     * 
     * 功能说明： 录音继续播放
     *
     * @return 录音播放结果
     */
    public boolean resume()
    {
        boolean bRet = true;
        
        if (!mIsLoadSuc)
        {
            EvLog.e("文件尚未加载");
            bRet = false;
        }
        else
        {
            mPlayerOri.resume();
            mPlayerAcc.resume();
        }

        return bRet;
    }

    /**
     * 
     * 功能说明： 暂停播放
     *
     * @return 播放暂停结果
     */
    public boolean pause()
    {
        boolean bRet = true;
        
        if (!mIsLoadSuc)
        {
            EvLog.e("文件尚未加载");
            bRet = false;
        }
        else
        {
            mPlayerOri.pause();
            mPlayerAcc.pause();
        }

        return bRet;
    }

    /**
     * 
     * 功能说明： 停止播放
     *
     * @return 播放停止结果
     */
    public boolean stop()
    {
        boolean bRet = true;
        
        if (!mIsLoadSuc)
        {
            EvLog.e("文件尚未加载");
            bRet = false;
        }
        else
        {
            mPlayerOri.stop();
            mPlayerAcc.stop();

            // After stopping, every guarded call logs and refuses until setPlayFileURL loads files
            // again.
            mIsLoadSuc = false;
        }

        return bRet;
    }

    /**
     * 
     * 功能说明： 重新播放
     *
     * @return 播放结果
     */
    public boolean replay()
    {
        boolean bRet = true;
        
        if (!mIsLoadSuc)
        {
            EvLog.e("文件尚未加载");
            bRet = false;
        }
        else
        {
            mPlayerOri.replay();
            mPlayerAcc.replay();
        }

        return bRet;
    }

    /**
     * 
     * 功能说明： 释放播放器
     *
     */
    public void release()
    {
        mPlayerOri.release();
        // Both players are dropped, so any later call that uses them, including isPlaying and
        // setInterval, throws NullPointerException.
        mPlayerOri = null;

        mPlayerAcc.release();
        mPlayerAcc = null;
    }

    /**
     * 
     * 功能说明： 跳转到指定播放位置，以毫秒为单位
     *
     * @param msec 需要跳转的位置
     */
    public void seekToTime(int msec)
    {
        if (!mIsLoadSuc)
        {
            EvLog.e("文件尚未加载");
        }
        else
        {
            // Both tracks jump to the same millisecond so they stay aligned.
            mPlayerOri.seekToTime(msec);
            mPlayerAcc.seekToTime(msec);
        }
    }

    /**
     * 
     * 功能说明： 设置静音模式
     *
     * @param mute 是否静音
     */
    public void setMute(boolean mute)
    {
        if (!mIsLoadSuc)
        {
            EvLog.e("文件尚未加载");
        }
        else
        {
            // AudioManager is called only when the state actually changes, so repeated
            // setMute(true) calls do not stack mute requests on the stream.
            if(mute != mIsMute)
            {
                mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, mute);
                mIsMute = mute;
            }
        }
    }

    /**
     * 
     * 功能说明： 当前是否为静音
     *
     * @return 是否静音
     */
    public boolean isMute()
    {
        return mIsMute;
    }

    /**
     * 
     * 功能说明： 设置音量
     *
     * @param vol 音量值
     */
    public void setVolume(int vol)
    {
        // The value is passed through without a range check. Flag 0 means no volume UI and no
        // sound are shown or played.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
    }

    /**
     * 
     * 功能说明： 增加音量
     *
     * @return 增加后的音量
     */
    public int IncreaseVolume()
    {
        // Raises the volume by one step up to the cached maximum, then reads the volume back, so
        // the result is what the system applied. For example, with a maximum of 15, 14 becomes 15,
        // and at 15 nothing changes and 15 is returned.
        int nCurrent = getVolume();
        if (nCurrent < mMaxVolume)
        {
            nCurrent++;
            setVolume(nCurrent);
        }

        return getVolume();
    }

    /**
     * 
     * 功能说明： 减小音量
     *
     * @return 减小后的音量
     */
    public int DecreaseVolume()
    {
        // Lowers the volume by one step, stopping at 0, and returns the volume read back from the
        // system.
        int nCurrent = getVolume();
        if (nCurrent > 0)
        {
            nCurrent--;
            setVolume(nCurrent);
        }

        return getVolume();
    }

    /**
     * 
     * 功能说明： 获取当前音量
     *
     * @return 当前音量
     */
    public int getVolume()
    {
        return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }
    
    /**
     * 
     * 功能说明： 获取最大音量
     *
     * @return 最大音量
     */
    public int getMaxVolume()
    {
        return mMaxVolume;
    }

    /**
     * 
     * 功能说明： 设置播放通道 (修改当前声道)
     *
     * @param isOri 是否切换到原唱通道
     */
    public void setOriChannel(boolean isOri)
    {
        // Stores the channel and applies the mutes at once, even when no files are loaded.
        mIsOri = isOri;
        initPlayerVolume(mIsOri);
    }

    /**
     * 
     * 功能说明： 当前播放通道是否为原唱通道
     *
     * @return 是否为原唱通道
     */
    public boolean isOriChannel()
    {
        return mIsOri;
    }

    /**
     * 
     * 功能说明： 获取音频文件总时长
     *
     * @return 音频文件总时长
     */
    public long getDuration()
    {
        long lDuration = 0;
        
        if (!mIsLoadSuc)
        {
            EvLog.e("文件尚未加载");
        }
        else
        {
            // Duration and position both come from the original track only.
            lDuration = mPlayerOri.getDuration();
        }

        return lDuration;
    }

    /**
     * 
     * 功能说明： 当前播放位置
     *
     * @return 当前播放位置
     */
    public long getCurrentTime()
    {
        long lCurrentTime = 0;
        
        if (!mIsLoadSuc)
        {
            EvLog.e("文件尚未加载");
        }
        else
        {
            lCurrentTime = mPlayerOri.getCurrentTime();
        }

        return lCurrentTime;
    }

    /**
     * 
     * 功能说明： 是否播放中
     *
     * @return 是否播放中
     */
    public boolean isPlaying()
    {
        // Not guarded by the loaded flag, so it asks the original player even before a load or
        // after a stop.
        return mPlayerOri.isPlaying();
    }

    /**
     * 
     * 功能说明： 获取最近出错的错误码
     *
     * @return 错误码
     */
    public int getErrorNo()
    {
        return -1;
    }

    /**
     * 
     * 功能说明： 获取最近出错的错误信息
     *
     * @return 错误信息
     */
    public String getErrorMsg()
    {
        return null;
    }

    /**
     * 
     * 功能说明： 获取EvPlayer的状态
     *
     * @return EvPlayer的状态
     */
    public int status()
    {
        return 0;
    }

    /**
     * 
     * 功能说明： 开始拖动进度条播放
     *
     */
    public void onBeginScrubbing()
    {
        // The flag is set even when nothing is loaded, in which case pause only logs.
        mIsScrub = true;
        this.pause();
    }

    /**
     * 
     * 功能说明： 结束拖动进度条播放
     *
     */
    public void onEndScrubbing()
    {
        // Calls resume whether or not the tracks were playing before the drag began.
        this.resume();
        mIsScrub = false;
    }

    /**
     * 
     * 功能说明： 是否拖动状态
     *
     * @return 是否拖动状态
     */
    public boolean isScrubbing()
    {
        return mIsScrub;
    }

    /*
     * 播放模式: 双声道和单声道
     */
    public enum PlayMode
    {
        PM_TwinChannel,
        PM_OneChannel
    }
}
