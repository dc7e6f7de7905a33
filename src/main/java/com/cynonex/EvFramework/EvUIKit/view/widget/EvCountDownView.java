/*
 * Plays a countdown of N frames, each a TextView number or an ImageView drawable, all stacked in
 * the center of this RelativeLayout, and each frame has its own Animation. Setters only store
 * values and mark the view dirty; checkUpdate, called from start, rebuilds the child views and
 * animation list when dirty. start attaches listeners that show each frame while its animation
 * runs, then a background AsyncTask walks the indexes from last to first, posting each animation
 * to the UI thread and sleeping between frames. Index 0 plays last and its end calls stop, which
 * cancels the tasks, clears the animations and notifies OnFinishListener. startAfterDelay runs a
 * second AsyncTask that sleeps and then calls start unless it was cancelled.
 */
package com.cynonex.EvFramework.EvUIKit.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynonex.EvFramework.res.EvFrameworkResManager;
import com.cynonex.EvFramework.util.EvLog;
import com.cynonex.EvFramework.util.animation.EvBasicAnimation;

import java.util.ArrayList;
import java.util.List;

/**
 * 倒计时视图
 * 可定制播放完毕的事件接口，以及动画效果，数量1-n
 */
public class EvCountDownView extends RelativeLayout {
    
    /**
     * Number of frames; start refuses to run unless it is above zero.
     */
    private int                             _countDownNum = 3;
    
    /**
     * Milliseconds between the starts of consecutive frames.
     */
    private long                            _durationPerFrame = 1000;
    
    private List<Drawable>                  _imageList = null;
    /**
     * Text-mode numbering: false labels the frames 1..N, true labels them 0..N-1.
     */
    private boolean                         _textIncludeZero = false;
    /**
     * Passed to TextView.setTextSize(float), which reads it as sp.
     */
    private float                           _textSize = 0;
    private int                             _textColor = Color.WHITE;
    private int                             _textShadowColor = Color.LTGRAY;
    
    private List<Animation>                 _animationList = null;
    
    /**
     * Overlap or gap between frames. With the default -100 and a 1000 ms frame, each animation
     * lasts 1000-(-100)=1100 ms while the next frame starts 1000 ms later, so frames overlap by
     * 100 ms.
     */
    private long                            _animationGap = -100;
    
    private OnFinishListener                _listenerOnFinish = null;

    /**
     * True from a successful start until stop; stop cancels and notifies only while it is set.
     */
    private boolean                         _bStartFlag = false;
    
    private Context                         m_context = null;
    
    /**
     * Working lists filled by checkUpdate; view i always plays animation i, and both hold
     * _countDownNum entries in the normal case.
     */
    private List<Animation>                 _animationListTmp = new ArrayList<Animation>();
    private List<View>                      _viewListTmp = new ArrayList<View>();
    
    private _AsyncStartDelay                _asyncStartDelay = null;
    private _AsyncAniQueue                  _asyncAniQueue = null;
    
    /**
     * Dirty flag, initially true so the first start builds the children.
     */
    private boolean                         _bNeedUpdate = true;
    
    public EvCountDownView(Context context) {
        super(context);
        
        init(context);
    }

