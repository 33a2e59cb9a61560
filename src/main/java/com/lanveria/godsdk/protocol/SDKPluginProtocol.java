/*
 * Contract for each plugin in GodSDK's list; GodSDK itself calls initSDK,
 * getActivityLifeCycleListener and getPluginByType.
 */
package com.lanveria.godsdk.protocol;

import android.app.Activity;

import com.lanveria.godsdk.callback.ActivityLifeCycleListener;
import com.lanveria.godsdk.callback.SDKListener;
import com.lanveria.godsdk.core.PluginType;

import java.util.Map;

/**
 * SDK 插件接口：初始化、生命周期、退出，并按类型提供子插件。
 */
public interface SDKPluginProtocol {

	boolean initSDK(Activity activity, Map<String, String> params, SDKListener listener);

	ActivityLifeCycleListener getActivityLifeCycleListener();

	void release(Activity activity);

	void quit(Activity activity, SDKListener quitListener);

	boolean isQuitRequired();

	/**
	 * May throw; GodSDK logs the exception and asks the next plugin.
	 */
	Object getPluginByType(PluginType pluginType) throws Exception;
}
