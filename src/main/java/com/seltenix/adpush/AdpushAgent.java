/*
 * Coordinates the two ad pop-ups shown over the Cocos2d-x game: a standalone ad dialog and an
 * exit-confirmation dialog that can carry the same ad. Both read the cached ad from AdpushLoader,
 * and each display request that gets past its checks starts another load so the next ad is ready.
 * The dialogs are kept in static fields so the show methods can refuse to stack one over another
 * and onDestroy can dismiss them. A click on either ad sets a flag that blocks new ad pop-ups
 * until onResume clears it, and pausing or resuming the game is passed to the current AppActivity.
 */
package com.seltenix.adpush;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.seltenix.app.AppActivity;
import com.seltenix.frame.utils.Log;

import org.cocos2dx.lib.Cocos2dxHelper;

public class AdpushAgent {

	/**
	 * Lazy singleton: the nested Holder class is initialized on the first call, so the instance is
	 * created then.
	 */
	public static AdpushAgent getInstance() {
		return Holder.instance;
	}

	/**
	 * Only starts the first background ad load; the context argument is not used.
	 */
	public void onCreate(Context context) {
		AdpushLoader.getInstance().load();
	}

	private static class Holder {
		private static final AdpushAgent instance = new AdpushAgent();
	}

	/**
	 * Static, so every caller shares one pair of dialogs; each is null until first built and again
	 * after onDestroy.
	 */
	private static ExitappDialog exitappDialog = null;
	private static AdpushDialog adpushDialog = null;
	private boolean m_bClickToBackground = false; // 点击游戏广告后切换到后台，不再展示对话框

	private AdpushAgent() {
	}

	/**
	 * Dismisses whichever dialog exists and clears its reference, so isDisplayAdpush returns false
	 * afterwards.
	 */
	public void onDestroy() {
		if (exitappDialog != null) {
			exitappDialog.dismiss();
			exitappDialog = null;
			Log.d("AdpushAgent","---------- exitappDialog = null");
		}
		if (adpushDialog != null) {
			adpushDialog.dismiss();
			adpushDialog = null;
			Log.d("AdpushAgent","---------- adpushDialog = null");
		}
	}

	/**
	 * Both methods cast the Cocos2dxHelper activity to AppActivity with no null check, so they
	 * expect the game activity to be present.
	 */
	public void pauseGameByDialog() {
		AppActivity appActivity = (AppActivity) Cocos2dxHelper.getActivity();
		appActivity.pauseGameByDialog();
	}

	public void resumeGameByDialog() {
		AppActivity appActivity = (AppActivity) Cocos2dxHelper.getActivity();
		appActivity.resumeGameByDialog();
	}

	/**
	 * True while either dialog is on screen; a dialog that exists but was dismissed counts as not
	 * displayed.
	 */
	public boolean isDisplayAdpush() {
		return ((exitappDialog != null && exitappDialog.isShowing()) || (adpushDialog != null && adpushDialog
				.isShowing()));
	}

