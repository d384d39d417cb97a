package ru.pelraro.mrgservice.internal.api;

public final class HttpResponse {
    private final int code;
    private final String message;
    private final String body;

    HttpResponse(Builder builder) {
        this.code = builder.code;
        this.message = builder.message;
        this.body = builder.body;
    }

    public int code() {
        return code;
    }

    public String message() {
        return message;
    }

    public String body() {
        return body;
    }

    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    public static class Builder {
        private int code = -1;
        private String message;
        private String body;

        public Builder request(HttpRequest request) {
            return this;
        }

        public Builder code(int code) {
            this.code = code;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder addHeader(String name, String value) {
            return this;
        }

        public Builder body(String body) {
            this.body = body;
            return this;
        }

        public HttpResponse build() {
            return new HttpResponse(this);
        }
    }
}
