/*
 * Reads CoppaImpl's app secret on each get(), so a value set by setUp after CoppaApiImpl was built
 * is still picked up.
 */
package ru.pelraro.mrgservice.coppa.internal;

import ru.pelraro.mrgservice.utils.optional.Provider;

class AppSecretProvider implements Provider<String> {

    private final CoppaImpl coppaImpl;

    AppSecretProvider(CoppaImpl coppaImpl){
        this.coppaImpl = coppaImpl;
    }

    @Override
    public String get() {
        return coppaImpl.getAppSecret();
    }
}
