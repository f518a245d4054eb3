package com.seltenix.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.seltenix.adpush.AdpushLoader;
import com.seltenix.adserver.AdServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts AppActivity as Android does, with the ad server stand-in on 127.0.0.1 behind the online
 * parameter online_adpush_channels (a failing channel first), and runs the main thread until the ad
 * loader has finished.
 */
public final class Game {
    public static final String LINK = "https://ads.example/winter";
    public static final AdServer SERVER = startServer();

    private static AdServer startServer() {
        try {
            AdServer server = new AdServer("page-1", LINK);
            System.setProperty("online_adpush_channels", server.url("/missing") + ", " + server.url("/adpush/replace"));
            return server;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Launches AppActivity on a device whose external storage is mounted. */
    public static ActivityController<AppActivity> launch() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        settle();
        return controller;
    }

    /** Runs the main thread, its clock going on a second a turn, until the ad loader has no load in flight. */
    public static void settle() {
        await("the ad loader to finish", () -> {
            try {
                Field loadCompleted = AdpushLoader.class.getDeclaredField("loadCompleted");
                loadCompleted.setAccessible(true);
                return loadCompleted.getBoolean(AdpushLoader.getInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Waits until native has heard the call, its name first and then its arguments. */
    public static void heard(Object... call) {
        await("native to hear " + Arrays.asList(call), () -> ShadowGooglePlayHelper.CALLS.contains(Arrays.asList(call)));
    }

    static void await(String what, BooleanSupplier done) {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            if (done.getAsBoolean())
                return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("waited in vain for " + what);
    }

    /** Waits for the loader, then destroys the activity unless the test did. */
    public static void stop(ActivityController<AppActivity> controller) {
        settle();
        if (!controller.get().isDestroyed())
            controller.destroy();
    }
}
