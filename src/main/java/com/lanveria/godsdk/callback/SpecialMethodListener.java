package com.lanveria.godsdk.callback;

/**
 * 插件特殊方法的回调（微信插件的特殊方法同步返回结果，不使用它）。
 */
public interface SpecialMethodListener {
}
