package ru.pelraro.mrgservice.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.mrgservice.MRGSTestSupport;

@RunWith(RobolectricTestRunner.class)
public class BillingStubTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        MRGSTestSupport.reset();
    }

    @Test
    public void beforeStartCallsReportErrors() throws Exception {
        RecordingDelegate delegate = new RecordingDelegate();
        MRGSBilling billing = MRGSBilling.getInstance();
        billing.setDelegate(delegate);

        billing.requestProductsInfo(new MRGSBillingEntities.MRGSBankProductsRequest("coins", "cons"));
        billing.buyItem("coins", "chest-7");

        MRGSBillingEntities.MRGSBankProductsResponse products = delegate.await("productsError");
        assertEquals("billing wasn't initialized", products.getError().getErrorText());
        MRGSBillingEntities.MRGSBankPurchaseResult purchase = delegate.await("failed");
        assertEquals("coins", purchase.getProductIdentifier());
        assertEquals("chest-7", purchase.getDeveloperPayload());
        assertEquals(MRGSBilling.BILLING_UNKNOWN, billing.getBillingName());
        assertFalse(billing.isBillingAvailable(context));
        assertNull(billing.getProductInfo("coins"));
        assertFalse(MRGSBilling.isInstantiated());
    }
}
