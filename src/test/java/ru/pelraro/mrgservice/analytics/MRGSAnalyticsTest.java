package ru.pelraro.mrgservice.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.appsflyer.AppsFlyerLib;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStore;

import games.my.mrgs.backend.BillingBackend;
import games.my.mrgs.backend.MRGSBackend;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSExternalSDKParams;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSPlatform;
import ru.pelraro.mrgservice.MRGSTestSupport;
import ru.pelraro.mrgservice.MRGSUsers;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.MRGServiceParams;
import ru.pelraro.mrgservice.billing.MRGSBilling;
import ru.pelraro.mrgservice.billing.MRGSBillingEntities;
import ru.pelraro.mrgservice.billing.RecordingDelegate;
import ru.pelraro.mrgservice.internal.MRGSRequest;
import ru.pelraro.mrgservice.internal.MRGSTransferManager;
import ru.pelraro.mrgservice.internal.MRGServiceImpl;

@RunWith(RobolectricTestRunner.class)
public class MRGSAnalyticsTest {
    private static final String SKU = "{\"productId\":\"gems_100\",\"price_amount_micros\":990000,\"price_currency_code\":\"EUR\",\"type\":\"inapp\"}";

    private final Context context = RuntimeEnvironment.getApplication();
    private MRGSBackend backend;
    private final List<JSONObject> receiptAnswers = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final AtomicInteger receiptsAnswered = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        backend = MRGSTestSupport.backend();
        backend.recover();
        MRGSTestSupport.reset();
        MRGSAppsFlyer.isMRGSUserIdEnabled = true;
        backend.addAction("BankCheckReceipt", request -> new MRGSBackend.Answer(new JSONObject(), receiptAnswers.remove(0)));
    }

    private void startFromXml() {
        MRGService.service(context, MRGSTestSupport.APP_ID, MRGSTestSupport.SECRET, null);
    }

    private String openUDID() throws Exception {
        String[] udid = new String[1];
        MRGSDevice.getInstance().getOpenUDID(result -> udid[0] = result);
        MRGSTestSupport.waitFor("OpenUDID", () -> udid[0] != null);
        return udid[0];
    }

    private String integrationCheck() throws Exception {
        String[] text = new String[1];
        MRGService.getInstance().checkIntegration(result -> text[0] = result.getCheckResult());
        MRGSTestSupport.waitFor("integration check", () -> text[0] != null);
        return text[0];
    }

    private List<AppsFlyerLib.Event> purchases() {
        List<AppsFlyerLib.Event> result = new ArrayList<>();
        for (AppsFlyerLib.Event event : AppsFlyerLib.getInstance().getEvents()) {
            if (event.name.equals("purchase")) {
                result.add(event);
            }
        }
        return result;
    }

    /** Sends a Google purchase for validation; the backend answers with these top-level fields (null: errorText). */
    private void validate(String orderId, JSONObject answer) throws Exception {
        if (answer == null) {
            backend.answerError("BankCheckReceipt", "receipt is invalid");
        } else {
            receiptAnswers.add(answer);
        }
        int answered = receiptsAnswered.get();
        MRGSTransferManager.addToSendingBuffer(new MRGSRequest.BankCheckReceipt(false).setTransactionId(orderId)
                .setGooglePurchaseInfo(SKU, "{\"orderId\":\"" + orderId + "\"}", "signature"));
        MRGSTestSupport.waitFor("BankCheckReceipt answer", () -> receiptsAnswered.get() > answered);
        backend.recover();
    }

    private void countReceiptAnswers() {
        ((MRGServiceImpl) MRGService.getInstance()).registerTransferManagerDelegate("BankCheckReceipt", new MRGSTransferManager.MRGSTransferManagerDelegate() {
            @Override
            public void uploadFinished(String response, MRGSMap params) {
                receiptsAnswered.incrementAndGet();
            }

            @Override
            public void uploadFailed(MRGSMap request, String error, MRGSMap params) {
            }
        });
    }

    @Test
    public void initialisesWithDevKeyAndStartsOnActivityStart() throws Exception {
        startFromXml();
        AppsFlyerLib appsFlyer = AppsFlyerLib.getInstance();
        assertEquals("appsflyer-dev-key", appsFlyer.getDevKey());
        assertNull(appsFlyer.getStartedContext());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        assertSame(activity, appsFlyer.getStartedContext());
        String udid = openUDID();
        MRGSTestSupport.waitFor("customer id", () -> udid.equals(MRGSAnalytics.getInstance().getAppsFlyer().getCustomerUserId()));
        String appsFlyerId = MRGSAnalytics.getInstance().getAppsFlyer().getAppsFlyerId();
        assertFalse(appsFlyerId.isEmpty());
        assertEquals(appsFlyerId, MRGSAnalytics.getInstance().getAppsFlyer().getAppsFlyerId());
        assertTrue(integrationCheck().contains("Analytics:\n\tinitialized: true\n\tstartWasCalled: true"
                + "\n\tforwardPaymentsEnabled: true\n\tforwardMetricsEnabled: false"));
    }

    @Test
    public void forcedCustomerIdIsKept() throws Exception {
        MRGSAppsFlyer.forceCustomerUserId("player-7");
        startFromXml();
        openUDID();

        assertEquals("player-7", MRGSAnalytics.getInstance().getAppsFlyer().getCustomerUserId());
    }

    @Test
    public void sendsEventsOnlyAfterStart() {
        MRGSAnalytics.getInstance().sendEvent("early", Collections.<String, Object>singletonMap("n", 1));
        assertTrue(AppsFlyerLib.getInstance().getEvents().isEmpty());

        startFromXml();
        MRGSAnalytics.getInstance().sendEvent("level_up", Collections.<String, Object>singletonMap("level", 3));
        MRGSAnalytics.getInstance().getAppsFlyer().sendEvent("tutorial", "{\"step\":\"done\"}");

        List<AppsFlyerLib.Event> events = AppsFlyerLib.getInstance().getEvents();
        assertEquals(2, events.size());
        assertEquals("level_up", events.get(0).name);
        assertEquals(3, events.get(0).values.get("level"));
        assertEquals("tutorial", events.get(1).name);
        assertEquals("done", events.get(1).values.get("step"));
    }

    @Test
    public void logsFirstValidatedGooglePurchase() throws Exception {
        BillingBackend billingBackend = new BillingBackend(backend);
        PlayStore.reset();
        PlayStore.addProduct("gems_100", BillingClient.SkuType.INAPP, "Gems", "100 gems", 990000, "EUR");
        startFromXml();
        Robolectric.buildActivity(Activity.class).setup();
        MRGSUsers.getInstance().setUserId("buyer");
        RecordingDelegate delegate = new RecordingDelegate();
        MRGSBilling.getInstance().setDelegate(delegate);
        MRGSBilling.getInstance().requestProductsInfo(new MRGSBillingEntities.MRGSBankProductsRequest("gems_100", "cons"));
        delegate.await("products");

        PlayStore.setPaid("gems_100");
        billingBackend.markValid("gems_100");
        MRGSBilling.getInstance().buyItem("gems_100");
        MRGSBillingEntities.MRGSBankPurchaseResult result = delegate.await("success");

        MRGSTestSupport.waitFor("purchase event", () -> !purchases().isEmpty());
        List<AppsFlyerLib.Event> purchases = purchases();
        assertEquals(1, purchases.size());
        Map<String, Object> values = purchases.get(0).values;
        assertEquals("gems_100", values.get("content_id"));
        assertEquals(result.getTransaction().getTransactionIdentifier(), values.get("order_id"));
        assertEquals("EUR", values.get("currency"));
        assertEquals(0.99, (Double) values.get("revenue"), 1e-9);

        backend.answerError("BankCheckReceipt", "receipt is invalid");
        PlayStore.setPaid("gems_100");
        MRGSBilling.getInstance().buyItem("gems_100");
        delegate.await("failed");
        assertEquals(1, purchases().size());
    }

    @Test
    public void logsPurchaseOnlyWhenTheAnswerSaysItIsNew() throws Exception {
        startFromXml();
        countReceiptAnswers();

        validate("GPA.3", new JSONObject().put("status", 0).put("isFirstClientValidation", false));
        validate("GPA.4", new JSONObject().put("status", -1).put("isFirstClientValidation", true));
        validate("GPA.5", new JSONObject().put("status", 1));
        assertTrue(purchases().isEmpty());

        validate("GPA.6", new JSONObject().put("status", 0));
        assertEquals(1, purchases().size());
        assertEquals("GPA.6", purchases().get(0).values.get("order_id"));

        MRGSTestSupport.reset();
        MRGSExternalSDKParams sdkParams = MRGSExternalSDKParams.newInstance();
        sdkParams.appsFlyerParams = MRGSExternalSDKParams.AppsFlyerParams.init("appsflyer-dev-key");
        sdkParams.appsFlyerParams.setForwardPaymentsEnabled(false);
        MRGService.service(context, MRGServiceParams.init(MRGSTestSupport.APP_ID, MRGSTestSupport.SECRET, MRGSPlatform.ANDROID), sdkParams, null);
        countReceiptAnswers();
        validate("GPA.7", new JSONObject().put("status", 0));
        assertTrue(purchases().isEmpty());
    }

    @Test
    public void replaysConversionDataToALateListener() {
        startFromXml();
        AppsFlyerLib.getInstance().getConversionListener().onConversionDataSuccess(Collections.<String, Object>singletonMap("media_source", "ads"));
        AppsFlyerLib.getInstance().getConversionListener().onAttributionFailure("no link");
        List<String> received = new ArrayList<>();

        MRGSAnalytics.getInstance().getAppsFlyer().setConversionListener(new MRGSAppsFlyer.MRGSAppsFlyerConversionListener() {
            public void onConversionDataSuccess(String data) {
                received.add("data " + data);
            }

            public void onConversionDataFail(String error) {
                received.add("data error " + error);
            }

            public void onAppOpenAttribution(String data) {
                received.add("open " + data);
            }

            public void onAttributionFailure(String error) {
                received.add("open error " + error);
            }
        });
        AppsFlyerLib.getInstance().getConversionListener().onAppOpenAttribution(Collections.singletonMap("link", "x"));

        assertEquals(3, received.size());
        assertTrue(received.get(0), received.get(0).startsWith("data ") && received.get(0).contains("\"media_source\":\"ads\""));
        assertEquals("open error no link", received.get(1));
        assertEquals("open {\"link\":\"x\"}", received.get(2));
    }

    @Test
    public void buildsInviteLink() {
        startFromXml();
        String[] shortLink = new String[1];

        MRGSAppsFlyerLinkGenerator generator = MRGSAppsFlyerLinkGenerator.generateInviteUrl(context)
                .setChannel("mail").setCampaign("spring").addParameter("level", "5");
        Uri link = Uri.parse(generator.generateLink());
        generator.generateLink(context, new MRGSAppsFlyerLinkGenerator.ResponseListener() {
            public void onResponse(String generatedLink) {
                shortLink[0] = generatedLink;
            }

            public void onResponseError(String error) {
                shortLink[0] = "error " + error;
            }
        });

        assertEquals("/invite-link-id", link.getPath());
        assertEquals("mail", link.getQueryParameter("channel"));
        assertEquals("spring", link.getQueryParameter("campaign"));
        assertEquals("5", link.getQueryParameter("level"));
        assertEquals(link.toString(), shortLink[0]);
    }

    @Test
    public void withoutAppsFlyerSettingsReportsAndSendsNothing() throws Exception {
        MRGServiceParams params = MRGServiceParams.init(MRGSTestSupport.APP_ID, MRGSTestSupport.SECRET, MRGSPlatform.ANDROID);
        params.setDebuggable(true);
        MRGService.service(context, params, MRGSExternalSDKParams.newInstance(), null);

        MRGSAnalytics.getInstance().sendEvent("level_up", Collections.<String, Object>singletonMap("level", 3));
        Robolectric.buildActivity(Activity.class).setup();

        assertTrue(AppsFlyerLib.getInstance().getEvents().isEmpty());
        assertNull(AppsFlyerLib.getInstance().getDevKey());
        assertNull(AppsFlyerLib.getInstance().getStartedContext());
        assertEquals("", MRGSAnalytics.getInstance().getAppsFlyer().getAppsFlyerId());
        String check = integrationCheck();
        assertTrue(check, check.contains("MRGSAnalytics: AppsFlyerParams is null"));
        assertTrue(check, check.contains("Analytics: Disabled"));
    }
}
