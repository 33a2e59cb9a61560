/* Stand-in for the voice room server (a game's server, not rebuilt here): the HTTP dispatch
 * that answers "ip:port" of the control channel; the TCP control channel (login answer with the
 * UDP ports, mic and audio-control requests relayed to the room as PlayerInfo notices, media
 * control relayed as VideoNotify); and the UDP relay that sends each audio/video datagram to
 * every member of the sender's room, the sender included. Frames are a 4-byte big-endian length
 * that counts itself, then a VideoMessage. It listens on one loopback address (127.0.0.2 in the
 * tests), because the client binds its UDP sockets to the port numbers it sends to. */
package com.lanveria.videodemo.server;

import com.example.tutorial.VideoProto;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class VoiceServer {

    private final String mHost;
    private final int mAppId;
    private HttpServer mHttp;
    private ServerSocket mControl;
    private DatagramSocket mAudio;
    private DatagramSocket mVideo;
    private volatile boolean mRunning;
    // 房间号 -> 房间
    private final Map<Integer, Room> mRooms = new HashMap<Integer, Room>();

    /** Control frames received, in order. */
    public final List<VideoProto.VideoMessage> received = Collections.synchronizedList(new ArrayList<VideoProto.VideoMessage>());
    /** Control connections accepted, audio and video datagrams relayed. */
    public final AtomicInteger connections = new AtomicInteger();
    public final AtomicInteger audioPackets = new AtomicInteger();
    public final AtomicInteger videoPackets = new AtomicInteger();

    private static class Room {
        VideoProto.RoomType type;
        final Map<Integer, Member> members = new HashMap<Integer, Member>();
    }

    private static class Member {
        int uid;
        int roomId;
        int seat;
        String name = "";
        Socket socket;
    }

    /** host: the loopback address to listen on; appId: the one app this server admits. */
    public VoiceServer(String host, int appId) {
        mHost = host;
        mAppId = appId;
    }

    public void start() throws IOException {
        mRunning = true;
        InetAddress addr = InetAddress.getByName(mHost);
        // 关闭后再 start 时沿用原控制端口：客户端重连的是缓存的地址
        mControl = new ServerSocket(mControl != null ? mControl.getLocalPort() : 0, 50, addr);
        mAudio = udp(addr);
        mVideo = udp(addr);
        mHttp = HttpServer.create(new InetSocketAddress(addr, 0), 0);
        mHttp.createContext("/dispatch", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                dispatch(exchange);
            }
        });
        mHttp.start();
        thread("VoiceServerAccept", new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        });
        for (final DatagramSocket socket : new DatagramSocket[]{mAudio, mVideo}) {
            thread("VoiceServerUdp", new Runnable() {
                @Override
                public void run() {
                    relayLoop(socket);
                }
            });
        }
    }

    public String getDispatchUrl() {
        return "http://" + mHost + ":" + mHttp.getAddress().getPort() + "/dispatch";
    }

    public int getControlPort() {
        return mControl.getLocalPort();
    }

    /** Closes every client's control connection (as a network drop would). */
    public void dropConnections() {
        synchronized (mRooms) {
            for (Room room : mRooms.values()) {
                for (Member m : room.members.values()) {
                    closeQuietly(m.socket);
                }
            }
        }
    }

    public void close() {
        mRunning = false;
        dropConnections();
        mHttp.stop(0);
        closeQuietly(mControl);
        mAudio.close();
        mVideo.close();
    }

    public static void main(String[] args) throws Exception {
        VoiceServer server = new VoiceServer(args.length > 0 ? args[0] : "127.0.0.2",
                args.length > 1 ? Integer.parseInt(args[1]) : 1);
        server.start();
        System.out.println("dispatch " + server.getDispatchUrl());
        Thread.sleep(Long.MAX_VALUE);
    }

    // ---- HTTP dispatch ----

    private void dispatch(HttpExchange exchange) throws IOException {
        Map<String, Integer> q = new HashMap<String, Integer>();
        String query = exchange.getRequestURI().getQuery();
        for (String kv : query == null ? new String[0] : query.split("&")) {
            String[] p = kv.split("=", 2);
            try {
                q.put(p[0], Integer.parseInt(p.length > 1 ? p[1] : ""));
            } catch (NumberFormatException e) {
                q.put(p[0], 0);
            }
        }
        boolean ok = positive(q.get("roomId")) && positive(q.get("uid")) && q.containsKey("appId");
        byte[] answer = (ok ? mHost + ":" + mControl.getLocalPort() : "bad request").getBytes("UTF-8");
        exchange.sendResponseHeaders(ok ? 200 : 400, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    private static boolean positive(Integer v) {
        return v != null && v > 0;
    }

    // ---- TCP control channel ----

    private void acceptLoop() {
        while (mRunning) {
            try {
                final Socket socket = mControl.accept();
                connections.incrementAndGet();
                thread("VoiceServerClient", new Runnable() {
                    @Override
                    public void run() {
                        clientLoop(socket);
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    private void clientLoop(Socket socket) {
        Member self = null;
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (mRunning) {
                int len = in.readInt();
                if (len < 4 || len > 1024 * 1024) {
                    break;
                }
                byte[] body = new byte[len - 4];
                in.readFully(body);
                VideoProto.VideoMessage msg = VideoProto.VideoMessage.parseFrom(body);
                VideoProto.MessageHead head = msg.getMessageHead();
                received.add(msg);
                if ("LoginVideoRoomRequest".equals(head.getMessageBodyName())) {
                    self = login(socket, head.getUserId(), VideoProto.LoginVideoRoomRequest.parseFrom(msg.getMessageBody()));
                } else if (self != null) {
                    control(self, head.getMessageBodyName(), msg.getMessageBody());
                }
            }
        } catch (IOException e) {
            // 连接断开
        }
        closeQuietly(socket);
        if (self != null) {
            synchronized (mRooms) {
                Room room = mRooms.get(self.roomId);
                if (room != null && room.members.get(self.uid) == self) {
                    room.members.remove(self.uid);
                }
            }
        }
    }

    private Member login(Socket socket, int uid, VideoProto.LoginVideoRoomRequest req) throws IOException {
        Member member = null;
        int count = 0;
        synchronized (mRooms) {
            Room room = mRooms.get(req.getRoomId());
            if (room != null && room.members.isEmpty()) {
                mRooms.remove(req.getRoomId());
                room = null;
            }
            // 只接纳本服务器的应用；房间类型由第一个进入的人决定
            boolean ok = req.getAppId() == mAppId && uid > 0 && (room == null || room.type == req.getRoomType());
            if (ok) {
                if (room == null) {
                    room = new Room();
                    room.type = req.getRoomType();
                    mRooms.put(req.getRoomId(), room);
                }
                member = new Member();
                member.uid = uid;
                member.roomId = req.getRoomId();
                member.socket = socket;
                Member old = room.members.put(uid, member);
                if (old != null && old.socket != socket) {
                    closeQuietly(old.socket);
                }
                count = room.members.size();
            }
        }
        VideoProto.LoginVideoRoomResponse.Builder resp = VideoProto.LoginVideoRoomResponse.newBuilder()
                .setResult(member != null ? 0 : 1).setRoomType(req.getRoomType());
        if (member != null) {
            resp.setAudioPort(mAudio.getLocalPort()).setVideoPort(mVideo.getLocalPort()).setAppValue(count);
        }
        send(socket, 0, "LoginVideoRoomResponse", resp.build());
        return member;
    }

    private void control(Member self, String name, ByteString body) throws IOException {
        if ("UpMicRequest".equals(name) || "DownMicRequest".equals(name)) {
            boolean up = "UpMicRequest".equals(name);
            VideoProto.PlayerInfo p = up ? VideoProto.UpMicRequest.parseFrom(body).getPlayerInfo()
                    : VideoProto.DownMicRequest.parseFrom(body).getPlayerInfo();
            self.seat = p.getSeatId();
            self.name = p.getUserName();
            broadcast(self.roomId, up ? "UpMicNotify" : "DownMicNotify", player(self,
                    up ? VideoProto.AudioCtrol.AUDIO_SPEAK : VideoProto.AudioCtrol.AUDIO_SILENCE));
        } else if ("AudioCtrolRequest".equals(name)) {
            broadcast(self.roomId, "AudioCtrolNotify",
                    player(self, VideoProto.AudioCtrolRequest.parseFrom(body).getAudioControl()));
        } else if ("MediaControlRequest".equals(name)) {
            broadcast(self.roomId, "VideoNotify", VideoProto.VideoNotify.newBuilder().setUserId(self.uid)
                    .setMediaControl(VideoProto.MediaControlRequest.parseFrom(body).getMediaControl()).build());
        }
    }

    private static VideoProto.PlayerInfo player(Member m, VideoProto.AudioCtrol ctrl) {
        return VideoProto.PlayerInfo.newBuilder().setUserId(m.uid).setSeatId(m.seat)
                .setUserName(m.name).setAudioControl(ctrl).build();
    }

    private void broadcast(int roomId, String name, MessageLite body) {
        List<Member> members;
        synchronized (mRooms) {
            Room room = mRooms.get(roomId);
            members = room == null ? new ArrayList<Member>() : new ArrayList<Member>(room.members.values());
        }
        for (Member m : members) {
            try {
                send(m.socket, m.uid, name, body);
            } catch (IOException e) {
                closeQuietly(m.socket);
            }
        }
    }

    private static void send(Socket socket, int uid, String name, MessageLite body) throws IOException {
        VideoProto.VideoMessage msg = VideoProto.VideoMessage.newBuilder()
                .setMessageHead(VideoProto.MessageHead.newBuilder().setUserId(uid).setMessageBodyName(name))
                .setMessageBody(body.toByteString()).build();
        byte[] bytes = msg.toByteArray();
        byte[] frame = new byte[bytes.length + 4];
        int len = frame.length;
        frame[0] = (byte) (len >>> 24);
        frame[1] = (byte) (len >>> 16);
        frame[2] = (byte) (len >>> 8);
        frame[3] = (byte) len;
        System.arraycopy(bytes, 0, frame, 4, bytes.length);
        synchronized (socket) {
            OutputStream out = socket.getOutputStream();
            out.write(frame);
            out.flush();
        }
    }

    // ---- UDP relay ----

    private static DatagramSocket udp(InetAddress addr) throws IOException {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(addr, 0));
        return socket;
    }

    private void relayLoop(DatagramSocket socket) {
        byte[] buf = new byte[65536];
        while (mRunning) {
            try {
                DatagramPacket dp = new DatagramPacket(buf, buf.length);
                socket.receive(dp);
                int len = dp.getLength();
                if (len < 4) {
                    continue;
                }
                int packLen = ((buf[0] & 0xFF) << 24) | ((buf[1] & 0xFF) << 16) | ((buf[2] & 0xFF) << 8) | (buf[3] & 0xFF);
                if (packLen != len) {
                    continue;
                }
                VideoProto.VideoMessage msg = VideoProto.VideoMessage.parseFrom(ByteString.copyFrom(buf, 4, len - 4));
                int uid = msg.getMessageHead().getUserId();
                List<InetAddress> targets = new ArrayList<InetAddress>();
                synchronized (mRooms) {
                    for (Room room : mRooms.values()) {
                        if (room.members.containsKey(uid)) {
                            for (Member m : room.members.values()) {
                                targets.add(m.socket.getInetAddress());
                            }
                        }
                    }
                }
                if (targets.isEmpty()) {
                    continue;
                }
                (socket == mAudio ? audioPackets : videoPackets).incrementAndGet();
                for (InetAddress target : targets) {
                    socket.send(new DatagramPacket(buf, len, target, socket.getLocalPort()));
                }
            } catch (IOException e) {
                if (!mRunning) {
                    return;
                }
            }
        }
    }

    private static void thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            // 已关闭
        }
    }
}
