/*
 * Gets the user's country from the GEO host on a background thread and delivers it on the UI
 * thread. The first successful result is cached in a volatile field and shared by all callers.
 * Requests run under the instance lock, so concurrent calls make at most one network fetch at a
 * time. Failed attempts are retried up to three times in total.
 */
package ru.pelraro.mrgservice.gdpr.internal;

import android.text.TextUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.gdpr.internal.data.Country;
import ru.pelraro.mrgservice.internal.MRGSRestClient;
import ru.pelraro.mrgservice.internal.MRGServiceImpl;
import ru.pelraro.mrgservice.internal.utils.DeviceUtils;
import ru.pelraro.mrgservice.utils.MRGSJson;
import ru.pelraro.mrgservice.utils.MRGSThreadUtil;
import ru.pelraro.mrgservice.utils.optional.Consumer;

/**
 * Fetches the user's country from the GEO host.
 */
public class CountryFetcher {

    private static final String TAG = CountryFetcher.class.getSimpleName();
    /**
     * The single instance holds the cached country. All public calls go through it.
     */
    private static final CountryFetcher INSTANCE = new CountryFetcher();
    private static final int MAX_TRIES = 3;
    /**
     * Base delay between attempts. Attempt n sleeps n times this value, so the waits are 0, 3000
     * and 6000 ms.
     */
    private static final long RETRY_DELAY = TimeUnit.SECONDS.toMillis(3);
    /**
     * Null means not fetched yet or the last fetch failed. A null is not cached, so the next call
     * tries again.
     */
    private volatile Country country = null;

    CountryFetcher() {
        // hide constructor
    }

    /**
     * A null listener makes this a no-op, so no fetch starts.
     */
    public static void fetchCountry(Consumer<Country> listener) {
        MRGSLog.function();
        if (listener != null) {
            INSTANCE.fetchCountryInternal(listener);
        }
    }

    private void fetchCountryInternal(final Consumer<Country> listener) {
        // Fast path without the lock. The volatile read returns an already fetched country right
        // away.
        if (this.country != null) {
            notifyListener(country, listener);
            return;
        }

        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                // The null check is repeated under the lock because another background task may
                // have filled the cache while this one waited.
                synchronized (CountryFetcher.this) {
                    if (country == null) {
                        country = fetchCountry(RETRY_DELAY, 0);
                    }

                    notifyListener(country, listener);
                }
            }
        });
    }

    /**
     * Recursive retry: each failure, including a non-200 status or an exception, calls itself with
     * the next attempt index until three attempts are used. With no network, null is returned at
     * once and no retry is made.
     */
    private Country fetchCountry(long timeout, int attemptIndex) {
        if (DeviceUtils.isNetworkAvailable()) {
            try {
                // The sleep grows with the attempt index, so the first attempt starts at once.
                Thread.sleep(timeout * attemptIndex);
                MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
                MRGSRestClient client = new MRGSRestClient(service.getHost().getGEO());
                client.setConnectionTimeout(5000);
                client.setSocketTimeout(5000);
                client.Execute(MRGSRestClient.RequestMethod.GET);
                // A non-200 status is turned into an IOException, so it goes through the same
                // catch-and-retry path as network errors.
                if (client.getResponseCode() != 200) {
                    int responseCode = client.getResponseCode();
                    String errorMessage = client.getErrorMessage();
                    throw new IOException("status code: " + responseCode + " reason phrase: " + errorMessage);
                }

                return parseResponse(client.getResponse());
            } catch (Throwable throwable) {
                MRGSLog.error(TAG + " cannot fetch country cause: " + throwable.getMessage(), throwable);
                if (attemptIndex + 1 < MAX_TRIES) {
                    MRGSLog.vp(TAG + " retry fetch country.");
                    return fetchCountry(timeout, attemptIndex + 1);
                }
            }
        }
        // Reached when the network is unavailable or the last attempt failed. A null from
        // parseResponse is returned above, not here, and is not retried.
        return null;
    }

    private Country parseResponse(String response) {
        // An empty or unparseable body gives null. That result ends the fetch without a retry.
        if (TextUtils.isEmpty(response)) {
            MRGSLog.vp(TAG + " Cannot fetch country cause: The response is empty.");
            return null;
        }

        MRGSMap map = MRGSJson.mapWithString(response);
        if (map == null) {
            MRGSLog.vp(TAG + " Cannot convert response: " + response);
            return null;
        }

        Country country = Country.fromMap(map);
        MRGSLog.vp(TAG + " fetching country result: " + country.toString());
        return country;
    }

    /**
     * Callbacks always run on the UI thread, whether the country came from the cache or a new
     * fetch. The listener may receive null.
     */
    private void notifyListener(final Country country, final Consumer<Country> listener) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                MRGSLog.vp(TAG + " fetchCountry result: " + String.valueOf(country));
                listener.accept(country);
            }
        });
    }
}
