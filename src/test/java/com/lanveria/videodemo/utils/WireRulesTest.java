/*
 * Pins down low-level rules of the voice room client by calling its static helpers directly and
 * reading results from the shared static queues and singletons. Outgoing audio and video are
 * framed with a 4-byte length and queued in AudioUDP.mSendBuf and VideoUDP.mSendBuf. Login and
 * media control calls go over a control connection to a local VoiceServer whose received list is
 * read back. StreamUtils is fed packets split across calls, and VideoDataBuffer's dataFin flag
 * shows whether a partial packet is parked between calls. Because these queues and Constants
 * fields are static, tests clear or reset them around their own use.
 */
package com.lanveria.videodemo.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.example.tutorial.VideoProto;
import com.lanveria.videodemo.bean.VedioBean;
import com.lanveria.videodemo.data.AudioUDP;
import com.lanveria.videodemo.data.ClientVedio;
import com.lanveria.videodemo.data.VideoUDP;
import com.lanveria.videodemo.listener.AudioRoomListener;
import com.lanveria.videodemo.server.VoiceServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import h264.com.AVDecoder1Service;
import h264.com.H264Android;
import lanveria.speex.VoiceManager;

/** The rules the voice room jobs rest on: framing, enum mappings, send backlog, stream parsing, sync. */
@RunWith(RobolectricTestRunner.class)
public class WireRulesTest {

    /**
     * The length must equal the whole frame, so a 20-byte message arrives as a 24-byte frame. The
     * message is parsed from the bytes after the prefix.
     */
    private static VideoProto.VideoMessage unframe(byte[] frame) throws Exception {
        assertEquals(frame.length, ProtoBufParser.bytesToInt(frame, 0)); // the prefix counts itself
        return VideoProto.VideoMessage.parseFrom(Arrays.copyOfRange(frame, 4, frame.length));
    }

    @Test
    public void framesCountTheirHeaderAndBacklogIsDroppedAtFifty() throws Exception {
        // The queue is static and shared, so emptying it first makes peek return this test's first
        // frame.
        AudioUDP.mSendBuf.clear();
        ApiUtils.SendAudioData(new byte[]{1, 2, 3}, 42L);
        // Two layers are unwrapped: the frame gives a VideoMessage, and its body bytes parse as a
        // PublishAudioRequest.
        VideoProto.PublishAudioRequest audio = VideoProto.PublishAudioRequest.parseFrom(unframe(AudioUDP.mSendBuf.peek()).getMessageBody());
        assertEquals(42L, audio.getAudioDescript().getTimeStamp());
        assertArrayEquals(new byte[]{1, 2, 3}, audio.getAudioData().toByteArray());
        // The queue is filled to exactly 50 frames, so the next send finds it full. The backlog is
        // dropped and only the new frame is kept, leaving a size of 1.
        while (AudioUDP.mSendBuf.size() < 50) {
            ApiUtils.SendAudioData(new byte[]{1}, 1L);
        }
        ApiUtils.SendAudioData(new byte[]{1}, 1L);
        assertEquals(1, AudioUDP.mSendBuf.size());

        VideoUDP.mSendBuf.clear();
        // The same rule holds for video: the 51st send finds 50 queued and leaves only itself.
        for (int i = 0; i < 51; i++) {
            ApiUtils.SendVideoData(new byte[]{1}, 1, 0, 1L, 1, 1, 15);
        }
        assertEquals(1, VideoUDP.mSendBuf.size());
        // Both queues are emptied afterwards so later tests and sender threads do not see these
        // frames.
        AudioUDP.mSendBuf.clear();
        VideoUDP.mSendBuf.clear();
    }

    @Test
    public void videoFrameTypesMap() throws Exception {
        VideoUDP.mSendBuf.clear();
        // The assertions show how the arguments map. After the data, 2 and 1 become count and
        // index, 0 and 1 in the fifth place give FRAME_P and FRAME_I, 1 and 7 in the sixth give
        // FRAME_320 and FRAME_192, and the last argument is the frame value.
        ApiUtils.SendVideoData(new byte[]{5}, 2, 1, 9L, 0, 1, 15);
        ApiUtils.SendVideoData(new byte[]{5}, 1, 0, 9L, 1, 7, 10);
        // poll takes frames in send order, so p belongs to the first call and i to the second.
        VideoProto.VideoDescript p = VideoProto.PublishVideoRequest.parseFrom(unframe(VideoUDP.mSendBuf.poll()).getMessageBody()).getVideoDescript();
        VideoProto.VideoDescript i = VideoProto.PublishVideoRequest.parseFrom(unframe(VideoUDP.mSendBuf.poll()).getMessageBody()).getVideoDescript();
        assertEquals(VideoProto.FrameType.FRAME_P, p.getFrameType());
        assertEquals(VideoProto.FrameVideoType.FRAME_320, p.getFrameVideoType());
        assertEquals(2, p.getFrameVideoCount());
        assertEquals(1, p.getFrameVideoIndex());
        assertEquals(VideoProto.FrameType.FRAME_I, i.getFrameType());
        assertEquals(VideoProto.FrameVideoType.FRAME_192, i.getFrameVideoType()); // any other high
        assertEquals(10, i.getFrameVideoValue());
    }

