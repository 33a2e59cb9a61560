/*
 * Each callback receives the status plus the share's channel name and platform number.
 */
package com.lanveria.godsdk.callback;

/**
 * 分享结果回调，在主线程调用。
 */
public interface ShareListener {

	void onComplete(CallbackStatus status, String channel, int platform);

	void onError(CallbackStatus status, String channel, int platform);

	void onCancel(CallbackStatus status, String channel, int platform);
}
