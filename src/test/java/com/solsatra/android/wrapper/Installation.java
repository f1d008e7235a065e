package com.solsatra.android.wrapper;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** What installation gives the app, and how the host starts it: for the tests and the example. */
public final class Installation {

    /** Gives the package a signing certificate, as installation would, and starts AppWrapper. */
    public static ActivityController<AppWrapper> start(Bundle savedState) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] { new Signature("30820122300d06092a864886f70d01010105000382010f00") };
        // Background requests run at once; their callbacks wait for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return Robolectric.buildActivity(AppWrapper.class).create(savedState).start().postCreate(savedState).resume().visible();
    }

    /** Runs what is posted to the main thread, as the looper would. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
