/*
 * SDK entry point for joining a voice and video room. getInstance(...) replaces any earlier
 * session with a new singleton. The constructor stores settings in fields and in static Constants,
 * then fetches the server's IP and port on an AsyncTask. mHandler works as an internal state
 * machine keyed by message codes: 85 connects to the server, 57 logs in to the room, 52 restarts
 * audio playback, 54 starts WebRTC audio, and 97 and 98 turn player info into events. Results go
 * to the app through mMessageHandler. Destory and SDKlogout release the audio and video singletons
 * and cached state.
 */
package com.lanveria.videosdk;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import lanveria.speex.VoiceManager;

import com.lanveria.videodemo.data.AudioService;
import com.lanveria.videodemo.data.ClientVedio;
import com.lanveria.videodemo.data.VideoService;
import com.lanveria.videodemo.listener.AudioRoomListener;
import com.lanveria.videodemo.utils.ApiUtils;
import com.lanveria.videodemo.utils.AppRTCAudioManager;
import com.lanveria.videodemo.utils.CacheRef;
import com.lanveria.videodemo.utils.Constants;
import com.lanveria.videodemo.utils.FetchSDKParams;
import com.lanveria.videodemo.utils.LogUtils;
import com.lanveria.videodemo.utils.NetUtils;
import com.example.tutorial.VideoProto;
import com.example.webrtc.AudioActivity;
import com.example.webrtc.UserChannelBean;

import h264.com.VideoManager1;
import h264.com.VideoManager2;
import h264.com.VideoManager3;
import h264.com.VideoManager4;
import h264.com.VideoManager5;
import h264.com.VideoManager6;
import h264.com.VideoManager7;

//语音类
public class LanveriaVoice {
    public Activity mActivity;
    public int mAppId;
    /**
     * A user id or room id of 0 makes the constructor return before the parameter fetch, so no
     * connect or login follows from that object.
     */
    public int mUID = 0;
    public int mRoomID = 0;
    private int mRoomType = 0;
    /**
     * 0 selects a login size of 352x288. Any other value selects 320x240.
     */
    public int mVideoFrameType = 0;
    /**
     * Static, so the value from the latest constructor applies to the whole process.
     */
    public static int mVersionTag = 0;
    public int mNetWorkType = 0;

    public static float mVol = 1.0f;

    public boolean mIsBlue = false;

    public int mOrientation = 0;
    /**
     * Guards replacement of mInstance in getInstance(...). The no-argument getInstance reads it
     * without this lock.
     */
    private static byte[] syncKey = new byte[0];
    public static LanveriaVoice mInstance = null;
    /**
     * The app's handler. It receives 52 (room joined), 54 (audio started), 64 (login failed), 84
     * (fetching parameters failed), 66, 86 (sent 1.5 s after 52), 97 and 98 (player events) and
     * 104 (no network for an audio control request).
     */
    public Handler mMessageHandler;

