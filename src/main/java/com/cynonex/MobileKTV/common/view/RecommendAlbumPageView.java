/*
 * Inflates one page with three RecommendAlbumView slots and hides each one, leaving the caller to
 * fill a slot through getAlbumView and show it.
 */
package com.cynonex.MobileKTV.common.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.cynonex.MobileKTV.common.R;

/**
 * 推荐分类的一页（布局 recommend_page_view）：三个 RecommendAlbumView，开始时隐藏。
 */
public class RecommendAlbumPageView extends LinearLayout {

    private static final int[] ALBUM_IDS = {R.id.albumview_1, R.id.albumview_2, R.id.albumview_3};

    /**
     * Holds the slots in ALBUM_IDS order, so indexes 0 to 2 match albumview_1 to albumview_3.
     */
    private final RecommendAlbumView[] m_albumViews = new RecommendAlbumView[ALBUM_IDS.length];

    public RecommendAlbumPageView(Context context) {
        super(context);
        inflate(context, R.layout.recommend_page_view, this);
        for (int i = 0; i < ALBUM_IDS.length; i++) {
            m_albumViews[i] = (RecommendAlbumView) findViewById(ALBUM_IDS[i]);
            m_albumViews[i].setVisibility(View.INVISIBLE);
        }
    }

    /**
     * An index outside 0 to 2 throws ArrayIndexOutOfBoundsException.
     */
    public RecommendAlbumView getAlbumView(int index) {
        return m_albumViews[index];
    }

    /**
     * One listener serves all three slots, and the clicked view it receives tells them apart.
     */
    public void setOnItemClickListener(View.OnClickListener listener) {
        for (RecommendAlbumView view : m_albumViews) {
            view.setOnClickListener(listener);
        }
    }
}
