/*
 * Shares text, images and web pages to WeChat through the static API object held by Wechat, and
 * reports the outcome to one static ShareListener. share parses a JSON request. Text, and web
 * pages without an image, are sent at once. Any image is first loaded on a GetBitmapTask thread,
 * stored in mBitmap, and handed over through mHandler one second later, where it is sent and then
 * recycled. The static onShareSuccess, onShareFailed and onShareCancel post listener callbacks to
 * the main thread.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.ShareListener;
import com.lanveria.godsdk.callback.SpecialMethodListener;
import com.lanveria.godsdk.protocol.SharePluginProtocol;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

/**
 * 微信分享插件接口实现类 <br>
 * 
 */
public class WeChatShare implements SharePluginProtocol {

	/**
	 * 微信分享回调
	 */
	private static ShareListener mShareListener;
	/**
	 * Channel name passed to every listener callback; its string literal is also the lock that
	 * GetBitmapTask threads synchronize on.
	 */
	private static final String CHANNEL = "weixin";

	/**
	 * Target thumbnail width in pixels; the height follows the source aspect ratio, so an 800x600
	 * image gives a 200x150 thumbnail.
	 */
	private static final int THUMB_SIZE = 200;
	/**
	 * Request types read from the "type" field of the share JSON; they double as the message codes
	 * sent to mHandler.
	 */
	private static final int T_TEXT = 1;
	private static final int T_IMG = 2;
	private static final int T_WEB = 3;
	/**
	 * Bitmap loaded by GetBitmapTask and consumed by mHandler; it and the web and recipient fields
	 * below are overwritten by each share call, so they hold the latest request's values.
	 */
	private Bitmap mBitmap;
	private String webUrl;
	private String title;
	private String desc;
	private String openId;
	private boolean circleOfFriends;
	private GetBitmapTask mGetBitmapTask;

