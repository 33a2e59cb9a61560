/*
 * Makes one blocking HTTP GET to the dispatch URL and returns its trimmed body. It returns null on
 * a non-200 status or any exception, and cannot run on the Android main thread, where network
 * access throws.
 */
package com.lanveria.videodemo.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 向分发服务器（Constants.sDispatchUrl）请求控制通道地址。
 */
public class FetchSDKParams {

    private static final String TAG = "FetchSDKParams";

    /**
     * 返回服务器的应答正文（"ip:port"），失败返回 null。
     */
    public static String getRequest(int roomId, int appId, int uid) {
        HttpURLConnection conn = null;
        try {
            // Uses "&" when the base URL already has a query and "?" otherwise; room 5, app 2 and
            // uid 9 append roomId=5&appId=2&uid=9.
            String url = Constants.sDispatchUrl + (Constants.sDispatchUrl.contains("?") ? "&" : "?")
                    + "roomId=" + roomId + "&appId=" + appId + "&uid=" + uid;
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Each stage is capped at 5 seconds, so one attempt can take about 10 seconds at
            // worst.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LogUtils.e(TAG, "dispatch answered " + conn.getResponseCode());
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[256];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            in.close();
            // Trimmed so that a trailing newline does not end up in the port part.
            return new String(out.toByteArray(), "UTF-8").trim();
        } catch (Exception e) {
            LogUtils.e(TAG, "dispatch failed " + e);
            return null;
        } finally {
            // Runs on every path, including the early null returns.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
