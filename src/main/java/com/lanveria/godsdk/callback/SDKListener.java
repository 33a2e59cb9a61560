/*
 * Calls made through GodSDK.callBack are run on the main thread by runOnMainThread.
 */
package com.lanveria.godsdk.callback;

import java.util.Map;

/**
 * 初始化、登录、支付结果回调，在主线程调用。extData 为支付结果的附加信息，其他情况为 null。
 */
public interface SDKListener {

	void onCallBack(CallbackStatus status, Map<String, Object> extData);
}