	/**
	 * Created with the no-argument constructor, so messages run on the looper of the thread that
	 * built this object. A T_TEXT message does nothing here because share sends text directly.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case T_TEXT:

				break;

			case T_IMG:

				// decodeFile and decodeStream return null for data they cannot decode, which ends
				// here as a failure callback.
				if (mBitmap == null) {
					onShareFailed(70200, 70200, "bitmap 为null");
					return;
				}
				sendImage(mBitmap, openId, circleOfFriends);

				break;

			case T_WEB:

				if (mBitmap == null) {

					onShareFailed(70200, 70200, "bitmap 为null");
					return;

				}
				sendWebPage(webUrl, title, desc, openId, mBitmap, circleOfFriends);

				break;

			default:
				break;
			}

			// sendImage and bmpToByteArray may already have recycled this bitmap, hence the
			// isRecycled check before recycling it again.
			if (mBitmap != null && !mBitmap.isRecycled()) {
				mBitmap.recycle();
			}

		}
	};

	@Override
	public void authorize(Activity activity, String params, ShareListener listener) {

	}

	@Override
	public String getShareChannel() {

		return CHANNEL;
	}

	@Override
	public void listFriend(Activity activity, String params, ShareListener listener) {

	}

	@Override
	public void followFriend(Activity activity, String params, ShareListener listener) {

	}

	@Override
	public void share(Activity activity, String params, ShareListener listener) {

		// Set first so that, if the activity resumes while this is still true, Wechat's lifecycle
		// listener reports a cancel; the failure and cancel callbacks clear it.
		Wechat.isShareCancel = true;
		Wechat.ShareType = 1;
		GodSDK.getInstance().getDebugger().d("WeChatShare share params = " + params);
		try {
			// The field is static: each share's results go to the listener of the latest call.
			mShareListener = listener;

			// Failure is reported here with main status -1, unlike the 70200 used on the other
			// failure paths.
			if (!Wechat.isWXAppInstalled()) {

				onShareFailed(-1, 70200, "请先安装微信！");

				return;

			}

			// A malformed JSON string or a missing "type", "text", "imgUrl", "webUrl", "title" or
			// "desc" throws JSONException, which the catch below turns into a failure with sub
			// status -2.
			JSONObject jsonObj = new JSONObject(params);
			int type = jsonObj.getInt("type");

			openId = jsonObj.optString("openId");
			// circleOfFriends picks the timeline scene instead of a chat session in every send
			// method.
			circleOfFriends = jsonObj.optBoolean("circleOfFriends", false);

			switch (type) {
			case T_TEXT: {
				String text = jsonObj.getString("text");

				sendText(text, openId, circleOfFriends);
			}
				break;

			case T_IMG:

				String imgPath = jsonObj.getString("imgUrl");

				// Only one download runs at a time: while an earlier task is alive the new request
				// is dropped and no listener callback is made for it.
				if (mGetBitmapTask != null && mGetBitmapTask.isAlive()) {
					GodSDK.getInstance().getDebugger().e("WeChatShare share mGetBitmapTask isRunning...");
					return;
				}
				mGetBitmapTask = null;
				mGetBitmapTask = new GetBitmapTask(T_IMG, imgPath);
				mGetBitmapTask.start();

				break;

			case T_WEB:

				webUrl = jsonObj.getString("webUrl");
				title = jsonObj.getString("title");
				desc = jsonObj.getString("desc");
				String iUrl = jsonObj.optString("imgUrl");

				// Without an image URL the page is sent at once with no thumbnail.
				if (!TextUtils.isEmpty(iUrl)) {
					if (mGetBitmapTask != null && mGetBitmapTask.isAlive()) {
						GodSDK.getInstance().getDebugger().e("WeChatShare share mGetBitmapTask isRunning...");
						return;
					}
					mGetBitmapTask = null;
					mGetBitmapTask = new GetBitmapTask(T_WEB, iUrl);
					mGetBitmapTask.start();

				} else {
					sendWebPage(webUrl, title, desc, openId, null, circleOfFriends);
				}

				break;

			// Unknown types send nothing and make no callback.
			default:
				break;
			}

		} catch (Exception e) {
			GodSDK.getInstance().getDebugger().e("WeChatShare share exception = " + printExceptionMsg(e));

			onShareFailed(70200, -2, "exception= " + printExceptionMsg(e));

		}
	}

	public void sendText(String text, String openId, boolean circleOfFriends) {

		WXTextObject textObj = new WXTextObject();
		textObj.text = text;

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		msg.description = text;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The transaction id is the kind prefix followed by the current time in milliseconds.
		req.transaction = buildTransaction("text");
		req.message = msg;
		req.scene = circleOfFriends ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		req.openId = openId;

		Wechat.mWXApi.sendReq(req);

	}

	public void sendImage(Bitmap bitmap, String openId, boolean circleOfFriends) {

		WXImageObject imgObj = new WXImageObject(bitmap);

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;

		// The thumbnail keeps the aspect ratio: a 1000x500 bitmap gives scale 0.5 and a 200x100
		// thumbnail.
		double scale = ((double) bitmap.getHeight()) / ((double) bitmap.getWidth());
		Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, (int) (THUMB_SIZE * scale), true);
		// createScaledBitmap can return the source itself when the size already matches, so the
		// source is recycled only when a new bitmap was made.
		if (bitmap != thumbBmp) {
			bitmap.recycle();
		}

		// Compresses the thumbnail as JPEG at quality 50 with no size cap, and recycles it.
		msg.thumbData = bmpToByteArray(thumbBmp, true);

		GodSDK.getInstance().getDebugger().e("thumbData.length=" + msg.thumbData.length);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("img");
		req.message = msg;
		req.scene = circleOfFriends ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		req.openId = openId;

		Wechat.mWXApi.sendReq(req);
	}

	public void sendWebPage(String url, String title, String desc, String openId, Bitmap bitmap, boolean circleOfFriends) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);

		msg.title = title;
		msg.description = desc;
		if (bitmap != null) {
			try {

				 // The thumbnail is capped at 32000 bytes. A bitmap that compresses larger is
				 // rescaled to 200 px wide and tried once more; if that is still larger, the page is
				 // shared without a thumbnail (the catch below). bitmap is recycled here.
				 msg.thumbData = bmpToByteArray(bitmap,32000, true);
				 
				 if (msg.thumbData == null) {
					 throw new IllegalStateException("thumbData over 32000 bytes");
				 }
				 GodSDK.getInstance().getDebugger().e("thumbData.length=" + msg.thumbData.length);
			     SendMessageToWX.Req req = new SendMessageToWX.Req();
			     req.transaction = buildTransaction("webpage");
			     req.message = msg;
			     req.scene = circleOfFriends ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
			     req.openId = openId;

			     Wechat.mWXApi.sendReq(req);
			} catch (IllegalStateException e) {
				// 缩略图处理失败时不带缩略图重新分享
				GodSDK.getInstance().getDebugger().i("IllegalStateException: "+e.toString());
				// Passing a null bitmap takes the else branch, so this retry recurses only once.
				sendWebPage(webUrl, title, desc, openId, null, circleOfFriends);
			}

		} else {
			SendMessageToWX.Req req = new SendMessageToWX.Req();
		     req.transaction = buildTransaction("webpage");
		     req.message = msg;
		     req.scene = circleOfFriends ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		     req.openId = openId;
			Wechat.mWXApi.sendReq(req);
		}

	}

	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

	/**
	 * True when the installed WeChat reports an API level at or above TIMELINE_SUPPORTED_VERSION.
	 */
	public boolean isSupportSendToFriendsCircle(Map<String, Object> map, SpecialMethodListener listener) {
		int wxSdkVersion = Wechat.mWXApi.getWXAppSupportAPI();
		return wxSdkVersion >= TIMELINE_SUPPORTED_VERSION;
	}

