package ru.pelraro.mrgservice.gdpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.mrgservice.gdpr.PrivacyTestSupport.dialog;
import static ru.pelraro.mrgservice.gdpr.PrivacyTestSupport.page;
import static ru.pelraro.mrgservice.gdpr.PrivacyTestSupport.play;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import games.my.mrgs.backend.MRGSBackend;
import ru.pelraro.mrgservice.MRGSTestSupport;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.gdpr.internal.MRGSGDPRDialog;
import ru.pelraro.mrgservice.gdpr.internal.VersionHandler;
import ru.pelraro.mrgservice.gdpr.internal.ui.web.MRGSWebViewActivity;

@RunWith(RobolectricTestRunner.class)
public class MRGSGDPRTest {
    private static final int DEFAULT_VERSION = 1591736400;

    private Activity activity;
    private final Delegate delegate = new Delegate();

    @Before
    public void setUp() throws Exception {
        MRGSTestSupport.backend().setConfig(new JSONObject());
        MRGSTestSupport.reset();
        activity = Robolectric.setupActivity(Activity.class);
    }

    private void start() {
        MRGService.service(activity, MRGSTestSupport.APP_ID, MRGSTestSupport.SECRET, null);
        MRGSGDPR.getInstance().setDelegate(delegate);
    }

    @Test
    public void euUserAcceptsTheAgreement() throws Exception {
        MRGSBackend backend = PrivacyTestSupport.country("DE", "");
        start();
        MRGSGDPR gdpr = MRGSGDPR.getInstance();
        assertEquals(-1, gdpr.getAgreedVersion(activity));

        gdpr.showDefaultAgreementAtActivity(activity, MRGSTestSupport.APP_ID);
        DialogFragment dialog = waitForDialog("MRGSGDPR");
        String page = page(dialog);
        assertTrue(page, page.contains("<h2>Terms of Use and Privacy Policy</h2>"));
        assertTrue(page, page.contains("\"https://portal.example/pub/terms.php?lang=en&appId=test-app\""));
        assertFalse(page, page.contains("$GDPR_"));

        play(dialog, "about:blank?checkboxAgree");
        MRGSTestSupport.waitFor("the delegate", () -> delegate.accepted != null);
        assertFalse(delegate.accepted);
        assertEquals(DEFAULT_VERSION, gdpr.getAgreedVersion(activity));
        MRGSBackend.Request event = waitForEvent(backend, "GDPRAcceptAgreement", "DE");
        assertEquals("test-app", event.post.get("appId"));
        assertEquals("1", event.post.get("accepted"));
        assertEquals("DE", event.post.get("country"));
        assertEquals("0", event.post.get("advertising"));

        Boolean[] shouldShow = new Boolean[1];
        gdpr.shouldShowGDPR(activity, MRGSTestSupport.APP_ID, true, status -> shouldShow[0] = status);
        assertFalse(shouldShow[0]);

        gdpr.resetModule(activity);
        assertEquals(-1, gdpr.getAgreedVersion(activity));
        gdpr.shouldShowGDPR(activity, MRGSTestSupport.APP_ID, true, status -> shouldShow[0] = status);
        MRGSTestSupport.waitFor("shouldShowGDPR", () -> shouldShow[0]);
    }

    @Test
    public void advertisingBoxIsPassedOn() throws Exception {
        PrivacyTestSupport.country("FR", "");
        start();
        MRGSGDPR.getInstance().withAdvertising(true);

        MRGSGDPR.getInstance().showDefaultAgreementAtActivity(activity, MRGSTestSupport.APP_ID);
        DialogFragment dialog = waitForDialog("MRGSGDPR");
        assertTrue(page(dialog).contains("I agree to receive personalised offers and advertising"));
        play(dialog, "about:blank?checkboxAgree&checkboxContact");

        MRGSTestSupport.waitFor("the delegate", () -> delegate.accepted != null);
        assertTrue(delegate.accepted);
    }

