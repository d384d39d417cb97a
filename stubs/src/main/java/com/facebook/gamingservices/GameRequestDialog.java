// Stand-in for the Facebook gaming services' game request dialog. The player sends the request to the recipients
// the content names (the result on the main thread); with no recipients named there is no one to send it to and the
// dialog is cancelled.
package com.facebook.gamingservices;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

public class GameRequestDialog {
    private FacebookCallback<Result> callback;

    public GameRequestDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.callback = callback;
    }

    public void show(GameRequestContent content) {
        final List<String> recipients = content.getRecipients();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback == null) {
                return;
            }
            if (recipients.isEmpty()) {
                callback.onCancel();
            } else {
                callback.onSuccess(new Result(String.valueOf(System.nanoTime()), recipients));
            }
        });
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
