/*
 * Page parameter that adds a ranking list's type, title, sub ID and extra message to the tab index
 * held by the base page parameter.
 */
package com.cynonex.MobileKTV.common.utils;

import com.cynonex.CommonUI.view.EvPage;

// 排行榜歌单页面的参数
public class EvSongListPageParam extends EvPage.EvPageParam {
        public static final int TYPE_GLOBAL = 1;  // 总排行

        public int type = 0;  // 页面类型，根据此参数取数据
        public String mTitleString = null;  // 排行榜标题
        public String mSubIDString = null;  // 排行榜子ID
        public String mExMsg = null;  // 特殊消息值

        /**
         * Only the tab index is set here, so the other fields stay 0 or null until the caller
         * fills them.
         */
        public EvSongListPageParam(int tabIndex) {
            super(tabIndex);
        }
}
