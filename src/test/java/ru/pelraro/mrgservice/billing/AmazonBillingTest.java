package ru.pelraro.mrgservice.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductType;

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
import ru.pelraro.mrgservice.MRGSExternalSDKParams;
import ru.pelraro.mrgservice.MRGSPlatform;
import ru.pelraro.mrgservice.MRGSTestSupport;
import ru.pelraro.mrgservice.MRGSUsers;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.MRGServiceParams;

@RunWith(RobolectricTestRunner.class)
public class AmazonBillingTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final RecordingDelegate delegate = new RecordingDelegate();
    private MRGSBackend backend;
    private BillingBackend billingBackend;
    private MRGSBilling billing;
    private int requestsBefore;

    @Before
    public void setUp() throws Exception {
        backend = MRGSTestSupport.backend();
        MRGSTestSupport.reset();
        backend.recover();
        PurchasingService.reset();
        billingBackend = new BillingBackend(backend);
        requestsBefore = backend.requests().size();
        PurchasingService.addProduct("coins", ProductType.CONSUMABLE, "Coins", "A pile of coins", "$0.99");
        PurchasingService.addProduct("castle", ProductType.ENTITLED, "Castle", "A castle", "$9.99");
        MRGService.service(context, MRGServiceParams.init(MRGSTestSupport.APP_ID, MRGSTestSupport.SECRET, MRGSPlatform.AMAZON),
                MRGSExternalSDKParams.newInstance(), null);
        Robolectric.buildActivity(Activity.class).setup();
        billing = MRGSBilling.getInstance();
        billing.setDelegate(delegate);
        MRGSUsers.getInstance().setUserId("player-1");

        MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest("coins", "cons");
        request.add(Arrays.asList("castle", "missing"), "noncons");
        billing.requestProductsInfo(request);
    }

    private List<MRGSBackend.Request> checks() {
        List<MRGSBackend.Request> all = backend.requests();
        return all.subList(requestsBefore, all.size()).stream().filter(r -> "BankCheckReceipt".equals(r.action)).collect(Collectors.toList());
    }

    @Test
    public void paidPurchaseIsValidatedAndFulfilled() throws Exception {
        MRGSBillingEntities.MRGSBankProductsResponse products = delegate.await("products");
        assertEquals("amazon", billing.getBillingName());
        assertEquals(2, products.getValidItems().size());
        assertEquals(Arrays.asList("missing"), products.getInvalidItems());
        assertEquals("noncons", billing.getProductInfo("castle").getType());

        PurchasingService.setPaid("coins");
        billingBackend.markValid("coins");
        billing.buyItem("coins");
        MRGSBillingEntities.MRGSBankPurchaseResult result = delegate.await("success");

        assertEquals("coins", result.getProductIdentifier());
        MRGSBackend.Request check = checks().get(0);
        assertEquals("amazon", check.post.get("billing"));
        assertEquals(result.getTransaction().getTransactionIdentifier(), check.post.get("transactionId"));
        assertEquals("player-1", check.post.get("userId"));
        assertTrue(check.post.get("transactionUser").startsWith("amzn1.account."));
        assertTrue(PurchasingService.receipts().isEmpty());
    }

    @Test
    public void unpaidPurchaseFails() throws Exception {
        delegate.await("products");
        billing.buyItem("coins");
        MRGSBillingEntities.MRGSBankPurchaseResult result = delegate.await("failed");
        assertEquals("coins", result.getProductIdentifier());
        assertEquals("[Billing] Failed", result.getError().getErrorText());
        assertTrue(checks().isEmpty());
    }

    @Test
    public void restoreValidatesAReceiptWhoseCheckDidNotGetThrough() throws Exception {
        delegate.await("products");
        backend.failWith("BankCheckReceipt", 500);
        PurchasingService.setPaid("coins");
        billing.buyItem("coins");
        assertEquals(MRGSBillingError.ValidationIsPending_ServerUnreachable, ((MRGSBillingEntities.MRGSBankPurchaseResult) delegate.await("failed")).getError().getErrorCode());
        assertFalse(PurchasingService.receipts().isEmpty());

        backend.recover();
        billingBackend.markValid("coins");
        billing.restoreTransaction();
        delegate.await("restored");

        assertTrue(delegate.events.contains("success"));
        assertTrue(PurchasingService.receipts().isEmpty());
    }
}
