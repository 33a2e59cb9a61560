/*
 * Receives WeChat SDK callbacks through Wechat.handleIntent for both login authorization and share
 * or message sending. A successful login code is exchanged for an access token on one background
 * thread. A second thread then fetches user info, merges token fields into it and reports the
 * outcome to WechatAccount. Share results go to WeChatShare or WechatIAP, depending on the static
 * Wechat.ShareType. The activity finishes after every response, while the network threads keep
 * running and report only through WechatAccount.
 */
package com.lanveria.engineynzhaotongqp.main.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanveria.godsdk.core.GodSDK;
import com.lanveria.godsdk.core.WeChatShare;
import com.lanveria.godsdk.core.Wechat;
import com.lanveria.godsdk.core.WechatAccount;
import com.lanveria.godsdk.core.WechatIAP;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * onReq ignores incoming requests; all work happens in onResp.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	// 获取第一步的code后，请求以下url获取access_token
	private final static String GET_TOKEN_URL = "https://api.weixin.qq.com/sns/oauth2/access_token";
	// 获取用户个人信息
	private final static String GET_USERINFO_URL = "https://api.weixin.qq.com/sns/userinfo";
	// 连接超时时间
	private static final int CONN_TIMEOUT = 15000;
	// 读取超时时间
	private static final int SO_TIMEOUT = 20000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hands the launching intent to the SDK, which calls back onReq or onResp on this handler.
		Wechat.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent replaces the stored intent so later getIntent calls see this response, not the
		// first one.
		setIntent(intent);
		Wechat.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {

	}

	@Override
	public void onResp(BaseResp resp) {
		GodSDK.getInstance().getDebugger().d("Wechat3.0 WXEntryActivity onResp resp.errCode=" + resp.errCode);
		// 类型1为登录授权结果
		if (resp.getType() == 1) {
			// Cleared whenever an auth response arrives, whatever its error code.
			Wechat.isLoginCancel = false;
			switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				WechatAccount.getInstance().onLoginFailed(10100, BaseResp.ErrCode.ERR_AUTH_DENIED, "发送被拒绝。");
				break;
			case BaseResp.ErrCode.ERR_OK:
				// Only ERR_OK casts to SendAuth.Resp; its code is the one-time value traded for a
				// token in getAccessToken.
				SendAuth.Resp authResp = (SendAuth.Resp) resp;
				getAccessToken(authResp.code);// 获取第一步得到的Code并获取AccessToken
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				WechatAccount.getInstance().onLoginFailed(10100, BaseResp.ErrCode.ERR_USER_CANCEL, "用户取消登陆。");
				break;
			default:
				// Unlisted error codes are reported as -1, not the SDK's own code.
				WechatAccount.getInstance().onLoginFailed(10100, -1, "登陆失败。");
				break;
			}
		} else {
			// 处理分享返回结果
			GodSDK.getInstance().getDebugger().d("Wechat3.0 WXEntryActivity onResp Wechat.ShareType=" + Wechat.ShareType);
			Wechat.isShareCancel = false;
			switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
				// 分享成功
				if (Wechat.ShareType == 1) {
					WeChatShare.onShareSuccess();
				} else {
					WechatIAP.onSendMsgSuccess();
				}
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				// 取消 发送
				if (Wechat.ShareType == 1) {
					WeChatShare.onShareCancel();
				} else {
					WechatIAP.onSendMsgFailed(30100, "微信分享取消");
				}
				break;
			// Denied and all unknown codes share one failure path; only the WeChatShare route
			// passes resp.errCode and errStr on.
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
			default:
				// 分享失败
				if (Wechat.ShareType == 1) {
					WeChatShare.onShareFailed(70200, resp.errCode, resp.errStr);
				} else {
					WechatIAP.onSendMsgFailed(30100, "微信分享失败");
				}
				break;
			}
		}
		// Finishing here does not stop the token thread.
		finish();
	}

	/*
	 * 用code换取access_token，成功后再请求用户信息；
	 * 出错时返回的JSON含errcode和errmsg
	 */
	private void getAccessToken(final String code) {
		new Thread() {
			@Override
			public void run() {
				try {
					// 获取access_token
					String getTokenUrl = GET_TOKEN_URL + "?appid=" + Wechat.APPID + "&secret=" + Wechat.APPSECRET + "&code=" + code + "&grant_type=authorization_code";
					// Logs only the base URL, not the query holding the secret and code.
					GodSDK.getInstance().getDebugger().d("Wechat getAccessToken url=" + GET_TOKEN_URL);
					String result = doHttpGet(getTokenUrl);
					GodSDK.getInstance().getDebugger().d("Wechat getAccessToken result=" + result);
					// doHttpGet gives no text for a non-200 status or a missing body, which lands
					// in the else branch with code -1.
					if (!TextUtils.isEmpty(result)) {
						JSONObject jsonObject = new JSONObject(result);
						// A missing errcode counts as 0 (success); a body with errcode 5 reports 5
						// with its errmsg.
						int errorcode = jsonObject.optInt("errcode", 0);
						GodSDK.getInstance().getDebugger().d("WXEntryActivity getAccessToken errcode=" + errorcode);
						if (errorcode == 0) {
							// getString throws if either field is absent, which the catch reports
							// as -2.
							String accessToken = jsonObject.getString("access_token");
							String openId = jsonObject.getString("openid");
							// The token is stored before the user info request, so it stays set
							// even if that request fails.
							WechatAccount.getInstance().setAccessToken(accessToken);
							String getUserInfoUrl = GET_USERINFO_URL + "?access_token=" + accessToken + "&openid=" + openId;
							// The whole token response is passed on so its extra fields can be
							// merged into the user info.
							getUserInfo(getUserInfoUrl, jsonObject);
						} else {
							String errmsg = jsonObject.optString("errmsg");
							WechatAccount.getInstance().onLoginFailed(10100, errorcode, errmsg);
						}
					} else {
						WechatAccount.getInstance().onLoginFailed(10100, -1, "获取access_token失败！");
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Network, timeout and JSON errors all end up here as -2.
					WechatAccount.getInstance().onLoginFailed(10100, -2, "获取access_token异常！");
				}
			}
		}.start();
	}

	/*
	 * 获取用户个人信息，并合并access_token请求返回的
	 * expires_in、refresh_token、scope、unionid
	 */
	private void getUserInfo(final String path, final JSONObject getTokenResult) {
		new Thread() {
			@Override
			public void run() {
				try {
					// 获取用户信息
					GodSDK.getInstance().getDebugger().d("Wechat getUserInfo url=" + path);
					String result = doHttpGet(path);
					GodSDK.getInstance().getDebugger().d("Wechat getUserInfo result=" + result);
					if (!TextUtils.isEmpty(result)) {
						JSONObject jsonObject = new JSONObject(result);
						// opt yields null for a missing key, and put with null removes the key, so
						// absent token fields simply do not appear.
						jsonObject.put("expires_in", getTokenResult.opt("expires_in"));
						jsonObject.put("refresh_token", getTokenResult.opt("refresh_token"));
						jsonObject.put("scope", getTokenResult.opt("scope"));
						jsonObject.put("unionid", getTokenResult.opt("unionid"));
						int errorcode = jsonObject.optInt("errcode", 0);
						GodSDK.getInstance().getDebugger().d("WXEntryActivity getUserInfo errcode=" + errorcode);
						// The merged JSON is stored before the errcode check, so it is kept even
						// when the body reports an error.
						WechatAccount.getInstance().setStrLoginInfo(jsonObject.toString());
						if (errorcode == 0) {
							// The callback gets the raw user info body; the merged object is
							// reachable only through setStrLoginInfo.
							WechatAccount.getInstance().onLoginSuccess(result);
						} else {
							String errmsg = jsonObject.optString("errmsg");
							WechatAccount.getInstance().onLoginFailed(10100, errorcode, errmsg);
						}
					} else {
						WechatAccount.getInstance().onLoginFailed(10100, -1, "获取用户信息失败！");
						WechatAccount.getInstance().setStrLoginInfo("");
					}
				} catch (Exception e) {
					e.printStackTrace();
					WechatAccount.getInstance().setStrLoginInfo("");
					WechatAccount.getInstance().onLoginFailed(10100, -2, "获取用户信息异常！");
				}
			}
		}.start();
	}

	/**
	 * HttpGet连接的请求的方法
	 * 
	 * @param url
	 * @return String
	 * @throws IOException
	 * @throws ClientProtocolException
	 */
	private String doHttpGet(String url) throws ClientProtocolException, IOException {
		// 创建HttpGet连接对象
		HttpClient httpClient = new DefaultHttpClient();
		HttpParams httpParams = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, CONN_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
		// With redirects off, a 3xx answer is not followed and fails the status check below.
		HttpClientParams.setRedirecting(httpParams, false);
		HttpGet httpGet = new HttpGet(url);

		httpGet.setHeader("Content-Type", "application/x-www-form-urlencoded");
		httpGet.setHeader("Charset", "UTF-8");

		// 获取HttpResponse实例
		HttpResponse httpResp = httpClient.execute(httpGet);
		String response = "";
		// 判断是否请求成功
		if (httpResp != null && httpResp.getStatusLine().getStatusCode() == 200) {
			// 获取返回的数据
			HttpEntity entity = httpResp.getEntity();
			if (null != entity) {
				InputStream is = entity.getContent();
				if (null != is) {
					response = convertStreamToString(is);
				}
			}
		}
		// Closes the client's connections, also one left open by an unread answer.
		httpClient.getConnectionManager().shutdown();
		return response;
	}

	private String convertStreamToString(InputStream is) throws IOException {
		// No charset is given, so the platform default applies, which is UTF-8 on Android.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				// readLine drops line terminators, so a multi-line body is joined without
				// newlines, which JSON parsing does not need.
				sb.append(line);
			}
		} finally {
			try {
				// Closing the underlying stream is enough; the reader only wraps it.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
}
