/*
 * Stand-in for the WeChat OAuth server (api.weixin.qq.com, a sign-in service; not rebuilt here).
 * A plain HTTPS server on 127.0.0.1 answering /sns/oauth2/access_token (an auth code that this
 * server issued, once, for the app's appid and secret) and /sns/userinfo (an access_token it gave
 * out, with its openid); anything else gets an errcode. Its key pair is made with the JDK's
 * keytool when the key store file is missing; a client trusts it through
 * -Djavax.net.ssl.trustStore=<that file> and reaches it through -Djdk.net.hosts.file (a hosts file
 * naming api.weixin.qq.com 127.0.0.1).
 */
package com.tencent.mm.oauth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WeChatOAuthServer {

	public static final String HOST = "api.weixin.qq.com";
	public static final String STORE_PASSWORD = "changeit";

	private final String mAppId;
	private final String mAppSecret;
	/** code -> openid, each code good once */
	private final Map<String, String> mCodes = new HashMap<String, String>();
	/** access_token -> openid */
	private final Map<String, String> mTokens = new HashMap<String, String>();
	private final Map<String, String> mNicknames = new HashMap<String, String>();
	private HttpsServer mServer;
	/** Only an app bound to an open platform account gets a unionid in the answers. */
	public volatile boolean boundToOpenPlatform = true;

	public WeChatOAuthServer(String appId, String appSecret) {
		mAppId = appId;
		mAppSecret = appSecret;
	}

	/** What the WeChat app receives when the user agrees to sign in: a fresh code for this user. */
	public synchronized String issueCode(String openId, String nickname) {
		String code = UUID.randomUUID().toString().replace("-", "");
		mCodes.put(code, openId);
		mNicknames.put(openId, nickname);
		return code;
	}

	public void start(int port, File keyStoreFile) throws Exception {
		if (!keyStoreFile.exists()) {
			makeKeyStore(keyStoreFile);
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(keyStoreFile);
		try {
			keyStore.load(in, STORE_PASSWORD.toCharArray());
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, STORE_PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
		mServer.createContext("/sns/oauth2/access_token", new HttpHandler() {

			@Override
			public void handle(HttpExchange exchange) {
				answer(exchange, accessToken(query(exchange)));
			}
		});
		mServer.createContext("/sns/userinfo", new HttpHandler() {

			@Override
			public void handle(HttpExchange exchange) {
				answer(exchange, userInfo(query(exchange)));
			}
		});
		mServer.start();
	}

	public void stop() {
		if (mServer != null) {
			mServer.stop(0);
		}
	}

	private synchronized JSONObject accessToken(Map<String, String> q) {
		if (!mAppId.equals(q.get("appid")) || !mAppSecret.equals(q.get("secret"))) {
			return error(40125, "invalid appid or secret");
		}
		String openId = mCodes.remove(q.get("code"));
		if (openId == null || !"authorization_code".equals(q.get("grant_type"))) {
			return error(40029, "invalid code");
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		mTokens.put(token, openId);
		try {
			return new JSONObject().put("access_token", token).put("expires_in", 7200)
					.put("refresh_token", UUID.randomUUID().toString().replace("-", ""))
					.put("openid", openId).put("scope", "snsapi_userinfo")
					.putOpt("unionid", boundToOpenPlatform ? "union_" + openId : null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private synchronized JSONObject userInfo(Map<String, String> q) {
		String openId = mTokens.get(q.get("access_token"));
		if (openId == null || !openId.equals(q.get("openid"))) {
			return error(40001, "invalid credential, access_token is invalid");
		}
		try {
			return new JSONObject().put("openid", openId).put("nickname", mNicknames.get(openId))
					.put("sex", 0).put("headimgurl", "")
					.putOpt("unionid", boundToOpenPlatform ? "union_" + openId : null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject error(int code, String msg) {
		try {
			return new JSONObject().put("errcode", code).put("errmsg", msg);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> q = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				try {
					q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
							eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				} catch (Exception e) {
					// a pair that does not decode is left out
				}
			}
		}
		return q;
	}

	private static void answer(HttpExchange exchange, JSONObject json) {
		try {
			byte[] body = json.toString().getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		} catch (Exception e) {
			exchange.close();
		}
	}

	/** A self-signed key pair for api.weixin.qq.com, made by the JDK's keytool. */
	private static void makeKeyStore(File file) throws Exception {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "wechat-oauth", "-keyalg", "RSA",
				"-keysize", "2048", "-validity", "3650", "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST,
				"-storetype", "PKCS12", "-keystore", file.getAbsolutePath(), "-storepass", STORE_PASSWORD,
				"-keypass", STORE_PASSWORD).redirectErrorStream(true).start();
		InputStream out = p.getInputStream();
		while (out.read() != -1) {
			// keytool's own output is not needed
		}
		if (p.waitFor() != 0 || !file.exists()) {
			throw new IllegalStateException("keytool failed to make " + file);
		}
	}
}
