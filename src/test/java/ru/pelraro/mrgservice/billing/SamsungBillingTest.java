package ru.pelraro.mrgservice.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.samsung.android.sdk.iap.lib.helper.IapHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import games.my.mrgs.backend.BillingBackend;
import games.my.mrgs.backend.MRGSBackend;
import ru.pelraro.mrgservice.MRGSPlatform;
import ru.pelraro.mrgservice.MRGSTestSupport;
import ru.pelraro.mrgservice.MRGSUsers;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.MRGServiceParams;
import ru.pelraro.mrgservice.internal.settings.MRGSSettings;

@RunWith(RobolectricTestRunner.class)
public class SamsungBillingTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final RecordingDelegate delegate = new RecordingDelegate();
    private MRGSBackend backend;
    private BillingBackend billingBackend;
    private MRGSBilling billing;

    @Before
    public void setUp() throws Exception {
        backend = MRGSTestSupport.backend();
        MRGSTestSupport.reset();
        IapHelper.reset();
        billingBackend = new BillingBackend(backend);
        IapHelper.addProduct("coins", "Coins", "A pile of coins", 0.99, "USD", "item");
        IapHelper.addProduct("vip", "VIP", "Monthly VIP", 4.99, "USD", "subscription");
        MRGSSettings settings = MRGSSettings.getDefault();
        settings.readXmlConfig(context, MRGSTestSupport.APP_ID, MRGSTestSupport.SECRET, true);
        MRGService.service(context, MRGServiceParams.init(MRGSTestSupport.APP_ID, MRGSTestSupport.SECRET, MRGSPlatform.SAMSUNG),
                settings.getExtSdkOptions(), null);
        Robolectric.buildActivity(Activity.class).setup();
        billing = MRGSBilling.getInstance();
        billing.setDelegate(delegate);
        MRGSUsers.getInstance().setUserId("player-1");
        billing.requestProductsInfo(new MRGSBillingEntities.MRGSBankProductsRequest("coins", "cons"));
    }

    @Test
    public void paidPurchaseIsValidatedAndConsumed() throws Exception {
        MRGSBillingEntities.MRGSBankProductsResponse products = delegate.await("products");
        assertEquals("samsung", billing.getBillingName());
        assertEquals(2, products.getValidItems().size());
        assertEquals("subs", billing.getProductInfo("vip").getType());

        IapHelper.setPaid("coins");
        billingBackend.markValid("coins");
        billing.buyItem("coins", "chest-7");
        MRGSBillingEntities.MRGSBankPurchaseResult result = delegate.await("success");

        assertEquals("coins", result.getProductIdentifier());
        MRGSBackend.Request check = backend.requests("BankCheckReceipt").get(backend.requests("BankCheckReceipt").size() - 1);
        assertEquals("samsung", check.post.get("billing"));
        assertEquals(result.getTransaction().getTransactionIdentifier(), check.post.get("transactionId"));
        assertEquals("chest-7", check.post.get("developerPayload"));
        MRGSTestSupport.waitFor("consume", () -> IapHelper.owned().isEmpty());
    }

    @Test
    public void unpaidPurchaseIsCancelled() throws Exception {
        delegate.await("products");
        billing.buyItem("coins");
        MRGSBillingEntities.MRGSBankPurchaseResult result = delegate.await("cancelled");
        assertEquals("coins", result.getProductIdentifier());
        assertTrue(IapHelper.owned().isEmpty());
    }
}
