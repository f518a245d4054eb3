/*
 * Fetches and caches one ad for the pop-ups through a chain of HTTP steps run as Handler messages.
 * A load first obtains a base address from a channel endpoint, asks that address which page to
 * show, downloads the page's image unless a cached copy is under seven days old, stores it in a
 * local database, and reports the page back. The chosen page id and base address persist in
 * Cocos2dx preferences across runs, and the loadCompleted flag lets only one chain run at a time.
 * Each failed network step is retried after five seconds, so a chain ends only when the final
 * report succeeds.
 */
package com.seltenix.adpush;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.seltenix.frame.database.DB;
import com.seltenix.frame.http.FileCallBack;
import com.seltenix.frame.http.Http;
import com.seltenix.frame.http.HttpConfig;
import com.seltenix.frame.http.StringCallBack;
import com.seltenix.frame.http.StringParams;
import com.seltenix.frame.ui.ActivityManager;
import com.seltenix.frame.utils.JsonUtils;
import com.seltenix.frame.utils.Log;
import com.umeng.analytics.UMMobclickController;

import java.io.File;

import org.cocos2dx.lib.ApplicationInfo;
import org.cocos2dx.lib.Cocos2dxHelper;

public class AdpushLoader {
	/**
	 * Built-in channel endpoints, used only when no online channel list is stored.
	 */
	private static final String[] CHANNELS = { "http://adpush-alpha.example:8001/adpush/replace"
											 ,"http://mirror.adpush-alpha.example:8001/adpush/replace"
											 ,"http://adpush-beta.example:8001/adpush/replace"
											 };
	/**
	 * Online channel list from remote config, or null to fall back to CHANNELS; m_iCurChannelIndex
	 * is the next entry to try.
	 */
	private String[] m_lOnlineChannels = null;
	private int m_iCurChannelIndex = 0;
	/**
	 * Retry delay in milliseconds for every failed step.
	 */
	private static final int DELAY_RETRY_TIME = 5000;
	/**
	 * Download directory on external storage; it holds temp.jpg and the ad database.
	 */
	private static String targetDirectory = Environment.getExternalStorageDirectory().getPath()+"/seltenix/";
	private static String targetDBName = "adpush-cache.db";
	private String pageid = null;
	private String adpushUrl = null;
	private String userid = null;
	private String appkey = null;
	private String storekey = null;
	private static final int MSG_DOWNLOAD_HTML = 1;
	private static final int MSG_CHANGE_CHANNEL = 2;
	private static final int MSG_REQUEST_HTML = 3;
	private static final int MSG_PRELOAD_HTML = 4;
	private static final int MSG_RESPONSE_HTML = 5;
	private Handler handler = null;
	/**
	 * True when no chain is running; set false when a load starts and true only when the final
	 * report succeeds.
	 */
	private boolean loadCompleted = true;

	private static class Holder {
		private static final AdpushLoader instance = new AdpushLoader();
		/**
		 * Shared client configured with a single download thread.
		 */
		private static final Http http;

		static {
			HttpConfig config = new HttpConfig();
			config.setDownThreadCount(1);
			http = new Http(config);
		}
	}

	public static AdpushLoader getInstance() {
		return Holder.instance;
	}

