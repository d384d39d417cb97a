/*
 * Builds the Facebook OAuth dialog URL for a web view and passes the outcome back to a
 * FacebookLogin callback through a ResultReceiver. loginInChromeTabs packs the app id,
 * permissions, a LoginResultReceiver and the dialog type into a Bundle and starts
 * CustomTabMainActivity. The constructor reads those same Bundle keys to build the URL, the
 * callback URL and a random state value. When the web view reaches the callback URL, the redirect
 * and the state go to the receiver and the dialog is dismissed. dismiss sends an empty result
 * instead, which the receiver reports as a cancel.
 */
package ru.pelraro.mrgservice.authentication.facebook.internal.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.facebook.internal.FacebookUtils;
import ru.pelraro.mrgservice.authentication.facebook.internal.mobile.data.FacebookLogin;
import ru.pelraro.mrgservice.authentication.facebook.internal.mobile.data.LoginResponse;
import ru.pelraro.mrgservice.authentication.internal.AuthErrors;
import ru.pelraro.mrgservice.authentication.internal.Utility;
import ru.pelraro.mrgservice.authentication.internal.WebViewController;
import ru.pelraro.mrgservice.authentication.internal.WebViewInterface;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public class LoginController implements WebViewController {
    /**
     * Used both in the launch arguments and in saveStateToBundle, so the receiver sits under the
     * same key in either bundle the constructor may read.
     */
    private static final String LOGIN_RESULT_RECEIVER_KEY = "LOGIN_RESULT_RECEIVER_KEY";
    private static final String LOGIN_RESPONSE_KEY = "LOGIN_RESPONSE";

    /**
     * The first placeholder is the app id and the second is the URL-encoded redirect;
     * response_type=token asks for the token in the redirect.
     */
    private static final String LOGIN_PATH = "oauth?client_id=%s&auth_type=rerequest&sdk=ios&display=touch&response_type=token&redirect_uri=%s";
    /**
     * Shared by sender and receiver; the receiver ignores any other result code.
     */
    private static final int LOGIN_RESULT = 1233123; // Something unique

    public static void loginInChromeTabs(Activity activity, String facebookAppId, ArrayList<String> permissions, FacebookLogin callback) {
        MRGSLog.vp("MRGSFacebook LoginController loginInChromeTabs");
        Intent intent = createChromeTabsLoginIntent(activity, facebookAppId, permissions, callback);
        activity.startActivity(intent);
    }

    /**
     * The keys put here must match the ones the constructor reads back.
     */
    private static Intent createChromeTabsLoginIntent(Activity activity, String facebookAppId, ArrayList<String> permissions, FacebookLogin callback) {
        Bundle args = new Bundle();
        args.putString("facebook_app_id", facebookAppId);
        args.putStringArrayList("facebook_permissions", permissions);
        // The receiver is Parcelable, so it travels inside the intent and later delivers the
        // result to the callback on the main thread.
        args.putParcelable(LOGIN_RESULT_RECEIVER_KEY, new LoginResultReceiver(callback));
        args.putString("DIALOG_TYPE", "LOGIN");

        return CustomTabMainActivity.newIntent(activity, args);
    }

    private final WeakReference<WebViewInterface> loginFragmentWeakRef;
    private final String authUrl;
    private final String callbackUrl;
    private final ResultReceiver resultReceiver;

    private String state;

    LoginController(WebViewInterface webViewInterface, Bundle args) {
        loginFragmentWeakRef = new WeakReference<>(webViewInterface);
        // need to use android default actionUrl
        callbackUrl = FacebookUtils.getActionViewUrl(MRGService.getAppContext().getPackageName());

        String facebookAppId = args.getString("facebook_app_id");
        ArrayList<String> permissions = args.getStringArrayList("facebook_permissions");

        // With app id "123", this gives
        // "oauth?client_id=123&auth_type=rerequest&...&redirect_uri=" followed by the encoded
        // callback URL.
        final String baseUrl = String.format(Locale.US,
                LOGIN_PATH,
                facebookAppId,
                Utility.encodeUrl(callbackUrl)
        );

        // "touch" is for "mobile".
        String loginUrl = baseUrl;

        try {
            // scope is added only for a non-empty list, e.g. ["email","public_profile"] becomes
            // scope=email%2Cpublic_profile.
            if (permissions != null && permissions.size() > 0) {
                loginUrl += "&scope=" + URLEncoder.encode(MRGSStringUtils.join(permissions, ","), "UTF-8");
            }

            // The timestamp makes each login URL distinct.
            loginUrl += "&cbt=" + System.currentTimeMillis();

            // A random value in [0, Integer.MAX_VALUE], kept so it can be handed to LoginResponse
            // together with the redirect URL.
            state = String.valueOf(MRGS.random(0, Integer.MAX_VALUE));
            loginUrl += "&state=" + state;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        authUrl = "https://m.facebook.com/dialog/" + loginUrl;

        resultReceiver = args.getParcelable(LOGIN_RESULT_RECEIVER_KEY);
    }

    @Override
    public String getUrl() {
        return authUrl;
    }

    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        // Prefix match on the redirect; returning true stops the web view from loading it.
        if (url.startsWith(callbackUrl)) {
            final LoginResponse result = new LoginResponse(url, state);
            sendLoginResultToReceiver(result);
            // The result is sent before closing, and close does nothing if the fragment has
            // already been collected.
            close();
            return true;
        }

        return false;
    }

    private void close() {
        final WebViewInterface loginFragmentInterface = loginFragmentWeakRef.get();
        if (loginFragmentInterface != null) {
            loginFragmentInterface.dismiss();
        }
    }

    @Override
    public void dismiss() {
        // A null response becomes an empty bundle, which LoginResultReceiver reports as
        // AuthErrors.canceled().
        sendLoginResultToReceiver(null);
    }

    @Override
    public void saveStateToBundle(Bundle outState) {
        outState.putParcelable(LOGIN_RESULT_RECEIVER_KEY, resultReceiver);
        outState.putString("DIALOG_TYPE", "LOGIN");
    }

    private void sendLoginResultToReceiver(LoginResponse result) {
        Bundle bundle = new Bundle();
        // The bundle is always sent; only the response inside it is optional.
        if (result != null) {
            bundle.putParcelable(LOGIN_RESPONSE_KEY, result);
        }
        resultReceiver.send(LOGIN_RESULT, bundle);
    }

    private static class LoginResultReceiver extends ResultReceiver {

        private final FacebookLogin callback;

        LoginResultReceiver(FacebookLogin callback) {
            // Main-looper handler, so the callback methods run on the UI thread whatever thread
            // calls send.
            super(new Handler(Looper.getMainLooper()));
            this.callback = callback;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == LOGIN_RESULT) {
                final LoginResponse response = resultData.getParcelable(LOGIN_RESPONSE_KEY);
                if (response != null) {
                    // An error response with no error detail falls back to an apiError("login
                    // empty error").
                    if (response.isError()) {
                        // user failed login or cancel it!
                        callback.onError(response.getError().orElse(AuthErrors.apiError("login empty error")));
                    } else {
                        // user success login
                        callback.onSuccess(response.getToken());
                    }
                } else {
                    // user closed login activity
                    callback.onError(AuthErrors.canceled());
                }
            }
        }
    }
}
