// Stand-in for the VK SDK's entry point (com.vk.api.sdk.VK): login through the VK app, logout, and API calls run in
// the background with their result on the main thread. The VK it talks to is its VKApiManager, an in-memory VK that
// a test fills; the login signs in only the account the test set there.
package com.vk.api.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;
import com.vk.api.sdk.auth.VKScope;
import com.vk.api.sdk.exceptions.VKAuthException;
import com.vk.api.sdk.internal.ApiCommand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class VK {
    /** Request code of the VK app's login screen. */
    public static final int AUTH_REQUEST_CODE = 282;
    private static final String AUTH_ACTION = "com.vkontakte.android.action.SDK_AUTH";

    private static final List<VKTokenExpiredHandler> expiredHandlers = new CopyOnWriteArrayList<>();
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static volatile VKApiManager apiManager = new VKApiManager();
    private static List<VKScope> requestedScopes = new ArrayList<>();

    private VK() {
    }

    /** Points the SDK at another VK; the SDK starts over, as in a new process. */
    public static void setApiManager(VKApiManager manager) {
        apiManager = manager;
        expiredHandlers.clear();
    }

    public static void addTokenExpiredHandler(VKTokenExpiredHandler handler) {
        expiredHandlers.add(handler);
    }

    public static <T> void execute(ApiCommand<T> command, VKApiCallback<T> callback) {
        final VKApiManager manager = apiManager;
        executor.execute(() -> {
            try {
                T result = command.execute(manager);
                onMain(() -> callback.success(result));
            } catch (Exception e) {
                onMain(() -> callback.fail(e));
            }
        });
    }

    /** Opens the VK app's login screen for the scopes; its result goes to {@link #onActivityResult}. */
    public static void login(Activity activity, Collection<VKScope> scopes) {
        requestedScopes = new ArrayList<>(scopes);
        ArrayList<String> names = new ArrayList<>();
        for (VKScope scope : scopes) {
            names.add(scope.name().toLowerCase());
        }
        activity.startActivityForResult(new Intent(AUTH_ACTION).putStringArrayListExtra("scope", names), AUTH_REQUEST_CODE);
    }

    public static void logout() {
        apiManager.signOut();
    }

    /** @return false when the result isn't the login screen's */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKAuthCallback callback) {
        if (requestCode != AUTH_REQUEST_CODE) {
            return false;
        }
        VKAccessToken token = resultCode == Activity.RESULT_OK ? apiManager.signIn(requestedScopes) : null;
        if (token != null) {
            callback.onLogin(token);
        } else {
            callback.onLoginFailed(new VKAuthException(0, resultCode == Activity.RESULT_OK ? "No VK account signed in" : null));
        }
        return true;
    }

    static void tokenExpired() {
        for (VKTokenExpiredHandler handler : expiredHandlers) {
            onMain(handler::onTokenExpired);
        }
    }

    private static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