	/**
	 * Runs on the first getInstance call and creates the Handler there, so that thread needs a
	 * Looper; every step method then runs on it.
	 */
	private AdpushLoader() {
		/* 下载目录 */
		File dir = new File(targetDirectory);
		if (!dir.exists())
			dir.mkdirs();
		userid = ApplicationInfo.getOpenUDID();
		appkey = ApplicationInfo.getInfoByKey("seltenix_appkey");
		storekey = ApplicationInfo.getInfoByKey("seltenix_storekey");
		pageid = Cocos2dxHelper.getStringForKey("pageid", null);
		adpushUrl = Cocos2dxHelper.getStringForKey("adpushurl", null);
		m_iCurChannelIndex = 0;

		String sLastOnlineChannels = Cocos2dxHelper.getStringForKey("last_online_channels", "");
		String sOnlineChannnels = UMMobclickController.getConfigParams("online_adpush_channels");
		// 服务器拉取到的渠道与上次的不一样, 说明渠道发生了变化, 缓存的加载地址也要清空
		if (!sOnlineChannnels.isEmpty() && !sOnlineChannnels.equals(sLastOnlineChannels)) {
			pageid = null;
			adpushUrl = null;
			Cocos2dxHelper.setStringForKey("pageid", null);
			Cocos2dxHelper.setStringForKey("adpushurl", null);
			Cocos2dxHelper.setStringForKey("last_online_channels", sOnlineChannnels);
			sLastOnlineChannels = sOnlineChannnels;
			Log.d("channels change, clear last cache; channels = " + sOnlineChannnels);
		}
		if (!sLastOnlineChannels.isEmpty()) {
			// Splits on commas and trims each entry, e.g. " a , b" gives ["a", "b"]; an empty
			// stored list leaves m_lOnlineChannels null.
			m_lOnlineChannels = sLastOnlineChannels.split(","); // 控制台配置的通道列表
			for (int i = 0; i < m_lOnlineChannels.length; ++i) {
				m_lOnlineChannels[i] = m_lOnlineChannels[i].trim();
				Log.d(String.format("channel[%s] = %s", i, m_lOnlineChannels[i]));
			}
		}
		Log.d("CHANNELS = " + CHANNELS);
		Log.d("m_lOnlineChannels = " + m_lOnlineChannels);

		// Dispatches each step by its message code; unknown codes are ignored.
		handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_DOWNLOAD_HTML:
					onDownloadHtml();
					break;
				case MSG_RESPONSE_HTML:
					onResponseHtml((String) msg.obj);
					break;
				case MSG_PRELOAD_HTML:
					onPreloadHtml((JsonUtils)msg.obj);
					break;
				case MSG_REQUEST_HTML:
					onRequestHtml();
					break;
				case MSG_CHANGE_CHANNEL:
					onChangeChannel();
					break;
				}
				return false;
			}
		});
	}

	/**
	 * Reads the ad for the current page id; returns null before any page has been chosen.
	 */
	public AdpushData getAdpushData() {
		return this.getAdpushData(pageid);
	}

	/**
	 * Looks up the row whose Name matches the page id in the database under targetDirectory,
	 * opened through the top activity; a quote in the id is doubled, e.g. a'b becomes a''b.
	 */
	public AdpushData getAdpushData(String pageid) {
		if (pageid == null)
			return null;
		DB db = DB.create(ActivityManager.getInstance().topActivity(), targetDirectory, targetDBName);
		// 单引号转义, 防止 SQL 注入
		return db.findOneByWhere(AdpushData.class, "Name='" + pageid.replace("'", "''") + "'");
	}

	/**
	 * Posts the start of a chain to the handler, so it may be called from any thread; it has no
	 * effect while a chain is running.
	 */
	public void load() {
		handler.sendEmptyMessage(MSG_DOWNLOAD_HTML);
	}

	private void onDownloadHtml() {
		if (!loadCompleted)
			return;
		loadCompleted = false;
		// With no stored base address the chain first asks a channel for one; otherwise it goes
		// straight to the page request.
		int what = adpushUrl == null ? MSG_CHANGE_CHANNEL : MSG_REQUEST_HTML;
		Log.d("[what] : "+what);
		handler.sendEmptyMessage(what);
	}

	/**
	 * Posts to the next channel, wrapping to the first past the end; the whole response body
	 * becomes the base address and is stored for later runs. On failure the next channel is tried
	 * after the delay, e.g. with three channels the order runs 0, 1, 2, 0.
	 */
	private void onChangeChannel() {
		String[] lCurChannels = m_lOnlineChannels == null ? CHANNELS : m_lOnlineChannels;
		Log.d("lCurChannels = " + lCurChannels);
		if (m_iCurChannelIndex >= lCurChannels.length) {
			m_iCurChannelIndex = 0; // 跳回第一个广告通道
		}
		Log.d("m_iCurChannelIndex = " + m_iCurChannelIndex);
		String channel = lCurChannels[m_iCurChannelIndex++];
		Log.d("channel = " + channel);

		Log.d("http post [channel] : " + channel);
		Holder.http.post(channel, new StringCallBack() {
			@Override
			public void onSuccess(String result) {
				Log.d("[result] : " + result);
				Cocos2dxHelper.setStringForKey("adpushurl", result);
				adpushUrl = result;
				handler.sendEmptyMessage(MSG_REQUEST_HTML);
			}

			@Override
			public void onFailure(Throwable throwable, int errorNo, String errorMsg) {
				Log.w("[throwable] : "+throwable+" [errorNo] : "+errorNo+" [errorMsg] : "+errorMsg);
				handler.sendEmptyMessageDelayed(MSG_CHANGE_CHANNEL, DELAY_RETRY_TIME);
			}
		});
	}

	/**
	 * Asks the /applied endpoint under the base address for the page to show; a failure sends the
	 * chain back to picking a channel, which replaces the base address.
	 */
	private void onRequestHtml() {
		String url = adpushUrl + "/applied";
		StringParams params = new StringParams();
		params.put("userid",userid);
		params.put("appkey",appkey);
		params.put("storekey",storekey);

		Log.d("http post [url] : "+url + " [params] : "+params);
		Holder.http.post(url, params, new StringCallBack() {
			@Override
			public void onSuccess(String result) {
				Log.d("result : " + result);
				Message msg = Message.obtain();
				msg.what = MSG_PRELOAD_HTML;
				// Parses the body in the callback and hands the parsed JSON to the preload step.
				msg.obj = new JsonUtils(result);
				handler.sendMessage(msg);
			}

			@Override
			public void onFailure(Throwable throwable, int errorNo, String errorMsg) {
				Log.w("[throwable] : "+throwable+" [errorNo] : "+errorNo+" [errorMsg] : "+errorMsg);
				handler.sendEmptyMessageDelayed(MSG_CHANGE_CHANNEL, DELAY_RETRY_TIME);
			}
		});
	}

	private void onPreloadHtml(final JsonUtils json) {
		final String loadurl = json.getString("loadurl");
		final String linkurl = json.getString("linkurl");
		final String pageid = json.getString("pageid");
		
		AdpushData data = getAdpushData(pageid);
		if(data != null){ // 已有pageid缓存
			long lastModifyTime = data.getLastModifyTime();
			// 604800000 ms is 7 × 24 × 3600 × 1000; inside that window the cached image is reused
			// and only the report step runs.
			if (System.currentTimeMillis() < lastModifyTime + 604800000L) // 没到有效时间 (7天)
			{
				this.pageid = pageid;
				Cocos2dxHelper.setStringForKey("pageid", pageid);
				Message msg = Message.obtain();
				msg.what = MSG_RESPONSE_HTML;
				msg.obj = pageid;
				handler.sendMessage(msg);
				return;			
			}
		}
		
		// The image address is derived from the page address, e.g. .../p/index.html becomes
		// .../p/img/001.jpg, and is downloaded to a fixed temp file.
		String url = loadurl.replace("/index.html", "/img/001.jpg");
		String path = targetDirectory + "temp.jpg";
		Log.d("http post [url] : "+url+" [Path] : "+path);
		Holder.http.urlDownload(url,path,new FileCallBack(){
			@Override
			public void onSuccess(File file) {
				// The temp file is deleted once decoded; an image that fails to decode retries the
				// same JSON after the delay.
				Bitmap bitmap = BitmapFactory.decodeFile(file.toString());
				file.delete();
				if(bitmap == null){
					Log.w("[File] : "+file +" can't decode into bitmap ");
					Message msg = Message.obtain();
					msg.what = MSG_PRELOAD_HTML;
					msg.obj = json;
					handler.sendMessageDelayed(msg, DELAY_RETRY_TIME);
					return ;
				}
				
				// Saves a new record keyed by page id with the link, bitmap and current time, then
				// makes it the current page for getAdpushData.
				DB db = DB.create(ActivityManager.getInstance().topActivity(), targetDirectory,targetDBName);
				AdpushData data = new AdpushData();
				data.setName(pageid);
				data.setUrl(linkurl);
				data.setBitmap(bitmap);
				data.setLastModifyTime(System.currentTimeMillis());
				db.save(data);
				Log.d("db save done");
				
				AdpushLoader.this.pageid = pageid;
				Cocos2dxHelper.setStringForKey("pageid", pageid);
				Message msg = Message.obtain();
				msg.what = MSG_RESPONSE_HTML;
				msg.obj = pageid;
				handler.sendMessage(msg);
			}

			@Override
			public void onFailure(Throwable throwable, int errorNo, String errorMsg) {
				// A failed download retries with the same JSON and makes no new page request.
				Log.w("[throwable] : "+throwable+" [errorNo] : "+errorNo+" [errorMsg] : "+errorMsg);
				Message msg = Message.obtain();
				msg.what = MSG_PRELOAD_HTML;
				msg.obj = json;
				handler.sendMessageDelayed(msg, DELAY_RETRY_TIME);
			}
		});
	}

	/**
	 * Reports the chosen page to /respone; only its success frees the loader for the next load,
	 * and a failure retries the same report after the delay.
	 */
	private void onResponseHtml(final String pageid){
		String url = adpushUrl + "/respone";
		StringParams params = new StringParams();
		params.put("userid", userid);
		params.put("appkey",appkey);
		params.put("pageid",pageid);
		params.put("storekey", storekey);
		Log.d("http post [url] : "+url + " [params] : "+params);
		Holder.http.post(url,params,new StringCallBack() {
			@Override
			public void onSuccess(String result) {
				Log.d("result : " + result);
				Cocos2dxHelper.setStringForKey("pageid", pageid);
				loadCompleted = true;
			}

			@Override
			public void onFailure(Throwable throwable, int errorNo, String errorMsg) {
				Log.w("[throwable] : "+throwable+" [errorNo] : "+errorNo+" [errorMsg] : "+errorMsg);
				Message msg = Message.obtain();
				msg.what = MSG_RESPONSE_HTML;
				msg.obj = pageid;
				handler.sendMessageDelayed(msg, DELAY_RETRY_TIME);
			}
		});	
	}

}
