package com.solsatra.android2d.iap;

import android.net.Uri;

import com.solsatra.android2d.iap.utils.ResourceStrings;

import java.util.Hashtable;

/**
 * Keeps how the purchase ended: result is 3 for a failed purchase, finishCode the error code or
 * 0. The purchase's caller reads both.
 */
public final class PurchaseResultHandler {
    public static int result = 0;
    public static int finishCode = 0;

    public static void setResult(int purchaseResult) {
        result = purchaseResult;
    }

    public static void finishWithCode(int code) {
        finishCode = code;
    }

    /**
     * A fraud or limit error page: the purchase failed with the code of the URL's "error" value.
     */
    public static void handleError(String url, Hashtable<String, String> headers) {
        setResult(3);
        finishWithCode(ResourceStrings.toInt(Uri.parse(url).getQueryParameter("error")));
    }
}
