package com.jc.winter.gp;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