    @Test
    public void loginAndMediaControlEnumsMap() throws Exception {
        Constants.bOpenVideo = false;
        VoiceServer server = new VoiceServer("127.0.0.2", 7);
        server.start();
        try {
            final boolean[] up = {false};
            // connectAsyn returns at once. The listener sets up[0] from the client's thread, and
            // the loop sends nothing until then.
            ClientVedio.getInstance().connectAsyn(0, "127.0.0.2", server.getControlPort(), new AudioRoomListener() {
                @Override
                public void connected() {
                    up[0] = true;
                }
            });
            // A 10 s real-time limit. The loop waits for four messages: two logins and two media
            // switches.
            long end = System.currentTimeMillis() + 10000;
            boolean sent = false;
            while (server.received.size() < 4) {
                assertTrue(System.currentTimeMillis() < end);
                if (up[0] && !sent) {
                    sent = true;
                    // The fields read back below identify the arguments: 2 and 9 are room types, 6
                    // and 0 network types, and the two booleans the audio and video control.
                    ApiUtils.loginVideoRoom(7, 40, 288, 352, 100, 2, 6, true, false);
                    ApiUtils.loginVideoRoom(7, 40, 288, 352, 100, 9, 0, false, true);
                    // Value 2 arrives as SHUTDOWN_AUDIO and value 9 as OPEN_AUDIO, per the last
                    // two assertions.
                    ApiUtils.switchAudioVideo(40, 2);
                    ApiUtils.switchAudioVideo(40, 9);
                }
                Thread.sleep(20);
            }
            VideoProto.LoginVideoRoomRequest a = VideoProto.LoginVideoRoomRequest.parseFrom(server.received.get(0).getMessageBody());
            VideoProto.LoginVideoRoomRequest b = VideoProto.LoginVideoRoomRequest.parseFrom(server.received.get(1).getMessageBody());
            assertEquals(VideoProto.RoomType.S_AUDIO_M_VIDEO_ROOM, a.getRoomType());
            assertEquals(VideoProto.NetworkType.NETWORK_TYPE_WIFI, a.getNetworkType());
            assertEquals(VideoProto.MediaControl.OPEN_AUDIO, a.getAudioControl());
            assertEquals(VideoProto.MediaControl.SHUTDOWN_VIDEO, a.getVideoControl());
            assertEquals(VideoProto.RoomType.S_AUDIO_N_VIDEO_ROOM, b.getRoomType()); // out of range
            assertEquals(VideoProto.NetworkType.NETWORK_TYPE_2G, b.getNetworkType()); // 0 = offline
            assertEquals(VideoProto.MediaControl.SHUTDOWN_AUDIO, b.getAudioControl());
            assertEquals(VideoProto.MediaControl.SHUTDOWN_AUDIO,
                    VideoProto.MediaControlRequest.parseFrom(server.received.get(2).getMessageBody()).getMediaControl());
            assertEquals(VideoProto.MediaControl.OPEN_AUDIO,
                    VideoProto.MediaControlRequest.parseFrom(server.received.get(3).getMessageBody()).getMediaControl());
        } finally {
            // Released in finally so the singleton client and the server socket do not carry over
            // into later tests.
            ClientVedio.getInstance().release();
            server.close();
        }
    }

    /**
     * With header > 0, the 4-byte length from intToBytes2 comes first, then bodyBytes filler
     * bytes; with header 0, only the filler, as a continuation chunk. Each byte holds its own
     * index, so stream(14, 10) is 14 bytes carrying a 10-byte body.
     */
    private static ByteArrayInputStream stream(int header, int bodyBytes) {
        byte[] b = new byte[(header > 0 ? 4 : 0) + bodyBytes];
        if (header > 0) {
            System.arraycopy(ProtoBufParser.intToBytes2(header), 0, b, 0, 4);
        }
        for (int i = header > 0 ? 4 : 0; i < b.length; i++) {
            b[i] = (byte) i;
        }
        return new ByteArrayInputStream(b);
    }

