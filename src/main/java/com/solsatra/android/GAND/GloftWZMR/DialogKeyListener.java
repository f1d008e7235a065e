package com.solsatra.android.GAND.GloftWZMR;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Back on the warning dialog closes it as OK does; other keys are left to the dialog.
 */
final class DialogKeyListener implements DialogInterface.OnKeyListener {
    private Activity activity;

    DialogKeyListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        new OkButtonListener(activity).onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        return true;
    }
}
