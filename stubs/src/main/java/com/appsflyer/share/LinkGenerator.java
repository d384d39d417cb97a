// Stand-in for AppsFlyer's invite link builder (com.appsflyer.share.LinkGenerator). It builds the link from the
// one-link id and what its caller sets, as https://<brand domain>/<one-link id>?<parameters>; without a
// one-link id the short-link request fails.
package com.appsflyer.share;

import android.content.Context;
import android.net.Uri;

import com.appsflyer.CreateOneLinkHttpTask;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LinkGenerator {
    private final String oneLinkId;
    private final Map<String, String> parameters = new LinkedHashMap<>();
    private String brandDomain = "onelink.example";

    LinkGenerator(String oneLinkId) {
        this.oneLinkId = oneLinkId;
    }

    public LinkGenerator setDeeplinkPath(String deeplinkPath) {
        return addParameter("deeplink_path", deeplinkPath);
    }

    public LinkGenerator setBaseDeeplink(String baseDeeplink) {
        return addParameter("base_deeplink", baseDeeplink);
    }

    public LinkGenerator setChannel(String channel) {
        return addParameter("channel", channel);
    }

    public LinkGenerator setCampaign(String campaign) {
        return addParameter("campaign", campaign);
    }

    public LinkGenerator setReferrerName(String referrerName) {
        return addParameter("referrer_name", referrerName);
    }

    public LinkGenerator setReferrerImageURL(String referrerImageURL) {
        return addParameter("referrer_image_url", referrerImageURL);
    }

    public LinkGenerator setReferrerCustomerId(String referrerCustomerId) {
        return addParameter("referrer_customer_id", referrerCustomerId);
    }

    public LinkGenerator setReferrerUID(String referrerUID) {
        return addParameter("referrer_uid", referrerUID);
    }

    public LinkGenerator setBrandDomain(String domain) {
        brandDomain = domain;
        return this;
    }

    public LinkGenerator addParameter(String name, String value) {
        parameters.put(name, value);
        return this;
    }

    public LinkGenerator addParameters(Map<String, String> values) {
        parameters.putAll(values);
        return this;
    }

    public String generateLink() {
        Uri.Builder builder = new Uri.Builder().scheme("https").authority(brandDomain).appendPath(String.valueOf(oneLinkId));
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            builder.appendQueryParameter(parameter.getKey(), parameter.getValue());
        }
        return builder.build().toString();
    }

    public void generateLink(Context context, CreateOneLinkHttpTask.ResponseListener listener) {
        if (oneLinkId == null || oneLinkId.isEmpty()) {
            listener.onResponseError("no one-link id");
        } else {
            listener.onResponse(generateLink());
        }
    }
}
