/*
 * Wraps the AppsFlyer share LinkGenerator in a fluent builder. A static factory creates the
 * wrapped generator for a context, and each setter forwards one value and returns the same wrapper
 * for chaining. The link is then produced either directly or through a callback. The callback form
 * adapts the library's CreateOneLinkHttpTask.ResponseListener to this class's own
 * ResponseListener, so callers handle results without library listener types.
 */
package ru.pelraro.mrgservice.analytics;

import android.content.Context;

import com.appsflyer.CreateOneLinkHttpTask;
import com.appsflyer.share.LinkGenerator;
import com.appsflyer.share.ShareInviteHelper;

import java.util.Map;

public final class MRGSAppsFlyerLinkGenerator {

    /**
     * The only way to obtain an instance, since the constructor is private, so every wrapper holds
     * a generator made by ShareInviteHelper for the given context.
     */
    public static MRGSAppsFlyerLinkGenerator generateInviteUrl(Context context) {
        LinkGenerator linkGenerator = ShareInviteHelper.generateInviteUrl(context);
        return new MRGSAppsFlyerLinkGenerator(linkGenerator);
    }

    /**
     * Every setter changes this one generator, so values set earlier stay in effect for every
     * later generateLink call on the same wrapper.
     */
    private final LinkGenerator linkGenerator;

    private MRGSAppsFlyerLinkGenerator(LinkGenerator linkGenerator) {
        this.linkGenerator = linkGenerator;
    }

    public MRGSAppsFlyerLinkGenerator setDeeplinkPath(String deeplinkPath) {
        linkGenerator.setDeeplinkPath(deeplinkPath);
        return this;
    }

    public MRGSAppsFlyerLinkGenerator setBaseDeeplink(String baseDeeplink) {
        linkGenerator.setBaseDeeplink(baseDeeplink);
        return this;
    }

    public MRGSAppsFlyerLinkGenerator setChannel(String channel) {
        linkGenerator.setChannel(channel);
        return this;
    }

    public MRGSAppsFlyerLinkGenerator setCampaign(String campaign) {
        linkGenerator.setCampaign(campaign);
        return this;
    }

    public MRGSAppsFlyerLinkGenerator setReferrerName(String referrerName) {
        linkGenerator.setReferrerName(referrerName);
        return this;
    }

    public MRGSAppsFlyerLinkGenerator setReferrerImageURL(String referrerImageURL) {
        linkGenerator.setReferrerImageURL(referrerImageURL);
        return this;
    }

    public MRGSAppsFlyerLinkGenerator setReferrerCustomerId(String referrerCustomerId) {
        linkGenerator.setReferrerCustomerId(referrerCustomerId);
        return this;
    }

    public MRGSAppsFlyerLinkGenerator addParameter(String paramName, String paramValue) {
        linkGenerator.addParameter(paramName, paramValue);
        return this;
    }

    /**
     * Forwards the whole map in one call; the values are added alongside any set earlier through
     * addParameter.
     */
    public MRGSAppsFlyerLinkGenerator addParameters(Map<String, String> parameters) {
        linkGenerator.addParameters(parameters);
        return this;
    }

    public MRGSAppsFlyerLinkGenerator setBrandDomain(String brandDomain) {
        linkGenerator.setBrandDomain(brandDomain);
        return this;
    }

    public MRGSAppsFlyerLinkGenerator setReferrerUID(String referrerUID) {
        linkGenerator.setReferrerUID(referrerUID);
        return this;
    }

    /**
     * Returns whatever the library builds directly from the values set so far, with no listener
     * involved.
     */
    public String generateLink() {
        return linkGenerator.generateLink();
    }

    /**
     * The anonymous adapter passes each result string through unchanged; listener must not be
     * null, because it is dereferenced as soon as the library reports back.
     */
    public void generateLink(Context context, final ResponseListener listener) {
        linkGenerator.generateLink(context, new CreateOneLinkHttpTask.ResponseListener() {
            @Override
            public void onResponse(String response) {
                listener.onResponse(response);
            }

            @Override
            public void onResponseError(String response) {
                listener.onResponseError(response);
            }
        });
    }

    /**
     * Receives either the generated link or an error text from the callback form of generateLink.
     */
    public interface ResponseListener {
        void onResponse(String generatedLink);

        void onResponseError(String error);
    }
}
