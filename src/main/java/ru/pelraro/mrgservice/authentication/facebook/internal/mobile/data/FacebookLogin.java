package ru.pelraro.mrgservice.authentication.facebook.internal.mobile.data;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.authentication.facebook.internal.Token;

public interface FacebookLogin {
    void onSuccess(Token token);

    void onError(MRGSError error);
}
