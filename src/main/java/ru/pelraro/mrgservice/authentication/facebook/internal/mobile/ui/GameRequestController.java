package ru.pelraro.mrgservice.authentication.facebook.internal.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.MRGSSocial;
import ru.pelraro.mrgservice.authentication.facebook.internal.FacebookUtils;
import ru.pelraro.mrgservice.authentication.internal.AuthErrors;
import ru.pelraro.mrgservice.authentication.internal.Utility;
import ru.pelraro.mrgservice.authentication.internal.WebViewController;
import ru.pelraro.mrgservice.authentication.internal.WebViewInterface;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public class GameRequestController implements WebViewController {
    private static final String REQUEST_PATH = "apprequests?app_id=%s&redirect_uri=%s&display=touch&title=%s&message=%s&filters=%s";
    private static final String RESULT_RECEIVER_KEY = "RESULT_RECEIVER_KEY";
    private static final String RESPONSE_KEY = "RESPONSE_KEY";
    private static final String RESPONSE_ERROR = "RESPONSE_ERROR";
    private static final int WEB_VIEW_RESULT = 1233123; // Something unique

    private final WeakReference<WebViewInterface> webViewInterfaceWeakReference;
    private final String requestUrl;
    private final String callbackUrl;
    private final ResultReceiver resultReceiver;
    private final Bundle args;

    public static void requestWithChromeTabs(Activity activity, String facebookAppId, String title, String message, boolean inviteNewUsers, List<String> recipients, MRGSSocial.GameRequestResultCallback callback) {
        Bundle args = new Bundle();
        args.putString("facebook_app_id", facebookAppId);
        args.putString("title", title);
        args.putString("message", message);
        args.putBoolean("invite_new_users", inviteNewUsers);
        args.putStringArrayList("recipients", new ArrayList<>(recipients));
        args.putParcelable(RESULT_RECEIVER_KEY, new GameRequestResultReceiver(callback));
        args.putString("DIALOG_TYPE", "GAME_REQUEST");

        activity.startActivity(CustomTabMainActivity.newIntent(activity, args));
    }

    GameRequestController(WebViewInterface webViewInterface, Bundle args) {
        this.webViewInterfaceWeakReference = new WeakReference<>(webViewInterface);
        this.args = args;
        String facebookAppId = args.getString("facebook_app_id");
        // need to use android default actionUrl
        callbackUrl = FacebookUtils.getActionViewUrl(MRGService.getAppContext().getPackageName());
        String url = String.format(Locale.US,
                REQUEST_PATH,
                facebookAppId,
                Utility.encodeUrl(callbackUrl),
                Utility.encodeUrl(args.getString("title", "")),
                Utility.encodeUrl(args.getString("message", "")),
                args.getBoolean("invite_new_users") ? "app_non_users" : "app_users");
        ArrayList<String> recipients = args.getStringArrayList("recipients");
        if (recipients != null && !recipients.isEmpty()) {
            url += "&to=" + Utility.encodeUrl(MRGSStringUtils.join(recipients, ","));
        }
        requestUrl = "https://m.facebook.com/dialog/" + url;
        resultReceiver = args.getParcelable(RESULT_RECEIVER_KEY);
    }

    @Override
    public String getUrl() {
        return requestUrl;
    }

    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        if (url.startsWith(callbackUrl)) {
            final Bundle values = Utility.parseResponseUri(url);
            final ArrayList<String> recipients = values.getStringArrayList("to");
            final String error = values.getString("error_message", values.getString("error"));
            if (recipients != null) {
                sendResultToReceiver(recipients, null);
            } else if (error != null) {
                sendResultToReceiver(null, AuthErrors.apiError(error));
            } else {
                sendResultToReceiver(null, AuthErrors.canceled());
            }
            close();
            return true;
        }
        return false;
    }

    private void close() {
        final WebViewInterface webViewInterface = webViewInterfaceWeakReference.get();
        if (webViewInterface != null) {
            webViewInterface.dismiss();
        }
    }

    @Override
    public void dismiss() {
        sendResultToReceiver(null, AuthErrors.canceled());
    }

    @Override
    public void saveStateToBundle(Bundle outState) {
        outState.putAll(args);
    }

    private void sendResultToReceiver(ArrayList<String> recipients, MRGSError error) {
        Bundle bundle = new Bundle();
        if (error != null) {
            bundle.putParcelable(RESPONSE_ERROR, error);
        }
        if (recipients != null) {
            bundle.putStringArrayList(RESPONSE_KEY, recipients);
        }
        resultReceiver.send(WEB_VIEW_RESULT, bundle);
    }

    private static class GameRequestResultReceiver extends ResultReceiver {

        private final MRGSSocial.GameRequestResultCallback callback;

        GameRequestResultReceiver(MRGSSocial.GameRequestResultCallback callback) {
            super(new Handler(Looper.getMainLooper()));
            this.callback = callback;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == WEB_VIEW_RESULT) {
                final MRGSError error = resultData.getParcelable(RESPONSE_ERROR);
                if (error != null) {
                    callback.onError(error);
                } else {
                    callback.onSuccess(resultData.getStringArrayList(RESPONSE_KEY));
                }
            }
        }
    }
}
