/*
 * A single executable HTTP exchange for one request, plus a factory creating one per request.
 */
package ru.pelraro.mrgservice.internal.api;

import java.io.IOException;

public interface Call {

    HttpRequest request();

    HttpResponse execute() throws IOException;

    interface Factory {
        Call newCall(HttpRequest request);
    }
}
