/*
 * Drives LauncherActivity under Robolectric through each of its start-up paths and checks what
 * each path leaves behind. The possible results are the "checked_" flag in the "PrivacyConfig"
 * preferences, a RECORD_AUDIO request with code 1307, a started Game activity, or a killed
 * process. privacy() reads the same preferences the activity writes, so a test that stores a value
 * before building the activity chooses the later-start path. The started Intents are taken from
 * the shadow in the order they were queued, so each test reads them in that order.
 */
package com.lanveria.engineynzhaotongqp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import com.lanveria.app.PrivacyDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /**
     * Uses the same file name and private mode as the activity. A value written here with commit()
     * is already on disk when an activity built afterwards reads it.
     */
    private static SharedPreferences privacy() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("PrivacyConfig", Application.MODE_PRIVATE);
    }

    /**
     * getNextStartedActivity pops the oldest Intent not yet read, so any Intent queued earlier,
     * such as the permission screen, must be taken first or this compares the wrong one.
     * isFinishing shows the launcher closed itself after handing over to Game.
     */
    private static void assertGameStarted(LauncherActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Game.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstStart_agreeing_storesItAndAsksPermissionThenStartsGame() {
        // No "checked_" value is stored yet, so setup's create/start/resume is expected to leave
        // the privacy dialog as the latest dialog shown.
        LauncherActivity activity = Robolectric.setupActivity(LauncherActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PrivacyDialog);
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.privacy_agree).performClick();

        assertFalse(dialog.isShowing());
        assertTrue(privacy().getBoolean("checked_", false));
        // Robolectric records each requestPermissions call, so the code and the permissions asked
        // for can be read back here.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1307, request.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        // Robolectric's requestPermissions also starts the system permission activity. Popping
        // that Intent here clears it from the queue, so assertGameStarted then sees the Game
        // Intent.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(activity).getNextStartedActivity().getAction());

        // Result 0 is PackageManager.PERMISSION_GRANTED, handed to the activity directly as the
        // user's answer.
        activity.onRequestPermissionsResult(1307, request.requestedPermissions, new int[]{0});
        assertGameStarted(activity);
    }

    @Test
    public void firstStart_declining_storesRefusalAndEndsProcess() {
        // Storing true first means setup does not open the dialog by itself, so the test opens it
        // explicitly. The final check reads with a default of true, so it passes only if declining
        // actually stored false.
        privacy().edit().putBoolean("checked_", true).commit();
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class);
        LauncherActivity activity = controller.get();
        controller.setup();
        activity.showPrivacyDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The decline path is expected to reach System.exit. A SecurityManager whose checkExit
        // throws turns that call into a catchable exception carrying the status, so the JVM
        // running the tests keeps going. checkPermission is left empty so that installing this
        // manager does not block anything else.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            dialog.findViewById(R.id.privacy_disagree).performClick();
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // Restored in finally so later tests run without the throwing manager, even when an
            // assertion fails.
            System.setSecurityManager(previous);
        }
        assertFalse(dialog.isShowing());
        assertFalse(privacy().getBoolean("checked_", true));
        // ShadowProcess records killProcess calls instead of ending the JVM, so this shows the app
        // asked to kill its own process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void laterStart_skipsDialog_andStartsGameAtOnceWhenGranted() {
        // The agreement is already stored and the permission already granted, so the activity
        // should neither show a dialog nor request anything before starting Game.
        privacy().edit().putBoolean("checked_", true).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

        LauncherActivity activity = Robolectric.setupActivity(LauncherActivity.class);

        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertGameStarted(activity);
    }

    @Test
    public void dontKeepActivities_warns_cancelAsksPermission_settingsOpensDeveloperSettings() {
        // ALWAYS_FINISH_ACTIVITIES at 1 is the "Don't keep activities" developer option. With it
        // set, the launcher is expected to warn before it asks for any permission.
        privacy().edit().putBoolean("checked_", true).commit();
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Global.ALWAYS_FINISH_ACTIVITIES, 1);

        LauncherActivity activity = Robolectric.setupActivity(LauncherActivity.class);
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button click posts the dismissal and its listener to the main looper. Idling runs
        // them before the started Intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.settings.APPLICATION_DEVELOPMENT_SETTINGS",
                shadowOf(activity).getNextStartedActivity().getAction());

        // A second launcher shows a fresh warning, because the positive button closed the first
        // one. Its negative button dismisses the warning and goes on to the permission request
        // with the same code 1307.
        activity = Robolectric.setupActivity(LauncherActivity.class);
        warning = (AlertDialog) ShadowDialog.getLatestDialog();
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(warning.isShowing());
        assertEquals(1307, shadowOf(activity).getLastRequestedPermission().requestCode);
    }
}
