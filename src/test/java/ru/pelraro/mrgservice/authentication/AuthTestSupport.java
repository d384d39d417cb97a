package ru.pelraro.mrgservice.authentication;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;

import com.facebook.graph.GraphApiServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import android.graphics.Bitmap;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSTestSupport;
import ru.pelraro.mrgservice.utils.optional.BiConsumer;
import ru.pelraro.mrgservice.utils.optional.Consumer;

/**
 * What the authentication tests share: a browser with Custom Tabs, the Graph API stand-in, the game's activity
 * and callbacks that keep their answer.
 */
public final class AuthTestSupport {
    private static GraphApiServer graph;

    private AuthTestSupport() {
    }

    /** The Graph API stand-in, started once per JVM; the SDK is pointed at it. */
    public static synchronized GraphApiServer graph() throws Exception {
        if (graph == null) {
            graph = new GraphApiServer().start();
            System.setProperty("facebook.graph.url", graph.url());
            System.setProperty("facebook.gaming.graph.url", graph.url());
        }
        return graph;
    }

    /** Installs a browser that supports Custom Tabs. */
    public static void installBrowser(Context context) {
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.android.chrome";
        browser.activityInfo.name = "com.google.android.apps.chrome.Main";
        packageManager.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.fromParts("http", "", null)), browser);
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.android.chrome";
        service.serviceInfo.name = "org.chromium.chrome.browser.customtabs.CustomTabsConnectionService";
        packageManager.addResolveInfoForIntent(new Intent("android.support.customtabs.action.CustomTabsService")
                .setPackage("com.android.chrome"), service);
    }

    /** The game's activity, started. */
    public static Activity startGame() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Starts the activity the given one started last. */
    public static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The URL the activity opened in a browser (a Custom Tab). */
    public static String openedUrl(Activity activity) {
        return shadowOf(activity).getNextStartedActivityForResult().intent.getDataString();
    }

    /** An answer a callback gives: a value or an error. */
    public static final class Answer<T> {
        public final AtomicReference<T> value = new AtomicReference<>();
        public final AtomicReference<MRGSError> error = new AtomicReference<>();
        private volatile boolean done;

        public void ok(T result) {
            value.set(result);
            done = true;
        }

        public void fail(MRGSError e) {
            error.set(e);
            done = true;
        }

        public boolean isDone() {
            return done;
        }
    }

    /** Makes the call and waits for its answer. */
    public static <T> Answer<T> call(String what, Consumer<Answer<T>> call) throws Exception {
        Answer<T> answer = new Answer<>();
        call.accept(answer);
        MRGSTestSupport.waitFor(what, answer::isDone);
        return answer;
    }

    /** Makes the call and waits for its value; an error fails the test. */
    public static <T> T await(String what, Consumer<Answer<T>> call) throws Exception {
        Answer<T> answer = call(what, call);
        if (answer.error.get() != null) {
            throw new AssertionError(what + " failed: " + answer.error.get());
        }
        return answer.value.get();
    }

    public static MRGSLoginCallback login(Answer<MRGSCredentials> answer) {
        return new MRGSLoginCallback() {
            @Override
            public void onSuccess(MRGSCredentials credentials) {
                answer.ok(credentials);
            }

            @Override
            public void onError(MRGSError error) {
                answer.fail(error);
            }
        };
    }

    public static MRGSAuthentication.UserCallback user(Answer<MRGSUser> answer) {
        return new MRGSAuthentication.UserCallback() {
            @Override
            public void onSuccess(MRGSUser user) {
                answer.ok(user);
            }

            @Override
            public void onError(MRGSError error) {
                answer.fail(error);
            }
        };
    }

    public static MRGSSocial.FriendsCallback users(Answer<List<MRGSUser>> answer) {
        return new MRGSSocial.FriendsCallback() {
            @Override
            public void onSuccess(List<MRGSUser> users) {
                answer.ok(users);
            }

            @Override
            public void onError(MRGSError error) {
                answer.fail(error);
            }
        };
    }

    public static MRGSAvatarCallback avatar(Answer<Bitmap> answer) {
        return new MRGSAvatarCallback() {
            @Override
            public void onSuccess(Bitmap avatar) {
                answer.ok(avatar);
            }

            @Override
            public void onError(MRGSError error) {
                answer.fail(error);
            }
        };
    }

    public static MRGSSocial.GameRequestResultCallback recipients(Answer<List<String>> answer) {
        return new MRGSSocial.GameRequestResultCallback() {
            @Override
            public void onSuccess(List<String> recipients) {
                answer.ok(recipients);
            }

            @Override
            public void onError(MRGSError error) {
                answer.fail(error);
            }
        };
    }

    public static BiConsumer<MRGSAccessToken, MRGSError> accessToken(Answer<MRGSAccessToken> answer) {
        return (token, error) -> {
            if (error != null) {
                answer.fail(error);
            } else {
                answer.ok(token);
            }
        };
    }

    /** The network's access token; an error fails the test. */
    public static String token(MRGSAuthentication network) throws Exception {
        return AuthTestSupport.<MRGSAccessToken>await("token", a -> network.getAccessToken(accessToken(a))).getToken();
    }

    public static MRGSSocial.GameRequestCallback requests(Answer<MRGSList> answer) {
        return new MRGSSocial.GameRequestCallback() {
            @Override
            public void onSuccess(MRGSList requests) {
                answer.ok(requests);
            }

            @Override
            public void onError(MRGSError error) {
                answer.fail(error);
            }
        };
    }

    public static MRGSSocial.GameRequestDeleteCallback deleted(Answer<Boolean> answer) {
        return new MRGSSocial.GameRequestDeleteCallback() {
            @Override
            public void onSuccess() {
                answer.ok(true);
            }

            @Override
            public void onError(MRGSError error) {
                answer.fail(error);
            }
        };
    }
}
