/*
 * Transparent activity that carries a StatusFix through an Intent and starts its resolution for
 * result. It hands the outcome to the HuaweiBilling instance behind the MRGSBilling wrapper. Both
 * a launch failure and a returned result end in onPurchasesUpdated followed by finish.
 */
package ru.pelraro.mrgservice.billing.internal.huawei;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.util.IapClientHelper;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.billing.BillingWrapper;
import ru.pelraro.mrgservice.billing.HuaweiBilling;
import ru.pelraro.mrgservice.billing.MRGSBilling;

public class HuaweiBillingProxyActivity extends Activity {
    private static final int RESPONSE_CODE_OK = 0;
    private static final int REQUEST_CODE_LAUNCH_ACTIVITY = 100;
    private static final String KEY_RESOLUTION = "resolution";
    private static final String TAG = HuaweiBillingProxyActivity.class.getSimpleName();
    private StatusFix resolution;

    public static void launchBilling(Context context, StatusFix resolution) {
        Intent launchIntent = new Intent(context, HuaweiBillingProxyActivity.class);

        launchIntent.putExtra(KEY_RESOLUTION, resolution);

        context.startActivity(launchIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a fresh creation starts the flow. After recreation the saved resolution is restored
        // so the purchase screen is not launched a second time.
        if (savedInstanceState == null) {
            MRGSLog.vp(TAG + " Launching Huawei Store billing flow");
            resolution = getIntent().getParcelableExtra(KEY_RESOLUTION);
            try {
                resolution.startResolutionForResult(this, REQUEST_CODE_LAUNCH_ACTIVITY);
            } catch (IntentSender.SendIntentException e) {
                MRGSLog.vp(TAG + " Got exception while trying to start a purchase flow: " + e);
                HuaweiBilling base = (HuaweiBilling) ((BillingWrapper) MRGSBilling.getInstance()).getBase();
                // A launch failure is reported as response code -1 with no result info.
                base.onPurchasesUpdated(-1, null);
                finish();
            }
        } else {
            MRGSLog.vp(TAG + " Launching Play Store billing flow from savedInstanceState");
            resolution = savedInstanceState.getParcelable(KEY_RESOLUTION);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the resolution so it survives the activity being recreated.
        outState.putParcelable(KEY_RESOLUTION, resolution);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for another request code close the activity without notifying billing.
        if (requestCode != REQUEST_CODE_LAUNCH_ACTIVITY) {
            MRGSLog.vp(TAG + " Got onActivityResult with wrong requestCode: " + requestCode + "; skipping...");
            finish();
            return;
        }
        int responseCode = IapClientHelper.parseRespCodeFromIntent(data);

        // A failed or cancelled result is only logged. It is still parsed and passed on, so the
        // listener decides from the response code.
        if (resultCode != RESULT_OK || responseCode != RESPONSE_CODE_OK) {
            MRGSLog.vp(TAG + " Activity finished with resultCode " + resultCode +
                    " and billing's responseCode: " + responseCode);
        }

        PurchaseResultInfo purchaseResultInfo =
                Iap.getIapClient(this).parsePurchaseResultInfoFromIntent(data);

        HuaweiBilling base =
                (HuaweiBilling) ((BillingWrapper) MRGSBilling.getInstance()).getBase();
        base.onPurchasesUpdated(responseCode, purchaseResultInfo);

        finish();
    }
}
