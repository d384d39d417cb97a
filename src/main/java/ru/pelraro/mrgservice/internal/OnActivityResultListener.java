/*
 * Callback that receives each activity result forwarded to listeners by the service.
 */
package ru.pelraro.mrgservice.internal;

import android.app.Activity;
import android.content.Intent;

public interface OnActivityResultListener {
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent);
}
