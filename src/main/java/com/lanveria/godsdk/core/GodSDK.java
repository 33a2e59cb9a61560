/*
 * Process-wide singleton host for SDK plugins. initSDK runs on the main thread, builds a Wechat
 * plugin and puts it in the list only on success. Until then the list is empty, so plugin lookups
 * return null and lifecycle forwards reach no one. getPluginByType and the lifecycle methods walk
 * the list in order, and callBack delivers each result to an SDKListener on the main thread.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanveria.godsdk.callback.ActivityLifeCycleListener;
import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.SDKListener;
import com.lanveria.godsdk.protocol.SDKPluginProtocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 插件宿主：初始化插件、按类型提供插件、把游戏 Activity 的生命周期转发给各插件。
 */
public class GodSDK {

	/**
	 * Created lazily under the class lock, so concurrent first calls share one instance.
	 */
	private static GodSDK sInstance;

	private final Debugger mDebugger = new Debugger();

	/**
	 * Filled only by initSDK, which clears it first, so a second init replaces the plugin instead
	 * of adding another.
	 */
	private final List<SDKPluginProtocol> mPlugins = new ArrayList<SDKPluginProtocol>();

	public static synchronized GodSDK getInstance() {
		if (sInstance == null) {
			sInstance = new GodSDK();
		}
		return sInstance;
	}

	public Debugger getDebugger() {
		return mDebugger;
	}

	/**
	 * 在主线程执行：已在主线程时立即执行，否则投递到主线程。
	 */
	public static void runOnMainThread(Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			// A new Handler on the main looper queues the runnable, so it runs later, after the
			// caller has returned.
			new Handler(Looper.getMainLooper()).post(runnable);
		}
	}

	/**
	 * 在主线程创建微信插件并初始化（params 含 APPID、APPSECRET）。
	 * 结果回调 listener：成功主状态码 0，失败 -1。
	 */
	public void initSDK(final Activity activity, final Map<String, String> params, final SDKListener listener) {
		runOnMainThread(new Runnable() {

			@Override
			public void run() {
				Wechat wechat = new Wechat();
				boolean ok = wechat.initSDK(activity, params, listener);
				// Cleared even on failure, so a failed re-init leaves no plugin registered.
				mPlugins.clear();
				if (ok) {
					mPlugins.add(wechat);
				}
				// Success calls back with 0, 0 and "init success."; failure calls back with -1, -1
				// and "init failed."; extData is null in both cases.
				callBack(listener, ok ? 0 : -1, ok ? 0 : -1, ok ? "init success." : "init failed.", null);
			}
		});
	}

	/**
	 * 在主线程把结果回调给 listener（为 null 时不回调）。
	 */
	static void callBack(final SDKListener listener, final int mainStatus, final int subStatus, final String msg,
			final Map<String, Object> extData) {
		if (listener == null) {
			return;
		}
		runOnMainThread(new Runnable() {

			@Override
			public void run() {
				CallbackStatus status = CallbackStatus.obtain();
				status.setMainStatus(mainStatus);
				status.setSubStatus(subStatus);
				status.setMsg(msg);
				listener.onCallBack(status, extData);
			}
		});
	}

	/**
	 * 按类型取插件（WechatIAP、WechatAccount、WeChatShare），没有时返回 null。
	 */
	public Object getPluginByType(PluginType pluginType) {
		for (SDKPluginProtocol plugin : mPlugins) {
			try {
				// The first plugin that returns non-null wins. A plugin that throws is logged, and
				// the search moves on to the next one.
				Object result = plugin.getPluginByType(pluginType);
				if (result != null) {
					return result;
				}
			} catch (Exception e) {
				mDebugger.e("GodSDK getPluginByType exception", e);
			}
		}
		return null;
	}

	private List<ActivityLifeCycleListener> listeners() {
		// Rebuilt on every forward, so a plugin registered after onCreate still gets later
		// callbacks; plugins that return no listener are skipped.
		List<ActivityLifeCycleListener> result = new ArrayList<ActivityLifeCycleListener>();
		for (SDKPluginProtocol plugin : mPlugins) {
			ActivityLifeCycleListener listener = plugin.getActivityLifeCycleListener();
			if (listener != null) {
				result.add(listener);
			}
		}
		return result;
	}

	/**
	 * Each forward calls the listeners in plugin order with no exception handling, so one throwing
	 * listener stops the rest and the exception propagates to the activity.
	 */
	public void onCreate(Activity activity) {
		for (ActivityLifeCycleListener l : listeners()) {
			l.onCreate(activity);
		}
	}

	public void onStart(Activity activity) {
		for (ActivityLifeCycleListener l : listeners()) {
			l.onStart(activity);
		}
	}

	public void onRestart(Activity activity) {
		for (ActivityLifeCycleListener l : listeners()) {
			l.onRestart(activity);
		}
	}

	public void onResume(Activity activity) {
		for (ActivityLifeCycleListener l : listeners()) {
			l.onResume(activity);
		}
	}

	public void onPause(Activity activity) {
		for (ActivityLifeCycleListener l : listeners()) {
			l.onPause(activity);
		}
	}

	public void onStop(Activity activity) {
		for (ActivityLifeCycleListener l : listeners()) {
			l.onStop(activity);
		}
	}

	public void onDestroy(Activity activity) {
		for (ActivityLifeCycleListener l : listeners()) {
			l.onDestroy(activity);
		}
	}

	public void onNewIntent(Activity activity, Intent intent) {
		for (ActivityLifeCycleListener l : listeners()) {
			l.onNewIntent(activity, intent);
		}
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		for (ActivityLifeCycleListener l : listeners()) {
			l.onActivityResult(activity, requestCode, resultCode, data);
		}
	}

	public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
		for (ActivityLifeCycleListener l : listeners()) {
			l.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
		}
	}

	/**
	 * 插件日志，输出到 android.util.Log。
	 */
	public static class Debugger {

		private static final String TAG = "GodSDK";

		public void d(String msg) {
			Log.d(TAG, msg);
		}

		public void i(String msg) {
			Log.i(TAG, msg);
		}

		public void e(String msg) {
			Log.e(TAG, msg);
		}

		public void e(String msg, Throwable t) {
			Log.e(TAG, msg, t);
		}
	}
}
