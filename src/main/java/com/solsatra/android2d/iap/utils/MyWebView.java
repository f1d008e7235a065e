package com.solsatra.android2d.iap.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.webkit.WebView;

import com.solsatra.android.GAND.GloftWZMR.R;
import com.solsatra.android2d.iap.PurchaseResultHandler;
import com.solsatra.android2d.iap.billing.BillingData;

import java.util.Hashtable;

/**
 * The payment gateway's web page. What starts the page sets paymentGateway and the extra request
 * headers first.
 */
public class MyWebView extends Activity {
    public static Hashtable<String, String> headers = new Hashtable<String, String>();
    public static BillingData paymentGateway = null;

    WebView browser;
    boolean loading = false;
    String smsNumber;
    String smsBody;
    boolean resultHandled = false;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.webview);
        browser = findViewById(R.id.webview);
        browser.setWebViewClient(new PurchaseWebViewClient(this, this));
        browser.loadUrl(paymentGateway.url, headers);
    }

    /**
     * The answer to the SEND_SMS request of an "sms:" link: granted, the SMS goes and the page
     * closes; refused, the purchase fails.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            sendSms();
        } else {
            PurchaseResultHandler.setResult(3);
            PurchaseResultHandler.finishWithCode(-1);
        }
        close();
    }

    void setHandled(boolean handled) {
        resultHandled = handled;
    }

    void sendSms() {
        SmsManager.getDefault().sendTextMessage(smsNumber, null, smsBody, null, null);
    }

    void close() {
        finish();
    }

    /** The "error" value of the page's URL. */
    String getErrorCode() {
        return Uri.parse(browser.getUrl()).getQueryParameter("error");
    }

    /** The "id" value of the page's URL. */
    String getPurchaseId() {
        return Uri.parse(browser.getUrl()).getQueryParameter("id");
    }

    /** The "ref" value of the page's URL. */
    String getPurchaseRef() {
        return Uri.parse(browser.getUrl()).getQueryParameter("ref");
    }
}
