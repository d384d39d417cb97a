package ru.pelraro.mrgservice.authentication;

import ru.pelraro.mrgservice.MRGSError;

public interface MRGSLoginCallback {
    void onSuccess(MRGSCredentials credentials);

    void onError(MRGSError error);
}
