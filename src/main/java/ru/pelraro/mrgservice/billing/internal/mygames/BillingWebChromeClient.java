/*
 * Writes WebView JavaScript console messages to the debug log as "LEVEL - text", then returns the
 * default result, so logging does not change whether a message counts as handled.
 */
package ru.pelraro.mrgservice.billing.internal.mygames;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import ru.pelraro.mrgservice.MRGSLog;

final class BillingWebChromeClient extends WebChromeClient {
    
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        String message = String.format(
                "%s - %s",
                consoleMessage.messageLevel(),
                consoleMessage.message()
        );

        MRGSLog.d("MyGamesBillingWebChromeClient#onConsoleMessage " + message);

        return super.onConsoleMessage(consoleMessage);
    }
}
