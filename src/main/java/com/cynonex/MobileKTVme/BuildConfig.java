package com.cynonex.MobileKTVme;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
