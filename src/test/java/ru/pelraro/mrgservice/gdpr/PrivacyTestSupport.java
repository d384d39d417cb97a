package ru.pelraro.mrgservice.gdpr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.time.Duration;

import games.my.mrgs.backend.MRGSBackend;
import games.my.mrgs.backend.MRGSCoppaBackend;
import ru.pelraro.mrgservice.MRGSTestSupport;

/**
 * Helpers shared by the privacy tests: the GEO answer, the dialogs' web pages and their links.
 */
public final class PrivacyTestSupport {
    private static MRGSCoppaBackend coppaBackend;

    private PrivacyTestSupport() {
    }

    /** The backend answers GEO with this country; the SDK's cached country is dropped. */
    public static MRGSBackend country(String country, String region) throws Exception {
        MRGSBackend backend = MRGSTestSupport.backend();
        backend.setCountry(country, region);
        Class<?> fetcher = Class.forName("ru.pelraro.mrgservice.gdpr.internal.CountryFetcher");
        Field instance = fetcher.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        Field cached = fetcher.getDeclaredField("country");
        cached.setAccessible(true);
        Object countryFetcher = instance.get(null);
        // after a fetch still running from the test before
        synchronized (countryFetcher) {
            cached.set(countryFetcher, null);
        }
        return backend;
    }

    public static synchronized MRGSCoppaBackend coppaBackend() throws Exception {
        if (coppaBackend == null) {
            coppaBackend = new MRGSCoppaBackend(MRGSTestSupport.backend());
        }
        return coppaBackend;
    }

    public static DialogFragment dialog(Activity activity, String tag) {
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    public static WebView webView(DialogFragment dialog) {
        View view = dialog.getView();
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            if (((ViewGroup) view).getChildAt(i) instanceof WebView) {
                return (WebView) ((ViewGroup) view).getChildAt(i);
            }
        }
        return null;
    }

    /** The page the dialog shows now. */
    public static String page(DialogFragment dialog) {
        return shadowOf(webView(dialog)).getLastLoadDataWithBaseURL().data;
    }

    /** The page navigates to this link, as a tap on it would. */
    public static void play(DialogFragment dialog, String url) {
        WebView webView = webView(dialog);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }
}
