// Stand-in for the Facebook gaming services' game request dialog. The player sends the request to the recipients
// the content names: the dialog posts it with the current token to the Graph API (me/apprequests at the system
// property facebook.gaming.graph.url), which answers the request id and the recipients (the result on the main
// thread). With no recipients named there is no one to send it to and the dialog is cancelled.
package com.facebook.gamingservices;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class GameRequestDialog {
    private FacebookCallback<Result> callback;

    public GameRequestDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.callback = callback;
    }

    public void show(final GameRequestContent content) {
        final Handler main = new Handler(Looper.getMainLooper());
        if (content.getRecipients().isEmpty()) {
            main.post(() -> {
                if (callback != null) {
                    callback.onCancel();
                }
            });
            return;
        }
        new Thread(() -> {
            Result result = null;
            FacebookException error = null;
            try {
                JSONObject answer = post(content);
                if (answer.has("error")) {
                    error = new FacebookException(answer.getString("error"));
                } else {
                    JSONArray to = answer.getJSONArray("to");
                    List<String> recipients = new ArrayList<>();
                    for (int i = 0; i < to.length(); i++) {
                        recipients.add(to.getString(i));
                    }
                    result = new Result(answer.getString("request"), recipients);
                }
            } catch (Exception e) {
                error = new FacebookException(String.valueOf(e));
            }
            final Result sent = result;
            final FacebookException failure = error;
            main.post(() -> {
                if (callback == null) {
                    return;
                }
                if (sent != null) {
                    callback.onSuccess(sent);
                } else {
                    callback.onError(failure);
                }
            });
        }).start();
    }

    private static JSONObject post(GameRequestContent content) throws Exception {
        AccessToken token = AccessToken.getCurrentAccessToken();
        String url = System.getProperty("facebook.gaming.graph.url", "https://graph.fb.gg") + "/v11.0/me/apprequests"
                + "?access_token=" + URLEncoder.encode(token != null ? token.getToken() : "", "UTF-8")
                + "&to=" + URLEncoder.encode(String.join(",", content.getRecipients()), "UTF-8")
                + "&message=" + URLEncoder.encode(String.valueOf(content.getMessage()), "UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        try (Scanner body = new Scanner(connection.getInputStream(), "UTF-8")) {
            return new JSONObject(body.useDelimiter("\\A").next());
        } finally {
            connection.disconnect();
        }
    }

    public static final class Result {
        private final String requestId;
        private final List<String> recipients;

        Result(String requestId, List<String> recipients) {
            this.requestId = requestId;
            this.recipients = new ArrayList<>(recipients);
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return recipients;
        }
    }
}
