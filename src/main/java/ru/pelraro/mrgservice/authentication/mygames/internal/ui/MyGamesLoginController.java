/*
 * Holds the shared logic of both login front ends: building the authorization URL, carrying
 * configuration in a Bundle, parsing the redirect and reporting the outcome. loginInChromeTabs
 * starts CustomTabMainActivity, and loginInWebView shows MyGamesLoginFragment. Each packs the same
 * keys, including a LoginResultReceiver that wraps the caller's callback, and the UI builds a
 * controller from that bundle. The UI loads getUrl() and passes navigated or redirected URLs to
 * shouldOverrideUrlLoading. A URL starting with loginSuccessRedirect is checked against the random
 * state, converted to MRGSAuthInfo or an error and sent to the receiver, after which the UI is
 * closed. dismiss and dismissWithError report a cancel or an error without closing anything.
 */
package ru.pelraro.mrgservice.authentication.mygames.internal.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.Locale;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSApplication;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.authentication.internal.AuthErrors;
import ru.pelraro.mrgservice.authentication.internal.Credentials;
import ru.pelraro.mrgservice.authentication.internal.Utility;
import ru.pelraro.mrgservice.authentication.internal.WebViewController;
import ru.pelraro.mrgservice.authentication.internal.WebViewInterface;
import ru.pelraro.mrgservice.authentication.mygames.internal.AuthVariant;
import ru.pelraro.mrgservice.internal.MRGSHost;
import ru.pelraro.mrgservice.internal.MRGServiceImpl;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public final class MyGamesLoginController implements WebViewController {
    private static final String CHROME_TABS_SOURCE = "CHROME_CUSTOM_TAB";
    private static final String WEB_VIEW_SOURCE = "WEB_VIEW";
    private static final String HTTPS_SCHEME = "https";
    private static final String MY_GMS_SCHEME_PREFIX = "mygms-";
    private static final String EXTRA_LOCALE = "locale";
    private static final String EXTRA_SHOULD_HIDE_BRAND = "should_hide_brand";
    private static final String EXTRA_SHOULD_USE_VK_PLAY = "should_use_vk_play";

    /**
     * Query suffixes appended only in web-view mode; shouldHideBrand chooses between the two.
     */
    private static final String EXCLUDE_ALL_THIRD_SOCIALS = "&signup_social=false&show_auth_btn=false";
    private static final String EXCLUDED_NOT_SUPPORTED_SOCIALS = "&signup_exclude=fb,g";
    private static final String BASE_REDIRECT = "https://%spub/mygamesauth.php?mrgs_id=%s";
    private static final String BASE_LOGIN_SUCCESS_REDIRECT = "%s://%spub/mygamesloginsuccess.php";

    private static final String LOGIN_ERROR_KEY = "LOGIN_ERROR_KEY";
    private static final String LOGIN_RESPONSE_KEY = "LOGIN_RESPONSE";
    /**
     * Result code used by both send overloads and checked by LoginResultReceiver, which ignores
     * any other code.
     */
    private static final int LOGIN_RESULT = 1233123;
    private static final String LOGIN_RESULT_RECEIVER_KEY = "LOGIN_RESULT_RECEIVER_KEY";

    private static final String APP_ID_KEY = "APP_ID_KEY";
    private static final String APP_NAME_KEY = "APP_NAME_KEY";
    private static final String CLIENT_ID_KEY = "CLIENT_ID_KEY";
    private static final String CLIENT_SOURCE_KEY = "CLIENT_SOURCE";

    private final String clientId;
    private final String appId;
    private final String appName;
    private final String redirectUrl;
    private final String loginSuccessRedirect;
    private final WeakReference<WebViewInterface> webView;
    /**
     * Random per instance; it is sent as the state parameter in getUrl() and must come back
     * unchanged in the redirect for tryParseResult to accept it.
     */
    private final String state = String.valueOf(MRGS.random(0, Integer.MAX_VALUE));
    /**
     * Must be present in the bundle, because every send path calls it without a null check.
     */
    private final ResultReceiver resultReceiver;
    private final String source;
    private final boolean shouldUseVkPlay;
    private final boolean shouldHideBrand;
    private final String locale;

    public MyGamesLoginController(WebViewInterface webViewInterface, Bundle params) {
        // Requires MRGService.getInstance() to be an MRGServiceImpl; any other type fails this
        // cast.
        MRGSHost host = ((MRGServiceImpl) MRGService.getInstance()).getHost();
        this.webView = new WeakReference<>(webViewInterface);
        this.resultReceiver = params.getParcelable(LOGIN_RESULT_RECEIVER_KEY);
        this.clientId = params.getString(CLIENT_ID_KEY);
        this.appId = params.getString(APP_ID_KEY);
        this.appName = params.getString(APP_NAME_KEY, null);
        this.locale = params.getString(EXTRA_LOCALE, null);
        this.shouldHideBrand = params.getBoolean(EXTRA_SHOULD_HIDE_BRAND, false);
        this.shouldUseVkPlay = params.getBoolean(EXTRA_SHOULD_USE_VK_PLAY, false);
        // With shouldUseVkPlay set, "&vkplay=1" is appended to the redirect, e.g.
        // "...mrgs_id=42&vkplay=1".
        this.redirectUrl = shouldUseVkPlay
                ? String.format(BASE_REDIRECT, host.getHost(), appId) + "&vkplay=1"
                : String.format(BASE_REDIRECT, host.getHost(), appId);
        // An absent source falls back to web-view mode; any other value selects the custom-scheme
        // redirect.
        this.source = params.getString(CLIENT_SOURCE_KEY, WEB_VIEW_SOURCE);
        if(WEB_VIEW_SOURCE.equals(source)){
            this.loginSuccessRedirect = String.format(BASE_LOGIN_SUCCESS_REDIRECT, HTTPS_SCHEME, host.getHost());
        } else {
            this.loginSuccessRedirect = String.format(BASE_LOGIN_SUCCESS_REDIRECT,
                    MY_GMS_SCHEME_PREFIX + MRGService.getAppContext().getPackageName(),
                    host.getHost());
        }
    }

    /**
     * Custom-tab entry point; it takes no shouldHideBrand, and that flag only affects web-view
     * URLs anyway. The app name comes from MRGSApplication.
     */
    public static void loginInChromeTabs(Activity activity, String appId, String clientId, String locale, boolean shouldUseVkPlay, MRGSLoginCallback callback) {
        Intent loginIntent = createChromeTabsLoginIntent(
                activity,
                appId,
                MRGSApplication.getInstance().getApplicationBundleName(),
                clientId,
                locale,
                shouldUseVkPlay,
                callback
        );

        activity.startActivity(loginIntent);
    }

    private static Intent createChromeTabsLoginIntent(Activity activity, String appId, String appName, String clientId, String locale, boolean shouldUseVkPlay, MRGSLoginCallback callback) {
        Bundle params = new Bundle();
        // The receiver travels inside the bundle, and the activity's controller reports through it
        // to this callback.
        params.putParcelable(LOGIN_RESULT_RECEIVER_KEY, new LoginResultReceiver(callback));
        params.putString(APP_ID_KEY, appId);
        params.putString(APP_NAME_KEY, appName);
        params.putString(CLIENT_ID_KEY, clientId);
        params.putString(EXTRA_LOCALE, locale);
        params.putBoolean(EXTRA_SHOULD_USE_VK_PLAY, shouldUseVkPlay);
        params.putString(CLIENT_SOURCE_KEY, CHROME_TABS_SOURCE);

        Intent intent = new Intent(activity, CustomTabMainActivity.class);
        intent.putExtra(CustomTabMainActivity.EXTRA_PARAMS, params);

        return intent;
    }

    /**
     * Web-view entry point: shows the dialog fragment on the activity's fragment manager with the
     * tag "MRGSMyGames".
     */
    public static void loginInWebView(Activity activity, String appId, String clientId, String locale, boolean shouldHideBrand, boolean shouldUseVkPlay, MRGSLoginCallback callback) {
        MyGamesLoginFragment loginFragment = createLoginFragment(
                appId,
                MRGSApplication.getInstance().getApplicationBundleName(),
                clientId,
                locale,
                shouldHideBrand,
                shouldUseVkPlay,
                callback
        );

        loginFragment.show(activity.getFragmentManager(), "MRGSMyGames");
    }

    private static MyGamesLoginFragment createLoginFragment(String appId, String appName, String clientId, String locale, boolean shouldHideBrand, boolean shouldUseVkPlay, MRGSLoginCallback callback) {
        MyGamesLoginFragment loginFragment = new MyGamesLoginFragment();
        LoginResultReceiver receiver = new LoginResultReceiver(callback);
        Bundle args = new Bundle();
        args.putParcelable(LOGIN_RESULT_RECEIVER_KEY, receiver);
        args.putString(APP_ID_KEY, appId);
        args.putString(APP_NAME_KEY, appName);
        args.putString(CLIENT_ID_KEY, clientId);
        args.putString(CLIENT_SOURCE_KEY, WEB_VIEW_SOURCE);
        args.putString(EXTRA_LOCALE, locale);
        args.putBoolean(EXTRA_SHOULD_HIDE_BRAND, shouldHideBrand);
        args.putBoolean(EXTRA_SHOULD_USE_VK_PLAY, shouldUseVkPlay);
        loginFragment.setArguments(args);

        return loginFragment;
    }

    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        // Matches by prefix, because the result arrives in the query after the redirect path.
        // Returning true tells the web view the navigation was consumed; false lets it load
        // normally.
        if(url.startsWith(loginSuccessRedirect)){
            MRGSAuthInfo authInfo;
            try {
                authInfo = tryParseResult(url);
                sendLoginResultToReceiver(authInfo);
            }catch (ParseException e) {
                // An empty or missing message is replaced so the callback never gets a blank
                // error.
                String errorMessage = e.getMessage();
                if (MRGSStringUtils.isEmpty(errorMessage)){
                    errorMessage =  "Unknown error.";
                }

                sendLoginResultToReceiver(AuthErrors.apiError(errorMessage));
            }

            // Runs after the result is sent; it finishes the activity or dismisses the dialog
            // through the WebViewInterface.
            close();
            return true;
        }

        return false;
    }

    /**
     * Checks are made in this order: an error parameter, the state (present and equal to
     * this.state), the access token, the refresh token, then a positive expires_in. The first
     * failure becomes a ParseException whose message reaches the callback as an API error.
     */
    private MRGSAuthInfo tryParseResult(String url) throws ParseException {
        Bundle params = Utility.parseResponseUri(url);

        String error = params.getString("error");
        if(MRGSStringUtils.isNotEmpty(error)){
            throw new ParseException(error, 0);
        }

        String state = params.getString("state");
        if(MRGSStringUtils.isEmpty(state)){
            throw new ParseException("Can not find state in response", 0);
        }

        if(!state.equals(this.state)){
            throw new ParseException(String.format(Locale.US, "State %s does not match original %s", state, this.state), 0);
        }

        String accessToken = params.getString("access_token");
        if(MRGSStringUtils.isEmpty(accessToken)){
            throw new ParseException("Can not find access token in response", 0);
        }

        String refreshToken = params.getString("refresh_token");
        if(MRGSStringUtils.isEmpty(refreshToken)){
            throw new ParseException("Can not find refresh token in response", 0);
        }

        // A missing expires_in defaults to "0" and is rejected. The value is added to
        // MRGS.timeUnix() for an absolute expiry, e.g. 3600 at time 1000 gives 4600.
        int expiresIn = Integer.parseInt(params.getString("expires_in", "0"));
        if(expiresIn <= 0){
            throw new ParseException("Can not find expires_in in response", 0);
        }

        return new MRGSAuthInfo(
                MRGSAuthenticationNetwork.MY_GAMES,
                accessToken,
                refreshToken,
                MRGS.timeUnix() + expiresIn
        );
    }

    @Override
    public String getUrl() {
        return createUrlPath();
    }

    private String createUrlPath() {
        // The base authorization URL comes from AuthVariant, chosen by shouldUseVkPlay.
        String path = shouldUseVkPlay ? AuthVariant.VK_PLAY.baseUrl : AuthVariant.MY_GAMES.baseUrl;
        // Added to the redirect before encoding, so it becomes part of redirect_uri rather than a
        // separate parameter: "1" in custom-tab mode, "0" otherwise.
        String supportScheme = "&support_scheme=" + (CHROME_TABS_SOURCE.equals(source) ? "1" : "0");

        // For example, path P, client C and state S give
        // "P?client_id=C&response_type=code&redirect_uri=<encoded redirect>&state=S".
        String url = String.format(
                Locale.US,
                "%s?client_id=%s&response_type=code&redirect_uri=%s&state=%s",
                path,
                clientId,
                Utility.encodeUrl(redirectUrl + supportScheme),
                state
        );

        // appName and locale are appended as they are, without encoding.
        if(MRGSStringUtils.isNotEmpty(appName)){
            url += "&client_name=" + appName;
        }
        if (locale != null) {
            url += "&lang=" + locale;
        }
        // Only the web-view page gets disable_popup and the social-button suffixes.
        if(WEB_VIEW_SOURCE.equals(source)){
            url += "&disable_popup=1";
            url += shouldHideBrand ? EXCLUDE_ALL_THIRD_SOCIALS : EXCLUDED_NOT_SUPPORTED_SOCIALS;
        }

        return url;
    }

    @Override
    public void dismiss() {
        // Reports a cancel without closing the UI; the caller closes it itself, as the back-press
        // and cancelled-tab paths do.
        sendLoginResultToReceiver(AuthErrors.canceled());
    }

    @Override
    public void saveStateToBundle(Bundle bundle) {
        // Writes the same keys the constructor reads, so a controller rebuilt from this bundle has
        // the same configuration.
        bundle.putString(APP_ID_KEY, appId);
        bundle.putString(APP_NAME_KEY, appName);
        bundle.putString(CLIENT_ID_KEY, clientId);
        bundle.putString(CLIENT_SOURCE_KEY, source);
        bundle.putString(EXTRA_LOCALE, locale);
        bundle.putBoolean(EXTRA_SHOULD_HIDE_BRAND, shouldHideBrand);
        bundle.putBoolean(EXTRA_SHOULD_USE_VK_PLAY, shouldUseVkPlay);
        bundle.putParcelable(LOGIN_RESULT_RECEIVER_KEY, resultReceiver);
    }

    /**
     * Used by the fragment's SSL error handler; the fragment then dismisses itself.
     */
    void dismissWithError(String errorMessage) {
        sendLoginResultToReceiver(AuthErrors.apiError(errorMessage));
    }

    private void close() {
        // The UI is held weakly; if it has already been collected, nothing is closed.
        WebViewInterface webViewInterface = webView.get();
        if (webViewInterface != null) {
            webViewInterface.dismiss();
        }
    }

    /**
     * The bundle holds at most one of the two keys; an empty bundle, sent when the argument is
     * null, is reported by the receiver as a cancel.
     */
    private void sendLoginResultToReceiver(MRGSError error){
        Bundle response = new Bundle();
        if (error != null) {
            response.putParcelable(LOGIN_ERROR_KEY, error);
        }
        resultReceiver.send(LOGIN_RESULT, response);
    }

    private void sendLoginResultToReceiver(MRGSAuthInfo authInfo){
        Bundle response = new Bundle();
        if (authInfo != null) {
            response.putParcelable(LOGIN_RESPONSE_KEY, authInfo);
        }
        resultReceiver.send(LOGIN_RESULT, response);
    }

    /**
     * Created with a main-looper handler, so onReceiveResult and therefore the callback run on the
     * main thread. A present auth info means success; otherwise a sent error is reported, and with
     * neither a cancel error is reported.
     */
    private static class LoginResultReceiver extends ResultReceiver {
        private final MRGSLoginCallback callback;

        LoginResultReceiver(MRGSLoginCallback callback) {
            super(new Handler(Looper.getMainLooper()));
            this.callback = callback;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == LOGIN_RESULT) {
                MRGSAuthInfo authInfo = resultData.getParcelable(LOGIN_RESPONSE_KEY);
                MRGSError error;
                // Credentials are built before the branch, but they only reach the callback on
                // success.
                final Credentials credentials = new Credentials(MRGSAuthenticationNetwork.MY_GAMES);
                credentials.setAuthInfo(authInfo);
                if (authInfo != null) {
                    callback.onSuccess(credentials);
                } else {
                    error = resultData.getParcelable(LOGIN_ERROR_KEY);
                    if (error != null) {
                        callback.onError(error);
                    } else {
                        callback.onError(AuthErrors.canceled());
                    }
                }
            }
        }
    }
}
