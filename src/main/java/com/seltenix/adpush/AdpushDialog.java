/*
 * Ad pop-up whose theme, layout and view ids are looked up by name at run time in the app package.
 * The Builder inflates the layout, sets the button labels and hooks the game lifecycle: showing
 * pauses the game and dismissing or cancelling resumes it, so the context must be an AppActivity.
 * display then fills the image and wires both the image and the open button to launch the ad link
 * in the browser and close all ad dialogs through AdpushAgent.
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

import com.seltenix.app.AppActivity;
import com.seltenix.frame.bitmap.utils.BitmapHelper;

import org.cocos2dx.lib.NativeBrowser;

public class AdpushDialog extends Dialog {
	private Context context;

	public AdpushDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	/**
	 * Must run after Builder.create, since the image view is found in the content view set there;
	 * the bitmap goes through BitmapHelper.scale with the screen density before it is set on the
	 * view.
	 */
	public void display(Bitmap bitmap, final String url) {
		Resources res = this.context.getResources();
		final String packegname = this.context.getPackageName();
		ImageView imageView = (ImageView) findViewById(res.getIdentifier("imageview", "id", packegname));
		
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		Bitmap scaledBitmap = BitmapHelper.scale(bitmap, displayMetrics.density);
		
		com.seltenix.frame.bitmap.Bitmap.getInstance().display(imageView, scaledBitmap);
		// Image and open button act the same: open the link, then let the agent close every ad
		// dialog and block new pop-ups.
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				NativeBrowser.openUrl(url);
				AdpushAgent.getInstance().onClickAdpushDialog();
			}
		});

		findViewById(res.getIdentifier("openBtn", "id", packegname)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				NativeBrowser.openUrl(url);
				AdpushAgent.getInstance().onClickAdpushDialog();
			}
		});
	}

	public static class Builder {
		private Context context;
		private CharSequence positiveText;
		private CharSequence negativeText;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * The int overloads resolve a string resource id through the builder's context; the
		 * CharSequence overloads take the text as given.
		 */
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
		 * Each call builds a new dialog and new listeners; nothing is reused between calls.
		 */
		public AdpushDialog create() {
			Resources res = this.context.getResources();
			String packegname = this.context.getPackageName();
			int id = res.getIdentifier("dialog_style", "style", packegname);
			final AdpushDialog dialog = new AdpushDialog(this.context, id);

			id = res.getIdentifier("adpush_dialog", "layout", packegname);
			dialog.setContentView(id);
			// Touching outside does not close it; the close button or the back key cancel it, and
			// cancelling resumes the game.
			dialog.setCanceledOnTouchOutside(false);
	
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){			
				@Override
				public void onCancel(DialogInterface dialog) {
					((AppActivity)Builder.this.context).resumeGameByDialog();
				}
			});

			// The close button carries the negative label and cancels; openBtn carries the
			// positive label, and its click action is attached later by display.
			id = res.getIdentifier("closeBtn", "id", packegname);
			Button button = (Button) dialog.findViewById(id);
			button.setText(negativeText);
			((Button) dialog.findViewById(res.getIdentifier("openBtn", "id", packegname))).setText(positiveText);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.cancel();
				}
			});

			// Showing pauses the game; the matching resume runs from the dismiss listener.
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
		 * Creates and shows without calling display, so the image is left unfilled.
		 */
		public AdpushDialog show() {
			AdpushDialog  dialog = create();
			dialog.show();
			return dialog;
		}
	}
}
