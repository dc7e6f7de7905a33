/*
 * Hosts pages in a stacked frame and drives their show and hide animations through the base
 * controller's create, resume, pause and destroy hooks. Each page gets a vertical container with
 * its own top bar and a weighted center area, and all pages share one bottom bar below the frame.
 * beforePageCreate builds a PageData that the base class hands back as extraData to every later
 * hook, and afterPageDestroy removes its container. Pages are grouped by tab index: helpers scan
 * the page list forward or backward, and a posted request moves one tab's pages to the top. While
 * an animation plays, user interaction is disabled, and the listener stored in PageData re-enables
 * it when the animation stops or is cancelled.
 */
package com.cynonex.CommonUI.view;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.cynonex.EvFramework.util.EvPageBase;
import com.cynonex.EvFramework.util.EvPageControllerBase;

public class EvPageController extends EvPageControllerBase {
    /**
     * Per-page state returned from beforePageCreate; topViewVisible and bottomViewVisible are the
     * wanted visibilities, applied again on every resume and whenever a setter changes them.
     */
    private static class PageData {
        public LinearLayout layoutContainer = null;
        public boolean topViewVisible = true;
        public TopView topView = null;
        public LinearLayout centerView = null;
        public boolean bottomViewVisible = true;

        /**
         * Listener of the animation now running on layoutContainer, or null; onAnimationStart sets
         * it, and the end of the animation or cancelAnimation clears it.
         */
        public _AniListener activatedAnimationListener = null;
    }

    private Drawable _splashScreenImage = null;
    /**
     * True from onCreate until the first onAllRequstResolved, which then reveals the page frame
     * and replaces the splash background with white.
     */
    private boolean _bFirstTimeLoad = false;
    
    /**
     * 查找page的TabID为tabIndex的第一个Page 
     * @param tabIndex
     * @return 位置索引
     */
    public int findPageOfTabIndex(int tabIndex) {
        return findPageOfTabIndex(tabIndex, 0);
    }
    
    /**
     * 查找该会话中tabIndex为tabIndex的page
     * @param tabIndex
     * @param indexStart 开始的索引 
     * @return 索引号
     */
    public int findPageOfTabIndex(int tabIndex, int indexStart) {
        // A negative start returns -1 without scanning; a start at or past the page count also
        // gives -1, because the loop does not run.
        if (indexStart >= 0) {
            for (int i=indexStart; i < getPageCount(); i++) {
                EvPage page = (EvPage)getPage(i);
                if (page.getTabIndex() == tabIndex) {
                    return i;
                }
            }
            
            return -1;
        }
        else {
            return -1;
        }
    }
    
    /**
     * Scans backward from the last page, so it finds the most recent page with this tab index.
     */
    public int findPageOfTabIndexRevert(int tabIndex) {
        return findPageOfTabIndexRevert(tabIndex, getPageCount()-1);
    }
    
    public int findPageOfTabIndexRevert(int tabIndex, int indexEnd) {
        // An end past the last page is clamped, and a negative end skips the loop and returns -1.
        // Example: with 3 pages and indexEnd 10, the scan starts at index 2.
        if (indexEnd >= getPageCount()) {
            indexEnd = getPageCount()-1;
        }
        
        for (int i=indexEnd; i >= 0; i--) {
            EvPage page = (EvPage) getPage(i);
            if (page.getTabIndex() == tabIndex) {
                return i;
            }
        }
        
        return -1;
    }
    
    public void requestResumeOfTabIndex(int tabIndex) {
        // Posted rather than run at once, so the reordering happens in onResolveRequest along with
        // the base controller's other queued requests.
        postRequest(new RequestResumeOfTabIndex(tabIndex));
    }
    
    private static class RequestResumeOfTabIndex extends Request {
        public int tabIndex = 0;
        
        public RequestResumeOfTabIndex(int tabIndex) {
            this.tabIndex = tabIndex;
        }
    }
    
