/*
 * Robolectric tests of the Game activity in a 1280x720dp landscape mdpi configuration. The first
 * test checks the start screen. The title image is scaled by the smaller of the width and height
 * ratios to 1280x720, and a loading dialog with its text appears after a short looper run. The
 * back key does not dismiss the screen, and both dialogs close once the background load is
 * reported while the activity keeps running. The second test checks that the default uncaught
 * exception handler is a CrashHandler that writes one report file containing the exception.
 */
package com.lanveria.engineynzhaotongqp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanveria.app.AppStartDialog;
import com.lanveria.app.debug.CrashHandler;
import com.lanveria.widget.LoadingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class GameTest {

    /**
     * Returns the first shown dialog of the given type that is still showing, or null if there is
     * none.
     */
    private static Dialog shown(Class<?> type) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog) && dialog.isShowing()) {
                return dialog;
            }
        }
        return null;
    }

    /** Runs the main looper until the engine stand-in's background load has been reported. */
    private static void waitForLuaLoaded() throws InterruptedException {
        // Tries up to 100 times. Each pass sleeps 20 ms for the background thread, then advances
        // the main looper by 50 ms so that posted work runs, and the loop stops as soon as the
        // start dialog is gone.
        for (int i = 0; i < 100 && shown(AppStartDialog.class) != null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void startScreen_sizesImages_showsLoading_andClosesOnlyWhenLuaLoaded() throws Exception {
        Game game = Robolectric.setupActivity(Game.class);
        AppStartDialog start = (AppStartDialog) shown(AppStartDialog.class);
        assertTrue(start.isShowing());

        ImageView picture = (ImageView) start.findViewById(R.id.imageviewpicture);
        ImageView title = (ImageView) start.findViewById(R.id.tittle);
        assertEquals(View.VISIBLE, picture.getVisibility());
        int bitmapWidth = ((BitmapDrawable) title.getBackground()).getBitmap().getWidth();
        // At mdpi, 1280dp by 720dp is 1280 by 720 pixels, so both ratios are 1 and the expected
        // width equals the bitmap width.
        float scale = Math.min(game.getResources().getDisplayMetrics().widthPixels / 1280f,
                game.getResources().getDisplayMetrics().heightPixels / 720f);
        assertEquals((int) (bitmapWidth * scale), title.getLayoutParams().width);

        // The loading dialog is expected once the main looper has run for 10 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        LoadingDialog loading = (LoadingDialog) shown(LoadingDialog.class);
        assertEquals("游戏玩命加载中，请稍等片刻~",
                ((TextView) loading.findViewById(R.id.loading_text)).getText().toString());

        // The back key does not close the start screen.
        start.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        start.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(start.isShowing());

        waitForLuaLoaded();
        assertFalse(start.isShowing());
        assertFalse(loading.isShowing());
        assertFalse(game.isFinishing());
    }

    @Test
    public void debuggableBuild_crashWritesReport() throws Exception {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashHandler);

        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

        File[] reports = RuntimeEnvironment.getApplication().getFilesDir().listFiles();
        // Expects the crash to leave exactly one file, so the files directory has to hold nothing
        // else beforehand.
        assertEquals(1, reports.length);
        String report = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(report.contains("IllegalStateException: boom"));
    }
}
