// Stand-in for Login with Amazon's cancelled authorization.
package com.amazon.identity.auth.device.api.authorization;

public final class AuthCancellation {
    private final String description;

    public AuthCancellation(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
