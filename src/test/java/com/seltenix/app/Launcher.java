/*
 * Drives one scripted session in a fixed order: launch the activity, print the cached ad, show the
 * ad pop-up and snapshot it, cancel it, press back and snapshot the newest dialog, then start
 * billing and print the native calls heard before stopping. Each step prints one "[launcher]"
 * line. Each snapshot is taken right after Game.settle().
 */
package com.seltenix.app;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.seltenix.adpush.AdpushAgent;
import com.seltenix.adpush.AdpushData;
import com.seltenix.adpush.AdpushLoader;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the game under Robolectric, its host here, with the ad server stand-in on 127.0.0.1, and does
 * what the game's native side would: shows the ad pop-up and the exit dialog (each written to a PNG in
 * target/) and starts billing. Run it with: mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    private static void step(String what, Object result) {
        System.out.println("[launcher] " + what + ": " + result);
    }

    /**
     * Draws the dialog's decor view at its laid-out size into an ARGB bitmap and writes it as a
     * PNG. The dialog must already be laid out, because a zero width or height makes createBitmap
     * throw.
     */
    private static void png(Dialog dialog, String path) throws IOException {
        View view = dialog.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        step("wrote", path + " (" + view.getWidth() + "x" + view.getHeight() + ")");
    }

    @Test
    public void run() throws IOException {
        ActivityController<AppActivity> game = Game.launch();
        step("online_adpush_channels", System.getProperty("online_adpush_channels"));
        step("AppActivity started", game.get());
        AdpushData ad = AdpushLoader.getInstance().getAdpushData();
        // ad is null when the loader has cached nothing, and the check keeps this line from
        // throwing.
        step("ad cached", ad == null ? "none" : ad.getBitmap().getWidth() + "x" + ad.getBitmap().getHeight() + " -> " + ad.getUrl());

        step("displayAdpush", AdpushAgent.getInstance().displayAdpush());
        Game.settle();
        // The latest dialog shown is the one displayAdpush just opened.
        Dialog popup = ShadowDialog.getLatestDialog();
        png(popup, "target/adpush-dialog.png");
        popup.cancel();
        step("pop-up closed, showing", AdpushAgent.getInstance().isDisplayAdpush());

        game.get().onBackPressed();
        Game.settle();
        step("back pressed, exit dialog showing", AdpushAgent.getInstance().isDisplayAdpush());
        // The pop-up was cancelled, so the newest dialog now is the one the back press opened.
        png(ShadowDialog.getLatestDialog(), "target/exit-dialog.png");

        GooglePlayHelper.initSdk();
        Game.heard("onInitSuccess");
        // Under Robolectric, GooglePlayHelper's native callbacks land in ShadowGooglePlayHelper,
        // so CALLS lists them in the order they were heard.
        step("initSdk, native heard", ShadowGooglePlayHelper.CALLS);
        Game.stop(game);
        step("AppActivity destroyed", game.get().isDestroyed());
    }
}
