/*
 * Builds a dialog that neither the back key nor a touch outside can dismiss. showDialogForever()
 * replaces the text and calls show() only when the dialog is hidden, so repeated calls just update
 * the text.
 */
package com.lanveria.widget;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.lanveria.engineynzhaotongqp.main.R;

/**
 * A progress indicator with a text, shown until it is dismissed.
 */
public class LoadingDialog extends Dialog {
    private final TextView mText;

    public LoadingDialog(Activity activity) {
        super(activity, R.style.lanveria_loading_dialog);
        setContentView(R.layout.lanveria_loading_dialog);
        mText = findViewById(R.id.loading_text);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public void showDialogForever(String text) {
        mText.setText(text);
        if (!isShowing()) {
            show();
        }
    }
}