    /**
     * 设置启动图
     * @param drawable 启动图
     */
    public void setSplashScreenImage(Drawable drawable) {
        // Stored so onCreate can apply it again after setting the white color; the first
        // onAllRequstResolved removes it.
        _splashScreenImage = drawable;
        m_layoutContainer.setBackgroundDrawable(drawable);
    }
    
    /**
     * 设置app的背景图（设置的是controller view，会影响整个app）
     * @param drawable 底图
     */
    public void setAppBackgroundImage(Drawable drawable) {
        // Uses the same container as the splash image, so it replaces any splash still showing; on
        // first load, onAllRequstResolved resets it to white.
        m_layoutContainer.setBackgroundDrawable(drawable);
    }
    
    /**
     * 设置page的背景图
     * @param page page
     * @param drawable 背景图
     */
    public void setPageBackgroundImage(EvPage page, Drawable drawable) {
        PageData pd = (PageData) getPageExtraData(page);
        // When the page has no extra data, the call has no effect.
        if (pd != null) {
            pd.layoutContainer.setBackgroundDrawable(drawable);
        }
    }
    
    /**
     * FrameLayout that stacks every page's container; a container is shown only while its page is
     * resumed or animating.
     */
    private FrameLayout m_layoutPageContainer = null;
    /**
     * One bottom bar shared by all pages; each page only decides whether it is shown.
     */
    protected BottomView m_bottomView = null;
    
    /**
     * Overridable factory; the default ignores forPage and builds a plain TopView.
     */
    protected TopView createTopView(EvPage forPage) {
        return new TopView(this);
    }
    
    protected BottomView createBottomView() {
        return new BottomView(this);
    }
    
    /**
     * The top bar belongs to the page, but the bottom bar is shared, so the page that last calls
     * this decides whether the bottom bar is visible.
     */
    private void checkTopViewAndBottomViewVisible(PageData pd) {
        pd.topView.setVisibility(pd.topViewVisible ? View.VISIBLE : View.GONE);
        m_bottomView.setVisibility(pd.bottomViewVisible ? View.VISIBLE : View.GONE);
    }
    
    void _setTopViewVisibleForPage(EvPage page, boolean bVisible) {
        PageData pd = (PageData) getPageExtraData(page);
        if (pd != null) {
            pd.topViewVisible = bVisible;
            checkTopViewAndBottomViewVisible(pd);
        }
    }
    
    void _setBottomViewVisibleForPage(EvPage page, boolean bVisible) {
        PageData pd = (PageData) getPageExtraData(page);
        if (pd != null) {
            pd.bottomViewVisible = bVisible;
            checkTopViewAndBottomViewVisible(pd);
        }
    }
    
