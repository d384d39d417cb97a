// Stand-in for Huawei HMS: the status of a call, with the screen (intent) that resolves it, if any.
package com.huawei.hms.support.api.client;

import android.app.PendingIntent;
import android.content.Intent;

public final class Status {
    private final int statusCode;
    private final String statusMessage;
    private final Intent intent;

    public Status(int statusCode, String statusMessage, Intent intent) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.intent = intent;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public boolean hasResolution() {
        return intent != null;
    }

    public PendingIntent getResolution() {
        return null;
    }
}
