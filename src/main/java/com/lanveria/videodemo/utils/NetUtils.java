/*
 * Reports connectivity from the active network. isNetWork says whether it is connected, and
 * GetNetworkType maps it to a small code. Both go through activeNetwork, which yields null for a
 * null context or a missing service, and they then report no network.
 */
package com.lanveria.videodemo.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetUtils {

    private final Context mContext;

    public NetUtils(Context context) {
        mContext = context;
    }

    public boolean isNetWork() {
        NetworkInfo info = activeNetwork(mContext);
        // Requires a connected network; one that is still connecting counts as none.
        return info != null && info.isConnected();
    }

    /**
     * 0 无网络；2 = 2G，3 = 3G，4 = 4G，5 = 5G，6 = WIFI（与 ApiUtils 的 NetworkType 对应）。
     */
    public static int GetNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // Wi-Fi and Ethernet both give 6 without looking at the subtype.
        if (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET) {
            return 6;
        }
        // The cellular subtype picks the code: EDGE gives 2, LTE gives 4, and anything not listed,
        // including unknown subtypes, falls through to 3.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return 2;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return 4;
            case TelephonyManager.NETWORK_TYPE_NR:
                return 5;
            default:
                return 3;
        }
    }

    private static NetworkInfo activeNetwork(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
