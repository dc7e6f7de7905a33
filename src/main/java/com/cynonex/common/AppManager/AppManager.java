/*
 * Keeps one lazily created AppManager that owns a single page manager and a single data manager
 * for as long as it lives. destroyInstance drops that instance and then tears down the network,
 * data, message packing, network state, app state, transfer and database singletons. The next
 * getInstance after that builds a new AppManager with new managers. Any caller that kept a manager
 * from before destroyInstance still holds the old object.
 */
package com.cynonex.common.AppManager;

import com.cynonex.common.DB.DBManager;
import com.cynonex.common.Load.DownloadManager;
import com.cynonex.common.Load.UploadManager;
import com.cynonex.common.data.DataProxy;
import com.cynonex.common.net.EvNetworkChecker;
import com.cynonex.common.net.NetState;
import com.cynonex.common.net.TcpNetworkProxy;
import com.cynonex.common.utils.EvAppState;
import com.cynonex.common.xml.MsgPacker;

/**
 * @描述: Application管理，持有页面管理和数据管理，并负责销毁各单件
 */
public class AppManager {
    
    /** 单件引用 */
    private static AppManager s_instance = null;
    
    /**
     * Each new AppManager comes with a fresh page manager and data manager.
     */
    private AppPageManager m_pageManager;
    
    private AppDataManager m_dataManager;
    
    /**
     * 获取单件实例
     * 
     * @return 单件实例引用
     */
    public static AppManager getInstance() {
        // The instance is created on first use, so both managers come into being on the first
        // getInstance call.
        if (null == s_instance) {
            s_instance = new AppManager();
        }
        
        return s_instance;
    }
    
    /**
     * 销毁实例
     */
    public static void destroyInstance() {
        if (null != s_instance) {
            // The reference is cleared before teardown, and teardown runs only when an instance
            // existed, so a second destroyInstance call does nothing.
            s_instance = null;
            
            // 销毁网络单件
            TcpNetworkProxy.getInstance().destoryInstance();
            // 销毁数据单件
            DataProxy.destoryInstance();
            // 销毁数据包构造单件
            MsgPacker.destroyInstance();
            // 销毁网络监测单件
            EvNetworkChecker.destoryInstance();
            // 销毁网络状态单件
            NetState.destoryInstance();
            // 销毁应用状态单件
            EvAppState.destoryInstance();
            // 销毁文件下载管理器
            DownloadManager.finiDownloadManager();
            // 销毁文件上传管理器
            UploadManager.finiUploadManager();
            
            // 销毁数据库管理类
            DBManager.finiDBManager();
            
        }
        
    }
    
    /**
     * 构造函数
     */
    private AppManager() {
        m_pageManager = new AppPageManager();
        m_dataManager = new AppDataManager();
    }
    
    /**
     * @描述: 获得页面管理
     * @返回: AppPageManager 页面管理单件
     */
    public AppPageManager getPageManager() {
        // This returns the same object for the whole life of this AppManager.
        return m_pageManager;
    }
    
    /**
     * @描述: 获得数据管理
     * @返回: AppDataManager 数据管理单件
     */
    public AppDataManager getDataManager() {
        return m_dataManager;
    }
}
