/*
 * Singleton with a global switch that gates drawing into the display cutout, plus a helper for
 * sticky immersive full screen.
 */
package com.lanveria.notch;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Display cutout (notch) handling and immersive full screen.
 */
public class NotchUtils {
    private static final NotchUtils INSTANCE = new NotchUtils();

    /**
     * Starts false, so setNotchEnable does nothing until setNotchSwitch(true) is called.
     */
    private boolean notchSwitch;

    public static NotchUtils getInstance() {
        return INSTANCE;
    }

    public void setNotchSwitch(boolean enable) {
        notchSwitch = enable;
    }

    /**
     * Lets the window draw into the cutout (API 28+), only when the switch is on.
     */
    public void setNotchEnable(Window window, boolean enable) {
        // Returns unless the switch, the argument and API 28 all allow it. Short-edges mode then
        // lets content extend into a cutout on the screen's short sides.
        if (!notchSwitch || !enable || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(lp);
    }

    public void hideSystemUi(Window window) {
        // The LAYOUT flags put content under the bars, and IMMERSIVE_STICKY lets a swipe show them
        // briefly before they hide again.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
