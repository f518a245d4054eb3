/*
 * Stand-in for the Cocos2d-x engine's application info (the engine is not rebuilt here): a stable id
 * of this install, and the manifest's meta-data.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

public class ApplicationInfo {
    public static String getOpenUDID() {
        SharedPreferences prefs = Cocos2dxHelper.getActivity().getSharedPreferences("install", Activity.MODE_PRIVATE);
        String id = prefs.getString("udid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("udid", id).apply();
        }
        return id;
    }

    public static String getInfoByKey(String key) {
        Activity activity = Cocos2dxHelper.getActivity();
        try {
            return activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
