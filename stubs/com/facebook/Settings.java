// Stand-in for the Facebook SDK (a sign-in service): see the README.
package com.facebook;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** The SDK's settings: the logging turned on, and the language requests are made in. */
public final class Settings {
    private static final Set<LoggingBehavior> loggingBehaviors = new HashSet<LoggingBehavior>();

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        synchronized (loggingBehaviors) {
            loggingBehaviors.add(behavior);
        }
    }

    /** The device's locale, such as "en_US". */
    public static String getLang() {
        return Locale.getDefault().toString();
    }
}
