package com.cynonex.common.AppManager;

/**
 * 数据管理, held by AppManager: bInitFlag tells the start activity the startup already ran.
 */
public class AppDataManager {

    public boolean bInitFlag = false;

    public AppDataManager() {
    }
}
