/*
 * Builds the Facebook "send" dialog URL for a web view and reports the outcome to an
 * MRGSSocial.ShareCallback through a ResultReceiver. shareWithChromeTabs puts the app id, a
 * ShareResultReceiver and the dialog type into a Bundle and starts CustomTabMainActivity. The
 * constructor rebuilds the request URL from that Bundle. A redirect to the callback URL is parsed
 * for a "to" list and sent to the receiver. dismiss sends a cancel error. The receiver turns any
 * bundle that carries an error into onError, and any other bundle into onSuccess.
 */
package ru.pelraro.mrgservice.authentication.facebook.internal.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.authentication.MRGSSocial;
import ru.pelraro.mrgservice.authentication.facebook.internal.FacebookUtils;
import ru.pelraro.mrgservice.authentication.internal.AuthErrors;
import ru.pelraro.mrgservice.authentication.internal.Utility;
import ru.pelraro.mrgservice.authentication.internal.WebViewController;
import ru.pelraro.mrgservice.authentication.internal.WebViewInterface;
import ru.pelraro.mrgservice.utils.MRGSPair;

public class ShareController implements WebViewController {
    /**
     * The placeholders are the app id, the encoded redirect URI and the encoded link to share.
     */
    private static final String SHARE_PATH = "send?app_id=%s&redirect_uri=%s&display=popup&link=%s";
    private static final String RESULT_RECEIVER_KEY = "RESULT_RECEIVER_KEY";
    private static final String RESPONSE_KEY = "RESPONSE_KEY";
    private static final String RESPONSE_ERROR = "RESPONSE_ERROR";
    /**
     * Has the same value as the login result code; each receiver only compares against its own
     * constant.
     */
    private static final int WEB_VIEW_RESULT = 1233123; // Something unique

    private final WeakReference<WebViewInterface> webViewFragmentWeakReference;
    private final String requestUrl;
    private final String callbackUrl;
    private final ResultReceiver resultReceiver;

    public static void shareWithChromeTabs(final Activity activity, final String facebookAppId, MRGSSocial.ShareCallback callback) {
        Intent intent = createShareIntent(activity, facebookAppId, callback);
        activity.startActivity(intent);
    }

    private static Intent createShareIntent(Activity activity, String facebookAppId, MRGSSocial.ShareCallback callback) {
        Bundle args = new Bundle();
        args.putString("facebook_app_id", facebookAppId);
        // The keys here must match what the constructor and saveStateToBundle use.
        args.putParcelable(RESULT_RECEIVER_KEY, new ShareResultReceiver(callback));
        args.putString("DIALOG_TYPE", "SHARE");

        return CustomTabMainActivity.newIntent(activity, args);
    }

    ShareController(WebViewInterface webViewInterface, Bundle args) {
        webViewFragmentWeakReference = new WeakReference<>(webViewInterface);
        String facebookAppId = args.getString("facebook_app_id");
        // need to use android default actionUrl
        callbackUrl = FacebookUtils.getRedirectUrl(facebookAppId);
        // With app id "123", this gives "send?app_id=123&redirect_uri=<encoded
        // callback>&display=popup&link=<encoded link>".
        final String baseUrl = String.format(Locale.US,
                SHARE_PATH,
                facebookAppId,
                Utility.encodeUrl(callbackUrl),
                Utility.encodeUrl("https://sdk-share.example"));
        requestUrl = "https://m.facebook.com" + "/dialog/" + baseUrl;
        resultReceiver = args.getParcelable(RESULT_RECEIVER_KEY);
    }

    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        // A redirect that matches the prefix is consumed here and never loaded by the web view.
        if (url.startsWith(callbackUrl)) {
            final MRGSPair<ArrayList<String>, MRGSError> result = tryParseResponse(url);
            sendResultToReceiver(result.first, result.second);
            close();
            return true;
        }

        return false;
    }

    @Override
    public String getUrl() {
        return requestUrl;
    }

    private void close() {
        final WebViewInterface webViewInterface = webViewFragmentWeakReference.get();
        if (webViewInterface != null) {
            webViewInterface.dismiss();
        }
    }

    @Override
    public void dismiss() {
        // A dismiss without a redirect is reported as a cancel.
        sendResultToReceiver(null, AuthErrors.canceled());
    }

    @Override
    public void saveStateToBundle(Bundle outState) {
        outState.putParcelable(RESULT_RECEIVER_KEY, resultReceiver);
        outState.putString("DIALOG_TYPE", "SHARE");
    }

    /**
     * Exactly one half of the pair is non-null: the "to" list on success, or an apiError when the
     * redirect has no such list.
     */
    private MRGSPair<ArrayList<String>, MRGSError> tryParseResponse(String url) {
        final Bundle values = Utility.parseResponseUri(url);
        final ArrayList<String> list = values.getStringArrayList("to");
        if (list != null) {
            return new MRGSPair<>(list, null);
        }

        return new MRGSPair<>(null, AuthErrors.apiError("Can not get users list"));
    }

    private void sendResultToReceiver(ArrayList<String> result, MRGSError error) {
        Bundle bundle = new Bundle();
        // Error and list are each optional, and the bundle is sent even if both are absent.
        if (error != null) {
            bundle.putParcelable(RESPONSE_ERROR, error);
        }
        if (result != null) {
            bundle.putStringArrayList(RESPONSE_KEY, result);
        }
        resultReceiver.send(WEB_VIEW_RESULT, bundle);
    }

    private static class ShareResultReceiver extends ResultReceiver {

        private final MRGSSocial.ShareCallback callback;

        ShareResultReceiver(MRGSSocial.ShareCallback callback) {
            // Callbacks are posted to the main thread.
            super(new Handler(Looper.getMainLooper()));
            this.callback = callback;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == WEB_VIEW_RESULT) {
                final MRGSError error = resultData.getParcelable(RESPONSE_ERROR);
                // Any bundle without an error is reported as success, including one that has no
                // user list.
                if (error != null) {
                    callback.onError(error);
                } else {
                    callback.onSuccess();
                }

            }
        }
    }
}
