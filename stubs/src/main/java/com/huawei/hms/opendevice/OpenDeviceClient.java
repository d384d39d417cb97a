// Stand-in for Huawei's open device client: one random ODID per app, kept in its preferences.
package com.huawei.hms.opendevice;

import android.content.Context;
import android.content.SharedPreferences;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.api.opendevice.OdidResult;

import java.util.UUID;

public final class OpenDeviceClient {
    private final Context context;

    OpenDeviceClient(Context context) {
        this.context = context;
    }

    public Task<OdidResult> getOdid() {
        SharedPreferences prefs = context.getSharedPreferences("hms_odid", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).commit();
        }
        return Task.forResult(new OdidResult(id));
    }
}
