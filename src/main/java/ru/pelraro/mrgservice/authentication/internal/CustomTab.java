package ru.pelraro.mrgservice.authentication.internal;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Opens a page in a Custom Tab of the browser.
 */
public final class CustomTab {
    private static final String EXTRA_SESSION = "android.support.customtabs.extra.SESSION";

    private final String url;

    public CustomTab(String url) {
        this.url = url;
    }

    public void openCustomTabForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        Bundle extras = new Bundle();
        extras.putBinder(EXTRA_SESSION, null);
        intent.putExtras(extras);
        activity.startActivityForResult(intent, requestCode);
    }
}
