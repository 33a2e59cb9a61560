/*
 * Shows the privacy layout as a modal dialog bound to LauncherActivity. The agree and disagree
 * buttons report back through onConfirmPrivacy and onCancelPrivacy; the dialog never calls dismiss
 * itself, so closing it is left to those handlers.
 */
package com.lanveria.app;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.lanveria.engineynzhaotongqp.main.LauncherActivity;
import com.lanveria.engineynzhaotongqp.main.R;

/**
 * Privacy policy dialog shown on the first start. Only its two buttons close it.
 */
public class PrivacyDialog extends Dialog {
    private final LauncherActivity activity;

    public PrivacyDialog(LauncherActivity activity) {
        super(activity);
        this.activity = activity;
        // With both set to false, neither the back key nor a touch outside the window cancels it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.lanveria_privacy_dialog);
        findViewById(R.id.privacy_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onConfirmPrivacy();
            }
        });
        findViewById(R.id.privacy_disagree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onCancelPrivacy();
            }
        });
    }
}
