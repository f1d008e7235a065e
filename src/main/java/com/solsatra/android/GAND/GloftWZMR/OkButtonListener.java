package com.solsatra.android.GAND.GloftWZMR;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * OK on the warning dialog closes the dialog and its screen.
 */
final class OkButtonListener implements DialogInterface.OnClickListener {
    private Activity activity;

    OkButtonListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.finish();
    }
}
