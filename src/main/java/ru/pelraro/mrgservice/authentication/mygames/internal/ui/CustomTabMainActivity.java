/*
 * Runs the custom-tab login flow for MyGamesLoginController, with this activity as the host it
 * returns to. On first creation it builds the controller from the launch intent's bundle and opens
 * the login URL in a custom tab for a result. After recreation it rebuilds the controller from
 * saved state instead. Redirect URIs reach the activity as ACTION_VIEW intents, in onCreate or
 * onNewIntent, and go to the controller. A cancelled tab result schedules a short delayed
 * dismissal, which a new intent arriving in time removes, so a redirect that lands just after the
 * cancel result is still handled.
 */
package ru.pelraro.mrgservice.authentication.mygames.internal.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.authentication.internal.CustomTab;
import ru.pelraro.mrgservice.authentication.internal.WebViewController;
import ru.pelraro.mrgservice.authentication.internal.WebViewInterface;

public final class CustomTabMainActivity extends Activity implements WebViewInterface {
    /**
     * Delay in milliseconds before a cancelled tab result dismisses the flow; this is the window
     * in which onNewIntent can still remove it.
     */
    private static final long POSTPONE_TIME_DEFAULT = 100L;
    /**
     * Passed to openCustomTabForResult and matched in onActivityResult, so that only this tab's
     * result triggers dismissal.
     */
    private static final int REQUEST_CODE = 1894;
    /**
     * Intent extra key for the parameter bundle that createChromeTabsLoginIntent builds.
     */
    public static final String EXTRA_PARAMS = CustomTabMainActivity.class.getSimpleName() + ".extra_params";

    /**
     * Bound to the main looper; postponedDismiss must be removed through this same handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Pending delayed dismissal, or null when none is scheduled.
     */
    private Runnable postponedDismiss;
    private WebViewController webViewController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MRGSLog.vp("MRGSMyGames CustomTabMainActivity onCreate " + savedInstanceState);
        super.onCreate(savedInstanceState);

        // A non-null bundle means the activity is being recreated: the controller comes from what
        // onSaveInstanceState wrote, and the tab is not opened again.
        if(savedInstanceState != null){
            webViewController = createController(savedInstanceState);
        } else {
            Bundle params = getIntent().getBundleExtra(EXTRA_PARAMS);
            // Returning here skips tryHandleLogin, which would otherwise call into a null
            // webViewController.
            if (params == null || params.isEmpty()) {
                MRGSLog.vp("MRGSMyGames CustomTabMainActivity extras can't be null or empty");
                finish();
                return;
            }

            webViewController = createController(params);
            new CustomTab(webViewController.getUrl())
                    .openCustomTabForResult(this, REQUEST_CODE);
        }
        // Handles the case where the redirect intent itself created or recreated this activity.
        tryHandleLogin(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        MRGSLog.vp("MRGSMyGames CustomTabMainActivity onNewIntent " + intent);
        // A redirect has arrived, so the pending cancel must not fire and deliver a cancel result
        // in place of the login result.
        if (postponedDismiss != null){
            handler.removeCallbacks(postponedDismiss);
            postponedDismiss = null;
        }

        super.onNewIntent(intent);
        tryHandleLogin(intent);
    }

    /**
     * Only ACTION_VIEW intents carry a redirect; the launch intent has no action and is ignored.
     * The controller acts only on URLs that start with its success redirect.
     */
    private void tryHandleLogin(Intent intent){
        if(Intent.ACTION_VIEW.equals(intent.getAction())){
            String uri = intent.getDataString();
            MRGSLog.vp("MRGSMyGames CustomTabMainActivity tryHandleLogin " + uri);
            webViewController.shouldOverrideUrlLoading(uri);
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity; dismiss then reports a cancel to the login callback.
        super.onBackPressed();
        webViewController.dismiss();
    }

    private WebViewController createController(Bundle params) {
        return new MyGamesLoginController(this, params);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreate rebuild an equally configured controller after the process or activity is
        // recreated.
        webViewController.saveStateToBundle(outState);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a cancel of this tab request schedules the dismissal; any other result is ignored.
        if(requestCode == REQUEST_CODE && resultCode == RESULT_CANCELED){
            postponedDismiss = new Runnable() {
                @Override
                public void run() {
                    MRGSLog.vp("MRGSMyGames CustomTabMainActivity onActivityResult with resultCode: " + resultCode);
                    // Sends the cancel result through the controller, then finishes the activity.
                    webViewController.dismiss();
                    dismiss();
                }
            };
            handler.postDelayed(postponedDismiss, POSTPONE_TIME_DEFAULT);
        }
    }

    @Override
    public void dismiss() {
        // Both the controller's close() and the delayed runnable end up here, so finish() runs
        // only if the activity is not already finishing.
        if(!isFinishing()){
            finish();
        }
    }
}