	// 显示广告弹窗 true: 弹窗显示成功, false: 弹窗显示失败
	public boolean displayAdpush() {
		// Checks run in order: blocked after an ad click, either dialog already up, no cached ad,
		// or no activity; any one of them returns false with nothing shown.
		if (m_bClickToBackground) {
			Log.d("AdpushAgent", "---------- displayAdpush is bClickToBackground");
			return false;
		}
		if (exitappDialog != null && exitappDialog.isShowing()) {
			Log.d("AdpushAgent", "---------- displayAdpush exitappDialog isShowing");
			return false;
		}
		if (adpushDialog != null && adpushDialog.isShowing()) {
			Log.d("AdpushAgent", "---------- displayAdpush adpushDialog isShowing");
			return false;
		}
		final AdpushData data = AdpushLoader.getInstance().getAdpushData();
		if (data == null) {
			Log.d("AdpushAgent", "---------- displayAdpush data == nul");
			return false;
		}
		AppActivity activity = (AppActivity) Cocos2dxHelper.getActivity();
		if (activity == null) {
			Log.d("AdpushAgent", "---------- displayAdpush activity == nul");
			return false;
		}
		// The builder is prepared on the caller's thread, but creating and showing the dialog is
		// posted to the UI thread.
		final AdpushDialog.Builder builder = new AdpushDialog.Builder(activity);
		Resources res = activity.getResources();
		String packegname = activity.getPackageName();
		builder.setNegativeButton(res.getIdentifier("adpush_dialog_button1", "string", packegname));
		builder.setPositiveButton(res.getIdentifier("adpush_dialog_button2", "string", packegname));
		Log.d("AdpushAgent","---------- displayAdpush");
		activity.runOnUiThread(new Runnable(){
			@Override public void run() {
				adpushDialog = builder.create();
				Bitmap bitmap = data.getBitmap();
				String url = data.getUrl();
				// If the cached record lacks a bitmap or a link, the dialog is created but never
				// shown.
				if (bitmap != null && url != null) {
					adpushDialog.display(bitmap, url);
					adpushDialog.show();
				}
			}
		});
		// Queues the next load and returns true as soon as the runnable is posted, before the
		// dialog exists.
		AdpushLoader.getInstance().load();
		return true;
	}

	/**
	 * Shows the exit prompt unless some dialog is already up; the ad part is filled and revealed
	 * only when a cached ad with both a bitmap and a link exists, otherwise the prompt shows
	 * alone.
	 */
	public void getExitDialog() {
		Log.d("AdpushAgent","---------- getExitDialog");
		if (adpushDialog != null && adpushDialog.isShowing()) {
			Log.d("AdpushAgent", "---------- adpushDialog isShowing");
			return;
		}
		if (exitappDialog != null && exitappDialog.isShowing()) {
			Log.d("AdpushAgent", "---------- exitappDialog isShowing");
			return;
		}
		AppActivity activity = (AppActivity) Cocos2dxHelper.getActivity();
		if (activity == null) {
			Log.d("AdpushAgent", "---------- displayAdpush activity == nul");
			return;
		} else {
			ExitappDialog.Builder builder = new ExitappDialog.Builder(activity);
			Resources res = activity.getResources();
			String packegname = activity.getPackageName();
			builder.setTitle(res.getIdentifier("exitapp_dialog_title", "string", packegname));
			builder.setNegativeButton(res.getIdentifier("exitapp_dialog_button1", "string", packegname));
			builder.setPositiveButton(res.getIdentifier("exitapp_dialog_button2", "string", packegname));
			exitappDialog = builder.create();
			Log.d("AdpushAgent", "---------- exitappDialog create");
			AdpushData data = AdpushLoader.getInstance().getAdpushData();
			if (data != null) {
				Bitmap bitmap = data.getBitmap();
				String url = data.getUrl();
				if (bitmap != null && url != null) {
					exitappDialog.display(bitmap, url);
					exitappDialog.showBody();
				}
			}
			// Refreshes the ad cache before showing, so the next prompt can pick up a newer ad.
			AdpushLoader.getInstance().load();
			exitappDialog.show();
		}
	}

	public void onClickAdpushDialog() {
		closeAllDialog();
	}

	public void onClickExitappDialog() {
		closeAllDialog();
	}

	/**
	 * Marks the app as sent to the browser so displayAdpush refuses until onResume, then dismisses
	 * whatever is showing, which resumes the game through the dialogs' dismiss listeners.
	 */
	private void closeAllDialog() {
		m_bClickToBackground = true;
		if (adpushDialog != null && adpushDialog.isShowing())
			adpushDialog.dismiss();
		if (exitappDialog != null && exitappDialog.isShowing())
			exitappDialog.dismiss();
	}

	/**
	 * Clears the click flag so ad pop-ups are allowed again.
	 */
	public void onResume() {
		m_bClickToBackground = false;
	}
}
