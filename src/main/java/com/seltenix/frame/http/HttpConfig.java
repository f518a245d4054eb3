package com.seltenix.frame.http;

/**
 * Settings of an Http: how many requests run at once.
 */
public class HttpConfig {
    private int downThreadCount = 3;

    public void setDownThreadCount(int downThreadCount) {
        this.downThreadCount = downThreadCount;
    }

    public int getDownThreadCount() {
        return downThreadCount;
    }
}
