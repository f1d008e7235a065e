/*
 * Robolectric tests of the payment page MyWebView that drive the WebViewClient it installs by
 * hand, then check PurchaseResultHandler's result and finishCode, the "purchases" preferences that
 * PurchaseReporter writes, and whether the page finished. The static state they share is reset
 * before each test.
 */
package com.solsatra.android2d.iap.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;
import android.webkit.WebViewClient;

import com.solsatra.android.wrapper.Installation;
import com.solsatra.android2d.iap.PurchaseResultHandler;
import com.solsatra.android2d.iap.billing.BillingData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class MyWebViewTest {
    private static final String PAGE = "https://pay.example.org/page";

    private MyWebView page;
    private WebViewClient client;

    @Before
    public void startApp() {
        // Starting AppWrapper sets the context that PurchaseReporter and ResourceStrings read; the
        // handler fields and headers are static and would carry over from the last test.
        Installation.start(null);
        PurchaseResultHandler.result = 0;
        PurchaseResultHandler.finishCode = 0;
        MyWebView.headers.clear();
    }

    /** Opens the page as the purchase flow does, for a gateway of this billing type. */
    private void open(String billingType) {
        BillingData gateway = new BillingData();
        gateway.billingType = billingType;
        gateway.url = PAGE;
        // Both must be set before building, because onCreate loads paymentGateway.url with
        // headers.
        MyWebView.paymentGateway = gateway;
        MyWebView.headers.put("X-Purchase-Id", "VB-7");
        page = Robolectric.buildActivity(MyWebView.class).setup().get();
        // The client that onCreate installed, taken from the shadow, since the Robolectric WebView
        // never calls it.
        client = shadowOf(page.browser).getWebViewClient();
    }

    /** The gateway's server sends the page to this URL, and the WebView loads it. */
    private void redirect(String url) {
        // Calls the client as a real WebView would around a load; loadUrl in between makes getUrl
        // return the new URL, which getPurchaseId, getPurchaseRef and getErrorCode parse.
        client.onPageStarted(page.browser, url, null);
        page.browser.loadUrl(url);
        client.onPageFinished(page.browser, url);
    }

    private static SharedPreferences reported() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("purchases", Context.MODE_PRIVATE);
    }

    @Test
    public void pageLoadsTheGatewayUrlWithItsHeadersAndWaitsWhileLoading() {
        open("web");
        assertEquals(PAGE, page.browser.getUrl());
        assertEquals("VB-7", shadowOf(page.browser).getLastAdditionalHttpHeaders().get("X-Purchase-Id"));

        client.onPageStarted(page.browser, PAGE, null);
        ProgressDialog waiting = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        assertEquals("Please wait…", shadowOf(waiting).getMessage().toString());
        // loading stays true from onPageStarted until onPageFinished, while the progress dialog
        // shows.
        assertTrue(page.loading);

        client.onPageFinished(page.browser, PAGE);
        assertFalse(waiting.isShowing());
        assertFalse(page.loading);
        // A finished page with no result in its URL leaves the purchase open.
        assertFalse(page.isFinishing());
    }

    @Test
    public void webSuccessReportsThePurchaseAndItsStatus() {
        open("web");
        // On a web success page the id value is stored as purchase_id, and the ref names the
        // status key, here status_R-9, which is set to 39.
        redirect(PAGE + "/done?status=ok&id=P-42&ref=R-9");
        assertEquals("P-42", reported().getString("purchase_id", null));
        assertEquals(39, reported().getInt("status_R-9", 0));
        assertEquals(1, PurchaseResultHandler.result);
        assertTrue(page.isFinishing());
    }

    @Test
    public void vbGamerSuccessReportsTheIdOfTheRequestHeader() {
        open("vbgamer");
        // The vbgamer success URL has no id, so the stored id comes from the X-Purchase-Id header
        // set in open.
        redirect(PAGE + "/vb?result=success");
        assertEquals("VB-7", reported().getString("purchase_id", null));
        assertEquals(1, PurchaseResultHandler.result);
        assertTrue(page.isFinishing());
    }

    @Test
    public void errorPagesFailThePurchaseWithTheirCode() {
        open("vbgamer");
        // A vbgamer failure takes its finish code from the URL's error value, 9.
        redirect(PAGE + "/vb?result=failed&error=9");
        assertEquals(3, PurchaseResultHandler.result);
        assertEquals(9, PurchaseResultHandler.finishCode);
        assertTrue(page.isFinishing());

        open("web");
        // A web status=failed page ends with finish code -5, not its error value 7.
        redirect(PAGE + "/done?status=failed&error=7");
        assertEquals(3, PurchaseResultHandler.result);
        assertEquals(-5, PurchaseResultHandler.finishCode);

        open("web");
        // A fraud page's error value, 12, becomes the finish code.
        redirect(PAGE + "/done?error_type=fraud&error=12");
        assertEquals(3, PurchaseResultHandler.result);
        assertEquals(12, PurchaseResultHandler.finishCode);
        assertTrue(page.isFinishing());
    }

    @Test
    public void failedLoadFailsThePurchase() {
        open("web");
        client.onPageStarted(page.browser, PAGE, null);
        // A failed load fails the purchase with -1, dismisses the waiting dialog and closes the
        // page.
        client.onReceivedError(page.browser, WebViewClient.ERROR_HOST_LOOKUP, "no host", PAGE);
        assertEquals(3, PurchaseResultHandler.result);
        assertEquals(-1, PurchaseResultHandler.finishCode);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(page.isFinishing());
    }

    @Test
    public void aSecondFinishedPageAfterAHandledOneChangesNothing() {
        open("web");
        // Once a page has decided the purchase, a later success page changes neither the result
        // nor the stored id.
        redirect(PAGE + "/done?status=failed&error=7");
        redirect(PAGE + "/done?status=ok&id=P-43&ref=R-10");
        assertEquals(3, PurchaseResultHandler.result);
        assertNull(reported().getString("purchase_id", null));
    }

    @Test
    public void vbGamerSmsLinkIsSentOnceTheUserGrantsSendSms() {
        open("vbgamer");
        // Ordinary links load in the WebView; an sms: link is taken over and asks for SEND_SMS
        // instead of loading.
        assertFalse(client.shouldOverrideUrlLoading(page.browser, "https://pay.example.org/next"));
        assertTrue(client.shouldOverrideUrlLoading(page.browser, "sms:5550100?body=BUY%20GEMS%2042"));
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);

        page.onRequestPermissionsResult(0, new String[] { Manifest.permission.SEND_SMS }, new int[] { PackageManager.PERMISSION_GRANTED });
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("5550100", sms.getDestinationAddress());
        // The number is the part after sms:, and the text is the body value URL-decoded, each %20
        // becoming a space.
        assertEquals("BUY GEMS 42", sms.getText());
        assertTrue(page.isFinishing());
    }

    @Test
    public void refusedSendSmsFailsThePurchase() {
        open("vbgamer");
        client.shouldOverrideUrlLoading(page.browser, "sms:5550100?body=BUY");
        // Denied: no SMS is sent, the purchase fails and the page still closes.
        page.onRequestPermissionsResult(0, new String[] { Manifest.permission.SEND_SMS }, new int[] { PackageManager.PERMISSION_DENIED });
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        assertEquals(3, PurchaseResultHandler.result);
        assertTrue(page.isFinishing());
    }
}
