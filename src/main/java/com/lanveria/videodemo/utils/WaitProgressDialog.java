/*
 * Shows a title-less dialog holding only a ProgressBar, centred in its window, which the Back key
 * cannot close.
 */
package com.lanveria.videodemo.utils;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class WaitProgressDialog extends Dialog {
	private static final String TAG = "WaitProgressDialog";
	private Activity context;
	private Window window = null;

	public WaitProgressDialog(Activity context) {
		super(context);
		this.context = context;
	}

	@Override
	public void dismiss() {
		super.dismiss();
		this.context = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This call must come before setContentView, since window features cannot be requested
		// after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		ProgressBar pb = new ProgressBar(context);
		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		pb.setLayoutParams(lparams);

		setContentView(pb);
		windowDeploy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming Back stops the dialog from being cancelled with it; other keys return false
		// without calling the default Dialog handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reads the window's current attributes and writes them back with centre gravity; onCreate
	 * calls it after the content has been set.
	 */
	public void windowDeploy() {
		window = getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.gravity = Gravity.CENTER;
		window.setAttributes(wl);
	}
}
