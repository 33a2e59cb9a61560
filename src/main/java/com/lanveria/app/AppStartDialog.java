/*
 * Full-screen splash dialog shown at game start: if the app has a raw resource named startvedio it
 * plays it, otherwise it shows a picture with title and description images and soon opens a
 * loading dialog. In video mode the splash closes only when both the video's exit animation and
 * script loading are done, so dismissOnLuaLoaded and onVideoOver each set a flag and check the
 * other. Closing calls the listener or dismiss, then Game.splashScreenFinish, so the owning
 * activity must be a Game. stopByParent and restartByParent pass the parent's pause and resume on
 * to the video.
 */
package com.lanveria.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.lanveria.app.debug.Log;
import com.lanveria.engineynzhaotongqp.main.Game;
import com.lanveria.engineynzhaotongqp.main.R;
import com.lanveria.notch.NotchUtils;
import com.lanveria.widget.CustomVideoView;
import com.lanveria.widget.LoadingDialog;

public class AppStartDialog extends AlertDialog {
    private LoadingDialog mLoadingDialog;
    private Activity activity;
    private ImageView mImageViewPicture, mImageTittle, mImageDesc;

    /**
     * Optional; in the animation-end paths it replaces dismiss, so a set listener takes over
     * closing the dialog.
     */
    private AppLoadingListener listener;

    public interface AppLoadingListener {
        void onFinished();
    }

    public void setLoadingListener(AppLoadingListener listener) {
        this.listener = listener;
    }

    private CustomVideoView mVideoView;
    /**
     * True only from video start to completion; pause and resume reach the video only while it
     * holds.
     */
    private boolean isVideoPlaying = false;

    /**
     * isVideo picks the rule in dismissOnLuaLoaded; isLuaLoaded and isPlayingOver each record one
     * half of the video-mode finish, and whichever is set second closes the splash.
     */
    private boolean isVideo = false;
    private boolean isLuaLoaded = false;
    private boolean isPlayingOver = false;

    public AppStartDialog(Activity context) {
        super(context, R.style.lanveria_loading_scene_dialog);
        activity = context;
    }

    /**
     * Stays 1.0 until onCreate sets it from getLayoutScale.
     */
    private float m_layoutScale = 1.0f;

