/*
 * Hosts the game and forwards every lifecycle callback, activity result, new intent and permission
 * result to GodSDK, which passes them to registered plugins. onCreate shows the start dialog and
 * then starts the engine, whose Lua-loaded callback dismisses the dialog. While mStartDialog is
 * non-null, resume and pause also restart and stop it, and splashScreenFinish clears the field so
 * those calls stop.
 */
package com.lanveria.engineynzhaotongqp.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanveria.app.AppStartDialog;
import com.lanveria.engine.GameEngine;
import com.lanveria.godsdk.core.GodSDK;

/**
 * The game's activity: shows the start screen while the engine loads the Lua scripts, and drops it
 * once the engine reports them loaded.
 */
public class Game extends Activity {
    private AppStartDialog mStartDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // GodSDK forwards only to plugins registered by an earlier initSDK; with none registered,
        // this call reaches no one.
        GodSDK.getInstance().onCreate(this);
        mStartDialog = new AppStartDialog(this);
        mStartDialog.show();
        // The listener reads the field instead of holding the dialog, so a callback after
        // splashScreenFinish does nothing.
        GameEngine.start(new GameEngine.OnLuaLoadedListener() {
            @Override
            public void onLuaLoaded() {
                if (mStartDialog != null) {
                    mStartDialog.dismissOnLuaLoaded();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        GodSDK.getInstance().onResume(this);
        if (mStartDialog != null) {
            mStartDialog.restartByParent();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        GodSDK.getInstance().onPause(this);
        if (mStartDialog != null) {
            mStartDialog.stopByParent();
        }
    }

    // 生命周期转发给 GodSDK 的插件
    @Override
    protected void onStart() {
        super.onStart();
        GodSDK.getInstance().onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        GodSDK.getInstance().onRestart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GodSDK.getInstance().onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GodSDK.getInstance().onDestroy(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        GodSDK.getInstance().onNewIntent(this, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every forward here calls super first and only then passes the same arguments on to
        // GodSDK.
        super.onActivityResult(requestCode, resultCode, data);
        GodSDK.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        GodSDK.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * Called by the start screen once it has closed.
     */
    public void splashScreenFinish() {
        // After this, onResume, onPause and the Lua callback all skip the dialog; nothing else
        // clears the field.
        mStartDialog = null;
    }
}
