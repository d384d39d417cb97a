/*
 * Shows a full-screen consent dialog that loads an HTML page from the app assets into a WebView
 * and reports the user's choice through a ResultReceiver. A caller fills a Builder, whose Bundle
 * becomes the fragment arguments; onCreate reads them, and onCreateView builds the layout, fills
 * the page placeholders with the chosen language's translation, rewrites the terms links and loads
 * the text. Navigation inside the page is intercepted: a URL starting with the completion marker
 * ends the dialog, and any other URL opens outside it. Accepting and cancelling both go through
 * one guard flag, so each dialog instance sends at most one result before dismissing.
 */
package ru.pelraro.mrgservice.gdpr.internal;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.gdpr.internal.ui.web.MRGSWebViewActivity;
import ru.pelraro.mrgservice.mrgsgdpr.R;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStreamUtils;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSGDPRDialog extends DialogFragment {
    
    /**
     * Shared full-size layout params, used for the WebView so it fills the root FrameLayout.
     */
    private static final FrameLayout.LayoutParams MATCH = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    /**
     * Completion marker: a navigation whose URL starts with this value is treated as the page's
     * submit, not as a link to open.
     */
    private static final String HTTPS_MRGS_MY_COM_MRGSGDPR = "about:blank";
    private static final String ERROR_BUTTON_DEFAULT = "OK";
    private static final String ERROR_TITLE_DEFAULT = "Connection error";
    private static final String ERROR_MESSAGE_DEFAULT = "Fail to load page";
    // Keys for arguments
    private static final String EXTRA_APP_ID = "app_id";
    /**
     * Bundle keys written by Builder.build and read back by extractDataFromArguments; both sides
     * must use the same keys.
     */
    private static final String COLOR_KEY = "WEBVIEW_BACKGROUND";
    private static final String RECEIVER_KEY = "GDPR_RESULT_RECEIVER";
    private static final String FILE_KEY = "GDPR_FILE";
    private static final String LANGUAGE_KEY = "LANGUAGE";
    private static final String EXTERNAL_LINKS_IN_WEB_VIEW = "external_links_in_web_view";
    /**
     * Link prefixes that modifyTermsLink completes with the current language before it searches
     * the page for them.
     */
    private static final String MATCHER_GDPR_TERMS_LINK      = "https://portal.example/pub/terms.php?lang=";
    private static final String MATCHER_GDPR_PRIVACY_LINK    = "https://portal.example/pub/privacy.php?lang=";

    // Placeholders in the GDPR page
    private static final String GDPR_HEADER                 = "$GDPR_HEADER$";
    /**
     * Each placeholder is paired with a translation key in translateText and replaced wherever it
     * appears in the page.
     */
    private static final String GDPR_UPDATE_HEADER          = "$GDPR_UPDATE_HEADER$";
    private static final String GDPR_TEXT                   = "$GDPR_TEXT$";
    private static final String GDPR_UPDATE_TEXT            = "$GDPR_UPDATE_TEXT$";
    private static final String GDPR_UPDATE_CHECKBOX        = "$GDPR_UPDATE_CHECK_BOX$";
    private static final String GDPR_ADVERTISING_TEXT       = "$GDPR_ADVERTISING_TEXT$";
    private static final String GDPR_ADVERTISING_CHECK_BOX  = "$GDPR_ADVERTISING_CHECK_BOX$";
    private static final String GDPR_SUBMIT_BUTTON          = "$GDPR_SUBMIT_BUTTON$";
    private static final String GDPR_CONTINUE_BUTTON        = "$GDPR_CONTINUE_BUTTON$";

    /**
     * Wraps the Builder's Bundle as arguments and shows the dialog through the platform
     * FragmentManager under the tag "MRGSGDPR".
     */
    public static void showGDPR(Activity activity, Builder builder) {
        FragmentManager manager = activity.getFragmentManager();
        MRGSGDPRDialog fragment = new MRGSGDPRDialog();
        fragment.setArguments(builder.build());
        fragment.show(manager, "MRGSGDPR");
    }

    /**
     * Required: when it is missing, extractDataFromArguments returns false and onCreate cancels at
     * once.
     */
    private ResultReceiver resultReceiver;
    /**
     * Outcome flags set just before sendResult, which reads them to build the reply.
     */
    private boolean userAcceptedGDPR;
    private boolean withAdvertising;
    private String gdprFileName;
    private String appId;

    private ProgressBar mProgress;
    private boolean mPageLoaded = false;
    private int mBackgroundColor;

    private WebView mWebView;

    /**
     * Stays "en" unless the arguments name a non-empty language found in the supported list.
     */
    private String language = "en";
    /**
     * Volatile because the delayed runnable in setProgress reads it again later to decide whether
     * to reveal the page.
     */
    private volatile boolean mInProgress;
    /**
     * Guard shared by the accept and cancel paths and by handleError; once true, later calls
     * return without sending another result.
     */
    private boolean mAlreadyDismissed;
    private boolean isExternalLinksInWebView = false;
    
    /**
     * Main-thread handler that runs the delayed completion check in SupportWebViewClient.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Copies every argument into fields and returns true only when both the asset file name and
     * the receiver are present; appId may stay null, and the color falls back to black only when
     * its key is absent.
     */
    private boolean extractDataFromArguments(Bundle arguments) {
        this.appId = arguments.getString(EXTRA_APP_ID, null);
        this.gdprFileName = arguments.getString(FILE_KEY);
        this.resultReceiver = arguments.getParcelable(RECEIVER_KEY);
        String language = arguments.getString(LANGUAGE_KEY);
        if (isLanguageSupported(language)) {
            this.language = language;
        }
        this.mBackgroundColor = arguments.getInt(COLOR_KEY, Color.BLACK);
        this.isExternalLinksInWebView = arguments.getBoolean(EXTERNAL_LINKS_IN_WEB_VIEW);

        return gdprFileName != null && resultReceiver != null;
    }

    /**
     * An empty or null code is rejected before the supported list is consulted.
     */
    private boolean isLanguageSupported(String language) {
        if (MRGSStringUtils.isEmpty(language)) {
            return false;
        }
        return MRGSGDPRImpl.getSupportedLanguagesInternal(getActivity()).contains(language);
    }

    /**
     * Any failure, such as a missing asset, is logged and turned into an empty Optional, which
     * makes onCreateView cancel the dialog.
     */
    private Optional<String> getGdprDataFromFile(String fileName) {
        try {
            InputStream gdprFile = getActivity().getAssets().open(fileName);
            return Optional.ofNullable(MRGSStreamUtils.streamToString(gdprFile));
        } catch (Exception e) {
            MRGSLog.error("Can not open gdpr file", e);
            return Optional.empty();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MRGSLog.vp("MRGSGDPRDialog Activity onCreate");
        mAlreadyDismissed = false;
        // Missing arguments cancel immediately; sendResult has nothing to reply to when the
        // receiver itself is null.
        if (!extractDataFromArguments(getArguments())) {
            userHasCanceledGDPR();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The themed dialog treats the back button as a decline instead of a plain dismiss.
        return new Dialog(getActivity(), R.style.GDPRTheme) {
            @Override
            public void onBackPressed() {
                userHasCanceledGDPR();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final FrameLayout layout = createRootLayout(inflater.getContext());

        // The WebView is added before the progress bar so the spinner, as the later FrameLayout
        // child, draws on top; both must exist before setProgress touches them.
        addWebView(layout);
        addProgressBar(layout);

        setProgress(true);
        // Below API 19 the WebView is switched to a software layer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        Optional<String> gdprText = getGdprDataFromFile(gdprFileName);

        if (gdprText.isPresent()) {
            String text = gdprText.get();
            Optional<MRGSList> gdprTranslations = MRGSGDPRImpl.getGDPRTranslation(getActivity());
            Optional<MRGSMap> translation = getTranslationForLanguage(gdprTranslations, language);

            if (translation.isPresent()) {
                text = translateText(text, translation.get());
            }

            // Runs after translation, so terms links that arrive inside translated values are
            // rewritten as well.
            text = modifyTermsLink(text);

            loadData(text);
        } else {
            // Without the page text there is nothing to show, so the dialog declines right away.
            userHasCanceledGDPR();
        }

        return layout;
    }

    private FrameLayout createRootLayout(Context context) {
        final FrameLayout content = new FrameLayout(context);
        content.setBackgroundColor(mBackgroundColor);

        // Full-screen flags are reapplied on every window focus change of the root layout,
        // registered only on API 19 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            content.getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
                @Override
                public void onWindowFocusChanged(boolean hasFocus) {
                    setFullScreenMode();
                }
            });
        }

        return content;
    }

    private void setFullScreenMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Applied to the dialog window's decor view, not the activity, so only the dialog goes
            // full screen.
            getDialog().getWindow().getDecorView().setSystemUiVisibility(getFullscreenVisibility());
        }
    }

    private int getFullscreenVisibility() {
        int visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // Sticky immersive mode exists only from API 19; older versions get plain full screen with
        // hidden navigation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            visibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN;
        } else {
            visibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        return visibility;
    }

    /**
     * Returns the first map whose "language" entry matches ignoring case, so "en" matches "EN"; a
     * map without that entry compares as "" and never matches.
     */
    private Optional<MRGSMap> getTranslationForLanguage(Optional<MRGSList> gdprTranslations, String language) {
        if (!gdprTranslations.isPresent()) {
            return Optional.empty();
        }
        for (Iterator iterator = gdprTranslations.get().iterator(); iterator.hasNext();) {
            MRGSMap translate = (MRGSMap) iterator.next();
            if (translate.get("language", "").equalsIgnoreCase(language)) {
                return Optional.of(translate);
            }
        }
        return Optional.empty();
    }

    /**
     * Works only when the page has a header or update-header placeholder; then every placeholder
     * is replaced by its translation, and a missing key becomes an empty string.
     */
    private String translateText(String text, MRGSMap gdprTranslation) {
        // check if text contains translation placeholders
        if (text.contains(GDPR_HEADER) || text.contains(GDPR_UPDATE_HEADER)) {
            List<MRGSPair<String, String>> translates;
            translates = Arrays.asList(
                    new MRGSPair<String, String>(GDPR_HEADER, "gdpr_header"),
                    new MRGSPair<String, String>(GDPR_UPDATE_HEADER, "gdpr_update_header"),
                    new MRGSPair<String, String>(GDPR_TEXT, "gdpr_text"),
                    new MRGSPair<String, String>(GDPR_UPDATE_TEXT, "gdpr_update_text"),
                    new MRGSPair<String, String>(GDPR_UPDATE_CHECKBOX, "gdpr_update_check_box"),
                    new MRGSPair<String, String>(GDPR_ADVERTISING_TEXT, "gdpr_advertising_text"),
                    new MRGSPair<String, String>(GDPR_ADVERTISING_CHECK_BOX, "gdpr_advertising_check_box"),
                    new MRGSPair<String, String>(GDPR_SUBMIT_BUTTON, "gdpr_submit_button"),
                    new MRGSPair<String, String>(GDPR_CONTINUE_BUTTON, "gdpr_continue_button"));
            for (MRGSPair<String, String> translate : translates) {
                String value = gdprTranslation.get(translate.second, "");
                // String.replace swaps every occurrence, so a placeholder repeated in the page is
                // translated everywhere.
                text = text.replace(translate.first, withParagraph(value));
            }
        }
        return text;
    }

    /**
     * Korean text is wrapped in a margin-free paragraph with keep-all word breaking so words are
     * not split across lines; other languages pass through unchanged.
     */
    private String withParagraph(String text) {
        if ("ko".equals(language)) {
            return "<p style=\"word-break: keep-all; margin: 0; padding: 0;\">" + text + "</p>";
        }
        return text;
    }

    private String modifyTermsLink(String text) {
        // Without an appId there is nothing to append, so the text is returned unchanged.
        if (MRGSStringUtils.isEmpty(appId) || MRGSStringUtils.isEmpty(text)) {
            return text;
        }
        String termLink           = MATCHER_GDPR_TERMS_LINK + language;
        String privacyPolicyLink  = MATCHER_GDPR_PRIVACY_LINK + language;

        String modifiedText = text.replace(String.format("\"%s\"", termLink), String.format("\"%s&appId=%s\"", termLink, appId));
        modifiedText = modifiedText.replace(String.format("\"%s\"", privacyPolicyLink), String.format("\"%s&appId=%s\"", privacyPolicyLink, appId));
        return modifiedText;
    }

    /**
     * Replies with RESULT_OK or RESULT_CANCELED plus the advertising flag under
     * "ADVERTISING_ACCEPT_RESULT"; with no receiver nothing is sent.
     */
    private void sendResult() {
        Bundle result = new Bundle();
        result.putBoolean("ADVERTISING_ACCEPT_RESULT", withAdvertising);
        int resultCode = userAcceptedGDPR ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        if (resultReceiver != null) {
            resultReceiver.send(resultCode, result);
        }
    }

    /**
     * Reached only from the WebViewClient, so the WebView already exists here, unlike on the
     * cancel path.
     */
    private void userHasAcceptedGDPR(boolean withAdvertising) {
        if (mAlreadyDismissed) {
            return;
        }
        mAlreadyDismissed = true;
        mWebView.stopLoading();
        this.withAdvertising = withAdvertising;
        userAcceptedGDPR = true;
        sendResult();
        dismissAllowingStateLoss();
    }

    private void userHasCanceledGDPR() {
        if (mAlreadyDismissed) {
            return;
        }
        mAlreadyDismissed = true;
        // Cancel can run from onCreate before onCreateView has built the WebView, hence the null
        // check.
        if (mWebView != null) {
            mWebView.stopLoading();
        }
        // A decline always reports advertising as refused.
        withAdvertising = false;
        userAcceptedGDPR = false;
        sendResult();
        dismissAllowingStateLoss();
    }
    
    private void addWebView(ViewGroup container) {
        mWebView = new WebView(container.getContext());
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new SupportWebViewClient());
        mWebView.setWebChromeClient(new SupportWebChromeClient());
        // JavaScript and DOM storage are enabled for the page, and the minimum font sizes of 1
        // keep the page's own small sizes from being raised.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setMinimumFontSize(1);
        mWebView.getSettings().setMinimumLogicalFontSize(1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mWebView.getSettings().setSafeBrowsingEnabled(false);
        }
        mWebView.setLayoutParams(MATCH);
        container.addView(mWebView);
    }

    private void addProgressBar(ViewGroup container) {
        mProgress = new ProgressBar(container.getContext());

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        mProgress.setLayoutParams(params);
        container.addView(mProgress);
    }

    /**
     * Showing progress hides the page at once; hiding it waits 50 ms and checks mInProgress again,
     * so a later setProgress(true) stops the reveal.
     */
    private void setProgress(boolean inProgress) {
        mInProgress = inProgress;

        if (inProgress) {
            mProgress.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.INVISIBLE);
        } else {
            // Show the loaded page after a short delay
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!mInProgress) {
                        mProgress.setVisibility(View.INVISIBLE);
                        mWebView.setVisibility(View.VISIBLE);
                    }
                }
            },50);
        }
    }

    private void loadData(String res) {
        // The page is loaded as a string with a null base URL, and no history URL is given.
        mWebView.loadDataWithBaseURL(null, res, "text/html", "utf-8", null);
    }

    /**
     * Skips posting when a result was already sent; otherwise the decline runs on the main thread,
     * where the WebView and dismiss calls belong.
     */
    private void handleError(Exception e) {
        if (mAlreadyDismissed) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                userHasCanceledGDPR();
            }
        });
    }

    /**
     * Runs the task inline on the main thread and posts it otherwise, so callers get the same
     * effect from any thread.
     */
    private void runOnUiThread(Runnable runnable) {
        Looper looper = Looper.getMainLooper();
        if (looper.getThread() == Thread.currentThread()) {
            runnable.run();
        } else {
            Handler handler = new Handler(looper);
            handler.post(runnable);
        }
    }

    /**
     * Writes nothing into outState and does not call the superclass, so no dialog state is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }
    
    private class SupportWebViewClient extends WebViewClient {
        /**
         * Set once the completion marker is seen; after that every navigation is swallowed so the
         * page cannot move on while the result is pending.
         */
        private boolean isFinishing = false;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (isFinishing) {
                return true;
            }

            if (url.startsWith(HTTPS_MRGS_MY_COM_MRGSGDPR)) {
                isFinishing = true;
                // The result is read 128 ms later on the main handler rather than inside this
                // callback.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissIfNeeded(url);
                    }
                }, 128);
                return true;
            }
            Log.d("MRGSGDPR", "Opening external URL - " + url);
            Activity activity = MRGSGDPRDialog.this.getActivity();
            // External links open in the module's own web activity when the Builder asked for it
            // and an activity is attached; otherwise an ACTION_VIEW intent goes to the system.
            if (MRGSGDPRDialog.this.isExternalLinksInWebView && activity != null) {
                MRGSWebViewActivity.start(activity, "GDPR", url);
            } else {
                Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                MRGSGDPRDialog.this.startActivity(browser);
            }
            return true;
        }

        /**
         * Acceptance needs "checkboxAgree" in the URL, and the advertising flag follows
         * "checkboxContact". For example "about:blank?checkboxAgree&checkboxContact" accepts with
         * advertising on; without "checkboxAgree" no result is sent from here.
         */
        private void dismissIfNeeded(String url) {
            boolean agree = url.contains("checkboxAgree");
            boolean contact = url.contains("checkboxContact");
            if (agree) {
                MRGSGDPRDialog.this.userHasAcceptedGDPR(contact);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Marks the page as loaded and starts the delayed reveal in setProgress.
            mPageLoaded = true;
            super.onPageFinished(view, url);
            MRGSGDPRDialog.this.setProgress(false);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The error text and code are wrapped in an IOException, and handleError then declines
            // the consent.
            IOException error = new IOException(description + " (" + errorCode + ")");
            MRGSGDPRDialog.this.handleError(error);
        }
    }

    private class SupportWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Forwards the page's console output to the module log with its level.
            MRGSLog.vp("MRGSGDPR Console " + String.format("%s - %s", consoleMessage.messageLevel(), consoleMessage.message()));
            return super.onConsoleMessage(consoleMessage);
        }
    }

    /**
     * Package-level setters collect the options, and build turns them into the argument Bundle
     * that extractDataFromArguments expects.
     */
    public static class Builder {

        private String appId;
        private String fileName;
        private String language;
        private int webViewColor;
        private ResultReceiver resultReceiver;
        private boolean isExternalLinksInWebView = false;

        void setAppId(String appId) {
            this.appId = appId;
        }

        void setFileName(String fileName) {
            this.fileName = fileName;
        }

        void setWebViewColor(int color) {
            this.webViewColor = color;
        }

        void setResultReceiver(ResultReceiver resultReceiver) {
            this.resultReceiver = resultReceiver;
        }

        void setLanguage(String language) {
            this.language = language;
        }

        void setWebViewForExternalLinks(boolean external) {
            this.isExternalLinksInWebView = external;
        }

        Bundle build() {
            Bundle arguments = new Bundle();
            arguments.putString(EXTRA_APP_ID, appId);
            arguments.putString(FILE_KEY, fileName);
            // The language is left out when unset, so the dialog keeps its "en" default.
            if (language != null) {
                arguments.putString(LANGUAGE_KEY, language);
            }
            // The color key is always written, so an unset color arrives as 0 and the black
            // fallback on the reading side is not used.
            arguments.putInt(COLOR_KEY, webViewColor);
            arguments.putBoolean(EXTERNAL_LINKS_IN_WEB_VIEW, isExternalLinksInWebView);
            arguments.putParcelable(RECEIVER_KEY, resultReceiver);
            return arguments;
        }
    }
}
