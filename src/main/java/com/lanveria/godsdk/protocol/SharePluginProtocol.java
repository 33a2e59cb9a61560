/*
 * Share plugin contract keyed by a channel name; each operation takes the activity, a JSON
 * parameter string and a ShareListener for the result.
 */
package com.lanveria.godsdk.protocol;

import android.app.Activity;

import com.lanveria.godsdk.callback.ShareListener;

import java.util.Map;

/**
 * 分享插件接口，params 为 JSON 字符串。
 */
public interface SharePluginProtocol {

	String getShareChannel();

	void share(Activity activity, String params, ShareListener listener);

	void authorize(Activity activity, String params, ShareListener listener);

	void listFriend(Activity activity, String params, ShareListener listener);

	void followFriend(Activity activity, String params, ShareListener listener);

	/**
	 * Unlike the other operations, it also returns a map directly.
	 */
	Map<String, Object> getUserInfo(Activity activity, String params, ShareListener listener);
}
