package ru.pelraro.mrgservice.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import games.my.mrgs.backend.BillingBackend;
import games.my.mrgs.backend.MRGSBackend;
import ru.pelraro.mrgservice.MRGSExternalSDKParams;
import ru.pelraro.mrgservice.MRGSPlatform;
import ru.pelraro.mrgservice.MRGSTestSupport;
import ru.pelraro.mrgservice.MRGSUsers;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.MRGServiceParams;

@RunWith(RobolectricTestRunner.class)
public class FacebookCloudBillingTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final RecordingDelegate delegate = new RecordingDelegate();
    private MRGSBackend backend;
    private BillingBackend billingBackend;
    private MRGSBilling billing;

    @Before
    public void setUp() throws Exception {
        backend = MRGSTestSupport.backend();
        MRGSTestSupport.reset();
        InAppPurchaseLibrary.reset();
        billingBackend = new BillingBackend(backend);
        InAppPurchaseLibrary.addProduct("coins", "Coins", "A pile of coins", "0.99", "USD");
        InAppPurchaseLibrary.addProduct("castle", "Castle", "A castle", "9.99", "USD");
        InAppPurchaseLibrary.addProduct("unlisted", "Unlisted", "Not asked for", "1.99", "USD");
        MRGService.service(context, MRGServiceParams.init(MRGSTestSupport.APP_ID, MRGSTestSupport.SECRET, MRGSPlatform.FACEBOOK_CLOUD),
                MRGSExternalSDKParams.newInstance(), null);
        Robolectric.buildActivity(Activity.class).setup();
        billing = MRGSBilling.getInstance();
        billing.setDelegate(delegate);
        MRGSUsers.getInstance().setUserId("player-1");

        MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest("coins", "cons");
        request.add(Arrays.asList("castle", "missing"), "noncons");
        billing.requestProductsInfo(request);
    }

    @Test
    public void paidPurchaseIsValidatedAndConsumed() throws Exception {
        MRGSBillingEntities.MRGSBankProductsResponse products = delegate.await("products");
        assertEquals("facebook-cloud", billing.getBillingName());
        assertEquals(2, products.getValidItems().size());
        assertEquals(Arrays.asList("missing"), products.getInvalidItems());

        InAppPurchaseLibrary.setPaid("coins");
        billingBackend.markValid("coins");
        billing.buyItem("coins", "chest-7");
        MRGSBillingEntities.MRGSBankPurchaseResult result = delegate.await("success");

        assertEquals("chest-7", result.getDeveloperPayload());
        MRGSBackend.Request check = backend.requests("BankCheckReceipt").get(backend.requests("BankCheckReceipt").size() - 1);
        assertEquals("facebook-cloud", check.post.get("billing"));
        assertEquals(result.getTransaction().getTransactionIdentifier(), check.post.get("transactionId"));
        assertEquals("player-1", check.post.get("userId"));
        assertTrue(InAppPurchaseLibrary.purchases().get(0).getBoolean("isConsumed"));
    }

    @Test
    public void unpaidOrRefusedPurchasesDoNotSucceed() throws Exception {
        delegate.await("products");
        billing.buyItem("coins");
        assertEquals(MRGSBillingError.FACEBOOK_CLOUD_DOMAIN, ((MRGSBillingEntities.MRGSBankPurchaseResult) delegate.await("failed")).getError().getDomain());

        InAppPurchaseLibrary.setPaid("coins");
        billing.buyItem("coins");
        assertEquals(MRGSBillingError.ValidationFailed_PurchaseIsInvalid, ((MRGSBillingEntities.MRGSBankPurchaseResult) delegate.await("failed")).getError().getErrorCode());
        assertFalse(delegate.events.contains("success"));
        assertFalse(InAppPurchaseLibrary.purchases().get(0).getBoolean("isConsumed"));
    }

    @Test
    public void restoreValidatesOwnedPurchases() throws Exception {
        delegate.await("products");
        InAppPurchaseLibrary.setPaid("castle");
        billing.buyItem("castle");
        delegate.await("failed");

        billingBackend.markValid("castle");
        billing.restoreTransaction();
        delegate.await("restored");

        assertEquals("castle", ((MRGSBillingEntities.MRGSBankPurchaseResult) delegate.await("success")).getProductIdentifier());
    }
}
