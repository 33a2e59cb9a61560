package com.lanveria.app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.webkit.WebView;

import androidx.multidex.MultiDex;

import com.lanveria.app.debug.CrashHandler;

import java.util.List;

public class LanveriaApplication extends Application {

    /**
     * Set in onCreate by isDebuggable. Before that it reads false.
     */
    public static boolean isDebug;

    private boolean isDebuggable(Context context) {
        if ((context.getApplicationInfo().flags &  ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            isDebug = true;
        } else {
            isDebug = false;
        }
        return isDebug;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run in attachBaseContext, before any class from a secondary dex is loaded.
        MultiDex.install(this);
    }

    /**
     * Returns null when the context is null or no running process matches this pid.
     */
    public String getProcessName(Context context) {
        if (context == null) return null;
        ActivityManager manager =(ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null) return null;
        for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
            if (processInfo.pid == android.os.Process.myPid()) {
                return processInfo.processName;
            }
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (isDebuggable(getApplicationContext())) {
            CrashHandler handler = new CrashHandler(getApplicationContext());
            handler.register();
        }
        webviewSetPath(getApplicationContext());
    }


    /*********************  Android 9.0 上使用 android.webkit.WebView 开始 *********************************/
    public void webviewSetPath(Context context) {
        // From Android 9, processes may not share a WebView data directory. Every process whose
        // name differs from the package name, meaning any process other than the main one, gets
        // its process name as a suffix. When the name is not found, the default directory stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = getProcessName(context);
            String packageName = context.getPackageName();
            if (processName != null && !packageName.equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }
    }
    /*********************  Android 9.0 上使用 android.webkit.WebView 结束 *********************************/
}