    private AppRTCAudioManager audioManager = null;
    /**
     * Created by a field initializer with no Looper argument, so it runs on the looper of the
     * thread that constructs LanveriaVoice. That thread must have a looper, or construction
     * throws.
     */
    public Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Skipped while Constants.loginRoom is true. Case 52 also sets that flag, and
                // SDKlogout clears it.
                case 54:
                    if (!Constants.loginRoom) {
                        Constants.loginRoom = true;
                        if (AudioActivity.getInstance() != null) {
                            AudioActivity.getInstance().release();
                        }
                        LanveriaVoice.this.SetLoudspeakerStatus(true);
                        if (audioManager != null) {
                            audioManager.close();
                        }
                        // Any previous audio manager is closed first so only one stays open. Its
                        // state callback goes to onAudioManagerChangedState, which does nothing.
                        audioManager = AppRTCAudioManager.create(mActivity, new Runnable() {

                            @Override
                            public void run() {
                                onAudioManagerChangedState();

                            }
                        });
                        LogUtils.d("LanveriaVoice", "Initializing the audio manager...");
                        audioManager.init();
                        AudioActivity.getInstance().startWebRtcAudio();
                        mMessageHandler.sendEmptyMessage(54);
                    }
                    break;
                case 57:
                    LogUtils.f("LanveriaReceiver", " 连接成功，开始登陆房间");
                    try {
                        int width, height;
                        // Example: frame type 0 logs in as 352x288, and frame type 1 as 320x240.
                        // loginVideoRoom receives the height before the width.
                        if (mVideoFrameType == 0) {
                            width = 352;
                            height = 288;
                        } else {
                            width = 320;
                            height = 240;
                        }
                        // A failure here reaches the app handler as 64 (login failed).
                        ApiUtils.loginVideoRoom(mAppId, mUID, height, width, mRoomID, mRoomType, mNetWorkType, Constants.bOpenAudio, Constants.bOpenVideo);
                    } catch (Exception e) {
                        mMessageHandler.sendEmptyMessage(64);
                    }
                    break;
                case 52:
                    if (msg != null) {
                        Constants.loginRoom = true;
                        LogUtils.f("LanveriaReceiver", " 登陆房间成功,重新初始化 音频服务");
                        // 2：2G网络
                        if (2 == NetUtils.GetNetworkType(mActivity) && !Constants.bSupport2G) {
                            LogUtils.f("LanveriaReceiver", " 当前网络为2G状态，且不支持2G,处理为登陆失败");
                            // Constants.loginRoom was already set to true above and stays true on
                            // this path until SDKlogout clears it.
                            mMessageHandler.sendEmptyMessage(64);
                        } else {
                            // The audio service and voice manager are released before being
                            // started again, so a repeated 52 replaces the running audio instead
                            // of running it twice.
                            if (AudioService.getInstance() != null) {
                                AudioService.getInstance().release();
                            }
                            AudioService.startService();
                            if (VoiceManager.getInstance() != null) {
                                VoiceManager.getInstance().release();
                            }
                            VoiceManager.getInstance().StartAudioPlay();

                            mMessageHandler.sendEmptyMessage(52);
                            // Tells the app 86 with the incoming msg.arg2 boxed as the message
                            // object. It is delayed 1500 ms, so it arrives after the 52 sent just
                            // before it.
                            Message message = LanveriaVoice.getInstance().mMessageHandler.obtainMessage(86);
                            message.obj = msg.arg2;
                            mMessageHandler.sendMessageDelayed(message, 1500);
                        }
                    }
                    break;
                case 85:
                    // Connects to the IP and port that getSDKParams cached. Code 85 comes only
                    // from a successful GetParams fetch.
                    ClientVedio.getInstance().connectAsyn(0, CacheRef.getInstance().mIP, CacheRef.getInstance().mPort, new AudioRoomListener());
                    break;
                case 64:
                    // Messages 64, 66 and 84 are passed through unchanged to the app handler.
                    mMessageHandler.sendEmptyMessage(64);
                    break;
                case 84:
                    mMessageHandler.sendEmptyMessage(84);
                    break;
                case 66:
                    mMessageHandler.sendEmptyMessage(66);
                    break;
                case 89:
                    ApiUtils.reconnectControlConnection();
                    break;
                case 98:
                    if (msg != null) {
                        // msg.obj must be a VideoProto.PlayerInfo. Anything else throws
                        // ClassCastException on the handler's thread.
                        VideoProto.PlayerInfo player = (VideoProto.PlayerInfo) msg.obj;
                        int uid = player.getUserId();

                        UserChannelBean ursbean = AudioActivity.getInstance().getUserChannelBean(uid);
                        if (ursbean != null) {
                            AudioActivity.getInstance().stopIndexWebrtcVoice(ursbean);
                        }
                        boolean isBeginAudio = false;
                        // Example: a player whose audio control is AUDIO_SILENCE is reported to
                        // the app as 98 with obj false. Any other control sends true, with the
                        // user id in arg1 and the seat id in arg2.
                        if (player.getAudioControl() == VideoProto.AudioCtrol.AUDIO_SILENCE) {
                            isBeginAudio = false;
                        } else {
                            isBeginAudio = true;
                        }
                        Message m = mMessageHandler.obtainMessage(98);
                        m.obj = isBeginAudio;
                        m.arg1 = player.getUserId();
                        m.arg2 = player.getSeatId();
                        m.sendToTarget();

                    }
                    break;
                case 97:
                    if (msg != null) {
                        VideoProto.PlayerInfo player = (VideoProto.PlayerInfo) msg.obj;
                        int uid_rdy = player.getUserId();

                        // Registers a new voice channel for the user before telling the app 97, in
                        // the same shape as 98.
                        UserChannelBean rdy_bean = new UserChannelBean();
                        rdy_bean.user_id = uid_rdy;
                        AudioActivity.getInstance().addIndexWebrtcVoice(rdy_bean);

                        boolean isReady = false;
                        if (player.getAudioControl() == VideoProto.AudioCtrol.AUDIO_SILENCE) {
                            isReady = false;
                        } else {
                            isReady = true;
                        }
                        Message m = mMessageHandler.obtainMessage(97);
                        m.obj = isReady;
                        m.arg1 = player.getUserId();
                        m.arg2 = player.getSeatId();
                        m.sendToTarget();
                    }
                    break;
            }
        }
    };

    /**
     * Private, so instances come only from getInstance(...). The 2G, audio and video switches are
     * written to static Constants, which makes them process-wide.
     */
    private LanveriaVoice(Activity act, int appId, int userID, int roomID, int roomType, int nFrameType, boolean bSupport2G, int nOrientation, boolean bBlue, boolean bOpenAudio, boolean bOpenVideo, int nVersionTag, Handler msgHand) {
        mActivity = act;
        mAppId = appId;
        mUID = userID;
        mRoomID = roomID;
        mRoomType = roomType;

        mVideoFrameType = nFrameType;
        Constants.bSupport2G = bSupport2G;

        mOrientation = nOrientation;
        mIsBlue = bBlue;
        Constants.bOpenAudio = bOpenAudio;
        Constants.bOpenVideo = bOpenVideo;
        mVersionTag = nVersionTag;

        mMessageHandler = msgHand;
        mInstance = this;

        mNetWorkType = NetUtils.GetNetworkType(mActivity);

        if (mUID == 0 || mRoomID == 0) {
            return;
        }

        CacheRef.getInstance().setUserID(mUID);
        // Fetches off the main thread. The result returns to mHandler as 84 (failure, passed on
        // to the app) or 85.
        new GetParams().execute("");
    }

    /**
     * Holding syncKey, it destroys any existing session first, which releases every service and
     * clears the login flag, and then builds the new one. Each call therefore starts a fresh
     * session.
     */
    public static LanveriaVoice getInstance(Activity act, int appId, int userID, int roomID, int roomType, int nFrameType, boolean bSupport2G, int nOrientation, boolean bBlue, boolean bOpenAudio, boolean bOpenVideo, int nVersionTag, Handler msgHand) {
        synchronized (syncKey) {
            if (mInstance != null) {
                mInstance.Destory();
            }
            mInstance = new LanveriaVoice(act, appId, userID, roomID, roomType, nFrameType, bSupport2G, nOrientation, bBlue, bOpenAudio, bOpenVideo, nVersionTag, msgHand);
            return mInstance;
        }
    }

    public static LanveriaVoice getInstance() {
        return mInstance;
    }

    private void onAudioManagerChangedState() {

    }

    /**
     * Closes the audio manager, drops the activity, releases WebRTC audio, then runs SDKlogout and
     * finally clears the singleton. Calls made after this that use mActivity receive null.
     */
    public void Destory() {
        if (audioManager != null) {
            audioManager.close();
            audioManager = null;
        }

        if (mActivity != null) {
            mActivity = null;
        }
        if (AudioActivity.getInstance() != null) {
            AudioActivity.getInstance().release();
        }
        SDKlogout();
        mInstance = null;
    }

    /*
     * 释放语音的一些资源
     */
    public void SDKlogout() {
        // Clearing the flag lets the next message 54 run audio setup again. Each singleton is
        // released only if it exists, and the cached connection data is released last.
        Constants.loginRoom = false;
        if (VoiceManager.getInstance() != null) {
            VoiceManager.getInstance().release();
        }
        if (AudioService.getInstance() != null) {
            AudioService.getInstance().release();
        }
        if (VideoService.getInstance() != null) {
            VideoService.getInstance().release();
        }
        if (VideoManager1.getInstance() != null) {
            VideoManager1.getInstance().release();
        }
        if (VideoManager2.getInstance() != null) {
            VideoManager2.getInstance().release();
        }
        if (VideoManager3.getInstance() != null) {
            VideoManager3.getInstance().release();
        }
        if (VideoManager4.getInstance() != null) {
            VideoManager4.getInstance().release();
        }
        if (VideoManager5.getInstance() != null) {
            VideoManager5.getInstance().release();
        }
        if (VideoManager6.getInstance() != null) {
            VideoManager6.getInstance().release();
        }
        if (VideoManager7.getInstance() != null) {
            VideoManager7.getInstance().release();
        }
        if (ClientVedio.getInstance() != null) {
            ClientVedio.getInstance().release();
        }
        CacheRef.release();
    }

    public void SetLoudspeakerStatus(boolean speaker) {
        AudioActivity.getInstance().SetPlayoutSpeaker(speaker);
    }

    /*
     * 获取网络类型
     */
    public int getNetWorkValue() {
        // Returns the NetUtils code, where 2 means a 2G network as case 52 uses it.
        return NetUtils.GetNetworkType(mActivity);
    }

    /**
     * Runs getSDKParams on a background thread and reports only through mHandler, with 84 on
     * failure or 85 on success. The returned Boolean is always null.
     */
    public class GetParams extends AsyncTask<Object, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Object... params) {
            if (getSDKParams() <= 0) {
                LanveriaVoice.this.mHandler.sendEmptyMessage(84);
            } else {
                LanveriaVoice.this.mHandler.sendEmptyMessage(85);
            }
            return null;
        }
    }

    // 请求服务器IP和端口 return 0：获取失败 return 1:获取成功
    public int getSDKParams() {
        // 请求IP和port
        LogUtils.s("xuanfu", "Tid =" + mRoomID + "appId=" + mAppId + "userID =" + mUID);
        String strIpPort = FetchSDKParams.getRequest(mRoomID, mAppId, mUID);
        LogUtils.s("xuanfu", strIpPort);
        // Example: a reply of "abc:8080" stores IP "abc" and port 8080 and returns 1. A reply of
        // "abc" or "abc:" splits into one part, and "abc:1:2" into three, so each of these returns
        // 0.
        if (strIpPort != null && strIpPort.length() > 0) {
            // 获取ip和port
            String strIp = null;
            String[] kvpairs = strIpPort.split(":");
            if (kvpairs != null && kvpairs.length == 2) {
                strIp = kvpairs[0];
                // 获取ip成功
                if (strIp != null && strIp.length() > 0) {
                    // 赋值
                    CacheRef.getInstance().mIP = strIp;
                    String strPort = kvpairs[1];
                    if (strPort != null && strPort.length() > 0) {
                        // A non-numeric port is a failed fetch, after the IP has already been stored.
                        int port;
                        try {
                            port = Integer.parseInt(strPort);
                        } catch (NumberFormatException e) {
                            return 0;
                        }
                        CacheRef.getInstance().mPort = port;
                        return 1;
                    }
                }
            }
        }

        return 0;
    }

    /*
     * 开始语音传输
     * 向服务器请求传输语音
     */
    public void setAudioControlInfo(boolean bBegin) {
        // Uses the singleton's activity rather than this object's. Without a network it sends 104
        // to the app instead of making the request.
        if (new NetUtils(getInstance().mActivity).isNetWork()) {
            ApiUtils.requestAudioControl(CacheRef.getInstance().getUserID(), bBegin);
        } else {
            getInstance().mMessageHandler.sendEmptyMessage(104);
        }
    }

    /*
     * 设置打开语音
     */
    public void setAudioSend(boolean bIsSend) {
        AudioActivity.getInstance().setAudioSend(bIsSend);
    }

}
