/*
 * Describes one outgoing request: URL, method, media type, header list, optional body and a
 * persistent flag, which TransferManager uses to decide whether a failed request is queued again.
 * Instances are made through Builder. The Builder defaults to GET, APPLICATION_FORM, no headers
 * and not persistent, and it checks whether the method allows a body when that is set and that a
 * URL and media type exist at build time. Body supplies the content type and length and writes the
 * bytes; its create factories wrap a string or a byte-array slice.
 */
package ru.pelraro.mrgservice.internal.api;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.utils.MRGSPair;

public final class HttpRequest {

    final URL url;
    final Method method;
    final MediaType mediaType;
    final List<MRGSPair<String, String>> headers;
    final Body body;
    final boolean persistent;

    HttpRequest(Builder builder) {
        this.url = builder.url;
        this.method = builder.method;
        this.mediaType = builder.mediaType;
        this.headers = builder.headers;
        this.body = builder.body;
        this.persistent = builder.persistent;
    }

    public URL url() {
        return url;
    }

    public Method method() {
        return method;
    }

    public MediaType mediaType() {
        return mediaType;
    }

    public List<MRGSPair<String, String>> headers() {
        return headers;
    }

    public Body body() {
        return body;
    }

    public boolean persistent() {
        return persistent;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static class Builder {

        private URL url;
        private Method method = Method.GET;
        private MediaType mediaType = MediaType.APPLICATION_FORM;
        private List<MRGSPair<String, String>> headers = new ArrayList<>();
        private Body body;
        private boolean persistent = false;

        public Builder() {
        }

        Builder(HttpRequest request) {
            this.url = request.url;
            this.method = request.method;
            this.mediaType = request.mediaType;
            // The header list is copied, so headers added to a builder from newBuilder() do not
            // appear in the source request; the body is shared by reference.
            this.headers = new ArrayList<>(request.headers);
            this.body = request.body;
            this.persistent = request.persistent;
        }

        public Builder url(String url) {
            if (url == null) throw new NullPointerException("url == null");
            try {
                // URI.create rejects bad syntax with IllegalArgumentException, and toURL throws
                // MalformedURLException, for example for an unsupported scheme; that exception is
                // turned into IllegalArgumentException here.
                return url(URI.create(url).toURL());
            } catch (IOException e) {
                throw new IllegalArgumentException(e.getMessage(), e.getCause());
            }
        }

        public Builder url(URL url) {
            if (url == null) throw new NullPointerException("url == null");
            this.url = url;
            return this;
        }

        public Builder addHeader(String name, String value) {
            headers.add(new MRGSPair<>(name, value));
            return this;
        }

        public Builder get() {
            return method(Method.GET, null);
        }

        public Builder head() {
            return method(Method.HEAD, null);
        }

        public Builder post() {
            // POST requires a body, so a bare post() sends the shared zero-length body.
            return post(ApiUtils.EMPTY_REQUEST);
        }

        public Builder post(Body body) {
            return method(Method.POST, body);
        }

        public Builder delete() {
            return method(Method.DELETE, ApiUtils.EMPTY_REQUEST);
        }

        public Builder method(Method method, Body body) {
            if (method == null) throw new NullPointerException("method == null");
            if (method.toString().length() == 0) throw new IllegalArgumentException("method.length() == 0");
            // Example: method(GET, body) throws, method(POST, null) throws, and DELETE accepts
            // either a body or null.
            if (body != null && !ApiUtils.permitsRequestBody(method.toString())) {
                throw new IllegalArgumentException("method " + method + " must not have a request body.");
            }
            if (body == null && ApiUtils.requiresRequestBody(method.toString())) {
                throw new IllegalArgumentException("method " + method + " must have a request body.");
            }
            this.method = method;
            this.body = body;
            return this;
        }

        public Builder mediaType(MediaType mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        public Builder persistent(boolean persistent) {
            this.persistent = persistent;
            return this;
        }

        public HttpRequest build() {
            // The method needs no check here because the field starts as GET and method() rejects
            // null.
            if (url == null) throw new IllegalStateException("url == null");
            if (mediaType == null) throw new IllegalStateException("MediaType == null");
            return new HttpRequest(this);
        }
    }

    public static abstract class Body {
        public static Body create(final MediaType mediaType, final String string) {
            // The string is encoded as UTF-8, so "é" becomes 2 bytes and contentLength reports
            // byte count, not characters.
            final Charset charset = Charset.forName("utf-8");
            return create(mediaType, string.getBytes(charset));
        }

        public static Body create(final MediaType mediaType, final byte[] content) {
            return create(mediaType, content, 0, content.length);
        }

        public static Body create(final MediaType mediaType, final byte[] content, final int offset, final int byteCount) {
            if (content == null) throw new NullPointerException("content == null");
            // Example: for a 10-byte array, offset 2 and count 5 pass, and writeTo sends bytes 2
            // through 6.
            ApiUtils.checkOffsetAndCount(content.length, offset, byteCount);
            // The array is kept by reference, not copied; every writeTo call writes the same
            // slice, so a body can be written more than once, for instance by ApiUtils.toJson and
            // then by the network send.
            return new Body() {
                @Override
                public MediaType contentType() {
                    return mediaType;
                }

                @Override
                public long contentLength() {
                    return byteCount;
                }

                @Override
                public void writeTo(OutputStream out) throws IOException {
                    out.write(content, offset, byteCount);
                }
            };
        }

        public abstract MediaType contentType();


        /**
         * Returns the number of bytes that will be written by {@link #writeTo}, or -1 if that count is unknown.
         */
        public long contentLength() throws IOException {
            return -1;
        }

        public abstract void writeTo(OutputStream sink) throws IOException;
    }

}