	/**
	 * The map must hold the calling Activity under the key "Activity"; a null map throws
	 * NullPointerException, and a value that is not an Activity fails the cast.
	 */
	public boolean isSupportWeixin(Map<String, Object> map, SpecialMethodListener listener) {

		GodSDK.getInstance().getDebugger().e("WeChatShare isSupportWeixin. map=" + map);

		String packageName = "com.tencent.mm";
		if (map == null) {
			throw new NullPointerException("Parmas map must not be null");
		}

		Activity activity = (Activity) map.get("Activity");
		return isApkInstalled(activity, packageName);
	}

	/**
	 * 检查应用是否安装
	 * 
	 * @param context
	 * @param packageName
	 * @return
	 */
	public final boolean isApkInstalled(Context context, String packageName) {
		// getApplicationInfo throws NameNotFoundException for a package that is not installed,
		// which is the only path that returns false.
		PackageManager manager = context.getPackageManager();
		try {
			manager.getApplicationInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}

	@Override
	public Map<String, Object> getUserInfo(Activity activity, String params, ShareListener listener) {
		return null;
	}

	/**
	 * Builds one string for logging: the stack trace of t followed by the trace of each cause in
	 * its chain.
	 */
	public String printExceptionMsg(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);

		Throwable cause = t.getCause();
		while (cause != null) {
			cause.printStackTrace(pw);
			cause = cause.getCause();
		}

		pw.close();
		return sw.toString();
	}

	public static void onShareFailed(final int mainStatus, final int subStatus, final String error) {

		// Cleared before the callback so the next resume does not also report a cancel for this
		// share.
		Wechat.isShareCancel = false;
		if (mShareListener != null) {
			// The listener is always called on the main thread, whichever thread reports the
			// result; with no listener set, the result is dropped.
			GodSDK.runOnMainThread(new Runnable() {

				@Override
				public void run() {

					CallbackStatus status = CallbackStatus.obtain();
					status.setMainStatus(mainStatus);
					status.setSubStatus(subStatus);
					status.setMsg("Wechat share failed." + error);

					mShareListener.onError(status, CHANNEL, 9);

				}
			});
		}
		
	}

	public static void onShareSuccess() {

		if (mShareListener != null) {
			GodSDK.runOnMainThread(new Runnable() {

				@Override
				public void run() {

					CallbackStatus status = CallbackStatus.obtain();
					// 70000, 70100 and 70200 are the success, cancel and failure statuses used
					// throughout this class.
					status.setMainStatus(70000);
					status.setSubStatus(70000);
					status.setMsg("Wechat share success.");

					mShareListener.onComplete(status, CHANNEL, 9);

				}
			});
		}

	}

	public static void onShareCancel() {

		Wechat.isShareCancel = false;
		if (mShareListener != null) {
			GodSDK.runOnMainThread(new Runnable() {

				@Override
				public void run() {

					CallbackStatus status = CallbackStatus.obtain();
					status.setMainStatus(70100);
					status.setSubStatus(70100);
					status.setMsg("Wechat share cancel.");

					mShareListener.onCancel(status, CHANNEL, 9);

				}
			});
		}

	}

