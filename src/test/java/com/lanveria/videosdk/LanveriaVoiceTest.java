/*
 * Runs the voice room SDK end to end against a local VoiceServer on 127.0.0.2. Each test joins
 * through LanveriaVoice.getInstance with the demo MainActivity and a handler on the main looper,
 * then waits for the numbered messages the SDK posts to it. The handler copies each message into
 * msgs before passing it to the demo screen's own handler. Tests can therefore assert on what
 * arrived and also rely on the screen reacting, for instance by starting to record. Outgoing
 * traffic is checked through the server's received list and packet counters, and sound goes
 * through Robolectric's AudioRecord and AudioTrack shadows. setUp points Constants.sDispatchUrl at
 * the server, and tearDown destroys the SDK instance and closes the server so each test starts
 * anew.
 */
package com.lanveria.videosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;

import com.example.tutorial.VideoProto;
import com.google.protobuf.ByteString;
import com.sun.net.httpserver.HttpServer;
import com.lanveria.videodemo.data.AudioService;
import com.lanveria.videodemo.data.VideoService;
import com.lanveria.videodemo.data.VideoUDP;
import com.lanveria.videodemo.server.VoiceServer;
import com.lanveria.videodemo.utils.ApiUtils;
import com.lanveria.videodemo.utils.CacheRef;
import com.lanveria.videodemo.utils.Constants;
import com.lanveria.videodemo.utils.LocalVideoView;
import com.lanveria.videodemo.utils.ProtoBufParser;
import com.lanveria.videodemo.utils.VideoView1;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import h264.com.H264Android;
import h264.com.VideoManager1;

/** The voice room jobs, each run against the voice server stand-in on 127.0.0.2. */
@RunWith(RobolectricTestRunner.class)
public class LanveriaVoiceTest {
    private static final int APP = 1; // the demo screen's app id
    /**
     * Sent both as relayed video from other users and as the encoder's output. The decoder
     * counters in H264Android.frames rise for it.
     */
    private static final byte[] NAL = {0, 0, 0, 1, 0x65, 9, 8, 7};

    private VoiceServer server;
    private MainActivity demo;
    /**
     * A copy-on-write list, so msg() can iterate it while messages are still being added or the
     * list is cleared mid-test.
     */
    private final List<Message> msgs = new CopyOnWriteArrayList<>();
    private Handler app;

