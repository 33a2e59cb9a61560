/*
 * Tunes a MINA KeepAliveFilter's request interval by probing. Each heartbeat result moves a
 * per-package current value by bisection between a shared lower and upper bound. When the gap is
 * under 10, or the maximum is reached, the value becomes stable and is stored in shared
 * preferences under the package name. start reads that stored value back, and both adjust methods
 * end with applyInterval. A short history of confirmed values lets a stable state step up or down
 * without a new search.
 */
package com.lanveria.android.push.mina;

import android.content.Context;

import com.lanveria.android.push.utils.Constants;
import com.lanveria.android.push.utils.LogUtil;
import com.lanveria.android.push.utils.SharePreferences;
import com.lanveria.android.push.utils.TextUtils;

import org.apache.mina.filter.keepalive.KeepAliveFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class AdaptiveHeartbeat extends HeartbeatStrategy {
    private static final String TAG = AdaptiveHeartbeat.class.getSimpleName();

    /**
     * Per-package probe state: success resets failCount and failure resets successCount, so each
     * counts consecutive results. curHeart takes Constants.heart as it is when the state is first
     * created.
     */
    private class HeartState {
        AtomicInteger successCount = new AtomicInteger(0);
        AtomicInteger failCount = new AtomicInteger(0);

        int previousHeart;
        int confirmedHeart;
        int curHeart = Constants.heart;

        AtomicBoolean stable = new AtomicBoolean(false);

    }

    private volatile String packageName;

    /**
     * The bounds, limits and history below are shared by all package states.
     */
    private int upperHeart = maxHeart;
    private int lowerHeart = minHeart;

    /**
     * failLimit is compared with >, so the sixth failure in a row is the first to move the value;
     * successLimit grows by 10 per step up and shrinks by 10 per failure, never below 10.
     */
    private int failLimit = 5;
    private int successLimit = 10;

    private Map<String, HeartState> heartStates = new HashMap<>();

    private List<Integer> heartHistory = new ArrayList<Integer>();




    protected AdaptiveHeartbeat() {

    }

    /**
     * Lazily creates the state keyed by the packageName field, so its Constants.heart read happens
     * on the first call, which start makes after seeding that value.
     */
    private HeartState currentState() {
        HeartState state = heartStates.get(packageName);
        if (state == null) {
            state = new HeartState();
            heartStates.put(packageName, state);
        }
        return state;
    }

    /**
     * Returns the largest recorded value below curHeart, or null; e.g. history [40, 90, 120] with
     * curHeart 120 gives 90.
     */
    private Integer findNextHeart(int curHeart) {
        Collections.sort(heartHistory, new Comparator<Integer>() {
            @Override
            public int compare(Integer lhs, Integer rhs) {
                return rhs.compareTo(lhs);
            }
        });
        LogUtil.INSTANCE.i(TAG, new String[]{});
        LogUtil.INSTANCE.i(TAG, new String[]{});
        for (Integer heartValue : heartHistory) {
            if (heartValue < curHeart) {
                return heartValue;
            }
        }
        return null;
    }


    /**
     * After more than failLimit failures in a row, the failing value becomes the upper bound. A
     * stable state then drops to the next lower recorded value or, if none, restarts bisection
     * from minHeart, while an unstable one bisects again; e.g. lower 30, failing at 105 gives
     * (30+105)/2 = 67.
     */
    private void adjustOnFailure(HeartState heartState, KeepAliveFilter keepAliveFilter) {
        removeHeart(heartState.curHeart);
        heartState.previousHeart = heartState.curHeart;
        heartState.successCount.set(0);

        int failCount = heartState.failCount.incrementAndGet();
        LogUtil.INSTANCE.i(TAG, new String[]{});

        // Fewer successes are then needed before a stable state steps up again.
        if (successLimit > 10) {
            successLimit -= 10;
        }


        if (failCount > failLimit) {
            upperHeart = heartState.curHeart;
        }

        if (heartState.stable.get()) {
            //心跳连续失败.  降低上限,在hearbtHist中取出下一个
            if (failCount > failLimit) {
                Integer heartValue = findNextHeart(heartState.curHeart);
                //在heartHist中找到了合适的heart,取出来作为next
                if (heartValue != null) {
                    heartState.curHeart = heartValue;
                } else {
                    //在heartHist中未找到合适的值,回到二分法上下限
                    heartState.stable.set(false);

                    lowerHeart = minHeart;

                    heartState.curHeart = (lowerHeart + upperHeart) / 2;
                    LogUtil.INSTANCE.i(TAG, new String[]{"curHeart = (" + upperHeart + " + " + lowerHeart + ") / 2 = " + heartState.curHeart});
                }
                //只是偶然失败一次,再尝试使用当前心跳值
            } else {
                LogUtil.INSTANCE.i(TAG, new String[]{"continue retry heartbeat.curHeart:" + heartState.curHeart + ",stabled:" + heartState.stable.get()});
            }
        } else {
            //心跳步进. 二分法继续增加上下限
            if (failCount > failLimit) {
                heartState.curHeart = (lowerHeart + upperHeart) / 2;
                LogUtil.INSTANCE.i(TAG, new String[]{"curHeart = (" + upperHeart + " + " + lowerHeart + ") / 2 = " + heartState.curHeart});
            } else {
                LogUtil.INSTANCE.i(TAG, new String[]{"continue retry heartbeat.curHeart:" + heartState.curHeart + ",stabled:" + heartState.stable.get()});
            }
        }

        //二分法定位结束
        if ((upperHeart - lowerHeart) < 10) {
            //尝试最小的
            if (!heartState.stable.get()) {
                // An unstable state reopens the lower bound to minHeart so later bisection can
                // probe lower, leaving curHeart unchanged.
                lowerHeart = minHeart;
            }
            LogUtil.INSTANCE.i(TAG, new String[]{});
        }
        //配置这次心跳间隔
        applyInterval(keepAliveFilter);

        LogUtil.INSTANCE.i(TAG, new String[]{});
    }


    /**
     * Records curHeart as confirmed and as the new lower bound. An unstable state bisects upward,
     * e.g. lower 105 and upper 180 give 142. A stable state steps to the next higher recorded
     * value after successLimit successes, or reopens the upper bound to maxHeart and bisects.
     */
    private void adjustOnSuccess(HeartState heartState, KeepAliveFilter keepAliveFilter, String packageName) {
        heartState.confirmedHeart = heartState.curHeart;
        lowerHeart = heartState.curHeart;

        recordHeart(heartState.confirmedHeart);//只是做记录


        heartState.failCount.set(0);
        if (heartState.stable.get()) {
            //调整心跳:普通成功通过次数计算成功次数,累计成功达到一定次数后升高心跳
            int successCount = heartState.successCount.incrementAndGet();
            LogUtil.INSTANCE.i(TAG, new String[]{});
            if (successCount >= successLimit) {

                successLimit += 10;

                LogUtil.INSTANCE.i(TAG, new String[]{});
                Integer nextHeart = findHeartAbove(heartState.curHeart);


                if (nextHeart != null) {
                    heartState.curHeart = nextHeart;

                } else {
                    heartState.stable.set(false);
                    upperHeart = maxHeart;
                    heartState.curHeart = (lowerHeart + upperHeart) / 2;
                    LogUtil.INSTANCE.i(TAG, new String[]{"curHeart = (" + lowerHeart + " + " + upperHeart + ") / 2 = " + heartState.curHeart});
                }
            }
        } else {
            //二分法,采取中位数
            heartState.curHeart = (lowerHeart + upperHeart) / 2;
            LogUtil.INSTANCE.i(TAG, new String[]{"curHeart = (" + lowerHeart + " + " + upperHeart + ") / 2 = " + heartState.curHeart});
        }


        //上限已经达到最大,才使用最大值,并且是stable的
        if (heartState.curHeart >= maxHeart) {
            heartState.curHeart = maxHeart;
            heartState.stable.set(true);
            saveHeart(heartState, packageName);

            LogUtil.INSTANCE.i(TAG, new String[]{"探测达到最大心跳adjust stabled:" + heartState.stable.get()});
            //使用了二分法,判断是否二分结束
        } else if ((upperHeart - lowerHeart) < 10) {
            // An unstable state settles on the last confirmed value rather than the untried
            // midpoint.
            if (!heartState.stable.get()) {
                heartState.curHeart = lowerHeart;
            }
            heartState.stable.set(true);
            saveHeart(heartState, packageName);
            LogUtil.INSTANCE.i(TAG, new String[]{"二分法探测尽头adjust stabled:" + heartState.stable.get()});
        }

        //配置现在的心跳间隔:
        applyInterval(keepAliveFilter);
        LogUtil.INSTANCE.i(TAG, new String[]{});
    }

    /**
     * Writes only when the stored value differs, under the key start reads.
     */
    private void saveHeart(HeartState heartState, String packageName) {
        if (Constants.mContext != null
                && SharePreferences.getInt(Constants.mContext.get(), packageName, 0) != heartState.curHeart) {
            SharePreferences.putInt(Constants.mContext.get(), packageName, heartState.curHeart);
        }
    }

    /**
     * When more than 10 entries exist, index 0 is dropped first, which after a sort is the largest
     * or smallest value; the list holds at most 11.
     */
    private void recordHeart(Integer heartValue) {
        if (!heartHistory.contains(heartValue)) {
            if (heartHistory.size() > 10) {
                heartHistory.remove(0);
            }
            heartHistory.add(heartValue);
            LogUtil.INSTANCE.i(TAG, new String[]{});
        }
        LogUtil.INSTANCE.i(TAG, new String[]{});
    }

    /**
     * Returns the smallest recorded value above curHeart, or null; e.g. history [40, 90, 120] with
     * curHeart 90 gives 120.
     */
    private Integer findHeartAbove(int curHeart) {
        Collections.sort(heartHistory, new Comparator<Integer>() {
            @Override
            public int compare(Integer lhs, Integer rhs) {
                return lhs.compareTo(rhs);
            }
        });
        LogUtil.INSTANCE.i(TAG, new String[]{});
        for (Integer heartValue : heartHistory) {
            if (curHeart < heartValue) {
                return heartValue;
            }
        }
        return null;
    }

    /**
     * The Integer parameter selects List.remove(Object), so a value is removed, not an index.
     */
    private void removeHeart(Integer heartValue) {
        heartHistory.remove(heartValue);
        LogUtil.INSTANCE.i(TAG, new String[]{});
    }


    @Override
    protected void setHeartParams(int minHeart, int maxHeart, int step) {
        // The bounds were set from the defaults at construction, so they are reset to the new
        // range.
        super.setHeartParams(minHeart, maxHeart, step);
        this.upperHeart = maxHeart;
        this.lowerHeart = minHeart;
    }


    @Override
    protected void start(Context context, KeepAliveFilter keepAliveFilter) {
        started = true;
        //初始化心跳数据(在这里决定初始值)
        packageName = TextUtils.getPackageName(context);

        int heart = SharePreferences.getInt(context, packageName, 0);
        // Seeds curHeart only if no state exists yet for this package.
        if (heart != 0) {
            Constants.heart = heart;
        }
        //配置心跳间隔:
        applyInterval(keepAliveFilter);
        LogUtil.INSTANCE.i(TAG, new String[]{});
    }

    /**
     * Stable states use curHeart minus 10, floored at minHeart: 105 gives 95, and 35 with minHeart
     * 30 gives 30.
     */
    public void applyInterval(KeepAliveFilter keepAliveFilter) {
        HeartState heartState = currentState();
        int interval;
        if (heartState.stable.get()) {
            //stable时略微缩短间隔,但不低于最小值
            interval = heartState.curHeart - 10;
            if (interval < minHeart) {
                interval = minHeart;
            }
        } else {
            interval = heartState.curHeart;
        }
        keepAliveFilter.setRequestInterval(interval);
        LogUtil.INSTANCE.i(TAG, new String[]{});
    }


    @Override
    protected void onHeartbeat(boolean success, KeepAliveFilter keepAliveFilter, String packageName) {
        // A state of 4 ends the call without adjusting.
        if (state == 4) {
            LogUtil.INSTANCE.i(TAG, new String[]{});
            return;
        }

        // The packageName parameter is only the key adjustOnSuccess saves under.
        HeartState heartState = currentState();

        if (success) {
            adjustOnSuccess(heartState, keepAliveFilter, packageName);
        } else {
            adjustOnFailure(heartState, keepAliveFilter);
        }


        LogUtil.INSTANCE.i(TAG, new String[]{});
    }
}
