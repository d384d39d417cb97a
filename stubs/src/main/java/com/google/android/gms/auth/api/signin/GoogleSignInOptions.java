// Stand-in for Google Play services' sign-in options: the games sign-in or the plain one, and what the sign-in
// gives besides the account id (an id token or a server auth code for a client id, extra scopes).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, null, null, new ArrayList<Scope>());
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(true, null, null, new ArrayList<Scope>());

    final boolean games;
    final String idTokenClientId;
    final String serverAuthClientId;
    final List<Scope> scopes;

    private GoogleSignInOptions(boolean games, String idTokenClientId, String serverAuthClientId, List<Scope> scopes) {
        this.games = games;
        this.idTokenClientId = idTokenClientId;
        this.serverAuthClientId = serverAuthClientId;
        this.scopes = scopes;
    }

    public static final class Builder {
        private final boolean games;
        private String idTokenClientId;
        private String serverAuthClientId;
        private final List<Scope> scopes = new ArrayList<>();

        public Builder(GoogleSignInOptions options) {
            games = options.games;
            idTokenClientId = options.idTokenClientId;
            serverAuthClientId = options.serverAuthClientId;
            scopes.addAll(options.scopes);
        }

        public Builder requestId() {
            return this;
        }

        public Builder requestIdToken(String clientId) {
            idTokenClientId = clientId;
            return this;
        }

        public Builder requestServerAuthCode(String clientId) {
            serverAuthClientId = clientId;
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            this.scopes.add(scope);
            this.scopes.addAll(Arrays.asList(scopes));
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(games, idTokenClientId, serverAuthClientId, new ArrayList<>(scopes));
        }
    }
}
