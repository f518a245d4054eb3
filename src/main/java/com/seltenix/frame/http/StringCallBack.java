package com.seltenix.frame.http;

/**
 * Hears the body of a request, or why it failed: the HTTP status for a status other than 2xx, or the
 * I/O error.
 */
public abstract class StringCallBack {
    public abstract void onSuccess(String result);

    public abstract void onFailure(Throwable throwable, int errorNo, String errorMsg);
}
