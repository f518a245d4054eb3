/*
 * Stand-in for the Cocos2d-x engine's helper (the engine is not rebuilt here): the current activity,
 * the game's key-value store, and whether the game loop runs.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.SharedPreferences;

public class Cocos2dxHelper {
    private static Activity sActivity;
    private static volatile boolean sGameRunning = true;

    static void init(Activity activity) {
        sActivity = activity;
    }

    public static Activity getActivity() {
        return sActivity;
    }

    public static String getStringForKey(String key, String defaultValue) {
        return sActivity.getPreferences(Activity.MODE_PRIVATE).getString(key, defaultValue);
    }

    public static void setStringForKey(String key, String value) {
        SharedPreferences.Editor editor = sActivity.getPreferences(Activity.MODE_PRIVATE).edit();
        (value == null ? editor.remove(key) : editor.putString(key, value)).apply();
    }

    public static void pauseGame() {
        sGameRunning = false;
    }

    public static void resumeGame() {
        sGameRunning = true;
    }

    public static boolean isGameRunning() {
        return sGameRunning;
    }
}
