package lanveria.speex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.example.tutorial.VideoProto;
import com.lanveria.videodemo.server.VoiceServer;
import com.lanveria.videodemo.utils.CacheRef;
import com.lanveria.videodemo.utils.Constants;
import com.lanveria.videosdk.LanveriaVoice;
import com.lanveria.videosdk.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Voice capture in each room type and the Bluetooth SCO wait, against the voice server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CaptureAndTransportTest {
    private static final VideoProto.RoomType OTHER = VideoProto.RoomType.M_AUDIO_N_VIDEO_ROOM;

    private VoiceServer server;
    private MainActivity demo;
    private final List<Integer> msgs = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new VoiceServer("127.0.0.2", 1);
        server.start();
        Constants.sDispatchUrl = server.getDispatchUrl();
        Constants.isCanPlayAudio = false;
        demo = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (LanveriaVoice.getInstance() != null) {
            LanveriaVoice.getInstance().Destory();
        }
        server.close();
        ShadowAudioRecord.clearSource();
    }

    private LanveriaVoice join(int uid, boolean blue) throws InterruptedException {
        msgs.clear();
        LanveriaVoice voice = LanveriaVoice.getInstance(demo, 1, uid, 100, 1, 1, true, 2, blue, true, false, 1,
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message m) {
                        msgs.add(m.what);
                        demo.mHandler.handleMessage(m);
                    }
                });
        waitUntil(() -> msgs.contains(52) && msgs.contains(1)); // 1: the demo screen starts recording
        return voice;
    }

    private void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    private void sco(int state) {
        demo.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long scoReceivers() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.getIntentFilter().hasAction(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED)).count();
    }

    @Test
    public void voiceCapturedInOtherRoomTypesIsSentAndPlayedBack() throws Exception {
        // a tone, but only once the room is of the other type: what went out before is silence
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int t;

            @Override
            public int readInShortArray(short[] buf, int off, int n, boolean blocking) {
                for (int i = 0; i < n; i++, t++) {
                    buf[off + i] = CacheRef.getInstance().getRoomType() != OTHER ? 0
                            : (short) (8000 * Math.sin(t * 2 * Math.PI * 440 / 8000));
                }
                return n;
            }
        });
        AtomicInteger loud = new AtomicInteger();
        ShadowAudioTrack.OnAudioDataWrittenListener played = (track, data, format) -> {
            for (byte b : data) {
                if (b != 0) {
                    loud.incrementAndGet();
                    return;
                }
            }
        };
        ShadowAudioTrack.addAudioDataListener(played);
        try {
            for (boolean blue : new boolean[]{false, true}) {
                LanveriaVoice voice = join(blue ? 42 : 41, blue);
                Constants.isCanPlayAudio = true;
                CacheRef.getInstance().setRoomType(OTHER);
                if (blue) {
                    sco(AudioManager.SCO_AUDIO_STATE_CONNECTED);
                }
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
        LanveriaVoice voice = join(43, true);
        long start = System.nanoTime();
        for (int i = 0; i < 4; i++) {
            sco(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
        }
        // each broadcast used to hold the main thread for 500 ms
        assertTrue(System.nanoTime() - start < 2_000_000_000L);
        assertEquals(1, scoReceivers());
        voice.SDKlogout();
        assertEquals(0, scoReceivers());
    }
}
