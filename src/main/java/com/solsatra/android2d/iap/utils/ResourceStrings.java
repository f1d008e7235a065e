package com.solsatra.android2d.iap.utils;

import com.solsatra.android.wrapper.AppWrapper;

/**
 * The app's strings, read through the context that AppWrapper holds.
 */
public final class ResourceStrings {

    public static String getString(int id) {
        return AppWrapper.getContext().getString(id);
    }

    /** Android picks the value for the device's language. */
    public static String getLocalizedString(int id) {
        return getString(id);
    }

    /** The number the value holds, or -1 when it holds none. */
    public static int toInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