    @Test
    public void streamUtilsParksASplitPacketUntilItIsWhole() throws Exception {
        VideoDataBuffer buf = VideoDataBuffer.getInstance();
        // dataFin true means a partial packet is parked in the buffer, so the test starts from
        // false.
        buf.setDataFin(false);
        // whole packet in one stream: consumed, nothing parked
        assertNull(StreamUtils.parseStream2Byte(stream(14, 10)));
        assertFalse(buf.getDataFin());
        // a 10-byte body arriving as 3 + 3 + 4 bytes
        assertNull(StreamUtils.parseStream2Byte(stream(14, 3)));
        // Only 3 of the 10 body bytes that a length of 14 promises have arrived, so the packet is
        // parked and dataFin is set.
        assertTrue(buf.getDataFin());
        assertNull(StreamUtils.parseStream2Byte(stream(0, 3)));
        assertTrue(buf.getDataFin());
        // The 3 + 3 + 4 bytes now make the full 10, so the body is returned and dataFin cleared.
        byte[] whole = StreamUtils.parseStream2Byte(stream(0, 4));
        assertEquals(10, whole.length);
        assertFalse(buf.getDataFin());
        // a header over 10 KB is refused
        assertNull(StreamUtils.parseStream2Byte(stream(20 * 1024, 10)));
        // 20 * 1024 = 20480 is refused outright, so nothing is parked even though 10 body bytes
        // follow it.
        assertFalse(buf.getDataFin());
        // the rest of a parked packet followed by one more whole packet in the same stream
        assertNull(StreamUtils.parseStream2Byte(stream(14, 3)));
        // Seven bytes complete the parked 3, and a length-8 packet with a 4-byte body follows in
        // the same stream. The first packet's 10 bytes come back, and dataFin ends false, so the
        // trailing whole packet leaves nothing parked.
        whole = StreamUtils.parseStream2Byte(new ByteArrayInputStream(
                ByteUtils.append(stream(0, 7).readAllBytes(), stream(8, 4).readAllBytes())));
        assertEquals(10, whole.length);
        assertFalse(buf.getDataFin());
        // a skip past the end of the stream fails instead of spinning
        FutureTask<Boolean> skip = new FutureTask<>(() -> {
            try {
                StreamUtils.skipAll(stream(0, 3), 10);
                return false;
            } catch (IOException expected) {
                return true;
            }
        });
        // skipAll is asked for 10 bytes of a 3-byte stream and must throw IOException. It runs on
        // a daemon thread behind a 10 s get, so an endless loop fails the test by timeout without
        // keeping the JVM alive.
        Thread thread = new Thread(skip);
        thread.setDaemon(true);
        thread.start();
        assertTrue(skip.get(10, TimeUnit.SECONDS));
    }

    /** Milliseconds from the first to the last of n frames (stamped ts, from uid 5) through decoder slot 1. */
    private static long decodeSpan(long ts, int n) throws Exception {
        // frames[1] counts frames decoded through slot 1. The span runs from the first increment
        // after start, so the decoder's start-up delay is not included.
        H264Android h = H264Android.getInstance();
        int start = h.frames[1];
        for (int i = 0; i < n; i++) {
            VedioBean bean = new VedioBean();
            bean.message = new byte[]{0, 0, 0, 1, 0x41, 1};
            bean.timestamp = ts;
            // Uid 5 matches Constants.iSpeakingUID set by the test, so these are the frames timed
            // against the audio clock.
            bean.recording_uid = 5;
            AVDecoder1Service.mRingQueue.push_back(bean);
        }
        long first = 0;
        long end = System.currentTimeMillis() + 5000;
        // A 5 s limit, polling every 2 ms, so the measured span is off by only a few milliseconds.
        while (h.frames[1] < start + n) {
            assertTrue(System.currentTimeMillis() < end);
            if (first == 0 && h.frames[1] > start) {
                first = System.currentTimeMillis();
            }
            Thread.sleep(2);
        }
        // Returns 0 when all n frames were counted between two polls.
        return first == 0 ? 0 : System.currentTimeMillis() - first;
    }

    @Test
    public void decoderSyncsTheSpeakersFramesToAudio() throws Exception {
        CacheRef.getInstance().mFrameValue1 = 1; // a 1000 ms frame period
        Constants.iSpeakingUID = 5;
        // The audio clock is at 10000 ms, so frames stamped 9000 are 1000 ms behind, 9700 are 300
        // ms behind, and 10000 are in step.
        Constants.audio_play_time_stamp = 10000;
        VoiceManager.mRecvBuffer.clear();
        VoiceManager.mRecvBuffer.add(new VedioBean());
        VoiceManager.mRecvBuffer.add(new VedioBean());
        AVDecoder1Service decoder = new AVDecoder1Service();
        Thread.sleep(100); // its thread empties the queue when it starts
        try {
            assertTrue(decodeSpan(9000, 3) < 500); // over 500 ms behind audio: no frame wait
            assertTrue(decodeSpan(9700, 3) < 500); // 200..499 ms behind: a short pause only
            // Two frames in step take one full 1000 ms period between them. The bound of 900
            // leaves room for polling and scheduling slack.
            assertTrue(decodeSpan(10000, 2) >= 900); // in step: one frame per period
        } finally {
            // The decoder thread and the static state are reset in finally, because Constants and
            // the receive buffer are shared with other tests.
            decoder.release();
            VoiceManager.mRecvBuffer.clear();
            Constants.iSpeakingUID = 0;
            Constants.audio_play_time_stamp = 0;
        }
    }
}