    @Override
    protected Object beforePageCreate(EvPageBase page) {
        PageData pd = new PageData();

        //创建page的容器,create the layout of page
        pd.layoutContainer = new LinearLayout(this);
        // Added hidden. beforePageResume shows it, and afterPagePause or the hide listeners hide
        // it again.
        m_layoutPageContainer.addView(pd.layoutContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        pd.layoutContainer.setVisibility(View.GONE);
        pd.layoutContainer.setOrientation(android.widget.LinearLayout.VERTICAL);
        //创建topView,create topView
        pd.topView = createTopView((EvPage)page);
        pd.layoutContainer.addView(pd.topView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        pd.topView.ownerPage = (EvPage)page;
        
        //为后面创建的center区域做占位，为了确定位置
        pd.centerView = new LinearLayout(this);
        // Weight 1 lets the center area take the height the top bar leaves, holding its slot below
        // the top bar.
        pd.layoutContainer.addView(pd.centerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1));
        pd.centerView.setOrientation(android.widget.LinearLayout.VERTICAL);
        
        //构造topView,centerView,bottomView
        EvPage p = (EvPage)page;
        // Gives the page its views, so the page's own code can fill the center area and reach both
        // bars.
        p.m_topView = pd.topView;
        p.m_centerView = pd.centerView;
        p.m_bottomView = m_bottomView;
        
        // The base class keeps this object and passes it back as extraData to the other hooks.
        return pd;
    }
    
    @Override
    protected void afterPageCreate(EvPageBase page, Object extraData) {
    }
    
    @Override
    protected void beforePageResume(EvPageBase page, Object extraData, EvPageBase.ResumeReason reason) {
        PageData pd = (PageData) extraData;
        EvPage p = (EvPage) page;
        
        // Stops any running show or hide animation first, so that its onStop runs now and cannot
        // hide the container after it is shown.
        if (pd.activatedAnimationListener != null) {
            pd.activatedAnimationListener.cancelAnimation();
        }
        
        pd.layoutContainer.setVisibility(View.VISIBLE);
        
        // The left button shows the title of the nearest earlier page with the same tab index.
        // Example: for pages [A tab0, B tab1, C tab0], resuming C at index 2 scans down from 1,
        // finds A, and the button reads A's title; when nothing is found the button is hidden.
        if (pd.topView.isLeftButtonAutoUpdate()) {
            String sPrevTitle = null;
            int index = findPage(p);
            if (index >= 0) {
                final int indexPrevPage = findPageOfTabIndexRevert(p.getTabIndex(), index-1);
                if (indexPrevPage >= 0) {
                    sPrevTitle = ((EvPage)getPage(indexPrevPage)).getTitleText();
                }
            }
            if (sPrevTitle == null) {
                pd.topView.getLeftButton().setVisibility(View.GONE);
            }
            else {
                pd.topView.getLeftButton().setVisibility(View.VISIBLE);
                pd.topView.getLeftButton().setText(sPrevTitle);
            }
        }
        
        if (pd.topView.isCenterButtonAutoUpdate()) {
            String sTitle = p.getTitleText();
            pd.topView.getCenterButton().setText(sTitle!=null ? sTitle : "");
        }
        
        // Applies the stored flags, so the shared bottom bar follows the page being resumed.
        checkTopViewAndBottomViewVisible(pd);
    }
    
    @Override
    protected void afterPageResume(EvPageBase page, Object extraData, EvPageBase.ResumeReason reason) {
        EvPage p = (EvPage) page;
        PageData pd = (PageData) extraData;
        
        // A positive _disableAnimationCount skips animation for as many resume or pause passes as
        // its value, dropping by one per pass below. Otherwise an animation runs only when its
        // reason matches and the page has an animation set.
        if (p._bEnableAnimation && p._disableAnimationCount <= 0) {
            if (reason == EvPageBase.ResumeReason.ByRequest && p._aniShowByRequest != null) {
                p._aniShowByRequest.setAnimationListener(new _AniShowByRequestListener(p, pd));
                // Interaction stays off until the listener's onStop turns it back on.
                setEnableUserInteraction(false);
                pd.layoutContainer.startAnimation(p._aniShowByRequest);
            }
            else if (reason == EvPageBase.ResumeReason.FromBackground && p._aniShowFromBackground != null) {
                p._aniShowFromBackground.setAnimationListener(new _AniShowFromBackgroundListener(p, pd));
                setEnableUserInteraction(false);
                pd.layoutContainer.startAnimation(p._aniShowFromBackground);
            }
        }
        
        if (p._disableAnimationCount > 0) {
            p._disableAnimationCount--;
        }
    }

    @Override
    protected void beforePagePause(EvPageBase page, Object extraData, EvPageBase.PauseReason reason) {
        PageData pd = (PageData) extraData;
        if (pd.activatedAnimationListener != null) {
            pd.activatedAnimationListener.cancelAnimation();
        }
    }
    
    @Override
    protected boolean afterPagePause(EvPageBase page, Object extraData, EvPageBase.PauseReason reason) {
        EvPage p = (EvPage) page;
        PageData pd = (PageData) extraData;
        
        // Activity pause or rotation leaves the container as it is and returns false without using
        // up the disable count.
        if (reason == EvPageBase.PauseReason.ByActivityPause || reason == EvPageBase.PauseReason.ByActivityRotate) {
            return false;
        }
        
        if (p._bEnableAnimation && p._disableAnimationCount <= 0) {
            if (reason == EvPageBase.PauseReason.SentToBackground && p._aniHideSentToBackground != null) {
                p._aniHideSentToBackground.setAnimationListener(new _AniHideSentToBackgroundListener(p, pd));
                setEnableUserInteraction(false);
                pd.layoutContainer.startAnimation(p._aniHideSentToBackground);
                // True is returned when an animation has taken over the hiding; the listener's
                // onStop hides the container later.
                return true;
            }
            else if (reason == EvPageBase.PauseReason.BeforeDestroy && p._aniHideOnDestroy != null) {
                p._aniHideOnDestroy.setAnimationListener(new _AniHideOnDestroyListener(p, pd));
                setEnableUserInteraction(false);
                pd.layoutContainer.startAnimation(p._aniHideOnDestroy);
                return true;
            }
        }
        
        if (p._disableAnimationCount > 0) {
            p._disableAnimationCount--;
        }
        
        // With no animation, the container is hidden at once and false is returned.
        pd.layoutContainer.setVisibility(View.GONE);
        
        return false;
    }
    
    @Override
    protected void beforePageDestroy(EvPageBase page, Object extraData) {
    }
    
    @Override
    protected void afterPageDestroy(EvPageBase page, Object extraData) {
        PageData pd = (PageData) extraData;
        // Clears the top bar's link to the page, then removes the page's container from the frame.
        pd.topView.ownerPage = null;
        m_layoutPageContainer.removeView(pd.layoutContainer);
    }
    
    @Override
    protected void onOrientationChanged(EvActivityOrientation newOrientation) {
        super.onOrientationChanged(newOrientation);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set first, so the first onAllRequstResolved after creation treats the load as the
        // initial one.
        _bFirstTimeLoad = true;
        
        super.onCreate(savedInstanceState);
        
        m_layoutPageContainer = new FrameLayout(this);
        m_layoutContainer.addView(m_layoutPageContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1));   
        // The page frame and the bottom bar stay hidden behind the splash until the first round of
        // requests is resolved.
        m_layoutPageContainer.setVisibility(View.GONE);
        
        m_bottomView = createBottomView();
        m_layoutContainer.addView(m_bottomView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        m_bottomView.setVisibility(View.GONE);
        
        // setBackgroundColor replaces the background, so the splash drawable is applied after it;
        // a null splash also removes the white.
        m_layoutContainer.setBackgroundColor(Color.WHITE);       //底层层次切换的防闪烁设置,background set
        m_layoutContainer.setBackgroundDrawable(_splashScreenImage);
    }
    
    @Override
    protected void onAllRequstResolved() {
        super.onAllRequstResolved();
        
        if (_bFirstTimeLoad) {
            _bFirstTimeLoad = false;
            
            m_layoutPageContainer.setVisibility(View.VISIBLE);
            // Shows the bottom bar unless the top page asked to hide it; with no pages it is
            // shown.
            int topIndex = getPageCount() - 1;
            PageData topPd = topIndex >= 0 ? (PageData) getPageExtraData(topIndex) : null;
            m_bottomView.setVisibility((topPd == null || topPd.bottomViewVisible) ? View.VISIBLE : View.GONE);
            // Drops the splash once pages exist and sets the container back to white.
            m_layoutContainer.setBackgroundDrawable(null);          //需要在创建view之后
            m_layoutContainer.setBackgroundColor(Color.WHITE);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    protected void onResolveRequest(Request request) {
        super.onResolveRequest(request);
        
        // Moves each page with the requested tab index to the top, keeping their order, within one
        // movePageBegin/movePageEnd batch. The first match p marks where to stop: later matches
        // are moved after it until the scan reaches p. Example: [X, A1, Y, A2] becomes [X, Y, A2,
        // A1] and then [X, Y, A1, A2], and the next scan meets A1 and stops.
        if (request instanceof RequestResumeOfTabIndex) {
            RequestResumeOfTabIndex requestTmp = (RequestResumeOfTabIndex) request;
            EvPage p = null;
            
            movePageBegin();
            
            int index = -1;
            for (int i=0; i < getPageCount(); i++) {
                p = (EvPage) getPage(i);
                if (p.getTabIndex() == requestTmp.tabIndex) {
                    index = i;
                    break;
                }
            }
            
            while (index >= 0) {
                movePageToTop(index);
                
                for (int i=index; i < getPageCount(); i++) {
                    EvPage pageTmp = (EvPage) getPage(i);
                    if (pageTmp == p) {
                        index = -1;
                        break;
                    }
                    else if (pageTmp.getTabIndex() == requestTmp.tabIndex) {
                        index = i;
                        break;
                    }
                }
            }
            
            movePageEnd();
        }
    }
    
    /**
     * Listener base class that records itself as the page's active animation and routes both a
     * normal end and a cancellation into one onStop hook, so subclass cleanup runs once per
     * animation.
     */
    private class _AniListener implements Animation.AnimationListener {
        protected EvPage p = null;
        protected PageData pd = null;
        
        public _AniListener(EvPage p, PageData pd) {
            this.p = p;
            this.pd = pd;
        }
        
        /**
         * Acts on whichever listener is active in pd, not only this one; the field is cleared
         * before clearAnimation, so the end callback does not run onStop a second time.
         */
        public final void cancelAnimation() {
            if (pd.activatedAnimationListener != null) {
                pd.activatedAnimationListener.onStop();
                pd.activatedAnimationListener = null;
                
                pd.layoutContainer.clearAnimation();
            }
        }
        
        @Override
        public final void onAnimationStart(Animation animation) {
            // A listener still active from an earlier animation gets its onStop before this one
            // takes over.
            if (pd.activatedAnimationListener != null) {
                pd.activatedAnimationListener.onStop();
            }
            pd.activatedAnimationListener = this;
            onStart();
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            // Only the active listener responds, so an end that arrives after cancellation or
            // replacement is ignored.
            if (pd.activatedAnimationListener == this) {
                pd.activatedAnimationListener = null;
                onStop();
            }
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }
        
        protected void onStart() {
        }
        
        protected void onStop() {
        }
    }
    
    private class _AniShowByRequestListener extends _AniListener {
        public _AniShowByRequestListener(EvPage p, PageData pd) {
            super(p, pd);
        }
        
        @Override
        protected void onStop() {
            super.onStop();
            
            EvPageController.this.setEnableUserInteraction(true);
        }
    }
    
    private class _AniShowFromBackgroundListener extends _AniListener {
        public _AniShowFromBackgroundListener(EvPage p, PageData owner) {
            super(p, owner);
        }
        
        @Override
        protected void onStop() {
            super.onStop();

            EvPageController.this.setEnableUserInteraction(true);
        }
    }
    
    private class _AniHideSentToBackgroundListener extends _AniListener {
        public _AniHideSentToBackgroundListener(EvPage p, PageData pd) {
            super(p, pd);
        }
        
        @Override
        protected void onStop() {
            super.onStop();
            
            // The container is hidden only now, because afterPagePause returned before hiding it.
            pd.layoutContainer.setVisibility(View.GONE);
            EvPageController.this.setEnableUserInteraction(true);
        }
    }

    private class _AniHideOnDestroyListener extends _AniListener {
        public _AniHideOnDestroyListener(EvPage p, PageData owner) {
            super(p, owner);
        }
        
        @Override
        protected void onStop() {
            super.onStop();
            
            pd.layoutContainer.setVisibility(View.GONE);
            // Reports to the base controller that the hide before destroy has finished, then turns
            // interaction back on.
            EvPageController.this.onPagePauseBeforeDestroyFinished(p);
            EvPageController.this.setEnableUserInteraction(true);
        }
    }
}
