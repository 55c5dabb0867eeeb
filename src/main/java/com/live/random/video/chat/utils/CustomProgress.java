/*
 * Keeps one lazily created CustomProgress for the process, holding at most one progress dialog at
 * a time. showProgress first dismisses any dialog still shown, then builds a title-less one with
 * the given message. hideProgress dismisses the dialog and forgets it, so repeated calls never
 * stack dialogs.
 */
package com.live.random.video.chat.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.live.random.video.chat.R;

/** One shared progress dialog with a message. */
public class CustomProgress {
    private static CustomProgress instance;
    private Dialog dialog;

    public static CustomProgress getInstance() {
        if (instance == null) {
            instance = new CustomProgress();
        }
        return instance;
    }

    public void showProgress(Context context, String message, boolean cancelable) {
        // Dismissing first matters because the single field would otherwise lose its reference to
        // a dialog still on screen.
        hideProgress();
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prograss_bar_dialog);
        TextView progressText = dialog.findViewById(R.id.progress_text);
        progressText.setText(message);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.show();
    }

    public void hideProgress() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
