/*
 * Web chrome client that writes each page console message and its level to the debug log, then
 * keeps the default handling.
 */
package ru.pelraro.mrgservice.coppa.internal.ui;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

class ChromeClient extends WebChromeClient {
    private static final String TAG = "MRGSCoppaDialog";

    @Override
    public boolean onConsoleMessage(ConsoleMessage message) {
        Log.d(TAG, "onConsoleMessage " + String.format("%s - %s", message.messageLevel(), message.message()));
        return super.onConsoleMessage(message);
    }
}
