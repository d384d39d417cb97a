package ru.pelraro.mrgservice.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import games.my.mrgs.backend.BillingBackend;
import games.my.mrgs.backend.MRGSBackend;
import ru.pelraro.mrgservice.MRGSTestSupport;
import ru.pelraro.mrgservice.MRGSUsers;
import ru.pelraro.mrgservice.MRGService;

@RunWith(RobolectricTestRunner.class)
public class GoogleBillingTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final RecordingDelegate delegate = new RecordingDelegate();
    private MRGSBackend backend;
    private BillingBackend billingBackend;
    private MRGSBilling billing;
    private Activity activity;
    private int requestsBefore;

    @Before
    public void setUp() throws Exception {
        backend = MRGSTestSupport.backend();
        MRGSTestSupport.reset();
        PlayStore.reset();
        billingBackend = new BillingBackend(backend);
        requestsBefore = backend.requests().size();
        PlayStore.addProduct("coins", BillingClient.SkuType.INAPP, "Coins", "A pile of coins", 990000, "USD");
        PlayStore.addProduct("vip", BillingClient.SkuType.SUBS, "VIP", "Monthly VIP", 4990000, "USD");
        MRGService.service(context, MRGSTestSupport.APP_ID, MRGSTestSupport.SECRET, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        billing = MRGSBilling.getInstance();
        billing.setDelegate(delegate);
    }

    private void loadProducts() throws Exception {
        MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest("coins", "cons");
        request.add("vip", "subs");
        billing.requestProductsInfo(request);
        delegate.await("products");
    }

    private List<MRGSBackend.Request> newRequests(String action) {
        List<MRGSBackend.Request> all = backend.requests();
        return all.subList(requestsBefore, all.size()).stream().filter(r -> action.equals(r.action)).collect(Collectors.toList());
    }

    private List<MRGSBackend.Request> waitForRequests(String action, int count) throws Exception {
        MRGSTestSupport.waitFor(count + " " + action, () -> newRequests(action).size() >= count);
        return newRequests(action);
    }

    @Test
    public void loadsProductsFromPlay() throws Exception {
        assertTrue(MRGSBilling.isInstantiated());
        assertEquals("google", billing.getBillingName());
        MRGSTestSupport.waitFor("billing connection", () -> billing.isBillingAvailable(context));

        MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest("coins", "cons");
        request.add(Arrays.asList("vip", "missing"), "subs");
        billing.requestProductsInfo(request);
        MRGSBillingEntities.MRGSBankProductsResponse response = delegate.await("products");

        assertEquals(2, response.getValidItems().size());
        assertEquals(Arrays.asList("missing"), response.getInvalidItems());
        MRGSBillingProduct coins = billing.getProductInfo("coins");
        assertEquals("Coins", coins.getTitle());
        assertEquals("cons", coins.getType());
        assertEquals("990000", coins.getPriceMicros());
        assertEquals("subs", billing.getProductInfo("vip").getType());
        assertNull(billing.getProductInfo("missing"));
    }

    @Test
    public void paidPurchaseIsValidatedAndConsumed() throws Exception {
        MRGSUsers.getInstance().setUserId("player-1");
        loadProducts();
        PlayStore.setPaid("coins");
        billingBackend.markValid("coins");

        billing.buyItem("coins", "chest-7");
        MRGSBillingEntities.MRGSBankPurchaseResult result = delegate.await("success");

        assertEquals("coins", result.getProductIdentifier());
        assertEquals("chest-7", result.getDeveloperPayload());
        assertTrue(result.getTransaction().getTransactionIdentifier().startsWith("GPA."));
        MRGSBackend.Request check = waitForRequests("BankCheckReceipt", 1).get(0);
        assertEquals("coins", check.get.get("sq"));
        assertEquals("coins", check.post.get("transactionIdentifier"));
        assertEquals(result.getTransaction().getTransactionIdentifier(), check.post.get("transactionId"));
        assertEquals("google", check.post.get("billing"));
        assertEquals("player-1", check.post.get("userId"));
        assertEquals("cons", check.post.get("productType"));
        assertEquals("chest-7", check.post.get("developerPayload"));
        assertEquals(result.getTransaction().getSignature(), new JSONObject(check.post.get("transactionReceipt")).getString("signature"));
        assertTrue(PlayStore.owned().isEmpty());
    }

    @Test
    public void unpaidRefusedAndUserlessPurchasesDoNotSucceed() throws Exception {
        loadProducts();
        billing.buyItem("coins");
        assertEquals(MRGSBillingError.PurchasesAreUnavailableForUser, ((MRGSBillingEntities.MRGSBankPurchaseResult) delegate.await("failed")).getError().getErrorCode());

        MRGSUsers.getInstance().setUserId("player-1");
        billing.buyItem("coins");
        assertEquals("coins", ((MRGSBillingEntities.MRGSBankPurchaseResult) delegate.await("cancelled")).getProductIdentifier());

        PlayStore.setPaid("coins");
        billing.buyItem("coins");
        MRGSBillingEntities.MRGSBankPurchaseResult refused = delegate.await("failed");
        assertEquals(MRGSBillingError.ValidationFailed_PurchaseIsInvalid, refused.getError().getErrorCode());
        assertEquals("coins", refused.getProductIdentifier());
        assertEquals(1, PlayStore.owned().size());
        assertFalse(delegate.events.contains("success"));
    }

    @Test
    public void restoreValidatesOwnedPurchases() throws Exception {
        MRGSUsers.getInstance().setUserId("player-1");
        PlayStore.own("coins");
        PlayStore.own("vip");
        billingBackend.markValid("coins");
        billingBackend.markValid("vip");
        loadProducts();

        billing.restoreTransaction();
        delegate.await("restored");

        assertEquals(2, newRequests("BankCheckReceipt").size());
        assertEquals(1, PlayStore.owned().size());
        assertTrue(PlayStore.owned().get(0).isAcknowledged());
        assertEquals(2, delegate.events.stream().filter("success"::equals).count());
    }

    @Test
    public void consumeNoticePromoCodeAndSubscriptions() throws Exception {
        billing.notifyMRGSAboutConsume("coins", "GPA.1");
        MRGSBackend.Request finish = waitForRequests("BankFinishReceipt", 1).get(0);
        assertEquals("coins", finish.post.get("transactionIdentifier"));
        assertEquals("GPA.1", finish.post.get("transactionId"));

        billing.redeemPromoCode("SPRING");
        assertEquals("https://play.google.com/redeem?code=SPRING", shadowOf(activity).getNextStartedActivity().getDataString());

        billing.openSubscriptionManager(activity);
        Intent subscriptions = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, subscriptions.getAction());
        assertEquals(String.format(GoogleBilling.PLAY_STORE_SUBSCRIPTION_URL, activity.getPackageName()), subscriptions.getDataString());
    }
}
