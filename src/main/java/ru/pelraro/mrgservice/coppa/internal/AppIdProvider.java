package ru.pelraro.mrgservice.coppa.internal;

import ru.pelraro.mrgservice.utils.optional.Provider;

class AppIdProvider implements Provider<String> {

    private final CoppaIml coppaIml;

    AppIdProvider(CoppaIml coppaIml){
        this.coppaIml = coppaIml;
    }

    @Override
    public String get() {
        return coppaIml.getAppId();
    }
}
