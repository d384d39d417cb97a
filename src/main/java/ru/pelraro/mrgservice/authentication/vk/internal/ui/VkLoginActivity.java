/*
 * Runs the VK SDK login from an app-supplied MRGSLoginCallback and reports the outcome back to it.
 * A caller uses start, which puts the requested scopes and a ResultReceiver wrapping the callback
 * into the intent and launches this activity. onCreate opens the VK login screen, and
 * onActivityResult passes the SDK result to VKAuthCallbackProxy. The proxy turns success into
 * MRGSAuthInfo and failure into MRGSError and sends it through the receiver, after which the
 * activity finishes. LoginResultReceiver then calls onSuccess or onError on the main thread.
 */
package ru.pelraro.mrgservice.authentication.vk.internal.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.vk.api.sdk.VK;
import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;
import com.vk.api.sdk.exceptions.VKAuthException;

import java.util.ArrayList;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.authentication.internal.Credentials;
import ru.pelraro.mrgservice.authentication.vk.MRGSVK;
import ru.pelraro.mrgservice.authentication.vk.internal.VKWrapper;
import ru.pelraro.mrgservice.authentication.vk.internal.data.Utility;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public class VkLoginActivity extends Activity {

    /**
     * Success and failure both store their payload under this one key; the result code sent with
     * it tells the receiver whether it holds MRGSAuthInfo or MRGSError.
     */
    private static final String RECEIVER_RESULT_KEY = "RECEIVER_RESULT_KEY";

    private static final String EXTRA_DATA = "data";
    private static final String RECEIVER_KEY = "RECEIVER_KEY";
    private static final String SCOPES_KEY = "SCOPES_KEY";

    /**
     * Starts {@link VkLoginActivity} which starts VK SDK login activity
     * and redirects authorization result to the {@link MRGSLoginCallback}
     * @param activity The Activity used to start {@link VkLoginActivity}.
     * @param vkScopes Scopes to have access to particular info.
     * @param callback Callback will be called on log in in case of result.
     */
    public static void start(Activity activity, ArrayList<String> vkScopes, MRGSLoginCallback callback) {
        // Capacity 2 matches the two entries put below: the scopes and the receiver.
        Bundle data = new Bundle(2);
        data.putStringArrayList(SCOPES_KEY, vkScopes);
        // The callback is not put into the intent itself; wrapping it in a ResultReceiver, which
        // is Parcelable, lets it travel in the intent extras.
        data.putParcelable(RECEIVER_KEY, new LoginResultReceiver(callback));

        Intent intent = new Intent(activity, VkLoginActivity.class);
        intent.putExtra(EXTRA_DATA, data);

        activity.startActivity(intent);
    }

    private ResultReceiver resultReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getIntent().getBundleExtra(EXTRA_DATA);
        if (data == null) {
            MRGSLog.d("MRGSVk extra data is null");
            finish();
            return;
        }

        // Stored here because onActivityResult builds its proxy from this receiver after the VK
        // screen returns.
        resultReceiver = data.getParcelable(RECEIVER_KEY);

        ArrayList<String> scopes = data.getStringArrayList(SCOPES_KEY);
        // When the activity is recreated, savedInstanceState is non-null, so the VK login screen
        // is not launched a second time.
        if (savedInstanceState == null) {
            VK.login(this, Utility.toVkScopes(scopes));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        VKAuthCallback callback = new VKAuthCallbackProxy(resultReceiver);
        // When VK.onActivityResult returns false, the result goes to the default Activity handling
        // instead.
        if (!VK.onActivityResult(requestCode, resultCode, data, callback)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        // Runs whichever branch was taken, so this activity never outlives the login attempt.
        finish();
    }

    private static class VKAuthCallbackProxy implements VKAuthCallback {

        private final ResultReceiver resultReceiver;

        VKAuthCallbackProxy(ResultReceiver receiver) {
            this.resultReceiver = receiver;
        }

        @Override
        public void onLogin(VKAccessToken vkAccessToken) {
            ((VKWrapper)MRGSVK.getInstance()).saveAccessToken(vkAccessToken);

            MRGSAuthInfo authInfo = Utility.toAuthInfo(vkAccessToken);

            Bundle data = new Bundle();
            data.putParcelable(RECEIVER_RESULT_KEY, authInfo);
            resultReceiver.send(Activity.RESULT_OK, data);
        }

        @Override
        public void onLoginFailed(VKAuthException e) {
            // The exception's web view error code becomes the MRGSError code.
            int code = e.getWebViewError();

            String message;
            String authError = e.getAuthError();
            // The SDK's auth error text is preferred; when it is null or empty, the exception
            // message is used instead.
            if (MRGSStringUtils.isEmpty(authError))
                message = e.getMessage();
            else
                message = authError;

            Bundle data = new Bundle();
            data.putParcelable(RECEIVER_RESULT_KEY, new MRGSError(code, message));
            resultReceiver.send(Activity.RESULT_CANCELED, data);
        }
    }

    private static class LoginResultReceiver extends ResultReceiver {

        private final MRGSLoginCallback callback;

        public LoginResultReceiver(MRGSLoginCallback callback) {
            // Binding the Handler to the main looper makes onReceiveResult, and so the login
            // callback, run on the main thread.
            super(new Handler(Looper.getMainLooper()));
            this.callback = callback;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Result codes other than RESULT_OK and RESULT_CANCELED are ignored, and a null
            // callback means the result is read but not delivered.
            if (resultCode == Activity.RESULT_OK) {
                MRGSAuthInfo authInfo = resultData.getParcelable(RECEIVER_RESULT_KEY);
                if(callback != null) {
                    // Credentials are tagged as VKONTAKTE, and the auth info from the proxy is
                    // attached before the callback is called.
                    Credentials credentials = new Credentials(MRGSAuthenticationNetwork.VKONTAKTE);
                    credentials.setAuthInfo(authInfo);
                    callback.onSuccess(credentials);
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                MRGSError error = resultData.getParcelable(RECEIVER_RESULT_KEY);
                if (callback != null) {
                    callback.onError(error);
                }
            }
        }
    }
}
