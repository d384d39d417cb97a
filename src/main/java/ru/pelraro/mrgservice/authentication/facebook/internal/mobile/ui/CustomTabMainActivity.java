package ru.pelraro.mrgservice.authentication.facebook.internal.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.authentication.internal.CustomTab;
import ru.pelraro.mrgservice.authentication.internal.WebViewController;
import ru.pelraro.mrgservice.authentication.internal.WebViewInterface;

/**
 * Opens a Facebook dialog (login, share, game request) in a Custom Tab and hands its redirect to the dialog's controller.
 */
public final class CustomTabMainActivity extends Activity implements WebViewInterface {
    private static final long POSTPONE_TIME_DEFAULT = 100L;
    private static final int REQUEST_CODE = 1895;
    private static final String EXTRA_PARAMS = CustomTabMainActivity.class.getSimpleName() + ".extra_params";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable postponedDismiss;
    private WebViewController webViewController;

    static Intent newIntent(Activity activity, Bundle args) {
        Intent intent = new Intent(activity, CustomTabMainActivity.class);
        intent.putExtra(EXTRA_PARAMS, args);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MRGSLog.vp("MRGSFacebook CustomTabMainActivity onCreate " + savedInstanceState);
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            webViewController = createController(savedInstanceState);
        } else {
            Bundle params = getIntent().getBundleExtra(EXTRA_PARAMS);
            if (params == null || params.isEmpty()) {
                MRGSLog.vp("MRGSFacebook CustomTabMainActivity extras can't be null or empty");
                finish();
                return;
            }
            webViewController = createController(params);
            new CustomTab(webViewController.getUrl()).openCustomTabForResult(this, REQUEST_CODE);
        }
        tryHandleRedirect(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        MRGSLog.vp("MRGSFacebook CustomTabMainActivity onNewIntent " + intent);
        if (postponedDismiss != null) {
            handler.removeCallbacks(postponedDismiss);
            postponedDismiss = null;
        }
        super.onNewIntent(intent);
        tryHandleRedirect(intent);
    }

    private void tryHandleRedirect(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            webViewController.shouldOverrideUrlLoading(intent.getDataString());
        }
    }

    private WebViewController createController(Bundle params) {
        String type = params.getString("DIALOG_TYPE");
        if ("SHARE".equals(type)) {
            return new ShareController(this, params);
        } else if ("GAME_REQUEST".equals(type)) {
            return new GameRequestController(this, params);
        }
        return new LoginController(this, params);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        webViewController.dismiss();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webViewController.saveStateToBundle(outState);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE && resultCode == RESULT_CANCELED) {
            postponedDismiss = () -> {
                webViewController.dismiss();
                dismiss();
            };
            handler.postDelayed(postponedDismiss, POSTPONE_TIME_DEFAULT);
        }
    }

    @Override
    public void dismiss() {
        if (!isFinishing()) {
            finish();
        }
    }
}
