package com.cynonex.common.AppManager;

/**
 * 页面管理, held by AppManager.
 */
public class AppPageManager {

    public AppPageManager() {
    }
}
