package com.seltenix.frame.http;

import java.io.File;

/**
 * Hears the file a download was saved to, or why it failed: the HTTP status for a status other than
 * 2xx, or the I/O error.
 */
public abstract class FileCallBack {
    public abstract void onSuccess(File file);

    public abstract void onFailure(Throwable throwable, int errorNo, String errorMsg);
}
