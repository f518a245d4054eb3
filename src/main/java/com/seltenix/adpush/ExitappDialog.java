/*
 * Exit confirmation dialog that can also show an ad, built like AdpushDialog with its theme,
 * layout and view ids resolved by name from the app package. The Builder sets the title and two
 * button labels and ties the dialog to the game lifecycle: showing pauses the game, dismissing or
 * cancelling resumes it, and the negative button closes the dialog and finishes the activity.
 * display fills the ad image and makes it open the link, and showBody reveals the section that
 * holds it; AdpushAgent calls both only when a cached ad has both a bitmap and a link.
 */
package com.seltenix.adpush;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltenix.app.AppActivity;
import com.seltenix.frame.bitmap.utils.BitmapHelper;
import com.seltenix.frame.utils.Log;

import org.cocos2dx.lib.NativeBrowser;

public class ExitappDialog extends Dialog {
	private Context context;

	public ExitappDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	/**
	 * Call after Builder.create; the bitmap is scaled with the screen density before it is set,
	 * and only the image is made clickable here, opening the link and having the agent close all
	 * ad dialogs.
	 */
	public void display(Bitmap bitmap, final String url) {
		Resources res = this.context.getResources();
		final String packegname = this.context.getPackageName();
		ImageView imageView = (ImageView) findViewById(res.getIdentifier("imageview", "id", packegname));
		
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		Bitmap scaledBitmap = BitmapHelper.scale(bitmap, displayMetrics.density);
		
		com.seltenix.frame.bitmap.Bitmap.getInstance().display(imageView, scaledBitmap);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				NativeBrowser.openUrl(url);
				AdpushAgent.getInstance().onClickExitappDialog();
			}
		});		
	}

	/**
	 * Sets bodyLayout visible; display fills the image but leaves its visibility unchanged.
	 */
	public void showBody() {
		Resources res = this.context.getResources();
		String packegname = this.context.getPackageName();
		LinearLayout bodyLayout = (LinearLayout) findViewById(res.getIdentifier("bodyLayout", "id", packegname));
		bodyLayout.setVisibility(View.VISIBLE);
	}

	public static class Builder {
		Context context;
		private CharSequence title;
		private CharSequence positiveText;
		private CharSequence negativeText;

		public Builder(Context context) {
			this.context = context;
		}
		
		/**
		 * Title overloads, like the button ones, take either text or a string resource id resolved
		 * through the context.
		 */
		public Builder setTitle(final CharSequence message) {
			this.title = message;
			return this;
		}

		public Builder setTitle(int message) {
			this.title = context.getText(message);
			return this;
		}

		public Builder setPositiveButton(int positiveButtonText) {
			this.positiveText = context.getText(positiveButtonText);
			return this;
		}

		public Builder setPositiveButton(CharSequence positiveButtonText) {
			this.positiveText = positiveButtonText;
			return this;
		}

		public Builder setNegativeButton(int negativeButtonText) {
			this.negativeText = context.getText(negativeButtonText);
			return this;
		}

		public Builder setNegativeButton(CharSequence negativeButtonText) {
			this.negativeText = negativeButtonText;
			return this;
		}

		/**
		 * Each call builds a fresh dialog, and the listeners cast the builder's context to
		 * AppActivity, so it must be one.
		 */
		public ExitappDialog create() {
			Resources res = this.context.getResources();
			String packegname = this.context.getPackageName();
			int id = res.getIdentifier("dialog_style", "style", packegname);
			final ExitappDialog dialog = new ExitappDialog(this.context, id);

			id = res.getIdentifier("exitapp_dialog", "layout", packegname);
			dialog.setContentView(id);
			dialog.setCanceledOnTouchOutside(false);
			
			// The title goes into the dialogMessage text view.
			id = res.getIdentifier("dialogMessage", "id", packegname);
			((TextView) dialog.findViewById(id)).setText(title);
			
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){			
				@Override
				public void onCancel(DialogInterface dialog) {
					((AppActivity)Builder.this.context).resumeGameByDialog();
				}
			});

			// button1 gets the negative label and exits: dismissing first runs the resume
			// listener, then the activity is finished.
			id = res.getIdentifier("button1", "id", packegname);
			Button button = (Button) dialog.findViewById(id);
			button.setText(negativeText);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Log.d("ExitappDialog","---------- real exit");
					dialog.dismiss();
					((AppActivity)Builder.this.context).finish();
			    }
			});

			// button2 gets the positive label and only closes the dialog, returning to the game.
			id = res.getIdentifier("button2", "id", packegname);
			button = (Button) dialog.findViewById(id);
			button.setText(positiveText);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
				}
			});
			
			// Pause on show and resume on dismiss bracket the whole time the prompt is up.
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					((AppActivity)Builder.this.context).pauseGameByDialog();
				}
			});

			dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
				@Override
				public void onDismiss(DialogInterface dialog) {
					((AppActivity)Builder.this.context).resumeGameByDialog();
				}
			});

			return dialog;
		}

		/**
		 * Shows without display or showBody, so no ad appears.
		 */
		public ExitappDialog show() {
			ExitappDialog dialog = create();
			dialog.show();
			return dialog;
		}
	}
}
