/*
 * Adapts a plain scope name to the authorization library's Scope interface for use in
 * AuthorizeRequest and getToken; no scope data is supplied.
 */
package ru.pelraro.mrgservice.authentication.amazon.internal;

import org.json.JSONObject;

final class Scope implements com.amazon.identity.auth.device.api.authorization.Scope {

    private final String scopeName;

    Scope(String name) {
        this.scopeName = name;
    }

    @Override
    public String getName() {
        return scopeName;
    }

    @Override
    public JSONObject getScopeData() {
        return null;
    }
}
