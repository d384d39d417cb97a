/*
 * Turns a user lookup into a login result. On success it packs the auth info captured at login and
 * the user into Facebook credentials; on failure it forwards the error. Both outcomes reach the
 * login callback on the UI thread.
 */
package ru.pelraro.mrgservice.authentication.facebook.internal.cloud;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.authentication.MRGSUser;
import ru.pelraro.mrgservice.authentication.internal.Credentials;

import static ru.pelraro.mrgservice.utils.MRGSThreadUtil.invokeInUiThread;

public class UserInfoInterceptor implements MRGSAuthentication.UserCallback {

    private final MRGSLoginCallback callback;
    private final MRGSAuthInfo authInfo;

    /**
     * authInfo may be null and is stored as given. The package-private constructor limits creation
     * to this package.
     */
    UserInfoInterceptor(@Nullable final MRGSAuthInfo authInfo, @NonNull MRGSLoginCallback callback) {
        this.callback = callback;
        this.authInfo = authInfo;
    }


    @Override
    public void onSuccess(@NonNull MRGSUser user) {
        // The user id and the user object are both set, taken from the same user.
        final Credentials credentials = new Credentials(MRGSAuthenticationNetwork.FACEBOOK);
        credentials.setAuthInfo(authInfo);
        credentials.setUserId(user.getUserId());
        credentials.setUser(user);

        invokeInUiThread(() -> callback.onSuccess(credentials));
    }

    @Override
    public void onError(MRGSError error) {
        invokeInUiThread(() -> callback.onError(error));
    }
}