    public EvCountDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        init(context);
    }

    public EvCountDownView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        init(context);
    }

    // 更新接口
    public void setNeedUpdate() {
        _bNeedUpdate = true;
        this.requestLayout();
    }
    
    // 设置倒计时总数目
    public void setCountDownNum(int value) {
        _countDownNum = value;
        setNeedUpdate();
    }
    
    // 获取总数目
    public int countDownNum() {
        return _countDownNum;
    }
    
    // 设置每帧时长
    public void setDurationPerFrame(long value) {
        _durationPerFrame = value;
        setNeedUpdate();
    }
    
    // 获取每帧时长
    public long durationPerFrame() {
        return _durationPerFrame;
    }
    
    // 获取总时长
    public long duration() {
        if (_countDownNum <= 0) {
            return 0;
        }
        // For example, 3 frames of 1000 ms with gap -100 give 3*1000 + 2*(-100) = 2800 ms.
        return _countDownNum * _durationPerFrame+ (_countDownNum - 1) * _animationGap;
    }
    
    // 设置倒计时帧图片
    public void setImageList(List<Drawable> value) {
        _imageList = value;
        setNeedUpdate();
    }
    
    public List<Drawable> imageList() {
        return _imageList;
    }
    
    // 文字模式下是否包含0
    public void setTextIncludeZero(boolean value) {
        _textIncludeZero = value;
        setNeedUpdate();
    }
    
    public boolean isTextIncludeZero() {
        return _textIncludeZero;
    }
    
    // 设置文字模式下的文字大小
    public void setTextSize(float value) {
        _textSize = value;
        setNeedUpdate();
    }
    
    public float textSize() {
        return _textSize;
    }
    
    // 设置文字模式下的文字颜色
    public void setTextColor(int value) {
        _textColor = value;
        setNeedUpdate();
    }
    
    public int textColor() {
        return _textColor;
    }
    
    // 设置文字的阴影颜色
    public void setTextShadowColor(int value) {
        _textShadowColor = value;
        setNeedUpdate();
    }
    
    public int textShadowColor() {
        return _textShadowColor;
    }
    
    // 设置动画列表
    public void setAnimationList(List<Animation> value) {
        _animationList = value;
        setNeedUpdate();
    }
    
    public List<Animation> animationList() {
        return _animationList;
    }
    
    // 设置两个动画之间的间隔时长，<0为重叠，=0为无间隔，>0为两帧之间间隔一段时间
    public void setAnimationGap(long value) {
        _animationGap = value;
        setNeedUpdate();
    }
    
    // 获取两个动画之间的间隔时长
    public long animationGap() {
        return _animationGap;
    }
    
    // 设置播放完毕的事件回调
    public void setOnFinishListener(OnFinishListener listener) {
        _listenerOnFinish = listener;
    }
    
    public OnFinishListener getOnFinishListener() {
        return _listenerOnFinish;
    }
    
    // 开始倒计时播放
    public void start() {
        // stop runs first, so a restart cancels any pending delay and the previous run, and fires
        // the finish listener if a run was active.
        this.stop();
        
        if (!checkValid()) {
            return;
        }
        
        _bStartFlag = true;
        
        // Rebuilds before attaching listeners, since checkUpdate may replace the contents of both
        // working lists.
        this.checkUpdate();
        
        // 初始化动画队列
        for (int i = 0; i < _countDownNum; i ++) {
            _AniListener aniListener = new _AniListener();
            aniListener.ownerView = _viewListTmp.get(i);
            
            // The queue plays from the highest index down, so index 0 ends the run; in text mode
            // with 3 frames that plays "3", "2", then "1".
            if (i == 0) {
                aniListener.bLastOne = true;
            }
            
            Animation ani = _animationListTmp.get(i);
            ani.setAnimationListener(aniListener);
        }
        
        _asyncAniQueue = new _AsyncAniQueue();
        _asyncAniQueue.execute();
    }
    
    // 延时milisSecs毫秒后启动
    public void startAfterDelay(long miliSecs) {
        // A zero or negative delay starts at once.
        if (miliSecs <= 0) {
            this.start();
        }
        else {
            this.stop();
            
            _asyncStartDelay = new _AsyncStartDelay();
            _asyncStartDelay.delay = miliSecs;
            _asyncStartDelay.execute();
        }
    }
    
    // 是否已经开始
    public boolean isStarted() {
        return _bStartFlag;
    }
    
    // 是否已经开始或处于延时状态
    public boolean isStartedOrDelaying() {
        if (_bStartFlag) {
            return true;
        }
        
        // A delay task that exists and has not been flagged as cancelled counts as delaying; start
        // clears the field through stop once the delay fires.
        if (_asyncStartDelay != null && !_asyncStartDelay.bCancelFlag) {
            return true;
        }
        
        return false;
    }
    
    // 停止
    public void stop() {        
        if (_asyncStartDelay != null) {
            // The flag is set as well as cancel(true), because the interrupted sleep's exception
            // is swallowed and the task methods check the flag instead.
            _asyncStartDelay.bCancelFlag = true;
            _asyncStartDelay.cancel(true);
            _asyncStartDelay = null;
        }
        
        // When no run is active there is nothing more to cancel and no finish callback.
        if (!_bStartFlag) {
            return;
        }
        
        _bStartFlag = false;
        
        if (_asyncAniQueue != null) {
            // The flag makes the loop break and makes onProgressUpdate ignore any queued updates;
            // cancel(true) interrupts the current sleep.
            _asyncAniQueue.bCancelFlag = true;
            _asyncAniQueue.cancel(true);
            _asyncAniQueue = null;
        }
        
        // Listeners are detached so that no _AniListener from this run acts after stop.
        cancelAnimation();
        
        if (_listenerOnFinish != null) {
            // Called both when the last frame ends and when a run is stopped early or restarted.
            _listenerOnFinish.onFinish(this);
        }
    }
    
    // init
    private void init(Context context) {
        this.m_context = context;
        
        // In the layout editor it returns before using the resource manager, leaving the field
        // defaults.
        if (this.isInEditMode()) {
            return;
        }
        
        // These go through the setters, so the dirty flag is set.
        setCountDownNum(3);
        
        setDurationPerFrame(1000);
        
        setImageList(null);
        setTextIncludeZero(false);
        setTextSize(EvFrameworkResManager.getInstance().styleCommon().textSizeBig);
        setTextColor(Color.WHITE);
        setTextShadowColor(Color.LTGRAY);
        
        setAnimationList(null);
        setAnimationGap(-100);
        setOnFinishListener(null);
        
        // Clipping is off so that children drawn past this view's bounds, as during animation, are
        // not cut off.
        this.setClipChildren(false);
        this.setClipToPadding(false);

        final int space = EvFrameworkResManager.getInstance().styleCommon().widgetSpace;
        this.setPadding(space, space, space, space);
    }

    // check param valid
    private boolean checkValid() {
        // Checks run in order and only the first failure is logged; a null image list or animation
        // list skips its size check.
        boolean isLegal = false;
        
        if (_countDownNum <= 0) {
            EvLog.assertMsg(this.getClass().getSimpleName(), "wrong num: " + _countDownNum);
        }
        else if (_imageList != null && _imageList.size() != _countDownNum) {
            EvLog.assertMsg(this.getClass().getSimpleName(), "image num " + _imageList.size() + " mismatch" +
            		" total num " + _countDownNum);
        }
        else if (_animationList != null && _animationList.size() != _countDownNum) {
            EvLog.assertMsg(this.getClass().getSimpleName(), "animation num " + _animationList.size() + " " +
                    "mismatch total num " + _countDownNum);
        }
        else {
            isLegal = true;
        }
        
        return isLegal;
    }
    
    // 检查更新
    private void checkUpdate() {
        if (_bNeedUpdate) {
            _bNeedUpdate = false;
            
            this.removeAllViews();
            
            _viewListTmp.clear();
            _animationListTmp.clear();
            
            // init animation
            final long aniDuration =_durationPerFrame - _animationGap;
            
            Animation aniTmp;
            
            if (_animationList != null) {
                for (int i = 0; i < _animationList.size(); i ++) {
                    aniTmp = _animationList.get(i);
                    // The caller's Animation objects are reused and their durations overwritten.
                    _animationListTmp.add(aniTmp);
                    
                    aniTmp.setDuration(aniDuration);
                }
            }
            else {
                // 缺省动画设置
                aniTmp = new EvBasicAnimation();
                _animationListTmp.add(aniTmp);
                
                // Default set: index 0, which plays last, gets scaleXTo/scaleYTo 1.5 and alphaTo
                // 0.5, and every other index gets only alphaTo 0.2.
                aniTmp.setDuration(aniDuration);
                
                ((EvBasicAnimation)aniTmp).scaleXTo = 1.5f;
                ((EvBasicAnimation)aniTmp).scaleYTo = 1.5f;
                ((EvBasicAnimation)aniTmp).alphaTo = 0.5f;
                
                for (int i = 1; i < _countDownNum; i ++) {
                    aniTmp = new EvBasicAnimation();
                    _animationListTmp.add(aniTmp);
                    
                    aniTmp.setDuration(aniDuration);
                    
                    ((EvBasicAnimation)aniTmp).alphaTo = 0.2f;
                }
            }
            
            View viewTmp;
            
            // init view
            if (_imageList == null) {
                // 文本模式
                int offset = _textIncludeZero ? 0 : 1;

                for (int i = 0; i < _countDownNum; i ++) {
                    viewTmp = new TextView(m_context);
                    _viewListTmp.add(viewTmp);
                    
                    ((TextView)viewTmp).setText(String.valueOf(i + offset));
                    ((TextView)viewTmp).setTextSize(_textSize);
                    ((TextView)viewTmp).setTextColor(_textColor);
                    
                    ((TextView)viewTmp).setShadowLayer(10, 1, 1, _textShadowColor);
                }
            }
            else {
                for (int i = 0; i < _countDownNum; i ++) {
                    viewTmp = new ImageView(m_context);
                    _viewListTmp.add(viewTmp);
                    
                    ((ImageView)viewTmp).setImageDrawable(_imageList.get(i));
                }
            }
            
            for (int i = 0; i < _countDownNum; i ++) {
                viewTmp = _viewListTmp.get(i);
                
                this.addView(viewTmp);
                
                // RelativeLayout created these params on addView, so the cast holds; every frame
                // is centered on top of the others and only visibility tells them apart.
                RelativeLayout.LayoutParams layoutParamsTmp = (RelativeLayout.LayoutParams)viewTmp.getLayoutParams();
                layoutParamsTmp.addRule(RelativeLayout.CENTER_IN_PARENT);
                
                // Each frame is hidden until its animation starts.
                viewTmp.setVisibility(INVISIBLE);
            }
        }
    }
    
    // 取消播放动画队列
    private void cancelAnimation() {
        for (int i = 0; i < _animationListTmp.size(); i ++) {
            _animationListTmp.get(i).setAnimationListener(null);
        }
        
        for (int i = 0; i < _viewListTmp.size(); i ++) {
            _viewListTmp.get(i).clearAnimation();
            
            _viewListTmp.get(i).setVisibility(INVISIBLE);
        }
    }
    
    private class _AniListener implements AnimationListener {
        
        public View ownerView = null;
        
        public boolean bLastOne = false;
        
        @Override
        public void onAnimationStart(Animation animation) {
            // A frame becomes visible only once its animation actually begins.
            ownerView.setVisibility(VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            ownerView.setVisibility(INVISIBLE);
            
            // Only the frame played last ends the run.
            if (bLastOne) {
                // An empty background step whose onPostExecute calls stop on the UI thread, after
                // this animation callback has returned.
                AsyncTask<Object, Object, Object> aniDelay = new AsyncTask<Object, Object, Object>() {
                    @Override
                    protected Object doInBackground(Object... params) {
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        super.onPostExecute(result);
                        
                        EvCountDownView.this.stop();
                    }
                };
                aniDelay.execute();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            
        }
    }
    
    private class _AsyncAniQueue extends AsyncTask<Object, Object, Object> {
        
        public boolean bCancelFlag = false;
        
        private int index = 0;
        
        @Override
        protected Object doInBackground(Object... params) {
            if (!bCancelFlag) {
                // Walks from the highest index to 0 on the background thread; each publishProgress
                // makes onProgressUpdate start the frame at the current index on the UI thread.
                for (index = _animationListTmp.size() - 1; index >= 0; index --) {    
                    if (bCancelFlag) {
                        break;
                    }
                    
                    // 更新动画
                    this.publishProgress();
                    
                    try {
                        // 倒序播放，第一帧（最后一个）的等待时长为每帧时长加间隔时长
                        if (index == _animationListTmp.size() - 1) {
                            // The first wait is frame plus gap, e.g. 1000 + (-100) = 900 ms, and
                            // Math.max keeps it from going negative when the gap is below
                            // -_durationPerFrame.
                            Thread.sleep(Math.max(0, _durationPerFrame + _animationGap));
                        }
                        else {
                            Thread.sleep(_durationPerFrame);
                        }
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            
            return null;
        }
        
        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            
            // index is a shared field that ends at -1 after the loop, so late or cancelled updates
            // are dropped here.
            if (index < 0 || index >= _animationListTmp.size() || bCancelFlag) {
                return;
            }
            
            View view = _viewListTmp.get(index);
            Animation ani = _animationListTmp.get(index);
            
            view.setVisibility(VISIBLE);
            view.startAnimation(ani);
        }
    }
    
    private class _AsyncStartDelay extends AsyncTask<Object, Object, Object> {
        
        public boolean bCancelFlag = false;
        
        public long delay = 0;
        
        @Override
        protected Object doInBackground(Object... params) {
            if (!bCancelFlag) {
                try {
                    // A cancel(true) from stop interrupts this sleep early.
                    Thread.sleep(delay);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            
            // start runs only if stop has not flagged this delay in the meantime.
            if (!bCancelFlag) {
                EvCountDownView.this.start();
            }
        }
    }
    
    /**
     * Notified from stop, both when the countdown finishes and when it is stopped or restarted.
     */
    public interface OnFinishListener {
        public void onFinish(EvCountDownView countDownView);
    }
}
