/*
 * Callback reporting a platform login's user name, platform and success flag.
 */
package com.cynonex.common.EvShare;

public interface LoginListener {
    public void onLogin(String userName, EvShare.ShareType streamType, boolean isSuccess);
}
