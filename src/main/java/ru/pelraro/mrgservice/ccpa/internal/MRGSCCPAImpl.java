/*
 * Keeps the stored CCPA state and pushes the user's data-sharing choice to the detected ad and
 * analytics SDKs through PrivacyMediator. setCCPAUserPreference, reset and the constructor all end
 * in updateMediator. updateMediator compares the stored preference with a stored "disabled" flag
 * to decide whether to block sharing, re-allow it, or do nothing. fetchCountryIfNeeded asks
 * CountryFetcher for the country and region, and onCountryChanged marks the user as under CCPA
 * only for US with region CA.
 */
package ru.pelraro.mrgservice.ccpa.internal;

import android.app.Activity;
import android.util.Log;

import ru.pelraro.mrgservice.ccpa.MRGSCCPA;
import ru.pelraro.mrgservice.ccpa.internal.privacy.PrivacyMediator;
import ru.pelraro.mrgservice.gdpr.internal.CountryFetcher;
import ru.pelraro.mrgservice.gdpr.internal.data.Country;
import ru.pelraro.mrgservice.utils.optional.Consumer;

@SuppressWarnings({"SameParameterValue", "FieldCanBeLocal"})
public class MRGSCCPAImpl extends MRGSCCPA {
    private static final String CCPA_REQUIRED_COUNTRY = "US";
    private static final String CCPA_REQUIRED_REGION = "CA";

    private final PrivacyMediator mediator;
    private final MRGSCCPAState state;

    public MRGSCCPAImpl(Activity activity) {
        this.state = new MRGSCCPAState(activity);
        mediator = new PrivacyMediator(activity);
        // Runs during construction, so a stored preference of 1 is applied to the SDKs again on
        // every start.
        updateMediator();
    }

    private void updateMediator() {
        // With preference 1, preventShareData is called on every run. allowShareData runs only
        // when the flag shows sharing was disabled before, so a user who never opted out causes no
        // SDK calls.
        if (getCCPAUserPreference() == 1) {
            Log.v("MRGSGDPR", "Disabling all external SDKs CCPA settings");
            state.setDisabledExternalSDKs(true);
            mediator.preventShareData();
        } else if (state.hasDisabledExternalSDKs()) {
            Log.v("MRGSGDPR", "Enabling all external SDKs CCPA settings");
            state.setDisabledExternalSDKs(false);
            mediator.allowShareData();
        }
    }

    @Override
    public boolean isUnderCCPA() {
        return state.isUnderCCPA();
    }

    @Override
    public int getCCPAUserPreference() {
        return state.getCCPAPreference();
    }

    /**
     * Preference values:
     * 0 - user data sharing/selling allowed
     * 1 - user data sharing/selling not allowed
     */
    @Override
    public void setCCPAUserPreference(int preference) {
        state.setCCPAPreference(preference);
        updateMediator();
    }

    // Fetches only while the user is not yet under CCPA. Once the flag is true, it stays true
    // until reset clears it.
    public void fetchCountryIfNeeded() {
        if (!isUnderCCPA()) {
            CountryFetcher.fetchCountry(new Consumer<Country>() {
                @Override
                public void accept(Country country) {
                    MRGSCCPAImpl.this.onCountryChanged(country);
                }
            });
        } else {
            Log.v("MRGSGDPR", "Skip fetch a country cause: User already under CCPA");
        }
    }

    public void onCountryChanged(Country country) {
        // A null country leaves the stored flag unchanged.
        if (country != null) {
            Log.v("MRGSGDPR", String.format("Received country and region info for CCPA - country: %s, region: %s", country.country, country.region));
            state.setUnderCCPA(isCalifornia(country));
        }
    }

    // Both checks ignore case, so "us" and "ca" also match. A null country or region gives false,
    // because the constant is the receiver of equalsIgnoreCase.
    private boolean isCalifornia(Country country) {
        return CCPA_REQUIRED_COUNTRY.equalsIgnoreCase(country.country) && CCPA_REQUIRED_REGION.equalsIgnoreCase(country.region);
    }

    public void reset() {
        // The flag is read before clear and written back afterwards so updateMediator can still
        // see that sharing was disabled. Example: preference 1 before reset; the cleared
        // preference reads 0 and the restored flag is true, so allowShareData runs and the flag is
        // reset to false.
        boolean disabledExternalSDKs = state.hasDisabledExternalSDKs();
        state.clear();
        state.setDisabledExternalSDKs(disabledExternalSDKs);
        updateMediator();
    }
}
