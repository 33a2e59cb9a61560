/*
 * Each test drives an app with the main looper paused and moves it on with idle, which runs tasks
 * due within a given span of looper time. Between steps, show draws the activity window, overlays
 * every dialog still showing and prints the view tree through print. game goes from the privacy
 * dialog through the permission grant to the activity the launcher started. demo points
 * Constants.sDispatchUrl at a local VoiceServer, then logs in and out, recording handler messages
 * to know when the room is joined.
 */
package run;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanveria.engineynzhaotongqp.main.LauncherActivity;
import com.lanveria.engineynzhaotongqp.main.R;
import com.lanveria.videodemo.server.VoiceServer;
import com.lanveria.videodemo.utils.Constants;
import com.lanveria.videosdk.LanveriaVoice;
import com.lanveria.videosdk.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts each program under Robolectric from its start, prints what its screen shows and saves a
 * PNG screenshot to target/screens. Not part of `mvn test`: run it with
 * `mvn test -Dtest=Start#game` or `mvn test -Dtest=Start#demo`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class Start {

    @Test
    public void game() throws Exception {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        show("1-launcher", launcher);
        System.out.println("> tapping 同意 (agree)");
        ShadowDialog.getLatestDialog().findViewById(R.id.privacy_agree).performClick();
        idle(0);
        System.out.println("> permission asked with request code "
                + shadowOf(launcher).getLastRequestedPermission().requestCode + "; granting it");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A grant result of 0 is PackageManager.PERMISSION_GRANTED, so the launcher sees the
        // permission as granted.
        launcher.onRequestPermissionsResult(1307, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{0});
        Intent next;
        // Started intents with no component, such as implicit ones, are skipped until the
        // launcher's explicit start of the next activity turns up.
        do {
            next = shadowOf(launcher).getNextStartedActivity();
        } while (next.getComponent() == null);
        // The activity is built from the intent's class name, so whichever class the launcher
        // picks is the one started, with that same intent.
        Activity game = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        idle(10);
        show("2-start-screen", game);
        // Up to 100 rounds of 20 ms real sleep and 50 ms looper time, so at most about 2 s of real
        // time and 5 s of looper time, for every shown dialog to close.
        for (int i = 0; i < 100 && visibleDialogs() > 0; i++) {
            Thread.sleep(20);
            idle(50);
        }
        System.out.println("> the engine stand-in reported the Lua scripts loaded");
        show("3-game", game);
    }

    /** Room type from -Droomtype (default 1, single audio; 3 is a multi-audio room). */
    @Test
    public void demo() throws Exception {
        String roomType = System.getProperty("roomtype", "1");
        final MainActivity demo = Robolectric.setupActivity(MainActivity.class);
        VoiceServer server = new VoiceServer("127.0.0.2", demo.AppID);
        server.start();
        Constants.sDispatchUrl = server.getDispatchUrl();
        show("demo-1-start", demo);
        final Handler screen = demo.mHandler;
        final List<Integer> got = new CopyOnWriteArrayList<>();
        // The wrapper records each msg.what and then hands the message to the original handler, so
        // the screen still updates; it must be in place before Login so join messages are seen.
        demo.mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                got.add(msg.what);
                screen.handleMessage(msg);
                System.out.println("> handler message " + msg.what + (msg.obj != null ? " obj=" + msg.obj : "")
                        + (msg.what == 1 ? ": recording started" : msg.what == 53 ? ": LocalVideoView added" : ""));
            }
        };
        System.out.println("> typing user id 11, room type " + roomType + ", frame type 1, frame rate 15; tapping Login");
        demo.edit_uid.setText("11");
        demo.roomtype.setText(roomType);
        demo.frametype.setText("1");
        demo.framevalue.setText("15");
        demo.btn_login.performClick();
        // Room types 3 and 4 wait for message 54, the rest for 86; e.g. room type "1" waits for
        // 86.
        int joined = "3".equals(roomType) || "4".equals(roomType) ? 54 : 86;
        // Up to 500 rounds of 10 ms real sleep plus 50 ms looper time; if the message never comes
        // the test goes on and the printed list shows what did arrive.
        for (int i = 0; i < 500 && !got.contains(joined); i++) {
            Thread.sleep(10);
            idle(50);
        }
        System.out.println("> joined room " + demo.RoomID + ": messages " + got + "; layout_video holds "
                + demo.mLayoutVideo.getChildCount() + " view(s)");
        show("demo-2-joined", demo);
        System.out.println("> tapping Logout");
        demo.btn_logout.performClick();
        idle(10);
        System.out.println("> layout_video holds " + demo.mLayoutVideo.getChildCount() + " view(s)");
        show("demo-3-logged-out", demo);
        // Tears down the SDK singleton and the server so nothing keeps running after the test.
        LanveriaVoice.getInstance().Destory();
        server.close();
    }

    private static void idle(long millis) {
        // With 0 ms only tasks already due run; a larger span also runs delayed posts whose time
        // falls inside it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static int visibleDialogs() {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            count += dialog.isShowing() ? 1 : 0;
        }
        return count;
    }

    private static void show(String name, Activity activity) throws Exception {
        System.out.println("=== screen " + name + ": " + activity.getClass().getName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out: Bitmap.createBitmap throws on a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        print(root, "  ");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) {
                continue;
            }
            View view = dialog.getWindow().getDecorView();
            System.out.println("  dialog " + dialog.getClass().getName());
            print(view, "    ");
            // save and restore keep each dialog's translation from shifting the next one.
            canvas.save();
            // Centres the dialog on the screenshot; e.g. on a 1280x720 bitmap a 600x400 dialog is
            // moved by (340, 160).
            canvas.translate((bitmap.getWidth() - view.getWidth()) / 2f, (bitmap.getHeight() - view.getHeight()) / 2f);
            view.draw(canvas);
            canvas.restore();
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("  screenshot: " + file.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // A view that is INVISIBLE or GONE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without a positive id, such as View.NO_ID (-1), get an empty name, since resource
        // lookup needs a real id.
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + " \"" + ((TextView) view).getText() + "\"");
        } else if (view instanceof ImageView) {
            System.out.println(indent + "ImageView " + name + " " + view.getWidth() + "x" + view.getHeight());
        } else if (!(view instanceof ViewGroup) && view.getWidth() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + name);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children keep the parent's indent, so the printed tree is flat and groups
                // themselves print no line.
                print(group.getChildAt(i), indent);
            }
        }
    }
}
