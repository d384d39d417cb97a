/*
 * Installs the authentication providers into the service when the module is initialised. init
 * first records that authentication is enabled. Then, for each of Amazon, Facebook, Google Play
 * Games, MyGames and VK whose parameters are present, it builds an implementation and hands it to
 * that provider's singleton wrapper through setBase, so calls made on the wrapper reach it. One
 * string is computed in the constructor and passed to the Amazon, Facebook mobile and MyGames
 * implementations. Remote config updates are passed on to the MyGames wrapper.
 */
package ru.pelraro.mrgservice.authentication.internal;

import ru.pelraro.mrgservice.MRGSExternalSDKParams;
import ru.pelraro.mrgservice.MRGSPlatform;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.MRGServiceParams;
import ru.pelraro.mrgservice.authentication.amazon.MRGSAmazon;
import ru.pelraro.mrgservice.authentication.amazon.internal.AmazonImpl;
import ru.pelraro.mrgservice.authentication.amazon.internal.AmazonWrapper;
import ru.pelraro.mrgservice.authentication.facebook.MRGSFacebook;
import ru.pelraro.mrgservice.authentication.facebook.internal.AppSettings;
import ru.pelraro.mrgservice.authentication.facebook.internal.FacebookWrapper;
import ru.pelraro.mrgservice.authentication.facebook.internal.cloud.FacebookCloud;
import ru.pelraro.mrgservice.authentication.facebook.internal.mobile.FacebookMobile;
import ru.pelraro.mrgservice.authentication.googlegames.MRGSGoogleGames;
import ru.pelraro.mrgservice.authentication.googlegames.internal.GoogleGamesImpl;
import ru.pelraro.mrgservice.authentication.googlegames.internal.GoogleGamesWrapper;
import ru.pelraro.mrgservice.authentication.mygames.MRGSMyGames;
import ru.pelraro.mrgservice.authentication.mygames.internal.MyGamesImpl;
import ru.pelraro.mrgservice.authentication.mygames.internal.MyGamesWrapper;
import ru.pelraro.mrgservice.authentication.vk.MRGSVK;
import ru.pelraro.mrgservice.authentication.vk.internal.VKImpl;
import ru.pelraro.mrgservice.authentication.vk.internal.VKWrapper;
import ru.pelraro.mrgservice.internal.MRGSDefine;
import ru.pelraro.mrgservice.internal.MRGSModule;
import ru.pelraro.mrgservice.internal.MRGSModules;
import ru.pelraro.mrgservice.internal.config.MRGSConfig;
import ru.pelraro.mrgservice.internal.config.MRGSRemoteConfig;
import ru.pelraro.mrgservice.internal.integration.MRGSIntegrationCheck;

final class MRGSAuthenticationModule implements MRGSModule, MRGSRemoteConfig.OnUpdateConfigListener {
    /**
     * Computed once per module instance and shared by every provider implementation that takes it.
     */
    private final String encryptString;

