package ru.pelraro.mrgservice.coppa;

import android.app.Activity;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.coppa.internal.CoppaImpl;

/**
 * COPPA: asks the user's age and, for a child, the consent of a parent by email.
 */
public abstract class MRGSCOPPA {
    protected static final String TAG = MRGSCOPPA.class.getSimpleName();

    private static volatile MRGSCOPPA instance;

    public static MRGSCOPPA getInstance() {
        MRGSCOPPA localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSCOPPA.class) {
                localInstance = instance;
                if (localInstance == null) {
                    localInstance = new CoppaImpl();
                    instance = localInstance;
                }
            }
        }

        return localInstance;
    }

    public abstract void setUp(String appId, String appSecret);

    public abstract void setOnShowResultListener(OnShowResultListener listener);

    public abstract MRGSCOPPAParameters getParameters();

    public abstract void showCoppaFlowIfNeed(Activity activity);

    public abstract void showCoppaFlowIfNeed(Activity activity, OnShowResultCallback callback);

    public interface OnShowResultListener {
        void onShowFinished(MRGSCOPPAShowResult result);

        void onShowFailed(MRGSError error);
    }

    public interface OnShowResultCallback {
        void onShowResult(MRGSCOPPAShowResult result, MRGSError error);
    }
}
