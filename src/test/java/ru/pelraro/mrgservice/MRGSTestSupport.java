package ru.pelraro.mrgservice;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import games.my.mrgs.backend.MRGSBackend;
import ru.pelraro.mrgservice.internal.MRGSHostImpl;

/**
 * Starts the backend stand-in once per test JVM and gives each test fresh MRGService singletons.
 */
public final class MRGSTestSupport {
    public static final String APP_ID = "test-app";
    public static final String SECRET = "test-secret";

    private static final String[] SINGLETONS = {
            "ru.pelraro.mrgservice.MRGService",
            "ru.pelraro.mrgservice.MRGSUsers",
            "ru.pelraro.mrgservice.MRGSDevice",
            "ru.pelraro.mrgservice.MRGSServerData",
            "ru.pelraro.mrgservice.MRGSApplication",
            "ru.pelraro.mrgservice.MRGSMyTracker",
            "ru.pelraro.mrgservice.metrics.MetricsCenter",
            "ru.pelraro.mrgservice.tracker.Tracker",
            "ru.pelraro.mrgservice.internal.config.MRGSRemoteConfig",
            "ru.pelraro.mrgservice.internal.identifier.OpenUDID",
            "ru.pelraro.mrgservice.internal.identifier.AdvertisingIdClientWrapper",
            "ru.pelraro.mrgservice.internal.identifier.VendorIdClientWrapper",
            "ru.pelraro.mrgservice.internal.identifier.advertising.GoogleAdvertisingIdClient",
            "ru.pelraro.mrgservice.internal.identifier.vendor.GoogleVendorIdClient",
            "ru.pelraro.mrgservice.internal.integration.MRGSIntegrationCheck",
            "ru.pelraro.mrgservice.analytics.MRGSAnalytics",
            "com.appsflyer.AppsFlyerLib",
            "com.appsflyer.AppsFlyerProperties",
            "ru.pelraro.mrgservice.gdpr.MRGSGDPR",
            "ru.pelraro.mrgservice.gdpr.internal.AgreementCenter",
            "ru.pelraro.mrgservice.ccpa.MRGSCCPA",
            "ru.pelraro.mrgservice.coppa.MRGSCOPPA",
            "ru.pelraro.mrgservice.billing.MRGSBilling",
            "ru.pelraro.mrgservice.billing.MRGSMyGamesBilling",
            "ru.pelraro.mrgservice.authentication.facebook.MRGSFacebook",
            "ru.pelraro.mrgservice.authentication.vk.MRGSVK",
            "ru.pelraro.mrgservice.authentication.googlegames.MRGSGoogleGames",
            "ru.pelraro.mrgservice.authentication.amazon.MRGSAmazon",
            "ru.pelraro.mrgservice.authentication.mygames.MRGSMyGames",
    };

    private static MRGSBackend backend;

    private MRGSTestSupport() {
    }

    /** The backend stand-in, started on the first call; MRGService is pointed at it. */
    public static synchronized MRGSBackend backend() throws Exception {
        if (backend == null) {
            backend = new MRGSBackend(APP_ID, SECRET).start();
            System.setProperty(MRGSHostImpl.HOST_PROPERTY, backend.url());
        }
        return backend;
    }

    /** Drops the SDK's singletons so that the next test starts the SDK as a new process would. */
    public static void reset() throws Exception {
        for (String name : SINGLETONS) {
            Field field = Class.forName(name).getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // a new process is in the foreground: the transfer threads of the last test stay, their pause doesn't
        for (String name : new String[]{"ru.pelraro.mrgservice.internal.MRGSTransferManager", "ru.pelraro.mrgservice.internal.TransferManager"}) {
            Method onResume = Class.forName(name).getDeclaredMethod("onResume");
            onResume.setAccessible(true);
            onResume.invoke(null);
        }
    }

    /** Runs the main looper until the condition holds, or fails after 45 s. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 45000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what + "\nrequests: " + (backend != null ? backend.requests() : null));
    }
}
