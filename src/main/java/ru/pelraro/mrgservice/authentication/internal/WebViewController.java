/*
 * Operations a web view host exposes: dismissal, current URL, load interception and saving state.
 */
package ru.pelraro.mrgservice.authentication.internal;

import android.os.Bundle;

public interface WebViewController {
    void dismiss();

    String getUrl();

    boolean shouldOverrideUrlLoading(String url);

    void saveStateToBundle(Bundle bundle);
}
