/*
 * Demo screen. The login button reads a user id, room type, frame value and frame type from text
 * fields and starts a LanveriaVoice session that reports to this activity's handler. Handler
 * messages add a local preview (53) or a remote view for one of seven slots to a single layout,
 * and message 1 starts audio recording. Codes that are not listed are ignored. The logout button
 * removes every view and releases the SDK's services.
 */
package com.lanveria.videosdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import lanveria.speex.VoiceManager;

import com.lanveria.videodemo.utils.CacheRef;
import com.lanveria.videodemo.utils.LocalVideoView;
import com.lanveria.videodemo.utils.VideoView1;
import com.lanveria.videosdk.rtp.R;

public class MainActivity extends Activity {


    public EditText roomtype, framevalue, frametype, edit_uid;
    public Button btn_login, btn_logout;
    /**
     * Room 10 and app 1 are fixed and cannot be changed from the screen.
     */
    public int RoomID = 10;
    public int AppID = 1;
    public LinearLayout mLayoutVideo;
    /**
     * Both are set at login. The frame type also picks the login resolution inside LanveriaVoice,
     * and both values size the local preview.
     */
    public int iFarmeType = 0;
    public int iFrameValue = 0;
    public int roomType = 0;
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    VoiceManager.getInstance().StartAudioRecord();
                    break;
                case 53:
                    // Each 53 adds another preview without removing an earlier one, unlike
                    // AddView. It is shown at 300x260 px with a 10 px left margin.
                    LocalVideoView localVideoView = new LocalVideoView(MainActivity.this, iFarmeType, iFrameValue);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(300, 260);
                    params.setMargins(10, 0, 0, 0);
                    localVideoView.setLayoutParams(params);
                    mLayoutVideo.addView(localVideoView);
                    break;
                // The codes map to slots as follows: 8 to 1, 18 to 2, 22 to 3, 32 to 4, 36 to 5,
                // 40 to 6 and 50 to 7.
                case 8:
                    AddView(1);
                    break;
                case 18:
                    AddView(2);
                    break;
                case 22:
                    AddView(3);
                    break;
                case 32:
                    AddView(4);
                    break;
                case 36:
                    AddView(5);
                    break;
                case 40:
                    AddView(6);
                    break;
                case 50:
                    AddView(7);
                    break;
            }
        }
    };

    private void InitView() {
        roomtype = findViewById(R.id.roomtype);
        framevalue = findViewById(R.id.framevalue);
        frametype = findViewById(R.id.frametype);
        edit_uid = findViewById(R.id.edit_uid);

        btn_login = findViewById(R.id.btn_login);
        btn_logout = findViewById(R.id.btn_logout);
        mLayoutVideo = findViewById(R.id.layout_video);
    }

    /*
     * 添加有视频的视频view
     */
    protected void AddView(int index) {
        // Views are tagged with their slot number. Removing any earlier view with the same tag
        // keeps one remote view per slot.
        View view = mLayoutVideo.findViewWithTag(index);
        if (view != null) {
            mLayoutVideo.removeView(view);
        }
        // Slots 1 and 2 decode at 640x480 when CacheRef's frame type for that slot is nonzero, and
        // at 352x288 otherwise. For example, mFrameType2 = 1 gives 640x480. Slots 3 to 7 pass 0x0.
        int gw = 0;
        int gh = 0;
        if (index == 1) {
            if (CacheRef.getInstance().mFrameType1 != 0) {
                gw = 640;
                gh = 480;

            } else {
                gw = 352;
                gh = 288;
            }
        } else if (index == 2) {
            if (CacheRef.getInstance().mFrameType2 != 0) {
                gw = 640;
                gh = 480;

            } else {
                gw = 352;
                gh = 288;
            }
        }
        VideoView1 videoView = new VideoView1(MainActivity.this, gw, gh, index);
        videoView.setTag(index);
        // Every remote view is shown at 90x120 px, whatever size it decodes at.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(90, 120);
        params.setMargins(10, 0, 0, 0);
        videoView.setLayoutParams(params);
        mLayoutVideo.addView(videoView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        InitView();

        btn_login.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // An empty or non-numeric field shows a message and joins nothing. The button
                // stores the values, then joins room RoomID with audio and video on.
                int uid;
                try {
                    // The user id is stored in CacheRef before the other fields are parsed, so if
                    // a later field fails, CacheRef still keeps the new id.
                    uid = Integer.parseInt(edit_uid.getText().toString());
                    CacheRef.getInstance().setUserID(uid);
                    roomType = Integer.parseInt(roomtype.getText().toString());
                    iFrameValue = Integer.parseInt(framevalue.getText().toString());
                    iFarmeType = Integer.parseInt(frametype.getText().toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(MainActivity.this, "Enter a number in each field", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Passes the frame type, allows 2G, orientation 2, bBlue false, audio and video
                // on, and version tag 1. Each click replaces any earlier session.
                LanveriaVoice.getInstance(MainActivity.this, AppID, uid, RoomID, roomType, iFarmeType, true, 2, false, true, true, 1, mHandler);
            }
        });

        btn_logout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Before any login there is no LanveriaVoice, and nothing to release.
                mLayoutVideo.removeAllViews();
                //在退出程序时，释放所有资源，尤其是语音/视频的所有资源，必须调该方法
                if (LanveriaVoice.getInstance() != null) {
                    // Releases the services but keeps the LanveriaVoice object. The next login
                    // destroys it fully through getInstance(...).
                    LanveriaVoice.getInstance().SDKlogout();
                }
            }
        });

    }
}
