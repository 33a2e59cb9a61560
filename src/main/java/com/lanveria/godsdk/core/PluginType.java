/*
 * Keys for GodSDK.getPluginByType: payment, account and share plugins.
 */
package com.lanveria.godsdk.core;

/**
 * 插件类型：支付、账号、分享。
 */
public enum PluginType {
	IAP, ACCOUNT, SHARE
}
