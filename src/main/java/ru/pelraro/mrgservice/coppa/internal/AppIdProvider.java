/*
 * Reads CoppaImpl's app id on each get(), so a value set by setUp after CoppaApiImpl was built is
 * still picked up.
 */
package ru.pelraro.mrgservice.coppa.internal;

import ru.pelraro.mrgservice.utils.optional.Provider;

class AppIdProvider implements Provider<String> {

    private final CoppaImpl coppaImpl;

    AppIdProvider(CoppaImpl coppaImpl){
        this.coppaImpl = coppaImpl;
    }

    @Override
    public String get() {
        return coppaImpl.getAppId();
    }
}
