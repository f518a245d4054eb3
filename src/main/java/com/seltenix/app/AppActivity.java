package com.seltenix.app;

import android.content.Intent;
import android.os.Bundle;

import com.seltenix.adpush.AdpushAgent;
import com.seltenix.frame.ui.ActivityManager;
import com.seltenix.frame.utils.Log;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * The game's activity: starts logging, the Play services check and the ads, and hands lifecycle
 * events and purchase results on to them.
 */
public class AppActivity extends Cocos2dxActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityManager.getInstance().addActivity(this);
        Log.init(this, "DEBUG");
        GooglePlayHelper.checkPlayServices(this);
        AdpushAgent.getInstance().onCreate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdpushAgent.getInstance().onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!GooglePlayHelper.onActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        AdpushAgent.getInstance().onDestroy();
        GooglePlayHelper.onDestroy();
        super.onDestroy();
    }

    /** The back key asks whether to leave, in the exit dialog. */
    @Override
    public void onBackPressed() {
        AdpushAgent.getInstance().getExitDialog();
    }

    public void pauseGameByDialog() {
        Cocos2dxHelper.pauseGame();
    }

    public void resumeGameByDialog() {
        Cocos2dxHelper.resumeGame();
    }
}
