package com.seltenix.adpush;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * A cached ad page, kept through DB: its page id (the name), the link it opens, its image (as PNG bytes)
 * and when it was saved.
 */
public class AdpushData {
	private String name;
	private String url;
	private byte[] bitmap;
	private long lastModifyTime;

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Bitmap getBitmap() {
		return bitmap == null ? null : BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length);
	}

	public void setBitmap(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		this.bitmap = out.toByteArray();
	}

	public long getLastModifyTime() {
		return lastModifyTime;
	}

	public void setLastModifyTime(long lastModifyTime) {
		this.lastModifyTime = lastModifyTime;
	}
}
