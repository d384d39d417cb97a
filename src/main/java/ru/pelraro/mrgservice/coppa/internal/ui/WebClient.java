/*
 * Keeps the WebView from loading pages itself and hands navigations and load errors to a handler
 * instead. Each navigation is cancelled and its URL delivered a little later through a Handler;
 * errors are wrapped as IOExceptions and passed on at once.
 */
package ru.pelraro.mrgservice.coppa.internal.ui;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;

class WebClient extends WebViewClient {

    public interface WebClientHandler {
        void onShouldOverrideUrlLoading(String url);

        void onReceivedError(IOException exception);
    }

    private final Handler handler;
    private final WebClientHandler webClientHandler;

    /**
     * Defaults to a main-looper handler; the second constructor lets a caller supply its own.
     */
    WebClient(WebClientHandler webClientHandler) {
        this(webClientHandler, new Handler(Looper.getMainLooper()));
    }

    WebClient(WebClientHandler webClientHandler, Handler handler) {
        this.webClientHandler = webClientHandler;
        this.handler = handler;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, final String url) {
        // The URL reaches the handler 128 ms later on the handler's thread, outside this WebView
        // callback.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                webClientHandler.onShouldOverrideUrlLoading(url);
            }
        }, 128);
        // Returning true cancels the WebView's own load for every URL.
        return true;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Description and code become one message, e.g. "net error" with -2 gives "net error
        // (-2)".
        webClientHandler.onReceivedError(new IOException(description + " (" + errorCode + ")"));
    }
}
