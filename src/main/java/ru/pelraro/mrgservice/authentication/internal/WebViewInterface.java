/*
 * Single-method interface for anything that can be dismissed.
 */
package ru.pelraro.mrgservice.authentication.internal;

public interface WebViewInterface {
    void dismiss();
}
