package ru.pelraro.mrgservice.coppa.internal.utils;

import android.app.Activity;
import android.app.AlertDialog;

public class AlertUtils {
    public static void showAlert(Activity activity, String title, String message) {
        if (activity == null || activity.isFinishing()) return;

        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
