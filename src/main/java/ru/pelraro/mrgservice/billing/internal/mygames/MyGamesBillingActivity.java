package ru.pelraro.mrgservice.billing.internal.mygames;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

/**
 * Страница оплаты MyGames в WebView. Страница сообщает результат через JS-интерфейс {@link #JS_INTERFACE}:
 * purchaseResult(json) с {status: successfulPurchase|failedPurchase, detail, ...} или close().
 * Результат уходит в {@link BillingManager} широковещательным сообщением; закрытие без результата - отмена (код 1).
 */
public final class MyGamesBillingActivity extends Activity implements BillingWebViewClient.OnBillingWebListener {

    static final String JS_INTERFACE = "MRGSBilling";

    private Bundle params;
    private boolean resultSent;

    static void launchBilling(Activity activity, PurchaseParams params) {
        final Intent intent = new Intent(activity, MyGamesBillingActivity.class);
        intent.putExtras(params.toBundle());
        activity.startActivity(intent);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        params = getIntent().getExtras();
        if (params == null || MRGSStringUtils.isEmpty(params.getString("market_url"))) {
            sendResult(6, "Purchase params are empty.", null);
            finish();
            return;
        }
        if (MRGSStringUtils.isNotEmpty(params.getString("store_title"))) {
            setTitle(params.getString("store_title"));
        }

        final WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new BillingWebViewClient(this));
        webView.setWebChromeClient(new BillingWebChromeClient());
        webView.addJavascriptInterface(new PageInterface(), JS_INTERFACE);
        setContentView(webView);

        webView.loadUrl(BillingUtils.makeMarketLink(params));
    }

    @Override
    public void onInvalidParams() {
        MRGSLog.error("MyGamesBillingActivity: the billing page refused the purchase params");
        sendResult(6, "Invalid purchase params.", null);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (isFinishing() && !resultSent) {
            sendResult(1, "User canceled purchase", null);
        }
        super.onDestroy();
    }

    private void sendResult(int code, String message, String purchaseData) {
        resultSent = true;
        final Intent intent = new Intent(BillingManager.ACTION_PURCHASES_UPDATED);
        intent.setPackage(getPackageName());
        intent.putExtra(BillingHelper.EXTRA_RESPONSE_CODE, code);
        intent.putExtra(BillingHelper.EXTRA_RESPONSE_MESSAGE, message);
        intent.putExtra(BillingHelper.EXTRA_INAPP_PURCHASE_DATA, purchaseData);
        sendBroadcast(intent);
    }

    private final class PageInterface {

        @JavascriptInterface
        public void purchaseResult(final String json) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final OperationResult result = BillingHelper.purchaseOperationResult(json);
                    final String purchaseData = result.getResponseCode() == 0 ? BillingHelper.createPurchaseResultJson(params, json) : null;
                    sendResult(result.getResponseCode(), result.getResponseMessage(), purchaseData);
                    finish();
                }
            });
        }

        @JavascriptInterface
        public void close() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }
}
