// Stand-in for AppsFlyer's short-link request (com.appsflyer.CreateOneLinkHttpTask): only its answer listener.
package com.appsflyer;

public final class CreateOneLinkHttpTask {

    public interface ResponseListener {
        void onResponse(String response);

        void onResponseError(String response);
    }
}
