/*
 * Mutable result holder filled by GodSDK.callBack. obtain always returns a new instance, and unset
 * fields stay 0 and null.
 */
package com.lanveria.godsdk.callback;

/**
 * 插件回调结果：主状态码、子状态码和说明。
 */
public class CallbackStatus {

	private int mainStatus;
	private int subStatus;
	/**
	 * Human-readable text, for example "init success." or a failure reason.
	 */
	private String msg;

	public static CallbackStatus obtain() {
		return new CallbackStatus();
	}

	public int getMainStatus() {
		return mainStatus;
	}

	public void setMainStatus(int mainStatus) {
		this.mainStatus = mainStatus;
	}

	public int getSubStatus() {
		return subStatus;
	}

	public void setSubStatus(int subStatus) {
		this.subStatus = subStatus;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
