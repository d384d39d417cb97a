// Stand-in for the VK SDK's API method call: a method name, its arguments and the API version.
package com.vk.api.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public final class VKMethodCall {
    final String method;
    final String version;
    final Map<String, String> args;

    private VKMethodCall(Builder builder) {
        method = builder.method;
        version = builder.version;
        args = new LinkedHashMap<>(builder.args);
    }

    public static class Builder {
        private String method;
        private String version;
        private final Map<String, String> args = new LinkedHashMap<>();

        public Builder method(String method) {
            this.method = method;
            return this;
        }

        public Builder args(String key, String value) {
            args.put(key, value);
            return this;
        }

        public Builder args(String key, int value) {
            args.put(key, String.valueOf(value));
            return this;
        }

        public Builder version(String version) {
            this.version = version;
            return this;
        }

        public VKMethodCall build() {
            return new VKMethodCall(this);
        }
    }
}