	private String buildTransaction(final String type) {
		// For example "img" gives "img" followed by the millisecond count; a null type gives the
		// count alone.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	/**
	 * Scales with a matrix to exactly width x height; createBitmap may return the source when no
	 * scaling is needed, which callers check by reference.
	 */
	private Bitmap scaleImage(Bitmap bitmap, double width, double height) {
		float bmpW = bitmap.getWidth();
		float bmpH = bitmap.getHeight();
		Matrix m = new Matrix();
		float sx = (float) width / bmpW;// 计算水平缩放比例
		float sy = (float) height / bmpH;
		m.postScale(sx, sy);// 设置缩放比例
		 bitmap= Bitmap.createBitmap(bitmap, 0, 0, (int) bmpW, (int) bmpH,
				m, true);// 建立新的bitmap，其内容是对原bitmap的缩放后的图
		
		return bitmap;
	}

	/**
	 * Compresses to JPEG at quality 50 and returns the bytes if they fit in maxSize. Otherwise the
	 * bitmap is rescaled to THUMB_SIZE wide and compressed once more, and null is returned if that
	 * still exceeds maxSize. With needRecycle the source is recycled on every path, and the
	 * rescaled copy is always recycled.
	 */
	private byte[] bmpToByteArray(Bitmap bitmap, int maxSize, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 50, output);

		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
		}

		if (result.length > maxSize) {

			double scale = ((double) bitmap.getHeight()) / ((double) bitmap.getWidth());
			Bitmap newBmp = scaleImage(bitmap, THUMB_SIZE, (int) (THUMB_SIZE * scale));
			if (needRecycle && (newBmp != bitmap)) {
				bitmap.recycle();
			}
			output = new ByteArrayOutputStream();
			newBmp.compress(Bitmap.CompressFormat.JPEG, 50, output);
			newBmp.recycle();
			result = output.toByteArray();
			try {
				output.close();
			} catch (Exception e) {
			}
			if (result.length > maxSize) {
				result = null;
			}

		} else {
			if (needRecycle) {
				bitmap.recycle();
			}
		}

		return result;
	}

	/**
	 * Unlike the overload above, the JPEG bytes are returned whatever their length.
	 */
	private byte[] bmpToByteArray(Bitmap bitmap, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 50, output);
		if (needRecycle) {
			bitmap.recycle();
		}

		byte[] result = output.toByteArray();

		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Loads the share image off the main thread; a value starting with "/" is read as a local file
	 * path, and anything else is opened as a URL.
	 */
	class GetBitmapTask extends Thread {

		private String imgUrl;
		private int shareType;

		public GetBitmapTask(int shareType, String imgUrl) {
			this.shareType = shareType;
			this.imgUrl = imgUrl;

		}

		@Override
		public void run() {

			// The lock is the CHANNEL literal, shared by every task of every instance, so the
			// bodies of these tasks never run at the same time.
			synchronized (CHANNEL) {
				if (imgUrl.startsWith("/")) {
					File iconFile = new File(imgUrl);
					if (iconFile.exists()) {

						mBitmap = BitmapFactory.decodeFile(imgUrl);

					} else {
						GodSDK.getInstance().getDebugger().e("WechatShare GetBitmapTask imgPath:" + imgUrl + " not exist.");
						onShareFailed(70200, 70200, "imgPath:" + imgUrl + " not exist.");
						return;
					}

				} else {
					try {
						URL url = new URL(imgUrl);
						InputStream in = url.openStream();
						try {
							mBitmap = BitmapFactory.decodeStream(in);
						} finally {
							in.close();
						}
					} catch (Exception e) {
						GodSDK.getInstance().getDebugger().e("WechatShare GetBitmapTask exception = " + printExceptionMsg(e));
						onShareFailed(70200, 70200, "get image: " + imgUrl + " failed.");
						return;
					}
				}
				GodSDK.getInstance().getDebugger().d("WechatShare GetBitmapTask bmp = " + String.valueOf(mBitmap));
				// The delayed message makes mHandler send the bitmap as the request type this task
				// was created with.
				mHandler.sendEmptyMessageDelayed(shareType, 1000);
			}

		}
	}
	
}
