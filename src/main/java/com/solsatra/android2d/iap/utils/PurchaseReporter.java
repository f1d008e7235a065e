package com.solsatra.android2d.iap.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.solsatra.android.wrapper.AppWrapper;

/**
 * Keeps the purchase's id and the status of each purchase reference in the app's storage.
 */
public final class PurchaseReporter {

    private static SharedPreferences storage() {
        return AppWrapper.getContext().getSharedPreferences("purchases", Context.MODE_PRIVATE);
    }

    public static void reportPurchaseId(String purchaseId) {
        storage().edit().putString("purchase_id", purchaseId).commit();
    }

    public static void reportStatus(String purchaseRef, int status) {
        storage().edit().putInt("status_" + purchaseRef, status).commit();
    }
}
