/*
 * Reads the WebView's current URL after a page finishes to decide whether the purchase succeeded
 * or failed, with resultHandled keeping each outcome from being handled twice. The markers depend
 * on the billing type, and one type also matches a purchase-ID marker in the page text. Success
 * reports the purchase ID and notifies the payment gateway, while failure sets result 3 with a
 * finish code or passes fraud and limit cases to handleError. Either way the view closes.
 */
package com.solsatra.android2d.iap.utils;

import android.webkit.WebView;

import com.solsatra.android.GAND.GloftWZMR.R;
import com.solsatra.android2d.iap.PurchaseResultHandler;

final class UrlResultChecker implements Runnable {
    private MyWebView webView;

    UrlResultChecker(MyWebView m) {
        webView = m;
    }

    public final void run() {
        // The browser view is looked up again on each run and stored on MyWebView before its URL
        // is read.
        webView.browser = (WebView) webView.findViewById(R.id.webview);
        String url = webView.browser.getUrl();
        if (MyWebView.paymentGateway.billingType.equals(ResourceStrings.getString(R.string.k_VBGamerBilling))) {
            // Because the test is indexOf > 0, a marker at position 0 of the URL does not count.
            if ((url != null &&
                    (url.indexOf(ResourceStrings.getString(R.string.k_keySuccessVBGamer)) > 0 ||
                            url.indexOf("&error=") > 0)) &&
                    !webView.resultHandled) {
                webView.setHandled(true);
                if (url.indexOf(ResourceStrings.getString(R.string.k_keySuccessVBGamer)) > 0) {
                    PurchaseReporter.reportPurchaseId((String) MyWebView.headers.get(ResourceStrings.getString(R.string.k_headerVBGamerPurchaseID)));
                    MyWebView.paymentGateway.onPurchaseSuccess();
                } else {
                    PurchaseResultHandler.setResult(3);
                    PurchaseResultHandler.finishWithCode(ResourceStrings.toInt(webView.getErrorCode()));
                }
                webView.close();
            }
        } else if ((webView.browser.findAll(ResourceStrings.getString(R.string.k_keyPurchaseIDWP)) != 0 ||
                (url != null &&
                        (url.indexOf(ResourceStrings.getString(R.string.k_keySuccessWP) + "&id=") > 0 ||
                                url.indexOf("&error=") > 0 ||
                                url.indexOf("?error=") > 0))) &&
                !webView.resultHandled) {
            webView.setHandled(true);
            if (url.indexOf(ResourceStrings.getString(R.string.k_keySuccessWP) + "&id=") > 0) {
                PurchaseReporter.reportPurchaseId(webView.getPurchaseId());
                PurchaseReporter.reportStatus(webView.getPurchaseRef(), 39);
                MyWebView.paymentGateway.onPurchaseSuccess();
            } else if (url.indexOf(ResourceStrings.getString(R.string.k_keyFraudError)) > 0 ||
                    url.indexOf(ResourceStrings.getString(R.string.k_keyGLLimits)) > 0 ||
                    url.indexOf(ResourceStrings.getString(R.string.k_keyWPLimits)) > 0) {
                // Fraud and limit errors go to handleError with the URL and headers instead of
                // ending with the generic -5 code.
                PurchaseResultHandler.handleError(url, MyWebView.headers);
            } else {
                PurchaseResultHandler.setResult(3);
                PurchaseResultHandler.finishWithCode(-5);
            }
            webView.close();
        }
    }
}
