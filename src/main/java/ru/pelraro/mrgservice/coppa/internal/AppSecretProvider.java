package ru.pelraro.mrgservice.coppa.internal;

import ru.pelraro.mrgservice.utils.optional.Provider;

class AppSecretProvider implements Provider<String> {

    private final CoppaIml coppaIml;

    AppSecretProvider(CoppaIml coppaIml){
        this.coppaIml = coppaIml;
    }

    @Override
    public String get() {
        return coppaIml.getAppSecret();
    }
}
