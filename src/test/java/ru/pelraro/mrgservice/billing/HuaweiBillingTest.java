package ru.pelraro.mrgservice.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.huawei.hms.iap.IapClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import games.my.mrgs.backend.BillingBackend;
import games.my.mrgs.backend.MRGSBackend;
import ru.pelraro.mrgservice.MRGSExternalSDKParams;
import ru.pelraro.mrgservice.MRGSPlatform;
import ru.pelraro.mrgservice.MRGSTestSupport;
import ru.pelraro.mrgservice.MRGSUsers;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.MRGServiceParams;
import ru.pelraro.mrgservice.billing.internal.huawei.HuaweiBillingProxyActivity;

@RunWith(RobolectricTestRunner.class)
public class HuaweiBillingTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final RecordingDelegate delegate = new RecordingDelegate();
    private MRGSBackend backend;
    private BillingBackend billingBackend;
    private MRGSBilling billing;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        backend = MRGSTestSupport.backend();
        MRGSTestSupport.reset();
        IapClient.reset();
        billingBackend = new BillingBackend(backend);
        IapClient.addProduct("coins", 0, "Coins", "A pile of coins", 990000, "EUR");
        IapClient.addProduct("castle", 1, "Castle", "A castle", 9990000, "EUR");
        MRGService.service(context, MRGServiceParams.init(MRGSTestSupport.APP_ID, MRGSTestSupport.SECRET, MRGSPlatform.HUAWEI),
                MRGSExternalSDKParams.newInstance(), null);
        game = Robolectric.buildActivity(Activity.class).setup().get();
        billing = MRGSBilling.getInstance();
        billing.setDelegate(delegate);
        MRGSUsers.getInstance().setUserId("player-1");

        MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest("coins", "cons");
        request.add(Arrays.asList("castle", "missing"), "noncons");
        billing.requestProductsInfo(request);
    }

    /** Buys through the proxy activity; the payment screen answers as the store decides. */
    private void buyOnPaymentScreen(String sku) throws Exception {
        billing.buyItem(sku);
        Intent[] proxy = new Intent[1];
        MRGSTestSupport.waitFor("proxy activity", () -> (proxy[0] = shadowOf(game).getNextStartedActivity()) != null);
        assertEquals(HuaweiBillingProxyActivity.class.getName(), proxy[0].getComponent().getClassName());
        Activity proxyActivity = Robolectric.buildActivity(HuaweiBillingProxyActivity.class, proxy[0]).setup().get();
        ShadowActivity.IntentForResult pay = shadowOf(proxyActivity).getNextStartedActivityForResult();
        assertEquals(IapClient.ACTION_PAY, pay.intent.getAction());
        shadowOf(proxyActivity).receiveResult(pay.intent, Activity.RESULT_OK, IapClient.payResult(pay.intent));
        assertTrue(proxyActivity.isFinishing());
    }

    @Test
    public void paidPurchaseIsValidatedAndConsumed() throws Exception {
        MRGSBillingEntities.MRGSBankProductsResponse products = delegate.await("products");
        assertEquals("huawei", billing.getBillingName());
        assertTrue(billing.isBillingAvailable(context));
        assertEquals(2, products.getValidItems().size());
        assertEquals(Arrays.asList("missing"), products.getInvalidItems());

        IapClient.setPaid("coins");
        billingBackend.markValid("coins");
        buyOnPaymentScreen("coins");
        MRGSBillingEntities.MRGSBankPurchaseResult result = delegate.await("success");

        assertEquals("coins", result.getProductIdentifier());
        assertTrue(result.getTransaction().getTransactionIdentifier().startsWith("HW"));
        MRGSBackend.Request check = backend.requests("BankCheckReceipt").get(backend.requests("BankCheckReceipt").size() - 1);
        assertEquals("huawei", check.post.get("billing"));
        assertEquals("coins", check.post.get("transactionIdentifier"));
        assertEquals("player-1", check.post.get("userId"));
        assertTrue(IapClient.owned().isEmpty());
    }

    @Test
    public void unpaidPurchaseIsCancelled() throws Exception {
        delegate.await("products");
        buyOnPaymentScreen("coins");
        assertEquals("coins", ((MRGSBillingEntities.MRGSBankPurchaseResult) delegate.await("cancelled")).getProductIdentifier());
        assertFalse(delegate.events.contains("success"));
    }

    @Test
    public void restoreValidatesOwnedPurchases() throws Exception {
        delegate.await("products");
        IapClient.own("castle", "chest-7");
        billingBackend.markValid("castle");

        billing.restoreTransaction();
        delegate.await("restored");

        MRGSBillingEntities.MRGSBankPurchaseResult result = delegate.await("success");
        assertEquals("castle", result.getProductIdentifier());
        assertEquals(1, IapClient.owned().size());
    }
}
