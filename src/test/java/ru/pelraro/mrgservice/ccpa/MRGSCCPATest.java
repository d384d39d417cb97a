package ru.pelraro.mrgservice.ccpa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.appsflyer.AppsFlyerLib;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Privacy.model.CCPA;
import com.facebook.FacebookSdk;
import com.flurry.android.FlurryAgent;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ironsource.mediationsdk.IronSource;
import com.mintegral.msdk.out.MIntegralSDKFactory;
import com.my.target.common.MyTargetPrivacy;
import com.tapjoy.Tapjoy;
import com.unity3d.ads.metadata.MetaData;
import com.vungle.warren.Vungle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.mrgservice.MRGSTestSupport;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.gdpr.MRGSGDPR;
import ru.pelraro.mrgservice.gdpr.PrivacyTestSupport;

@RunWith(RobolectricTestRunner.class)
public class MRGSCCPATest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        MRGSTestSupport.backend();
        MRGSTestSupport.reset();
    }

    private void start(String country, String region) throws Exception {
        PrivacyTestSupport.country(country, region);
        MRGService.service(Robolectric.setupActivity(Activity.class), MRGSTestSupport.APP_ID, MRGSTestSupport.SECRET, null);
        activity = Robolectric.setupActivity(Activity.class);
    }

    @Test
    public void userChoiceReachesEachSdk() throws Exception {
        start("DE", "");
        MRGSCCPA ccpa = MRGSCCPA.getInstance(activity);
        assertEquals(0, ccpa.getCCPAUserPreference());

        ccpa.setCCPAUserPreference(1);

        assertEquals(1, ccpa.getCCPAUserPreference());
        assertEquals("true", IronSource.getMetaData("do_not_sell"));
        assertEquals("1YY-", PreferenceManager.getDefaultSharedPreferences(activity).getString("IABUSPrivacy_String", null));
        assertEquals(Boolean.TRUE, AppLovinPrivacySettings.isDoNotSell());
        assertTrue(AppsFlyerLib.getInstance().isSharingFilteredForAllPartners());
        assertEquals(CCPA.CCPA_CONSENT.OPT_OUT_SALE, Chartboost.getDataUseConsent(CCPA.CCPA_STANDARD).getConsent());
        assertArrayEquals(new String[]{"LDU"}, FacebookSdk.getDataProcessingOptions());
        assertEquals("false", FirebaseAnalytics.getInstance(activity).getUserProperty(FirebaseAnalytics.UserProperty.ALLOW_AD_PERSONALIZATION_SIGNALS));
        assertEquals(Boolean.TRUE, FlurryAgent.getDataSaleOptOut());
        assertEquals("1YY-", InneractiveAdManager.getUSPrivacyString());
        assertEquals(Boolean.TRUE, MIntegralSDKFactory.getMIntegralSDK().getDoNotTrackStatus());
        assertEquals(Boolean.FALSE, MyTargetPrivacy.getCcpaUserConsent());
        assertEquals("1YY-", Tapjoy.getPrivacyPolicy().getUSPrivacy());
        assertEquals(Boolean.FALSE, MetaData.getCommitted("privacy.consent"));
        assertEquals(Vungle.Consent.OPTED_OUT, Vungle.getCCPAStatus());
        assertTrue(MRGSGDPR.getInstance().shouldShowCCPAButton(activity));

        ccpa.setCCPAUserPreference(0);

        assertEquals(0, MRGSGDPR.getInstance().getCurrentCCPAUserPreference(activity));
        assertEquals("false", IronSource.getMetaData("do_not_sell"));
        assertEquals("1YN-", PreferenceManager.getDefaultSharedPreferences(activity).getString("IABUSPrivacy_String", null));
        assertEquals(Boolean.FALSE, AppLovinPrivacySettings.isDoNotSell());
        assertEquals(CCPA.CCPA_CONSENT.OPT_IN_SALE, Chartboost.getDataUseConsent(CCPA.CCPA_STANDARD).getConsent());
        assertArrayEquals(new String[0], FacebookSdk.getDataProcessingOptions());
        assertEquals("true", FirebaseAnalytics.getInstance(activity).getUserProperty(FirebaseAnalytics.UserProperty.ALLOW_AD_PERSONALIZATION_SIGNALS));
        assertEquals(Boolean.FALSE, FlurryAgent.getDataSaleOptOut());
        assertEquals("1YN-", InneractiveAdManager.getUSPrivacyString());
        assertEquals(Boolean.FALSE, MIntegralSDKFactory.getMIntegralSDK().getDoNotTrackStatus());
        assertEquals(Boolean.TRUE, MyTargetPrivacy.getCcpaUserConsent());
        assertEquals("1YN-", Tapjoy.getPrivacyPolicy().getUSPrivacy());
        assertEquals(Boolean.TRUE, MetaData.getCommitted("privacy.consent"));
        assertEquals(Vungle.Consent.OPTED_IN, Vungle.getCCPAStatus());
        assertFalse(MRGSGDPR.getInstance().shouldShowCCPAButton(activity));
    }

    @Test
    public void choiceOtherThanOptOutAllowsSharing() throws Exception {
        start("DE", "");
        MRGSGDPR.getInstance().setUserChangedCCPAPreferences(activity, 1);

        MRGSGDPR.getInstance().setUserChangedCCPAPreferences(activity, 7);

        assertEquals(0, MRGSCCPA.getInstance().getCCPAUserPreference());
        assertEquals(Vungle.Consent.OPTED_IN, Vungle.getCCPAStatus());
    }

    @Test
    public void californianUserIsUnderCcpa() throws Exception {
        start("US", "CA");

        MRGSTestSupport.waitFor("the country", () -> MRGSCCPA.getInstance(activity).isUnderCCPA());
        assertTrue(MRGSGDPR.getInstance().shouldShowCCPAButton(activity));
    }

    @Test
    public void otherStatesAreNotUnderCcpa() throws Exception {
        start("US", "NY");
        Boolean[] underGdpr = new Boolean[1];

        // the CCPA module takes the country before this answer comes
        MRGSGDPR.getInstance().checkIfUserGetsUnderGDPR(activity, MRGSTestSupport.APP_ID, status -> underGdpr[0] = status);

        MRGSTestSupport.waitFor("the country", () -> underGdpr[0] != null);
        assertFalse(underGdpr[0]);
        assertFalse(MRGSCCPA.getInstance(activity).isUnderCCPA());
        assertFalse(MRGSGDPR.getInstance().shouldShowCCPAButton(activity));
    }
}
