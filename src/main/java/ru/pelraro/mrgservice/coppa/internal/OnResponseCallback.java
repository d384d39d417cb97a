/*
 * Result callback for CoppaImpl's email calls, which invoke onSuccess or onFailure through
 * invokeInUiThread.
 */
package ru.pelraro.mrgservice.coppa.internal;

import ru.pelraro.mrgservice.MRGSError;

public interface OnResponseCallback<T> {

    void onSuccess(T data);

    void onFailure(MRGSError error);

}