    MRGSAuthenticationModule() {
        this.encryptString = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);
    }

    /**
     * Always returns true: a provider whose params are null is skipped rather than failing init,
     * but sdkParams itself must be non-null or its fields cannot be read.
     */
    @Override
    public boolean init(MRGService mrgService, MRGServiceParams mrgsParams, MRGSExternalSDKParams sdkParams) {
        // Reported before any provider check, so it is recorded even when no provider params are
        // given.
        MRGSIntegrationCheck.getInstance().authEnabled();
        initAmazon(sdkParams.amazonAuthParams);
        initFacebookSdk(mrgsParams, sdkParams.facebookParams);
        initGoogleGamesSdk(sdkParams.googlePlayGamesParams);
        initMyGames(mrgsParams, sdkParams.myGamesAuthParams);
        initVk(sdkParams.vkontakteParams);
        return true;
    }

    private void initAmazon(MRGSExternalSDKParams.AmazonAuthParams amazonParams) {
        if (amazonParams != null) {
            MRGSIntegrationCheck.getInstance().authAmazonInitialized();
            AmazonImpl impl = AmazonImpl.newInstance(encryptString);
            // The cast assumes getInstance returns an AmazonWrapper; any other type throws
            // ClassCastException here during init, and the other wrappers are cast the same way.
            AmazonWrapper wrapper = (AmazonWrapper) MRGSAmazon.getInstance();
            wrapper.setBase(impl);
        }
    }

    private void initFacebookSdk(MRGServiceParams mrgsParams, MRGSExternalSDKParams.FacebookParams facebookParams) {
        if (facebookParams != null) {
            MRGSIntegrationCheck.getInstance().authFacebookInitialized();

            // Read on both branches below, but only the mobile implementation receives it.
            final String facebookAppId = facebookParams.getAppId();

            // FACEBOOK_CLOUD gets the cloud implementation with neither the app id nor the shared
            // string; every other platform gets the mobile implementation with an AppSettings
            // built from both.
            final boolean isCloudSdk = mrgsParams.getPlatform() == MRGSPlatform.FACEBOOK_CLOUD;
            MRGSFacebook facebook = isCloudSdk ? new FacebookCloud() : new FacebookMobile(new AppSettings(facebookAppId, encryptString));
            FacebookWrapper wrapper = (FacebookWrapper) MRGSFacebook.getInstance();
            wrapper.setBase(facebook);
        }
    }

    private void initGoogleGamesSdk(MRGSExternalSDKParams.GooglePlayGamesParams googlePlayGamesParams) {
        if (googlePlayGamesParams != null) {
            MRGSIntegrationCheck.getInstance().authGoogleGamesInitialized();
            GoogleGamesImpl impl = new GoogleGamesImpl(googlePlayGamesParams);
            GoogleGamesWrapper wrapper = (GoogleGamesWrapper) MRGSGoogleGames.getInstance();
            wrapper.setBase(impl);
        }
    }

    private void initMyGames(MRGServiceParams mrgsParams, MRGSExternalSDKParams.MyGamesAuthParams myGamesParams) {
        if (myGamesParams != null) {
            MRGSIntegrationCheck.getInstance().authMyGamesInitialized();
            MyGamesWrapper wrapper = (MyGamesWrapper) MRGSMyGames.getInstance();
            // MyGames takes the service-wide app id from mrgsParams, not an id from its own
            // params.
            MyGamesImpl impl = new MyGamesImpl(mrgsParams.getAppId(), encryptString, myGamesParams);
            // The brand-hiding flag already held by the wrapper is copied into the new impl before
            // it is installed, so a value set on the wrapper before init carries over.
            impl.setHideBrandOccurrences(wrapper.shouldHideBrandOccurrences());
            wrapper.setBase(impl);
        }
    }

    private void initVk(MRGSExternalSDKParams.VKontakteParams vkontakteParams) {
        if (vkontakteParams != null) {
            MRGSIntegrationCheck.getInstance().authVKInitialized();
            VKImpl impl = new VKImpl();
            VKWrapper wrapper = (VKWrapper) MRGSVK.getInstance();
            wrapper.setBase(impl);
        }
    }

    @Override
    public String getName() {
        return MRGSModules.AUTHENTICATION.moduleName;
    }

    @Override
    public String getVersion() {
        return "5.1.1";
    }

    @Override
    public String getBuild() {
        return String.valueOf(11352);
    }

    @Override
    public String getVersionString() {
        // With the values above this yields "5.1.1:11352".
        return getVersion() + ":" + getBuild();
    }

    /**
     * Runs on each remote config update and sets the flag on the wrapper directly, without
     * checking whether initMyGames installed an impl.
     */
    @Override
    public void onConfigUpdated(MRGSConfig config) {
        ((MyGamesWrapper) MRGSMyGames.getInstance()).setLocalisationEnabled(config.shouldUseLocaleForMyGames());
    }
}
