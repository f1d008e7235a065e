// Stand-in for the Facebook SDK (a sign-in service): see the README.
package com.facebook.widget;

import android.os.Bundle;

/** A share dialog's call and its outcome. */
public class FacebookDialog {
    /** The key under which a finished dialog's result holds the player's gesture. */
    public static final String COMPLETION_GESTURE_KEY = "com.facebook.platform.extra.COMPLETION_GESTURE";

    public static class PendingCall {
    }

    public interface Callback {
        void onComplete(PendingCall pendingCall, Bundle data);

        void onError(PendingCall pendingCall, Exception error, Bundle data);
    }

    /** "post" or "cancel", as the player left the dialog. */
    public static String getNativeDialogCompletionGesture(Bundle result) {
        return result.getString(COMPLETION_GESTURE_KEY);
    }
}
