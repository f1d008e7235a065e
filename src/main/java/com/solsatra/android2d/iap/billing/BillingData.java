package com.solsatra.android2d.iap.billing;

import com.solsatra.android2d.iap.PurchaseResultHandler;

/**
 * A payment gateway: its billing type and the URL of its payment page.
 */
public class BillingData {
    public String billingType = "";
    public String url = "";

    /**
     * The gateway's page reported the purchase done: result 1, finish code 0.
     */
    public void onPurchaseSuccess() {
        PurchaseResultHandler.setResult(1);
        PurchaseResultHandler.finishWithCode(0);
    }
}
