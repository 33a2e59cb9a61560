/*
 * Robolectric tests for PushConnection against a PushServer started on port 0, using the port that
 * start returns. Each test begins with a 60-second heartbeat and a zero message count. Some tests
 * drive the connection's heartbeat filter directly through a DummySession, feeding it idle events
 * and heartbeat answers to check how the request interval climbs, settles and falls back. The push
 * test sends messages through the server and checks the posted notifications, the badge broadcasts
 * and the click service. tearDown closes the connection and stops the server, so every test gets a
 * fresh pair.
 */
package com.lanveria.android.push.mina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lanveria.android.push.R;
import com.lanveria.android.push.bean.LanveriaPushMessage;
import com.lanveria.android.push.main.LanveriaNotificationClickService;
import com.lanveria.android.push.server.PushServer;
import com.lanveria.android.push.utils.BadgeHelper;
import com.lanveria.android.push.utils.Constants;
import com.lanveria.android.push.utils.NotificationHelper;
import com.lanveria.android.push.utils.SharePreferences;

import org.apache.mina.core.filterchain.IoFilter.NextFilter;
import org.apache.mina.core.session.DummySession;
import org.apache.mina.core.session.IdleStatus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushConnectionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PushServer server;
    private int port;
    private PushConnection conn;
    private DummySession line;
    private NextFilter next;

    @Before
    public void setUp() throws Exception {
        // Resets shared static state that the expected numbers rely on: a starting interval of 60
        // and a notification count of 0.
        Constants.heart = 60;
        NotificationHelper.MESSAGE_COUNT = 0;
        server = new PushServer();
        port = server.start(0);
        connect();
    }

    @After
    public void tearDown() {
        conn.close();
        server.stop();
    }

    /**
     * Also called again in the middle of a test to simulate a restart that reads back the saved
     * interval.
     */
    private void connect() throws Exception {
        conn = new PushConnection(app);
        conn.connect("127.0.0.1", port);
        // A line that loses every request: the filter's timeouts are driven on it.
        line = new DummySession();
        line.getFilterChain().addLast("heartbeat", conn.filter);
        // next is the filter that follows the heartbeat filter in the dummy chain, passed to each
        // call as the filter would receive it.
        next = line.getFilterChain().getNextFilter(conn.filter);
    }

    /**
     * Feeds the filter the given number of heartbeat answers and returns the interval it ends on.
     */
    private int answer(int times) throws Exception {
        for (int i = 0; i < times; i++) {
            conn.filter.messageReceived(next, line, PushConnection.HEARTBEAT_RESPONSE);
        }
        return conn.filter.getRequestInterval();
    }

    /**
     * Each round is two reader-idle events, the first sending a request and the second finding it
     * unanswered. Returns the interval afterwards.
     */
    private int timeout(int times) throws Exception {
        for (int i = 0; i < times; i++) {
            conn.filter.sessionIdle(next, line, IdleStatus.READER_IDLE); // request sent
            conn.filter.sessionIdle(next, line, IdleStatus.READER_IDLE); // no answer in time
        }
        return conn.filter.getRequestInterval();
    }

    /**
     * Checks up to 250 times at 20 ms intervals, roughly five seconds, then asserts, so a
     * condition that never becomes true fails the test.
     */
    private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 250 && !done.call(); i++) {
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    @Test
    public void answeredHeartbeatsRaiseIntervalToAStableValueKeptForNextStart() throws Exception {
        assertEquals(60, conn.filter.getRequestInterval());
        assertEquals(60, conn.session.getConfig().getReaderIdleTime());
        // One real round trip: the filter's request, the server's answer.
        conn.filter.sessionIdle(conn.session.getFilterChain().getNextFilter(conn.filter),
                conn.session, IdleStatus.READER_IDLE);
        waitFor(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return conn.filter.getRequestInterval() == 120;
            }
        });
        // Each answer halves the gap to 180: 120 to 150, 150 to 165, then 165 to 172 because 15 /
        // 2 is 7.
        assertEquals(150, answer(1));
        assertEquals(165, answer(1));
        assertEquals(172, answer(1));
        // (180 - 172) < 10: stable at 172, used 10 s early.
        assertEquals(162, answer(1));
        // The stable value is stored under the package name, which is how the reconnect below
        // starts at 172.
        assertEquals(172, SharePreferences.getInt(app, app.getPackageName(), 0));

        conn.close();
        connect();
        assertEquals(172, conn.filter.getRequestInterval());
    }

    @Test
    public void onlyTimeoutsPastTheFailLimitLowerTheInterval() throws Exception {
        // One answer takes the interval from 60 to 120.
        assertEquals(120, answer(1));
        // Five unanswered rounds are not past the fail limit, so the interval stays where it is.
        assertEquals(120, timeout(5));
        assertEquals(90, timeout(1));    // (60 + 120) / 2
        assertEquals(90, line.getConfig().getReaderIdleTime());
        // (60 + 90) / 2 = 75.
        assertEquals(75, timeout(1));
        // (75 + 90) / 2 = 82 with integer division.
        assertEquals(82, answer(1));     // and an answer starts the count again
        assertEquals(82, timeout(5));
    }

    @Test
    public void stableIntervalStepsThroughHistoryOnTimeoutsAndSearchesAgainAbove() throws Exception {
        // Five answers climb 120, 150, 165 and 172; 172 becomes stable and is reported 10 seconds
        // early as 162.
        assertEquals(162, answer(5));   // stable at 172; 60, 120, 150, 165 were answered
        assertEquals(162, timeout(5));
        assertEquals(155, timeout(1));  // 172 failed: next lower answered value 165
        assertEquals(140, timeout(1));  // then 150
        // 10 answers while stable: nothing above 150 left in the history, so halve again.
        assertEquals(140, answer(9));
        // The tenth answer searches upward again: (150 + 180) / 2 = 165.
        assertEquals(165, answer(1));
    }

    @Test
    public void textPushIsPostedWithIconTitleAndBadgeOtherTypesOnlyLogged() throws Exception {
        // Repeats the first push until it returns non-zero, so the later pushes are sent only
        // after that.
        while (server.push(7, 2, "Sale", "not text") == 0) {
            Thread.sleep(10);
        }
        server.push(8, 1, "Hello", "You have a gift");
        server.push(9, 1, "Later", "Another");
        final ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        waitFor(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return nm.size() == 2;
            }
        });
        // Message 7 has type 2 rather than the text type 1, so nothing is posted for it.
        assertNull(nm.getNotification(7));
        // Notifications are looked up by message id.
        Notification n = nm.getNotification(8);
        assertEquals("Hello", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("You have a gift", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.lanveria_push_default_ic_launcher, n.getSmallIcon().getResId());
        // Two text pushes arrived, so both the count and the badge read 2.
        assertEquals(2, NotificationHelper.MESSAGE_COUNT);
        assertEquals(2, lastBadge().getIntExtra("badge_count", -1));

        // The tap on the older one: its intent carries its own message and starts the click service.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(8, ((LanveriaPushMessage) tap.getSerializableExtra(NotificationHelper.NOTIFICATION_MESSAGE)).getMsgid());
        // Starting the service with the tapped intent should open the launcher activity, reset the
        // count and badge to 0 and stop the service itself.
        LanveriaNotificationClickService service = Robolectric.buildService(LanveriaNotificationClickService.class, tap)
                .create().startCommand(0, 1).get();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.lanveria.engineynzhaotongqp.main.LauncherActivity", started.getComponent().getClassName());
        assertEquals(0, NotificationHelper.MESSAGE_COUNT);
        assertEquals(0, lastBadge().getIntExtra("badge_count", -1));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /**
     * Returns the latest broadcast, after checking that it is a badge update.
     */
    private Intent lastBadge() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(BadgeHelper.ACTION_BADGE_COUNT_UPDATE, last.getAction());
        return last;
    }
}
