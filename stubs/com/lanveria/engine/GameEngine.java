/*
 * Stand-in for the game engine (not rebuilt here): no scenes and no Lua interpreter. It only
 * "loads" the Lua scripts on a background thread and reports that once, on the main thread,
 * LOAD_MILLIS later, as loading takes a while.
 */
package com.lanveria.engine;

import android.os.Handler;
import android.os.Looper;

public class GameEngine {
    public static final long LOAD_MILLIS = 200;

    public interface OnLuaLoadedListener {
        void onLuaLoaded();
    }

    public static void start(final OnLuaLoadedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLuaLoaded();
                    }
                }, LOAD_MILLIS);
            }
        }, "lua-loader").start();
    }
}
