/*
 * Watches billing WebView navigation: loading either invalid-parameters page is intercepted and
 * reported through OnBillingWebListener, while every other URL loads normally. SSL errors are
 * logged with their primary error code and then given the default handling.
 */
package ru.pelraro.mrgservice.billing.internal.mygames;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.pelraro.mrgservice.MRGSLog;

final class BillingWebViewClient extends WebViewClient {

    interface OnBillingWebListener {
        void onInvalidParams();
    }

    private static final String URL_INVALID_PARAMS_DEV = "https://billing-dev.example/pub/400.html";
    private static final String URL_INVALID_PARAMS_PROD = "https://billing.example/pub/400.html";

    private final OnBillingWebListener listener;

    BillingWebViewClient(OnBillingWebListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The check is a prefix match, so query strings or fragments on the error page still
        // match. Returning true stops the WebView from loading the page.
        if (url != null && (url.startsWith(URL_INVALID_PARAMS_PROD) || url.startsWith((URL_INVALID_PARAMS_DEV)))) {
            listener.onInvalidParams();
            return true;
        }

        return false;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        MRGSLog.error("MyGamesBillingWebViewClient#onReceivedSslError: " +
                ((error != null) ? "ssl error with code: " + error.getPrimaryError() : "ssl error"));

        // The default WebViewClient handling cancels the load.
        super.onReceivedSslError(view, handler, error);
    }
}
