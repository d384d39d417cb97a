/*
 * Shows the COPPA web pages in a DialogFragment and acts as the View side of a presenter pairing.
 * show() parcels the options and a ResultReceiver into the fragment arguments. onCreate builds a
 * CoppaPresenter from them and the shared CoppaStorage, and dismisses the dialog if the arguments
 * are empty or unreadable or no storage exists. onViewCreated connects the WebView to the
 * presenter through WebClient and asks it to load content. The presenter then drives the UI
 * through the Contract.View methods, and onDestroyView tells it to detach.
 */
package ru.pelraro.mrgservice.coppa.internal.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import ru.pelraro.mrgservice.coppa.MRGSCOPPA;
import ru.pelraro.mrgservice.coppa.internal.CoppaImpl;
import ru.pelraro.mrgservice.coppa.internal.CoppaStorage;
import ru.pelraro.mrgservice.coppa.internal.utils.AlertUtils;
import ru.pelraro.mrgservice.coppa.internal.utils.KeyboardUtils;
import ru.pelraro.mrgservice.mrgsgdpr.R;

/**
 * Dialog showing the COPPA web pages.
 */
public class CoppaDialog extends DialogFragment implements Contract.View {
    private static final String TAG = "MRGSCoppaDialog";

    private static final String EXTRA_OPTIONS = "coppa_options";
    private static final String EXTRA_CALLBACK = "callback";

    private WebView webView;

    private View loaderView;
    private TextView loaderTextView;

    private Contract.Presenter presenter;

    public static void show(Activity activity, CoppaOptions options, ResultReceiver receiver) {
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_OPTIONS, options);
        args.putParcelable(EXTRA_CALLBACK, receiver);

        CoppaDialog fragment = new CoppaDialog();
        fragment.setArguments(args);

        // commitAllowingStateLoss lets show() go through even after the activity has saved its
        // state, but the fragment is then absent if that saved state is restored.
        activity.getFragmentManager()
                .beginTransaction()
                .add(fragment, TAG)
                .commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        if (!createPresenter(getArguments())) {
            Log.d(TAG, "Couldn't extract arguments, so close the dialog");
            // presenter stays null on this path, and the later null checks in onViewCreated,
            // onBackPressed and onDestroyView depend on that.
            dismissAllowingStateLoss();
        }
    }

    private boolean createPresenter(Bundle arguments) {
        if (arguments == null || arguments.isEmpty()) {
            Log.d(TAG, "Arguments cannot be null or empty");
            return false;
        }

        CoppaOptions options;
        ResultReceiver receiver;

        try {
            options = arguments.getParcelable(EXTRA_OPTIONS);
            // A null options or receiver is not rejected here and is passed to the presenter as
            // is.
            receiver = arguments.getParcelable(EXTRA_CALLBACK);
        } catch (Throwable e) {
            Log.d(TAG, "Extract arguments, failed: " + e);
            return false;
        }

        // The cast requires MRGSCOPPA.getInstance() to return a CoppaImpl, and this line is
        // outside the try above.
        CoppaStorage storage = ((CoppaImpl)MRGSCOPPA.getInstance()).getEmailStorage();
        if (storage == null) {
            Log.d(TAG, "Get storage, failed: cause storage is null");
            return false;
        }

        presenter = new CoppaPresenter(this, options, storage, receiver);
        return true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Overriding onBackPressed sends the system back key to the presenter instead of letting
        // the Dialog cancel itself.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                CoppaDialog.this.onBackPressed();
            }
        };
    }

    @Override
    public int getTheme() {
        return R.style.CoppaDialogTheme;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_coppa, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A translucent status bar from KitKat on and the short-edges cutout mode from Android P
        // on let the content extend under the status bar and display cutout.
        Window window = getDialog().getWindow();
        if (window != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                final int statusBarFlag = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
                window.setFlags(statusBarFlag, statusBarFlag);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                final int cutoutSafeMode
                        = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

                window.getAttributes().layoutInDisplayCutoutMode = cutoutSafeMode;
            }
        }

        // The View methods below use these fields, so they are assigned before the presenter is
        // asked to load content.
        webView = view.findViewById(R.id.web_view);
        loaderView = view.findViewById(R.id.loader_view);
        loaderTextView = view.findViewById(R.id.loader_text);

        applyRootLayout(view);
        applyWebViewSettings(webView);

        if (presenter != null) {
            presenter.loadContent();
        }
    }

    private void applyRootLayout(View view) {
    }

    private void applyWebViewSettings(WebView webView) {
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);

        // WebClient gets the presenter as its WebClientHandler, so its callbacks reach the
        // presenter.
        webView.setWebViewClient(new WebClient(presenter));
        webView.setWebChromeClient(new ChromeClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        // A minimum of 1 stops the WebView from enlarging small text in the loaded pages.
        webView.getSettings().setMinimumFontSize(1);
        webView.getSettings().setMinimumLogicalFontSize(1);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public Context getContext() {
        // Returns the application context rather than the activity, and needs getActivity() to be
        // non-null at call time.
        return getActivity().getApplicationContext();
    }

    @Override
    public void showLoader(String message) {
        if (isDetached()) return;

        loaderTextView.setText(message);
        loaderView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoader() {
        if (isDetached()) return;

        loaderView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showPage(String html) {
        if (isDetached()) return;

        // With a null base URL the HTML loads as about:blank, so relative links in it do not
        // resolve against any host.
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    @Override
    public void hideKeyboard() {
        if (isDetached()) return;

        KeyboardUtils.hideKeyboard(getDialog());
    }

    @Override
    public void showError(String title, String message) {
        if (isDetached()) return;

        Activity activity = getActivity();
        if (activity != null) {
            AlertUtils.showAlert(activity, title, message);
        }
    }

    @Override
    public void closeDialog() {
        if (isDetached()) return;

        // The WebView load is stopped before the dismiss so no page keeps loading for a closing
        // dialog.
        webView.stopLoading();
        dismissAllowingStateLoss();
    }

    private void onBackPressed() {
        if (isDetached()) return;

        if (presenter != null) {
            presenter.onBackPressed();
        }
    }

    @Override
    public void onDestroyView() {
        // The presenter is notified before super.onDestroyView, while the web and loader views are
        // still in place.
        if (presenter != null) {
            presenter.onDetach();
        }

        super.onDestroyView();
    }
}
