/*
 * Gates app startup behind three steps before opening the game screen. First-run privacy consent
 * is stored as a flag in SharedPreferences. Next comes a check of the global developer setting
 * that destroys activities on leave, then runtime permissions through PermissionUtil.
 * onConfirmPrivacy and onCancelPrivacy record the consent and either continue the chain or kill
 * the process. The chain ends in gotoGame, which starts the Game activity by class name and
 * finishes this one.
 */
package com.lanveria.engineynzhaotongqp.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import com.lanveria.app.PrivacyDialog;
import com.lanveria.notch.NotchUtils;
import com.lanveria.util.PermissionUtil;

public class LauncherActivity extends Activity {
	/**
	 * Non-null only while a dialog from this activity is open; it stops showPrivacyDialog from
	 * stacking a second dialog.
	 */
	private PrivacyDialog privacyDialog;

	private void checkSettings() {
		// An unset value reads as 0, so only an explicit 1 shows the warning.
		int alwaysFinish = Settings.Global.getInt(getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0);
		if (alwaysFinish == 1) {
			new AlertDialog.Builder(this)
					.setMessage("由于您已开启“不保留活动”，导致部分功能无法正常使用，我们建议您点击左下方“设置”按钮，在“开发者选项”中关闭“不保留活动”功能")
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Cancel still continues to the permission step, so the warning never
							// blocks startup.
							requestPermission();
						}
					}).setPositiveButton("设置", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// This button opens developer options without calling
							// requestPermission, so startup only continues from this dialog
							// through cancel.
							Intent intent = new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
							startActivity(intent);
						}
					}).create().show();
		} else {
			requestPermission();
		}
	}

	private void exit() {
		Process.killProcess(Process.myPid());
		System.exit(0);
	}

	private void gotoGame() {
		try {
			// Resolving the class at run time means a missing class just prints a stack trace, and
			// the launcher still finishes.
			Class<?> clz = Class.forName("com.lanveria.engineynzhaotongqp.main.Game");
			Intent intent = new Intent(LauncherActivity.this, clz);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Zero animations make the switch instant; finish drops the launcher from the back stack.
		this.overridePendingTransition(0, 0);
		finish();
	}

	private void initView() {
		if (loadPrivacyChecked()) {
			checkSettings();
		} else {
			showPrivacyDialog();
		}
	}

	private boolean loadPrivacyChecked() {
		SharedPreferences sp = getSharedPreferences("PrivacyConfig", MODE_PRIVATE);
		// Defaults to false, so a first launch shows the dialog; file and key must match
		// savePrivacyChecked.
		return sp.getBoolean("checked_", false);
	}

	private void requestPermission() {
		// Only a true result launches directly; otherwise the launch waits for
		// onRequestPermissionsResult with PermissionUtil.REQUEST_CODE.
		if (PermissionUtil.getInstance().initPermissions(this)) {
			gotoGame();
		}
	}

	private void savePrivacyChecked(boolean checked) {
		SharedPreferences sp = getSharedPreferences("PrivacyConfig", MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();
		e.putBoolean("checked_", checked);
		// commit writes synchronously, so the flag is stored before onCancelPrivacy kills the
		// process.
		e.commit();
	}

	public void dismissPrivacyDialog() {
		if (privacyDialog != null) {
			privacyDialog.dismiss();
			privacyDialog = null;
		}
	}

	public void onCancelPrivacy() {
		dismissPrivacyDialog();
		// Stores false so the next launch asks again.
		savePrivacyChecked(false);
		exit();
	}

	public void onConfirmPrivacy() {
		dismissPrivacyDialog();
		savePrivacyChecked(true);
		checkSettings();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features and flags are applied before super.onCreate and setContentView, since
		// features cannot be requested once content exists.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);

		// 刘海屏开关由资源配置决定
		String useCutout = getResources().getString(R.string.lanveria_display_cutout_mode);
		// Any value other than exactly "false" enables notch support.
		boolean enable = !useCutout.equals("false");
		NotchUtils.getInstance().setNotchSwitch(enable);
		NotchUtils.getInstance().setNotchEnable(getWindow(), true);

		setContentView(R.layout.dfqp_launcher);
		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dismissPrivacyDialog();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == PermissionUtil.REQUEST_CODE) {
			// Only the request code is checked; the game starts whatever grantResults holds.
			gotoGame();
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Re-hides the system bars each time focus returns, for example after a dialog closes.
		if (hasFocus) {
			NotchUtils.getInstance().hideSystemUi(getWindow());
		}
	}

	public void showPrivacyDialog() {
		if (privacyDialog == null) {
			privacyDialog = new PrivacyDialog(this);
			privacyDialog.show();
		}
	}

}
