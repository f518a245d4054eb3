/*
 * Robolectric tests of the ad push flow against the local ad server that Game starts. They cover
 * the loader caching the served ad and reporting it, falling back through channels, and
 * downloading again only when the ad is old. They also cover the pop-up and exit dialogs, how they
 * pause the game and how they open the ad link. Each test launches a fresh AppActivity and stops
 * it afterwards, waiting for the loader so no load runs into the next test. The shared server's
 * request log tells which requests were made.
 */
package com.seltenix.adpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.seltenix.app.AppActivity;
import com.seltenix.app.Game;
import com.seltenix.frame.database.DB;

import java.lang.reflect.Field;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdpushTest {
    private final ActivityController<AppActivity> game = Game.launch();
    private final AdpushAgent agent = AdpushAgent.getInstance();

    @After
    public void stop() {
        Game.stop(game);
    }

    private static View view(Dialog dialog, String id) {
        // Resolves the view id from its name at run time and finds that view in the dialog.
        return dialog.findViewById(dialog.getContext().getResources().getIdentifier(id, "id", "com.jc.winter.gp"));
    }

    private void assertOpened(String link) {
        // The next activity the game started must be an ACTION_VIEW intent for link.
        Intent browser = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(link, browser.getDataString());
    }

    @Test
    public void loaderCachesTheServedAdAndReportsIt() {
        AdpushData data = AdpushLoader.getInstance().getAdpushData();
        Bitmap image = data.getBitmap();
        assertEquals(240, image.getWidth());
        assertEquals(120, image.getHeight());
        assertEquals(Game.LINK, data.getUrl());
        List<String> requests = Game.SERVER.requests;
        // The last request must be the report to /adpush/respone that carries the cached page id
        // page-1.
        assertTrue(requests.get(requests.size() - 1).matches("POST /adpush/respone .*pageid=page-1.*"));
    }

    @Test
    public void failingChannelMovesOnToTheNext() {
        List<String> requests = Game.SERVER.requests;
        // /missing is listed first as the failing channel, so the loader must have tried
        // /adpush/replace next.
        assertTrue(requests.get(0).startsWith("POST /missing"));
        assertTrue(requests.get(1).startsWith("POST /adpush/replace"));
    }

    @Test
    public void adIsDownloadedAgainOnlyAfterAWeek() throws Exception {
        String image = "GET /adpush/page/page-1/img/001.jpg";
        int downloads = Game.SERVER.count(image);
        int reports = Game.SERVER.count("POST /adpush/respone");
        // A second load while the cache is fresh reports again but must not fetch the image again.
        AdpushLoader.getInstance().load();
        Game.settle();
        assertEquals(reports + 1, Game.SERVER.count("POST /adpush/respone"));
        assertEquals(downloads, Game.SERVER.count(image));

        Field directory = AdpushLoader.class.getDeclaredField("targetDirectory");
        directory.setAccessible(true);
        AdpushData aged = AdpushLoader.getInstance().getAdpushData();
        // Sets the save time eight days back, past one week, and saves it over the cached row
        // (same name) in the loader's own file, so the next load treats it as stale.
        aged.setLastModifyTime(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);
        DB.create(game.get(), (String) directory.get(null), "adpush-cache.db").save(aged);
        AdpushLoader.getInstance().load();
        Game.settle();
        assertEquals(downloads + 1, Game.SERVER.count(image));
        // The download must store a newer save time than the one set back.
        assertTrue(AdpushLoader.getInstance().getAdpushData().getLastModifyTime() > aged.getLastModifyTime());
    }

    @Test
    public void popupShowsTheAdPausesTheGameAndOpensTheLink() {
        // displayAdpush returns true when it starts a pop-up; the dialog appears once the main
        // thread has run.
        assertTrue(agent.displayAdpush());
        Game.settle();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup instanceof AdpushDialog && agent.isDisplayAdpush());
        assertFalse(Cocos2dxHelper.isGameRunning());
        assertEquals("Close", ((Button) view(popup, "closeBtn")).getText().toString());
        assertEquals("Open", ((Button) view(popup, "openBtn")).getText().toString());
        assertFalse("no second pop-up while one shows", agent.displayAdpush());

        view(popup, "imageview").performClick();
        Game.settle();
        assertOpened(Game.LINK);
        assertFalse(popup.isShowing() || agent.isDisplayAdpush());
        assertTrue(Cocos2dxHelper.isGameRunning());
        // After a click, displayAdpush is refused until the activity resumes, which
        // pause().resume() does next.
        assertFalse("no pop-up after a click until onResume", agent.displayAdpush());

        game.pause().resume();
        assertTrue(agent.displayAdpush());
        Game.settle();
        popup = ShadowDialog.getLatestDialog();
        view(popup, "closeBtn").performClick();
        Game.settle();
        assertFalse(popup.isShowing());
        assertTrue(Cocos2dxHelper.isGameRunning());
    }

    @Test
    public void noPopupWithoutACachedAd() throws Exception {
        Field pageid = AdpushLoader.class.getDeclaredField("pageid");
        pageid.setAccessible(true);
        Object cached = pageid.get(AdpushLoader.getInstance());
        // Points the loader at a page with no cached row, and restores the old id in finally so
        // later tests keep their ad.
        pageid.set(AdpushLoader.getInstance(), "no-such-page");
        try {
            assertFalse(agent.displayAdpush());
        } finally {
            pageid.set(AdpushLoader.getInstance(), cached);
        }
    }

    @Test
    public void destroyDismissesThePopup() {
        assertTrue(agent.displayAdpush());
        Game.settle();
        Dialog popup = ShadowDialog.getLatestDialog();
        // Destroying the activity must close a showing pop-up and clear the displayed flag.
        game.destroy();
        assertFalse(popup.isShowing() || agent.isDisplayAdpush());
    }

    @Test
    public void exitDialogShowsTheAdAndExitsOrGoesBack() {
        game.get().onBackPressed();
        Game.settle();
        Dialog exit = ShadowDialog.getLatestDialog();
        // The back key shows ExitappDialog, which counts as a displayed ad and pauses the game.
        assertTrue(exit instanceof ExitappDialog && agent.isDisplayAdpush());
        assertEquals("Leave the game?", ((TextView) view(exit, "dialogMessage")).getText().toString());
        assertEquals(View.VISIBLE, view(exit, "bodyLayout").getVisibility());
        assertFalse(Cocos2dxHelper.isGameRunning());
        assertFalse("no pop-up over the exit dialog", agent.displayAdpush());

        // button2 closes the dialog and resumes the game without finishing; button1 below finishes
        // the activity.
        view(exit, "button2").performClick();
        Game.settle();
        assertFalse(exit.isShowing() || game.get().isFinishing());
        assertTrue(Cocos2dxHelper.isGameRunning());

        game.get().onBackPressed();
        Game.settle();
        // The ad image in the exit dialog opens the link, as it does in the pop-up.
        view(ShadowDialog.getLatestDialog(), "imageview").performClick();
        assertOpened(Game.LINK);

        game.get().onBackPressed();
        Game.settle();
        view(ShadowDialog.getLatestDialog(), "button1").performClick();
        assertTrue(game.get().isFinishing());
    }
}
