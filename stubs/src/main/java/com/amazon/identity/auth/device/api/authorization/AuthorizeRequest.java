// Stand-in for Login with Amazon's authorization request.
package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.api.workflow.RequestContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AuthorizeRequest {
    final RequestContext context;
    final List<Scope> scopes;

    private AuthorizeRequest(RequestContext context, List<Scope> scopes) {
        this.context = context;
        this.scopes = scopes;
    }

    public static final class Builder {
        private final RequestContext context;
        private final List<Scope> scopes = new ArrayList<>();

        public Builder(RequestContext context) {
            this.context = context;
        }

        public Builder addScopes(Scope... scopes) {
            this.scopes.addAll(Arrays.asList(scopes));
            return this;
        }

        public AuthorizeRequest build() {
            return new AuthorizeRequest(context, new ArrayList<>(scopes));
        }
    }
}
