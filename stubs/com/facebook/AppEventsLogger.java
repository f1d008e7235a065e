// Stand-in for the Facebook SDK (a sign-in service): see the README. There is no event service
// here: it keeps which application ids are active.
package com.facebook;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public final class AppEventsLogger {
    private static final Set<String> activeApplications = new HashSet<String>();

    public static synchronized void activateApp(Context context, String applicationId) {
        activeApplications.add(applicationId);
    }

    public static synchronized void deactivateApp(Context context, String applicationId) {
        activeApplications.remove(applicationId);
    }
}
