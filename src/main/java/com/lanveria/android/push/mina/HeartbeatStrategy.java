/*
 * Base for heartbeat strategies: holds the heartbeat range, step, timeout, a started flag and a
 * volatile state that subclasses read, and requires them to implement start and onHeartbeat.
 */
package com.lanveria.android.push.mina;

import android.content.Context;

import org.apache.mina.filter.keepalive.KeepAliveFilter;

public abstract class HeartbeatStrategy {

    protected volatile int state;
    protected int timeout = 20 * 1000;


    protected int minHeart = 30;
    protected int maxHeart = 180;

    protected int step = 20;

    protected volatile boolean started = false;


    /**
     * Stores the range and step and prints them to standard output.
     */
    protected void setHeartParams(int minHeart, int maxHeart, int step) {
        this.minHeart = minHeart;
        this.maxHeart = maxHeart;
        this.step = step;
        System.out.println("set minMax:" + minHeart + ",maxHeart:" + maxHeart + ",step:" + step);
    }

    protected abstract void start(Context context, KeepAliveFilter keepAliveFilter);

    protected abstract void onHeartbeat(boolean result, KeepAliveFilter filter, String packageName);

}
