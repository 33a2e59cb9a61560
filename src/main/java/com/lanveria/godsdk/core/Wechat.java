/*
 * Sets up the WeChat API object and hands out the pay, account and share handlers behind one
 * plugin. initSDK must run first: it stores the app id and secret and creates the static mWXApi
 * that the helpers here and WeChatShare call, which otherwise throw NullPointerException. The
 * lifecycle listener turns any cancel flag still set when the activity resumes into a cancel or
 * failure callback.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;
import android.content.Intent;

import com.lanveria.godsdk.callback.ActivityLifeCycleListener;
import com.lanveria.godsdk.callback.SDKListener;
import com.lanveria.godsdk.callback.SpecialMethodListener;
import com.lanveria.godsdk.protocol.SDKPluginProtocol;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Map;

public class Wechat implements SDKPluginProtocol{
	
	/**
	 * Set by initSDK from the "APPID" parameter; APPSECRET keeps its old value when the parameters
	 * lack that key.
	 */
	public static String APPID;

	public static String APPSECRET;
	
	/**
	 * Shared by every handler; null until initSDK runs.
	 */
	public static IWXAPI mWXApi = null;
	
	private  WechatIAP mWechatIAP = new WechatIAP();
	
	private  WeChatShare mWeChatShare = new WeChatShare();
	
	private  WechatAccount mWechatAccout = WechatAccount.getInstance();
	
	/**
	 * Each flag still true when the activity resumes is reported by onResume as the user leaving
	 * without finishing.
	 */
	static public boolean isPayCancel ;
	static public boolean isLoginCancel ;
	static public boolean isShareCancel ;
	static public int ShareType = 1;
	
	/**
	 * 微信回调结果处理
	 * @param intent
	 * @param handler
	 */
	public static void handleIntent(Intent intent,IWXAPIEventHandler handler){
		// Unlike the other helpers, this one does not need initSDK to have run; with no API object
		// the intent is ignored.
		if (mWXApi != null) {
			mWXApi.handleIntent(intent,handler);
		}
		
	}
	
	
	/**
	 * 判断是否已安装微信
	 * @param paramsMap
	 * @param specialMethodListener
	 * @return
	 */
	public boolean isWXAppInstalled(Map paramsMap,
			SpecialMethodListener specialMethodListener) {
		return mWXApi.isWXAppInstalled();
	}


	/**
	 * 判断是否已安装微信
	 * @return
	 */
	public static boolean isWXAppInstalled() {
		// Throws NullPointerException if called before initSDK.
		return mWXApi.isWXAppInstalled();
	}


	/**
	 * 注册AppID到微信
	 * @param appID
	 * @return
	 */
	private boolean registerApp(String appID) {
		return mWXApi.registerApp(appID);
	}
	
	private ActivityLifeCycleListener mLifeCycleListener = new ActivityLifeCycleListener() {
		
		@Override
		public void onStop(Activity activity) {
			
		}
		
		@Override
		public void onStart(Activity activity) {
			
		}
		
		@Override
		public void onResume(Activity activity) {
			
			GodSDK.getInstance().getDebugger().d("Wechat onResume isPayCancel="+isPayCancel+" isLoginCancel:"+isLoginCancel+" isShareCancel:"+isShareCancel);
			
			// Each flag is checked on its own, so several results can be reported on one resume;
			// WeChatShare.onShareCancel clears isShareCancel so a share cancel is reported once.
			if(isPayCancel){
				WechatIAP.onPayFailed(20100, 20101, "用户取消支付.", null);
			}
			
			if(isLoginCancel){
				WechatAccount.getInstance().onLoginFailed(10100, -2, "用户取消登陆。");
			}
			
			if(isShareCancel){
				WeChatShare.onShareCancel();
			}
			
		}
		
		@Override
		public void onRestart(Activity activity) {
			
		}
		
		@Override
		public void onPause(Activity activity) {
			
		}
		
		@Override
		public void onNewIntent(Activity activity, Intent intent) {
			
		}
		
		@Override
		public void onDestroy(Activity activity) {
			
		}
		
		@Override
		public void onCreate(Activity activity) {
			
		}

		@Override
		public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
			
		}
		
		@Override
		public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
			
		}
		
		
	};
	
	/**
	 * 获取生命周期监听对象
	 */
	@Override
	public ActivityLifeCycleListener getActivityLifeCycleListener() {
		return mLifeCycleListener;
	}


	/**
	 * 清空资源
	 */
	@Override
	public void release(Activity activity) {
		
	}


	/**
	 * 退出接口
	 */
	@Override
	public void quit(Activity activity, SDKListener quitListener) {
		
	}


	/**
	 * 是否需要SDK退出
	 */
	@Override
	public boolean isQuitRequired() {
		return false;
	}


	/**
	 * 初始化SDK
	 */
	@Override
	public boolean initSDK(Activity activity, Map<String, String> params,
			SDKListener listener) {
		
		try {
			
			GodSDK.getInstance().getDebugger().d("Wechat3.0 initSDK APPID=" + params.get("APPID"));
			
			APPID = params.get("APPID");
			if (params.containsKey("APPSECRET")) {
				APPSECRET = params.get("APPSECRET");
			}
			
			// The API object is created even when WeChat is absent, but the app id is registered
			// only when it is installed. Any exception, such as from a null params map, makes
			// initSDK return false.
			mWXApi = WXAPIFactory.createWXAPI(activity, APPID, true);
			
			if (isWXAppInstalled()) {
				registerApp(APPID);	
			}
			
			return true;
		} catch (Exception e) {
			GodSDK.getInstance().getDebugger().e("Wechat initSDK exception",e);
		}
		return false;
		
	}
	
	@Override
	public Object getPluginByType(PluginType pluginType) throws Exception {

		// Returns the same handler instance on every call; any other plugin type gives null.
		switch (pluginType) {

		case IAP:
			
			return mWechatIAP;

		case ACCOUNT:
			
			return mWechatAccout;

		case SHARE:
			
			return mWeChatShare;

		default:
			break;
		}

		return null;
	}
	
}