    /**
     * Width is the bitmap width / density * m_layoutScale, so a 600 px bitmap at density 3 with
     * scale 1.5 gives 300 px. Margins are multiplied by the same scale, so it runs once per view
     * or they compound. The background must be a BitmapDrawable or the cast throws, and views
     * without MarginLayoutParams stay unchanged.
     */
    private void adapterScreen(ImageView imageView) {
        BitmapDrawable bd = (BitmapDrawable) imageView.getBackground();
        Bitmap b = bd.getBitmap();
        float screen_density = activity.getResources().getDisplayMetrics().density;

        int width = (int) (b.getWidth() / screen_density);
        int height = (int) (b.getHeight() / screen_density);
        Log.v("StartScreen", "width:" + width + "height:" + height + "scale:" + m_layoutScale);
        if (imageView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
            float scale = m_layoutScale;

            layoutParams.leftMargin = (int) (layoutParams.leftMargin * scale);
            layoutParams.rightMargin = (int) (layoutParams.rightMargin * scale);
            layoutParams.topMargin = (int) (layoutParams.topMargin * scale);
            layoutParams.bottomMargin = (int) (layoutParams.bottomMargin * scale);
            layoutParams.width = (int) (width * scale);
            layoutParams.height = (int) (height * scale);
            layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin,
                    layoutParams.rightMargin, layoutParams.bottomMargin);
            imageView.requestLayout();
        }
    }

    private void closeLoadingDialog() {
        // Errors on dismiss are swallowed, and the field is cleared so showLoading builds a new
        // dialog next time.
        try {
            if (this.mLoadingDialog != null) {
                if (this.mLoadingDialog.isShowing())
                    this.mLoadingDialog.dismiss();
                this.mLoadingDialog = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Fit-inside factor against a 1280x720 design, the smaller of the two ratios, from real
     * metrics that include system bars: 2340x1080 gives 1.828 and 1.5, so 1.5; portrait 1080x2340
     * gives 0.844.
     */
    private float getLayoutScale() {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        int designWidth = 1280;
        int designHeight = 720;
        float sw = (float) screenWidth / (float) designWidth;
        float sh = (float) screenHeight / (float) designHeight;
        if (sw < sh)
            sh = sw;

        return sh;

    }

    /**
     * INVISIBLE keeps the view's space in the layout, unlike GONE.
     */
    private void hideImage(ImageView iv) {
        iv.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs when the video completes; the end of this exit animation either finishes the splash or,
     * if scripts are still loading, switches to the loading dialog.
     */
    private void onVideoOver() {
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_start_over);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Set before isLuaLoaded is checked, so a later dismissOnLuaLoaded sees the video
                // as over and closes right away.
                isPlayingOver = true;
                if (isLuaLoaded) {
                    if (listener != null) {
                        listener.onFinished();
                    } else {
                        dismiss();
                    }
                    ((Game) activity).splashScreenFinish();
                } else {
                    showLoading();
                }
            }
        });
        mVideoView.startAnimation(anim);
    }

    /**
     * The title and description animations run on their own; each view turns invisible when its
     * own animation ends.
     */
    private void playTittleAnim() {
        Animation animTittle = AnimationUtils.loadAnimation(getContext(), R.anim.anim_tittle);
        mImageTittle.startAnimation(animTittle);
        animTittle.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hideImage(mImageTittle);
            }
        });

        Animation animDesc = AnimationUtils.loadAnimation(getContext(), R.anim.anim_desc);
        mImageDesc.startAnimation(animDesc);

        animDesc.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hideImage(mImageDesc);
            }
        });
    }

    /**
     * The flags are set before start so stopByParent and restartByParent act on the video as soon
     * as playback begins.
     */
    private void playVedio() {
        isVideo = true;
        isVideoPlaying = true;
        mVideoView.setVisibility(View.VISIBLE);
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                isVideoPlaying = false;
                onVideoOver();
            }
        });
        int videoId = getResID("startvedio", "raw");
        String uriPath = "android.resource://" + getContext().getPackageName() + "/" + videoId;

        mVideoView.setVideoPath(uriPath);
        mVideoView.start();
    }

    private void showLoading() {
        // With no dialog yet and no live activity, nothing is created; an existing dialog is
        // reused even then.
        if (mLoadingDialog == null && (activity == null || activity.isFinishing())) {
            return;
        }
        if(mLoadingDialog == null) {
            mLoadingDialog = new LoadingDialog(activity);
        }
        mLoadingDialog.showDialogForever("游戏玩命加载中，请稍等片刻~");
    }

    private void showStartScreenImage() {
        int pricture = getResID("start_screen_pricture", "drawable");
        mImageViewPicture.setBackgroundResource(pricture);
        mImageViewPicture.setVisibility(View.VISIBLE);
        
        int tittle = getResID("tittle", "drawable");
        mImageTittle.setBackgroundResource(tittle);
        mImageTittle.setVisibility(View.VISIBLE);
        adapterScreen(mImageTittle);

        int desc = getResID("desc", "drawable");
        mImageDesc.setBackgroundResource(desc);
        mImageDesc.setVisibility(View.VISIBLE);
        adapterScreen(mImageDesc);

        // A 1 ms CountDownTimer posts showLoading to the main looper, so it runs after onCreate
        // returns rather than inside it.
        CountDownTimer mCountDownTimer = new CountDownTimer(1, 1) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                showLoading();
            }
        };
        mCountDownTimer.start();
    }

    /**
     * Closes the loading dialog, then runs the picture's exit animation along with the title and
     * description ones; only the picture's animation end triggers the finish calls.
     */
    private void toGameAndPlayAnim() {
        closeLoadingDialog();

        Animation animStart = AnimationUtils.loadAnimation(getContext(), R.anim.start_screen_anim_over_new);
        animStart.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (listener != null) {
                    listener.onFinished();
                } else {
                    dismiss();
                }
                ((Game) activity).splashScreenFinish();
            }
        });
        mImageViewPicture.startAnimation(animStart);
        playTittleAnim();
    }

    public void dimissDialogImmediately() {
        super.dismiss();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Called when script loading completes; returns true when it closed the splash. In image mode
     * that is always; in video mode only if the exit animation already ended, otherwise it returns
     * false and onVideoOver closes the splash later.
     */
    public boolean dismissOnLuaLoaded() {

        isLuaLoaded = true;
        if (isVideo) {
            if (isPlayingOver) {
                dismiss();
                ((Game) activity).splashScreenFinish();
                return true;
            } else {
                return false;
            }
        }

        dismiss();
        ((Game) activity).splashScreenFinish();
        return true;
    }

    /**
     * Looks in the app's own package; getIdentifier returns 0, not -1, for an unknown name.
     */
    public int getResID(String name, String type) {
        Resources res = activity.getResources();
        return res.getIdentifier(name, type, getContext().getPackageName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NotchUtils.getInstance().setNotchEnable(getWindow(), true);
        View contentView = LayoutInflater.from(activity).inflate(R.layout.dfqp_start_screen, null);
        setContentView(contentView);

        // Computed before the image path runs, because adapterScreen reads it.
        m_layoutScale = getLayoutScale();

        mImageViewPicture = findViewById(R.id.imageviewpicture);
        mImageTittle = findViewById(R.id.tittle);
        mImageDesc = findViewById(R.id.desc);
        mVideoView = findViewById(R.id.startVideo);

        // The presence of the raw video alone selects video mode; 0 means it is absent.
        int videoId = getResID("startvedio", "raw");
        if (videoId > 0) {

            playVedio();
        } else {

            showStartScreenImage();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back key-down is consumed, so a normal press cannot cancel the splash.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // The loading dialog is closed together with this one so it does not stay on screen after
        // the splash stops.
        closeLoadingDialog();
        super.onStop();
    }

    public void restartByParent() {

        // Resumes only a video that was playing and had not completed; image mode ignores this
        // call.
        if (mVideoView != null) {
            if (isVideo && isVideoPlaying) {
                mVideoView.start();
            }
        }
    }

    @Override
    public void show() {

        // The window is shown unfocusable, system UI is hidden, then focus is allowed, so showing
        // the dialog does not bring the system bars back.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        super.show();
        NotchUtils.getInstance().hideSystemUi(getWindow());
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    public void stopByParent() {

        // Pauses under the same condition that restartByParent uses to resume.
        if (mVideoView != null) {
            if (isVideo && isVideoPlaying) {
                mVideoView.pause();
            }
        }
    }
}