    @Test
    public void externalLinkOpensInTheAppsWebView() throws Exception {
        PrivacyTestSupport.country("DE", "");
        start();
        MRGSGDPR.getInstance().setUseWebViewForExternalLinks(true);
        MRGSGDPR.getInstance().showDefaultAgreementAtActivity(activity, MRGSTestSupport.APP_ID);
        String link = "https://portal.example/pub/terms.php?lang=en&appId=test-app";

        play(waitForDialog("MRGSGDPR"), link);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MRGSWebViewActivity.class.getName(), intent.getComponent().getClassName());
        Activity webActivity = Robolectric.buildActivity(MRGSWebViewActivity.class, intent).setup().get();
        WebView webView = (WebView) ((ViewGroup) webActivity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("GDPR", webActivity.getTitle().toString());
        assertEquals(link, shadowOf(webView).getLastLoadedUrl());
        assertNull(delegate.accepted);

        MRGSGDPR.getInstance().openLinkInWebView(activity, link, "Terms");
        Activity linkActivity = Robolectric.buildActivity(MRGSWebViewActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        webView = (WebView) ((ViewGroup) linkActivity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Terms", linkActivity.getTitle().toString());
        assertEquals(link, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void onlyEuSkipsOtherUsers() throws Exception {
        PrivacyTestSupport.country("RU", "");
        start();
        MRGSGDPR.getInstance().onlyEU(true);

        MRGSGDPR.getInstance().showDefaultAgreementAtActivity(activity, MRGSTestSupport.APP_ID);

        MRGSTestSupport.waitFor("the delegate", () -> delegate.accepted != null);
        assertFalse(delegate.accepted);
        assertNull(dialog(activity, "MRGSGDPR"));
        assertEquals(-1, MRGSGDPR.getInstance().getAgreedVersion(activity));
    }

    @Test
    public void newVersionFromConfigAsksAgainWithTheUpdatePage() throws Exception {
        PrivacyTestSupport.country("DE", "");
        start();
        MRGSGDPR gdpr = MRGSGDPR.getInstance();
        gdpr.setUserHasAcceptedAgreement(activity, false, true, MRGSTestSupport.APP_ID);
        assertEquals(DEFAULT_VERSION, gdpr.getAgreedVersion(activity));

        MRGSTestSupport.backend().setConfig(new JSONObject().put("gdprVersion", DEFAULT_VERSION + 100));
        MRGSTestSupport.reset();
        MRGService.service(activity, MRGSTestSupport.APP_ID, MRGSTestSupport.SECRET, null);
        MRGSGDPR.getInstance().setDelegate(delegate);
        MRGSTestSupport.waitFor("the new version",
                () -> new VersionHandler(activity).getAgreementVersion() == DEFAULT_VERSION + 100);

        MRGSGDPR.getInstance().showDefaultAgreementAtActivity(activity, MRGSTestSupport.APP_ID);
        DialogFragment dialog = waitForDialog("MRGSGDPR");
        assertTrue(page(dialog).contains("Our Terms of Use and Privacy Policy have changed"));
        play(dialog, "about:blank?checkboxAgree");
        MRGSTestSupport.waitFor("the delegate", () -> delegate.accepted != null);
        assertEquals(DEFAULT_VERSION + 100, MRGSGDPR.getInstance().getAgreedVersion(activity));
    }

    @Test
    public void agreementAcceptedBeforeTheServiceStartsIsReportedOnStart() throws Exception {
        MRGSBackend backend = PrivacyTestSupport.country("IT", "");
        MRGSGDPR.getInstance().setDelegate(delegate);
        MRGSGDPR.getInstance().showDefaultAgreementAtActivity(activity, MRGSTestSupport.APP_ID);
        play(waitForDialog("MRGSGDPR"), "about:blank?checkboxAgree");
        MRGSTestSupport.waitFor("the delegate", () -> delegate.accepted != null);

        start();

        assertEquals("test-app", waitForEvent(backend, "GDPRAcceptAgreement", "IT").post.get("appId"));
    }

    @Test
    public void automaticCoppaFlowRunsBeforeTheAgreement() throws Exception {
        PrivacyTestSupport.country("GB", "");
        start();
        PrivacyTestSupport.coppaBackend();
        MRGSGDPR.getInstance().enableAutomaticCOPPAFlow(MRGSTestSupport.APP_ID, MRGSTestSupport.SECRET);

        MRGSGDPR.getInstance().showDefaultAgreementAtActivity(activity, MRGSTestSupport.APP_ID);
        DialogFragment coppa = waitForDialog("MRGSCoppaDialog");
        assertNull(dialog(activity, "MRGSGDPR"));
        play(coppa, "about:blank?overAged");

        DialogFragment gdpr = waitForDialog("MRGSGDPR");
        play(gdpr, "about:blank?checkboxAgree");
        MRGSTestSupport.waitFor("the delegate", () -> delegate.accepted != null);
        assertEquals(DEFAULT_VERSION, MRGSGDPR.getInstance().getAgreedVersion(activity));
    }

    @Test
    public void dialogWithoutItsPageAndReceiverClosesQuietly() {
        MRGSGDPRDialog.showGDPR(activity, new MRGSGDPRDialog.Builder());
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(dialog(activity, "MRGSGDPR"));
    }

    private DialogFragment waitForDialog(String tag) throws Exception {
        MRGSTestSupport.waitFor(tag, () -> dialog(activity, tag) != null && dialog(activity, tag).getView() != null);
        return dialog(activity, tag);
    }

    private static MRGSBackend.Request waitForEvent(MRGSBackend backend, String action, String country) throws Exception {
        MRGSBackend.Request[] found = new MRGSBackend.Request[1];
        MRGSTestSupport.waitFor(action, () -> {
            for (MRGSBackend.Request request : backend.requests(action)) {
                if (country.equals(request.post.get("country"))) {
                    found[0] = request;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static final class Delegate implements MRGSGDPR.MRGSGDPRDelegate {
        Boolean accepted;

        @Override
        public void userHasAcceptedGDPR(boolean withAdvertising) {
            accepted = withAdvertising;
        }

        @Override
        public void errorShowingAgreement() {
        }
    }
}
