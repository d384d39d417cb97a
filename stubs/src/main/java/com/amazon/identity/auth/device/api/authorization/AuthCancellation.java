// Stand-in for Login with Amazon's cancelled authorization.
package com.amazon.identity.auth.device.api.authorization;

public final class AuthCancellation {
    AuthCancellation() {
    }
}
