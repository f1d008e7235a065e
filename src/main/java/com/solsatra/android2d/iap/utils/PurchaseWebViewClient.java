/*
 * Runs the purchase page's WebView: it shows a spinner dialog and sets the MyWebView loading flag
 * while a page loads, then after each finished page posts a UrlResultChecker to the UI thread to
 * read a purchase outcome from the URL. A network error ends the purchase as a failure and closes
 * the view. For one billing type, sms: links are taken over, split into number and body, and sent
 * as a text, with the SEND_SMS permission requested first where needed.
 */
package com.solsatra.android2d.iap.utils;

import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solsatra.android.GAND.GloftWZMR.R;
import com.solsatra.android2d.iap.PurchaseResultHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

final class PurchaseWebViewClient extends WebViewClient {
    /**
     * Both fields are MyWebView; activity is used for UI-thread and permission calls, and webView
     * holds the loading flag and SMS fields.
     */
    private MyWebView activity;
    private ProgressDialog progressDialog;
    private MyWebView webView;

    public PurchaseWebViewClient(MyWebView webView, MyWebView activity) {
        this.webView = webView;
        this.activity = activity;
    }

    public final void onLoadResource(WebView webView, String url) {
    }

    public final void onPageFinished(WebView webView, String url) {
        this.webView.loading = false;
        try {
            // A dialog left over from onPageStarted is dismissed and cleared here, so the next
            // page start creates a new one.
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
                this.progressDialog = null;
            } else {
                this.progressDialog = new ProgressDialog(this.webView);
            }
            // The check runs after every finished page, so UrlResultChecker keeps its own
            // resultHandled guard against reporting twice.
            this.activity.runOnUiThread(new UrlResultChecker(this.activity));
        } catch (Exception e) {
        }
    }

    public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        this.webView.loading = true;
        if (this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(this.webView);
        }
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progressDialog.setMessage(ResourceStrings.getLocalizedString(R.string.IAP_SAMSUNG_WAITING));
        try {
            this.progressDialog.show();
        } catch (Exception e) {
        }
    }

    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
        // A load error ends the purchase with result 3 and finish code -1, which differs from the
        // -5 used when a page reports a generic error.
        PurchaseResultHandler.setResult(3);
        PurchaseResultHandler.finishWithCode(-1);
        this.webView.close();
    }

    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The base handling cancels the load on an SSL error.
        super.onReceivedSslError(view, handler, error);
    }

    public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // Returning false lets the WebView load the URL itself; only sms: links under this billing
        // type are taken over.
        if (!MyWebView.paymentGateway.billingType.equals(ResourceStrings.getString(R.string.k_VBGamerBilling)) || url == null || !url.startsWith("sms:")) {
            return false;
        }
        // Split an "sms:<number>?body=<text>" link into number and decoded body
        int schemeIndex = url.indexOf("sms:");
        // For "sms:12345?body=Hi%20there", schemeIndex is 0 and bodyIndex is 9, so the number is
        // "12345" and the decoded body is "Hi there".
        int bodyIndex = url.indexOf("?body=");
        this.webView.smsNumber = url.substring(schemeIndex + 4, bodyIndex);
        this.webView.smsBody = url.substring(bodyIndex + 6);
        try {
            this.webView.smsBody = URLDecoder.decode(this.webView.smsBody, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        // Up to API 22, SEND_SMS is granted at install, so no runtime check is needed.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            this.webView.sendSms();
            this.webView.close();
        } else if (this.activity.checkSelfPermission("android.permission.SEND_SMS") != PackageManager.PERMISSION_GRANTED) {
            // Without the permission nothing is sent here and the view stays open, but returning
            // true still keeps the WebView from loading the link.
            this.activity.requestPermissions(new String[]{"android.permission.SEND_SMS"}, 0);
        } else {
            this.webView.sendSms();
            this.webView.close();
        }
        return true;
    }
}
