// Stand-in for the VK SDK's multipart upload of files to an upload server.
package com.vk.api.sdk;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

public final class VKHttpPostCall {
    final String url;
    final Map<String, Uri> files;
    final long timeout;
    final int retryCount;

    private VKHttpPostCall(Builder builder) {
        url = builder.url;
        files = new LinkedHashMap<>(builder.files);
        timeout = builder.timeout;
        retryCount = builder.retryCount;
    }

    public static class Builder {
        private String url;
        private final Map<String, Uri> files = new LinkedHashMap<>();
        private long timeout;
        private int retryCount;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder args(String name, Uri file, String fileName) {
            files.put(name, file);
            return this;
        }

        public Builder timeout(long timeoutMs) {
            this.timeout = timeoutMs;
            return this;
        }

        public Builder retryCount(int retryCount) {
            this.retryCount = retryCount;
            return this;
        }

        public VKHttpPostCall build() {
            return new VKHttpPostCall(this);
        }
    }
}
