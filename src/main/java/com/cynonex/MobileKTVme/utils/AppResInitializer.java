/*
 * Sets up the framework services, then points the shared static drawable fields in CommonRes and
 * IntonationRes at this app's own images. The skin and resource managers get the application
 * context, while the image loader and database get the context as passed. Once this has run,
 * shared UI code reads these fields to draw the top bar, the QR code screen and the intonation
 * page.
 */
package com.cynonex.MobileKTVme.utils;

import android.content.Context;

import com.cynonex.CommonUI.CommonRes;
import com.cynonex.EvFramework.res.EvFrameworkResManager;
import com.cynonex.EvFramework.util.EvSkinManager;
import com.cynonex.MobileKTV.intonation.IntonationRes;
import com.cynonex.MobileKTVme.R;
import com.cynonex.common.DB.DBManager;
import com.cynonex.common.net.download.EvImageLoader;

public class AppResInitializer {
    
    /**
     * The framework and database set-up steps run before the resource fields are assigned.
     */
    public static void initRes(Context p_Context) {
        // 初始化和框架相关的UI、非UI资源管理(比如图片、布局、文件等资源)
        EvSkinManager.setContext(p_Context.getApplicationContext());
        // 初始化资源
        EvFrameworkResManager.initInstance(p_Context.getApplicationContext());
        // 初始化图片加载
        EvImageLoader.initInstance(p_Context);
        // 初始化数据库
        DBManager.initDBManager(p_Context);
        
        // //////////////////////////////////////////////////////////////////////
        // 在这里加入业务UI相关资源
        // //////////////////////////////////////////////////////////////////////
        CommonRes.CommonRes_topview_dropdown = R.drawable.top_dropdown;
        CommonRes.CommonRes_topview_bg = R.drawable.topview_bg;
        CommonRes.CommonRes_topview_btn = R.drawable.topview_btn;
        CommonRes.CommonRes_topview_btn_back = R.drawable.topview_btn_back;
        // The rotated QR code top bar reuses the same background drawable as the normal top bar on
        // the line above.
        CommonRes.CommonRes_qrcode_topview_bg_90 = R.drawable.topview_bg;
        CommonRes.CommonRes_qrcode_topview_btn_back_90 = R.drawable.qrcode_icon_back_90;
        CommonRes.CommonRes_qrcode_topview_input_btn_90 = R.drawable.qrcode_go_input;

        IntonationRes.IntonationRes_intonation_page_bg = R.drawable.intonation_page_bg;
        
    }
    
}
