/*
 * Shows the text passed in the launching intent's "warning_message" extra in an alert dialog with
 * an OK button. onCreate builds and shows the dialog, keeping it and the message in static fields,
 * and onDestroy dismisses it.
 */
package com.solsatra.android.GAND.GloftWZMR;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

public class ActivityMessage extends Activity {

    private static String warningMessage = null;
    private static AlertDialog alertDialog = null;
    private Activity activity = null;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        activity = this;

        Bundle extras = getIntent().getExtras();
        warningMessage = extras.getString("warning_message");

        try {
            alertDialog = new AlertDialog.Builder(activity).create();
            alertDialog.setButton("OK", new OkButtonListener(this));
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setOnKeyListener(new DialogKeyListener(this));
            alertDialog.setMessage(warningMessage);
            // Only this later call takes effect, so the dialog ends up cancelable unless the key
            // listener consumes the key.
            alertDialog.setCancelable(true);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        } catch (Exception exception) {
            // A failure while building or showing the dialog is only logged, so the screen stays
            // open without a dialog.
            exception.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // The dialog goes with its screen, and the static field lets the screen go.
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        super.onDestroy();
    }

    // The message screen closes itself as soon as it leaves the foreground.
    @Override
    public void onPause() {
        super.onPause();
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