    @Before
    public void setUp() throws Exception {
        // The server accepts app id APP only; a join with APP + 1 is refused.
        server = new VoiceServer("127.0.0.2", APP);
        server.start();
        // The SDK fetches the control address from this URL before it connects. The refused-login
        // test shows that a bad port in the answer fails the join.
        Constants.sDispatchUrl = server.getDispatchUrl();
        // Playback starts off; tests turn it on directly or through setAudioControlInfo(true).
        Constants.isCanPlayAudio = false;
        demo = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the app's handler: records each message, then lets the demo screen act on it
        app = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                // Message.obtain(m) makes a copy, because the original is recycled after dispatch
                // and its fields would then read as cleared.
                msgs.add(Message.obtain(m));
                // The demo screen handles each message as it would in the app. For instance,
                // message 1 makes it start recording.
                demo.mHandler.handleMessage(m);
            }
        };
    }

    @After
    public void tearDown() {
        // The no-argument getInstance returns null when no room was joined, as the demo login test
        // checks. Destory runs only on an instance that exists.
        if (LanveriaVoice.getInstance() != null) {
            LanveriaVoice.getInstance().Destory();
        }
        server.close();
        // The AudioRecord source is static, so it is cleared to keep one test's tone from feeding
        // the next.
        ShadowAudioRecord.clearSource();
    }

    /**
     * Only uid, room type, video, Bluetooth and app id vary. Room 100 and the other arguments stay
     * fixed.
     */
    private LanveriaVoice join(int uid, int roomType, boolean video, boolean blue, int appId) {
        return LanveriaVoice.getInstance(demo, appId, uid, 100, roomType, 1, true, 2, blue, true, video, 1, app);
    }

    /**
     * Returns the first message with that what, in arrival order, or null if none has arrived.
     */
    private Message msg(int what) {
        for (Message m : msgs) {
            if (m.what == what) {
                return m;
            }
        }
        return null;
    }

    private void waitUntil(BooleanSupplier done) throws InterruptedException {
        // A 15 s real-time limit. Each round advances the main looper 50 ms, so posted and delayed
        // messages run, then sleeps 10 ms so SDK threads can progress.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /**
     * Waits until every listed what has arrived at least once, in any order; order is checked
     * separately where it matters.
     */
    private void waitFor(int... whats) throws InterruptedException {
        waitUntil(() -> {
            for (int w : whats) {
                if (msg(w) == null) {
                    return false;
                }
            }
            return true;
        });
    }

    private List<String> received() {
        List<String> names = new ArrayList<>();
        // Server threads keep adding to received, so a copy is read. Each entry reads like
        // "11:LoginVideoRoomRequest".
        for (VideoProto.VideoMessage m : new ArrayList<>(server.received)) {
            names.add(m.getMessageHead().getUserId() + ":" + m.getMessageHead().getMessageBodyName());
        }
        return names;
    }

    /** One video datagram as the server relays it: length (counting itself), then the message. */
    static byte[] videoDatagram(int uid, byte[] data) {
        byte[] body = VideoProto.VideoMessage.newBuilder()
                .setMessageHead(VideoProto.MessageHead.newBuilder().setUserId(uid).setMessageBodyName("PublishVideoRequest"))
                .setMessageBody(VideoProto.PublishVideoRequest.newBuilder().setVideoData(ByteString.copyFrom(data))
                        .setVideoDescript(VideoProto.VideoDescript.newBuilder().setFrameVideoValue(15)
                                .setFrameVideoType(VideoProto.FrameVideoType.FRAME_320)).build().toByteString())
                .build().toByteArray();
        // The prefix counts the whole datagram, so a 30-byte message goes out as 34 bytes. The
        // frame value 15 and FRAME_320 set above reach CacheRef and the decoder size in the slot
        // test.
        byte[] out = new byte[body.length + 4];
        System.arraycopy(ProtoBufParser.intToBytes2(out.length), 0, out, 0, 4);
        System.arraycopy(body, 0, out, 4, body.length);
        return out;
    }

    @Test
    public void joinSingleAudioRoomGives52Then86() throws Exception {
        join(11, 1, false, false, APP);
        waitFor(52, 86);
        // 52 must arrive before 86, not merely both.
        assertTrue(msgs.indexOf(msg(52)) < msgs.indexOf(msg(86)));
        assertEquals(1, msg(86).obj); // the server's value for the app: members in the room
        assertEquals("11:LoginVideoRoomRequest", received().get(0));
        // Room type 1 is stored as S_AUDIO_N_VIDEO_ROOM.
        assertEquals(VideoProto.RoomType.S_AUDIO_N_VIDEO_ROOM, CacheRef.getInstance().getRoomType());
        assertNotNull(AudioService.getInstance());
    }

    @Test
    public void joinMultiAudioRoomGives54() throws Exception {
        // Room type 3 gives message 54 instead of 52 and sets Constants.loginRoom.
        join(12, 3, false, false, APP);
        waitFor(54);
        assertTrue(Constants.loginRoom);
        assertNull(msg(52));
    }

    @Test
    public void refusedLoginGives64AndABadDispatchAnswerGives84() throws Exception {
        // The app id does not match the server's, so login is refused with 64 and no AudioService
        // is created.
        join(13, 1, false, false, APP + 1);
        waitFor(64);
        assertNull(msg(52));
        assertNull(AudioService.getInstance());

        // a dispatch answer whose port is not a number is a failed fetch
        HttpServer dispatch = HttpServer.create(new InetSocketAddress("127.0.0.2", 0), 0);
        dispatch.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 11);
            exchange.getResponseBody().write("127.0.0.2:x".getBytes());
            exchange.close();
        });
        dispatch.start();
        try {
            // Port 0 was given at create, so the port the OS chose is read back from the server
            // here.
            Constants.sDispatchUrl = "http://127.0.0.2:" + dispatch.getAddress().getPort() + "/";
            join(13, 1, false, false, APP);
            waitFor(84);
        } finally {
            dispatch.stop(0);
        }
    }

    @Test
    public void zeroUserOrRoomStartsNothing() throws Exception {
        // Uid 0 in the first call and room 0 in the second. The 500 ms wait gives any thread that
        // did start time to connect or post a message.
        LanveriaVoice.getInstance(demo, APP, 0, 100, 1, 1, true, 2, false, true, false, 1, app);
        LanveriaVoice.getInstance(demo, APP, 14, 0, 1, 1, true, 2, false, true, false, 1, app);
        long end = System.currentTimeMillis() + 500;
        waitUntil(() -> System.currentTimeMillis() > end);
        // connections counts the control connections the server accepted.
        assertEquals(0, server.connections.get());
        assertTrue(msgs.isEmpty());
    }

    @Test
    public void micAndAudioControlNoticesComeBack() throws Exception {
        LanveriaVoice voice = join(15, 1, false, false, APP);
        waitFor(52);
        ApiUtils.applyMicroPhone(15, 3, "ann");
        waitFor(97);
        // Message 97 carries the uid in arg1, the value 3 given to applyMicroPhone in arg2, and
        // true in obj. Abandoning the microphone gives 98 with obj false.
        assertEquals(15, msg(97).arg1);
        assertEquals(3, msg(97).arg2);
        assertEquals(true, msg(97).obj);
        ApiUtils.abandonMicroPhone(15, 3, "ann");
        waitFor(98);
        assertEquals(3, msg(98).arg2);
        assertEquals(false, msg(98).obj);
        // Cleared so the 98 found next is the one from setAudioControlInfo, not the earlier one.
        msgs.clear();
        voice.setAudioControlInfo(true);
        waitFor(98);
        assertEquals(15, msg(98).arg1);
        assertEquals(true, msg(98).obj);
        assertTrue(Constants.isCanPlayAudio);
        ApiUtils.switchAudioVideo(15, 4);
        waitUntil(() -> received().contains("15:MediaControlRequest"));

        ConnectivityManager cm = (ConnectivityManager) demo.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, setAudioControlInfo(false) posts 104 and sends nothing, so the
        // server's count is unchanged.
        shadowOf(cm).setActiveNetworkInfo(null);
        int before = server.received.size();
        voice.setAudioControlInfo(false);
        waitFor(104);
        assertEquals(before, server.received.size());
    }

    /** Feeds the microphone a 440 Hz tone while on holds, silence otherwise. */
    private static void tone(BooleanSupplier on) {
        // With an 8000 Hz rate, t counts samples across reads so the sine's phase carries on
        // between buffers. The amplitude of 8000 stays well inside the short range.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int t;

            @Override
            public int readInShortArray(short[] buf, int off, int n, boolean blocking) {
                for (int i = 0; i < n; i++, t++) {
                    buf[off + i] = !on.getAsBoolean() ? 0 : (short) (8000 * Math.sin(t * 2 * Math.PI * 440 / 8000));
                }
                return n;
            }
        });
    }

    /** Counts the AudioTrack writes that hold a sample other than zero. */
    private static ShadowAudioTrack.OnAudioDataWrittenListener countLoud(AtomicInteger loud) {
        // Counts at most once per write, returning at the first non-zero byte.
        ShadowAudioTrack.OnAudioDataWrittenListener played = (track, data, format) -> {
            for (byte b : data) {
                if (b != 0) {
                    loud.incrementAndGet();
                    return;
                }
            }
        };
        // The listener registry is static, so each caller removes its listener in finally.
        ShadowAudioTrack.addAudioDataListener(played);
        return played;
    }

    private void sco(int state) {
        // The SCO state broadcast the SDK listens for. Idling the main looper runs its receiver
        // before this returns.
        demo.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ownAudioGoesOutAndComesBackPlayed() throws Exception {
        tone(() -> true);
        AtomicInteger loud = new AtomicInteger();
        ShadowAudioTrack.OnAudioDataWrittenListener played = countLoud(loud);
        try {
            LanveriaVoice voice = join(16, 1, false, false, APP);
            waitFor(52, 1); // 1: the demo screen starts recording
            // nothing goes out until the server lets this user speak
            voice.setAudioControlInfo(true);
            // Waits until the server has counted more than 5 audio packets and playback has
            // written sound.
            waitUntil(() -> server.audioPackets.get() > 5 && loud.get() > 0);
            assertEquals(16, Constants.iSpeakingUID);
            assertTrue(Constants.audio_play_time_stamp > 0);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(played);
        }
    }

    @Test
    public void bluetoothRecordingStartsWhenScoConnects() throws Exception {
        // With Bluetooth on, recording starts but nothing goes out until SCO connects. Message 66
        // then follows and audio packets arrive.
        join(17, 1, false, true, APP);
        waitFor(52, 1);
        assertEquals(0, server.audioPackets.get());
        sco(AudioManager.SCO_AUDIO_STATE_CONNECTED);
        waitFor(66);
        waitUntil(() -> server.audioPackets.get() > 0);
    }

    @Test
    public void voiceCapturedInOtherRoomTypesIsSentAndPlayedBack() throws Exception {
        // a tone, but only once the room is of the other type: what went out before is silence
        VideoProto.RoomType other = VideoProto.RoomType.M_AUDIO_N_VIDEO_ROOM;
        tone(() -> CacheRef.getInstance().getRoomType() == other);
        AtomicInteger loud = new AtomicInteger();
        ShadowAudioTrack.OnAudioDataWrittenListener played = countLoud(loud);
        try {
            // Runs once with the plain microphone and once with Bluetooth, using different uids.
            // Each round destroys its instance so the next join starts anew.
            for (boolean blue : new boolean[]{false, true}) {
                msgs.clear();
                LanveriaVoice voice = join(blue ? 42 : 41, 1, false, blue, APP);
                waitFor(52, 1);
                Constants.isCanPlayAudio = true;
                // The room type is switched only after the join, so the tone, and with it the loud
                // playback, starts from here.
                CacheRef.getInstance().setRoomType(other);
                if (blue) {
                    sco(AudioManager.SCO_AUDIO_STATE_CONNECTED);
                }
                // Reset so only sound played after the switch counts.
                loud.set(0);
                waitUntil(() -> loud.get() > 3);
                voice.Destory();
            }
        } finally {
            ShadowAudioTrack.removeAudioDataListener(played);
        }
    }

    @Test
    public void scoWaitKeepsTheMainThreadFreeAndEndsWithRelease() throws Exception {
        LanveriaVoice voice = join(43, 1, false, true, APP);
        waitFor(52, 1);
        long start = System.nanoTime();
        // Four DISCONNECTED broadcasts must together take under 2 s.
        for (int i = 0; i < 4; i++) {
            sco(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
        }
        // each broadcast used to hold the main thread for 500 ms
        assertTrue(System.nanoTime() - start < 2_000_000_000L);
        // Exactly one SCO receiver stays registered after the repeated broadcasts, and SDKlogout
        // unregisters it.
        assertEquals(1, scoReceivers());
        voice.SDKlogout();
        assertEquals(0, scoReceivers());
    }

    /**
     * Counts the application's receivers whose filter includes the SCO state action.
     */
    private long scoReceivers() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.getIntentFilter().hasAction(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED)).count();
    }

    @Test
    public void othersVideoTakesNextSlotsAndReachesDecoders() throws Exception {
        join(18, 1, true, false, APP);
        waitFor(52, 53);
        VideoUDP udp = VideoUDP.getInstance();
        byte[] a = videoDatagram(21, NAL);
        byte[] b = videoDatagram(22, NAL);
        // a datagram shorter than its length prefix says is dropped
        udp.CheckVideoData(java.util.Arrays.copyOf(a, a.length - 1));
        assertNull(VideoManager1.getInstance());
        H264Android h264 = H264Android.getInstance();
        int f1 = h264.frames[1];
        int f2 = h264.frames[2];
        // Both datagrams are resent each round, since early ones may arrive before the decoders
        // are ready. The wait ends when messages 8 and 18 were posted and both decoder slots
        // counted a new frame.
        waitUntil(() -> {
            udp.CheckVideoData(a);
            udp.CheckVideoData(b);
            return msg(8) != null && msg(18) != null && h264.frames[1] > f1 && h264.frames[2] > f2;
        });
        // The two senders, uids 21 and 22, get the views tagged 1 and 2.
        assertTrue(demo.mLayoutVideo.findViewWithTag(1) instanceof VideoView1);
        assertTrue(demo.mLayoutVideo.findViewWithTag(2) instanceof VideoView1);
        assertEquals(1, CacheRef.getInstance().mFrameType1);
        assertEquals(15, CacheRef.getInstance().mFrameValue1);
        // a 320x240 stream at orientation 2 (wide)
        assertEquals(320, h264.width[1]);
        assertEquals(240, h264.height[1]);
    }

    @Test
    public void ownVideoIsEncodedAndSent() throws Exception {
        // the encoder stand-in of the host: every input becomes one H.264 NAL unit
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(200000, 200000, (in, out) -> {
            out.put(NAL);
            in.position(in.limit());
        }));
        join(19, 1, true, false, APP);
        waitFor(52, 53);
        // The first child is the local preview.
        LocalVideoView view = (LocalVideoView) demo.mLayoutVideo.getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // The fake holder does not create a surface by itself, so its callbacks are invoked here.
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            cb.surfaceCreated(holder);
        }
        waitUntil(() -> {
            // 320 * 240 * 3 / 2 = 115200 bytes, one 320x240 YUV 4:2:0 preview frame. It is fed
            // repeatedly until the server counts a video packet.
            view.onPreviewFrame(new byte[320 * 240 * 3 / 2], null);
            return server.videoPackets.get() > 0;
        });
        ShadowMediaCodec.clearCodecs();
    }

    @Test
    public void droppedControlConnectionReconnects() throws Exception {
        join(20, 1, true, false, APP);
        waitFor(52);
        msgs.clear();
        // The server drops the control connection. The client reconnects and logs in again,
        // posting 52 once more.
        server.dropConnections();
        waitFor(52);
        assertEquals(2, server.connections.get());
        assertEquals(2, java.util.Collections.frequency(received(), "20:LoginVideoRoomRequest"));
        assertFalse(Constants.isOnRecontentAccess);

        // a reconnect that fails is tried again once the server listens again on its port
        msgs.clear();
        // The server stays closed for about 3 s and then listens again on the same port, which the
        // client's retries reach.
        server.close();
        long end = System.currentTimeMillis() + 3000;
        waitUntil(() -> System.currentTimeMillis() > end);
        server.start();
        waitFor(52);
        assertEquals(3, server.connections.get());
        // the logins after the drops keep the one local preview
        assertEquals(1, demo.mLayoutVideo.getChildCount());
    }

    @Test
    public void logoutReleasesServicesAndSecondLoginWorks() throws Exception {
        LanveriaVoice voice = join(23, 1, true, false, APP);
        waitFor(52, 53);
        VideoUDP.getInstance().CheckVideoData(videoDatagram(24, NAL));
        // The first relayed datagram creates VideoManager1, so the logout below has something to
        // release.
        assertNotNull(VideoManager1.getInstance());
        voice.SDKlogout();
        assertNull(AudioService.getInstance());
        assertNull(VideoService.getInstance());
        assertNull(VideoManager1.getInstance());
        assertFalse(Constants.loginRoom);

        msgs.clear();
        join(23, 1, true, false, APP);
        waitFor(52, 53);
        int before = server.videoPackets.get();
        // After rejoining with the same uid, a frame sent directly must reach the server, which
        // shows the second login's video path works.
        ApiUtils.SendVideoData(NAL, 1, 0, System.currentTimeMillis(), 1, 1, 15);
        waitUntil(() -> server.videoPackets.get() > before);
    }

    @Test
    public void demoLoginJoinsTheTypedRoomAndLogoutLeavesIt() throws Exception {
        AtomicInteger reads = new AtomicInteger();
        // Counts reads and returns n without writing, so the buffers keep whatever they held.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int off, int n, boolean blocking) {
                reads.incrementAndGet();
                return n;
            }
        });
        // Logout before any login, and Login with an empty field, leave the screen as it is.
        demo.btn_logout.performClick();
        demo.btn_login.performClick();
        assertNull(LanveriaVoice.getInstance());
        // Frame type 0 gives 352x288 in the request below.
        demo.edit_uid.setText("31");
        demo.roomtype.setText("1");
        demo.framevalue.setText("10");
        demo.frametype.setText("0");
        demo.btn_login.performClick();
        // Waits until recording has read at least once and the local preview is in place.
        waitUntil(() -> reads.get() > 0 && demo.mLayoutVideo.getChildAt(0) instanceof LocalVideoView);
        VideoProto.VideoMessage login = server.received.get(0);
        assertEquals(31, login.getMessageHead().getUserId());
        VideoProto.LoginVideoRoomRequest request = VideoProto.LoginVideoRoomRequest.parseFrom(login.getMessageBody());
        // The request carries the demo screen's RoomID.
        assertEquals(demo.RoomID, request.getRoomId());
        assertEquals(VideoProto.RoomType.S_AUDIO_N_VIDEO_ROOM, request.getRoomType());
        // frame type 0 is 352x288
        assertEquals(352, request.getWidth());
        assertEquals(288, request.getHeight());

        demo.btn_logout.performClick();
        assertEquals(0, demo.mLayoutVideo.getChildCount());
        assertNull(AudioService.getInstance());
        assertNull(VideoService.getInstance());
        int after = reads.get();
        Thread.sleep(200);
        // After logout, reading must stop; at most one more read, already in progress, is allowed
        // within the 200 ms.
        assertTrue(reads.get() <= after + 1);
    }
}
