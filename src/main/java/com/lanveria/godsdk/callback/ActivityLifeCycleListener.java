/*
 * Callbacks a plugin returns from getActivityLifeCycleListener. GodSDK calls the matching one from
 * each game activity callback and passes that activity.
 */
package com.lanveria.godsdk.callback;

import android.app.Activity;
import android.content.Intent;

/**
 * 游戏 Activity 的生命周期，由 GodSDK 转发给各插件。
 */
public interface ActivityLifeCycleListener {

	void onCreate(Activity activity);

	void onStart(Activity activity);

	void onRestart(Activity activity);

	void onResume(Activity activity);

	void onPause(Activity activity);

	void onStop(Activity activity);

	void onDestroy(Activity activity);

	void onNewIntent(Activity activity, Intent intent);

	void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

	/**
	 * Gets the same arrays the activity received, so grantResults[i] answers permissions[i].
	 */
	void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);
}
