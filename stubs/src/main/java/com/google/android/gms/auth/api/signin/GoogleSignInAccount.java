// Stand-in for Google Play services' signed-in account: its id and the id token or server auth code its
// sign-in asked for.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {
    private final String id;
    private final String idToken;
    private final String serverAuthCode;

    GoogleSignInAccount(String id, String idToken, String serverAuthCode) {
        this.id = id;
        this.idToken = idToken;
        this.serverAuthCode = serverAuthCode;
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
