/*
 * Stand-in for the Cocos2d-x engine's browser bridge (the engine is not rebuilt here): opens a URL in
 * the browser from the current activity.
 */
package org.cocos2dx.lib;

import android.content.Intent;
import android.net.Uri;

public class NativeBrowser {
    public static void openUrl(String url) {
        Cocos2dxHelper.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
