package ru.pelraro.mrgservice.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.Arrays;

import games.my.mrgs.backend.BillingBackend;
import games.my.mrgs.backend.MRGSBackend;
import ru.pelraro.mrgservice.MRGSExternalSDKParams;
import ru.pelraro.mrgservice.MRGSPlatform;
import ru.pelraro.mrgservice.MRGSTestSupport;
import ru.pelraro.mrgservice.MRGSUsers;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.MRGServiceParams;
import ru.pelraro.mrgservice.billing.internal.mygames.MyGamesBillingActivity;

@RunWith(RobolectricTestRunner.class)
public class MyGamesBillingTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final RecordingDelegate delegate = new RecordingDelegate();
    private MRGSBilling billing;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        MRGSBackend backend = MRGSTestSupport.backend();
        MRGSTestSupport.reset();
        new BillingBackend(backend).setMyGamesProducts("Gem shop", new JSONObject().put("productId", "gems")
                .put("title", "Gems").put("description", "A bag of gems").put("price", "1.99 USD")
                .put("price_amount_micros", 1990000).put("price_currency_code", "USD")
                .put("market_url", backend.url() + "pub/mygames/pay?shop=7"));
        MRGServiceParams params = MRGServiceParams.init(MRGSTestSupport.APP_ID, MRGSTestSupport.SECRET, MRGSPlatform.ANDROID);
        params.setUseMyGamesBillingOnly(true);
        MRGService.service(context, params, MRGSExternalSDKParams.newInstance(), null);
        game = Robolectric.buildActivity(Activity.class).setup().get();
        billing = MRGSBilling.getInstance();
        billing.setDelegate(delegate);
        MRGSUsers.getInstance().setUserId("player-1");

        MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest("gems", "cons");
        request.add("missing", "cons");
        billing.requestProductsInfo(request);
    }

    /** Buys the item and opens the payment page the SDK started; returns the page's JS interface. */
    private Object openPage(ActivityController<MyGamesBillingActivity>[] page, String payload) throws Exception {
        billing.buyItem("gems", payload);
        Intent[] started = new Intent[1];
        MRGSTestSupport.waitFor("payment page", () -> (started[0] = shadowOf(game).getNextStartedActivity()) != null);
        assertEquals(MyGamesBillingActivity.class.getName(), started[0].getComponent().getClassName());
        page[0] = Robolectric.buildActivity(MyGamesBillingActivity.class, started[0]).setup();
        WebView webView = (WebView) ((ViewGroup) page[0].get().findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue(url, url.contains("/pub/mygames/pay?") && url.contains("shop=7") && url.contains("userId=player-1") && url.contains("&hash="));
        return shadowOf(webView).getJavascriptInterface("MRGSBilling");
    }

    private static void pageSays(Object page, String method, String... args) throws Exception {
        Method call = args.length == 0 ? page.getClass().getMethod(method) : page.getClass().getMethod(method, String.class);
        call.setAccessible(true);
        call.invoke(page, (Object[]) args);
    }

    @Test
    public void buysThroughThePaymentPage() throws Exception {
        MRGSBillingEntities.MRGSBankProductsResponse products = delegate.await("products");
        assertEquals("my-games", billing.getBillingName());
        assertEquals("Gems", products.getValidItems().get(0).getTitle());
        assertEquals(Arrays.asList("missing"), products.getInvalidItems());

        ActivityController<MyGamesBillingActivity>[] page = new ActivityController[1];
        pageSays(openPage(page, "chest-7"), "purchaseResult", "{\"status\":\"successfulPurchase\",\"orderId\":\"MG-1\"}");
        MRGSBillingEntities.MRGSBankPurchaseResult result = delegate.await("success");

        assertEquals("gems", result.getProductIdentifier());
        assertEquals("MG-1", result.getTransaction().getTransactionIdentifier());
        assertEquals("chest-7", result.getDeveloperPayload());
        assertTrue(page[0].get().isFinishing());
    }

    @Test
    public void closedOrFailedPageDoesNotSucceed() throws Exception {
        delegate.await("products");
        ActivityController<MyGamesBillingActivity>[] page = new ActivityController[1];
        openPage(page, "");
        page[0].get().onBackPressed();
        page[0].destroy();
        assertEquals("gems", ((MRGSBillingEntities.MRGSBankPurchaseResult) delegate.await("cancelled")).getProductIdentifier());

        pageSays(openPage(page, ""), "purchaseResult", "{\"status\":\"failedPurchase\",\"detail\":\"card declined\"}");
        MRGSBillingEntities.MRGSBankPurchaseResult failed = delegate.await("failed");
        assertEquals(MRGSBillingError.MY_GAMES_DOMAIN, failed.getError().getDomain());
        assertEquals(5, failed.getError().getErrorCode());
        assertTrue(failed.getError().getErrorText().contains("card declined"));
        assertFalse(delegate.events.contains("success"));
    }
}
