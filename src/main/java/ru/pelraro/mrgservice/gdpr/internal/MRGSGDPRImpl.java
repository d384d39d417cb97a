/*
 * Runs the consent flow. Setters configure the look and behavior. A show call may first run the
 * COPPA flow, then uses stored state and the user's country to decide whether the agreement dialog
 * is needed, and opens it. The dialog answers through GDPRResultReceiver, which stores the
 * accepted version and advertising choice in the "mrgsgdpr" preferences, sends an accept event and
 * notifies the delegate. A stored version of -1 means nothing was ever accepted, and a higher
 * version from VersionHandler forces a new prompt. The country comes from the device locale first,
 * and from CountryFetcher when the locale is not listed.
 */
package ru.pelraro.mrgservice.gdpr.internal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.ccpa.MRGSCCPA;
import ru.pelraro.mrgservice.ccpa.internal.MRGSCCPAImpl;
import ru.pelraro.mrgservice.coppa.MRGSCOPPA;
import ru.pelraro.mrgservice.coppa.MRGSCOPPAShowResult;
import ru.pelraro.mrgservice.coppa.internal.CoppaImpl;
import ru.pelraro.mrgservice.gdpr.MRGSGDPR;
import ru.pelraro.mrgservice.gdpr.internal.data.Country;
import ru.pelraro.mrgservice.gdpr.internal.statistics.EventManager;
import ru.pelraro.mrgservice.gdpr.internal.statistics.GDPREventManager;
import ru.pelraro.mrgservice.gdpr.internal.ui.web.MRGSWebViewActivity;
import ru.pelraro.mrgservice.internal.MRGServiceImpl;
import ru.pelraro.mrgservice.utils.MRGSJson;
import ru.pelraro.mrgservice.utils.MRGSSharedPreferences;
import ru.pelraro.mrgservice.utils.MRGSStreamUtils;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.MRGSThreadUtil;
import ru.pelraro.mrgservice.utils.optional.Consumer;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSGDPRImpl extends MRGSGDPR implements MRGSGDPR.MRGSGDPRDelegate {
    private static final String LANGS_FILE = "mrgsgdpr_langs.json";
	/**
	 * Two-letter country codes that isEU treats as in scope; matching is exact and case-sensitive
	 * against either the locale country or the fetched one.
	 */
	private static final String[] countryCodes = { "BE", "FR", "DE", "IT", "LU", "NL", "DK", "GB", "GR", "PT", "ES",
			"AT", "FI", "SE", "CY", "CZ", "EE", "HU", "LV", "LT", "MT", "PL", "SK", "SI", "BG", "RO", "HR", "NO", "LI", "IS"};

	/**
	 * Bundle key under which the dialog returns the advertising choice that GDPRResultReceiver
	 * reads.
	 */
	public static final String ADVERTISING_ACCEPT_RESULT = "ADVERTISING_ACCEPT_RESULT";

	/**
	 * Activity from the last show call; the context-less save helpers write only while it is set,
	 * so a result arriving before any show call is not persisted.
	 */
	private Activity _activity;
	private MRGSGDPRDelegate _delegate;
	private int _backgroundColor = -1;
	private String language = "en";
	private boolean isExternalLinksInWebView = false;
	/**
	 * When true, a user who has never accepted is prompted only if the country is listed or cannot
	 * be determined.
	 */
	private boolean _onlyEU = true;
	private boolean _askForAdvertising = false;
	/**
	 * Loaded from preferences only by showDefaultAgreementAtActivity; once true, every later
	 * acceptance records advertising as accepted.
	 */
	private boolean _advertisingAccepted;

    private String appId;
    private String _country;
    /**
     * Set only when saveAgreedVersion finds no earlier stored version, and cleared by the
     * lifecycle module on app stop.
     */
    private boolean firstStart;

    private boolean enableAutomaticCOPPAFlow;

    /**
     * Shared with the event manager; methods that take a Context build their own handler from that
     * context instead.
     */
    private final VersionHandler versionHandler = new VersionHandler(MRGService.getAppContext());
    private final EventManager eventManager = new GDPREventManager(versionHandler);

	@Override
	public void setBackgroundColor(int red, int green, int blue) {
        // Color.rgb packs the channels with full alpha; for example (255, 0, 0) gives opaque red,
        // and the packed int is passed unchanged to the dialog builder.
        _backgroundColor = Color.rgb(red, green, blue);
	}

	@Override
    public void setDelegate(MRGSGDPR.MRGSGDPRDelegate delegate) {
		_delegate = delegate;
	}

	@Override
	public void onlyEU(boolean value) {
		_onlyEU = value;
	}

    @Override
    public void setUseWebViewForExternalLinks(boolean useWebView) {
        isExternalLinksInWebView = useWebView;
    }

	@Override
	public void withAdvertising(boolean askForAdvertising) {
        _askForAdvertising = askForAdvertising;
    }

    @Override
    public void enableAutomaticCOPPAFlow(String partnerId, String key) {
        enableAutomaticCOPPAFlow = true;
        // Only records the flag and the credentials; the COPPA flow itself runs inside
        // showAgreementAtActivity, before the agreement is shown.
        MRGSCOPPA.getInstance().setUp(partnerId, key);
    }

    @Override
    public int getAgreementTime(Context context) {
        return new VersionHandler(context).getGDPRTime();
    }

    @Override
    public int getAgreedVersion(Context context) {
		// Returns -1 both for a null context and when no version was stored, so callers treat both
		// as never accepted.
		if (context != null) {
			SharedPreferences sp =
					MRGSSharedPreferences.newInstance(context, "mrgsgdpr");
			return sp.getInt("version", -1);
		}
		return -1;
	}

	private boolean isAdvertisingAccepted(Context context) {
		if (context != null) {
			SharedPreferences sp =
					MRGSSharedPreferences.newInstance(context, "mrgsgdpr");
			return sp.getBoolean("advertising", false);
		}
		return false;
	}

	private boolean needToShowAgreementForVersion(Context context) {
        VersionHandler versionHandler = new VersionHandler(context);

		int agreedVersion = getAgreedVersion(context);
		// With configured version 1, a stored -1 gives true, so the user is prompted; a stored 1
		// gives false.
		return versionHandler.getAgreementVersion() > agreedVersion;
	}

	boolean hasUserAcceptedAgreementAtLeastOnce(Context context) {
		return getAgreedVersion(context) != -1;
	}

	private void saveAdvertisingAccepted(Context context, boolean accept) {
		SharedPreferences sp =
				MRGSSharedPreferences.newInstance(context, "mrgsgdpr");
		SharedPreferences.Editor ed = sp.edit();
		ed.putBoolean("advertising", accept);
		ed.apply();
	}

	void saveAgreedVersion(Context context, int agreementVersion) {
		SharedPreferences sp =
				MRGSSharedPreferences.newInstance(context, "mrgsgdpr");
		SharedPreferences.Editor ed = sp.edit();

		// Read before the write below so the first-ever acceptance can be detected.
		int agreedVersion = sp.getInt("version", -1);
		if (agreedVersion == -1) {
            setFirstStart(true);
		}

		// apply() makes the new value visible to later reads in this process at once and writes it
		// to disk in the background.
		ed.putInt("version", agreementVersion);
		ed.apply();
    }

    boolean isFirstStart() {
        MRGSLog.vp("GDPRVersionHandler isFirstStart: " + this.firstStart);
        return this.firstStart;
    }

    public void setFirstStart(boolean firstStart) {
        MRGSLog.vp("GDPRVersionHandler setFirstStart: " + firstStart);
        this.firstStart = firstStart;
    }

    private void saveAgreedVersion(int agreementVersion) {
        if (_activity != null) {
            saveAgreedVersion(_activity, agreementVersion);
        }
    }

	@Override
	public void showDefaultAgreementAtActivity(Activity atActivity, String appId) {
        // A null activity is reported before the app context is touched; without a delegate the
        // call just returns.
        if (atActivity == null) {
            if (_delegate != null) {
                MRGSLog.error("showDefaultAgreementAtActivity activity is null");
                _delegate.errorShowingAgreement();
            }
            return;
        }

        MRGServiceImpl.setAppContext(atActivity);

        _activity = atActivity;

        int agreedVersion = getAgreedVersion(atActivity);

        _advertisingAccepted = isAdvertisingAccepted(atActivity);

        VersionHandler versionHandler = new VersionHandler(atActivity.getApplicationContext());

		// An update means an earlier agreement exists and the configured version is newer; a
		// first-time user (-1) never counts as an update.
		boolean isUpdate = agreedVersion != -1 && versionHandler.getAgreementVersion() > agreedVersion;

        // Picks the page. When advertising is asked for, an update shows the plain update page
        // only if advertising was already accepted; for example, stored 1, configured 2 and
        // advertising not accepted gives mrgsgdpr_update_advertising.html.
        final String fileName;
        if (_askForAdvertising) {
			if (isUpdate) {
				if (_advertisingAccepted)
					fileName = "mrgsgdpr_update.html";
				else
					fileName = "mrgsgdpr_update_advertising.html";
			} else
				fileName = "mrgsgdpr_advertising.html";
		} else {
			if (isUpdate)
				fileName = "mrgsgdpr_update.html";
			else
				fileName = "mrgsgdpr.html";
		}

        showAgreementAtActivity(atActivity, appId, fileName);
    }

    @Override
    public void showAgreementAtActivity(final Activity atActivity, final String appId, final String filename) {
        MRGServiceImpl.setAppContext(atActivity);

        // All later work, including the COPPA dialog, runs on the UI thread.
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (enableAutomaticCOPPAFlow) {
                    MRGSCOPPA.getInstance().showCoppaFlowIfNeed(atActivity, new MRGSCOPPA.OnShowResultCallback() {
                        @Override
                        public void onShowResult(MRGSCOPPAShowResult result, MRGSError error) {
                            // A COPPA error cancels the agreement and is reported as an error; any
                            // result without an error goes on to the agreement.
                            if (error == null ) {
                                Log.d("MRGSGDPR", "Received COPPA result - " + result);

                                showAgreementAtActivityInternal(atActivity, appId, filename);
                            } else {
                                Log.d("MRGSGDPR", "Received COPPA error - " + error);

                                if (_delegate != null) {
                                    _delegate.errorShowingAgreement();
                                }
                            }
                        }
                    });
                } else {
                    showAgreementAtActivityInternal(atActivity, appId, filename);
                }
            }
        });
    }

    /**
     * Makes the actual decision: checks inputs, skips the dialog when the stored version is
     * current, and otherwise applies the country rule before showing it.
     */
    private void showAgreementAtActivityInternal(final Activity atActivity, final String appId, final String filename) {
        this.appId = appId;

        if (atActivity == null) {
            MRGSLog.error("showDefaultAgreementAtActivity activity is null");
            if (_delegate != null) {
                _delegate.errorShowingAgreement();
            }
            return;
        }

        _activity = atActivity;

        if (filename == null) {
            MRGSLog.error("showDefaultAgreementAtActivity filename is null");
            if (_delegate != null) {
                _delegate.errorShowingAgreement();
            }
            return;
        }

        ((MRGSCCPAImpl) MRGSCCPA.getInstance(atActivity)).fetchCountryIfNeeded();

        // Skipping reports _advertisingAccepted, which only showDefaultAgreementAtActivity loads
        // from preferences.
        if (!needToShowAgreementForVersion(atActivity)) {
            MRGSLog.vp("showAgreementAtActivity no need to show agreement");
            if (_delegate != null) {
                _delegate.userHasAcceptedGDPR(_advertisingAccepted);
            }
            return;
        }

        _country = getLocalCountry();
        // The country check applies only to users who never accepted; anyone with a stored version
        // gets the dialog whatever their country.
        if (_onlyEU && !hasUserAcceptedAgreementAtLeastOnce(atActivity)) {
            if (isEU(_country)) {
                showAgreementFromFile(atActivity, filename);
            } else {
                // Locale not listed: the fetched country decides. A fetched unlisted country
                // reports no acceptance and shows no dialog, while a failed fetch (null) shows the
                // dialog.
                CountryFetcher.fetchCountry(new Consumer<Country>() {
                    @Override
                    public void accept(Country value) {
                        if (value != null) {
                            _country = value.country;

                            if (isEU(_country)) {
                                showAgreementFromFile(atActivity, filename);
                                return;
                            }

                            if (_delegate != null) {
                                _delegate.userHasAcceptedGDPR(false);
                            }
                        } else {
                            showAgreementFromFile(atActivity, filename);
                        }
                    }
                });
            }
        } else {
            showAgreementFromFile(atActivity, filename);
        }
    }

    /**
     * Shows the dialog only for an activity that is not finishing; any Throwable while building or
     * showing it is reported to the delegate, and the open event is sent only after showGDPR
     * returns.
     */
    private void showAgreementFromFile(Activity activity, String filename) {
        if (activity != null && !activity.isFinishing()) {
            try {
                // ResultReceiver posts onReceiveResult to this handler, so the dialog's answer is
                // handled on the main thread.
                Handler handler = new Handler(Looper.getMainLooper());

                MRGSGDPRDialog.Builder builder = new MRGSGDPRDialog.Builder();
                builder.setAppId(appId);
                builder.setFileName(filename);
                builder.setWebViewColor(_backgroundColor);
                builder.setResultReceiver(new GDPRResultReceiver(handler));
                builder.setLanguage(language);
                builder.setWebViewForExternalLinks(isExternalLinksInWebView);

                MRGSGDPRDialog.showGDPR(activity, builder);

                eventManager.sendOpenAgreementEvent(appId);
            } catch (Throwable ex) {
                MRGSLog.error("showAgreementFromFile can not read input stream");
                if (_delegate != null) {
                    _delegate.errorShowingAgreement();
                }
            }
        } else {
            if (_delegate != null) {
                _delegate.errorShowingAgreement();
            }
        }
    }

	private String getLocalCountry() {
		return Locale.getDefault().getCountry();
	}

	private boolean isEU(String country) {
        MRGSLog.vp("MRGSGDPR isEU: " + country);

        TreeSet<String> countries = new TreeSet<>(Arrays.asList(countryCodes));
        // Exact, case-sensitive lookup; an empty locale country is not in the list.
        return countries.contains(country);
	}

    public void resendUnsentEvents() {
        eventManager.resendUnsentEvents();
    }

    /**
     * Reads the bundled translations asset. A missing or unreadable file, empty text or JSON that
     * does not parse all give an empty Optional instead of an exception.
     */
    static Optional<MRGSList> getGDPRTranslation(Context context) {
        try
        {
            String json = MRGSStreamUtils.streamToString(context.getAssets().open(LANGS_FILE));
            if (!MRGSStringUtils.isEmpty(json)) {
                MRGSList translations = MRGSJson.listWithString(json);
                if (translations != null) {
                    return Optional.ofNullable(translations);
                }
            }
        } catch (Exception e) {
            MRGSLog.error("Can not open gdpr file", e);
        }

        return Optional.empty();
    }

	@Override
	public void userHasAcceptedGDPR(boolean agreedWithAdvertising) {
		MRGSLog.vp("MRGSGDPR userHasAcceptedGDPR advertising: " + agreedWithAdvertising);

		userHasAcceptedGDPR(agreedWithAdvertising, true);
	}

	/**
	 * Handles acceptance from the dialog. The advertising flag is forced true if it was accepted
	 * before, both values are saved through _activity, and the accept event uses the fetched
	 * country if known, otherwise the locale country.
	 */
	private void userHasAcceptedGDPR(boolean withAdvertising, boolean accepted) {
		if (_advertisingAccepted)
			withAdvertising = true;
		saveAdvertisingAccepted(withAdvertising);

		// Stores the shared handler's version, so needToShowAgreementForVersion returns false
		// until the configured version rises.
		saveAgreedVersion(versionHandler.getAgreementVersion());

        eventManager.sendAcceptAgreementEvent(appId, accepted,
                _country == null ? getLocalCountry() : _country, withAdvertising);
		if (_delegate != null) {
			_delegate.userHasAcceptedGDPR(withAdvertising);
		} else {
			MRGSLog.vp("MRGSGDPR userHasAcceptedGDPR delegate is null");
		}
    }

	private void saveAdvertisingAccepted(boolean accept) {
		if (_activity != null) {
			saveAdvertisingAccepted(_activity, accept);
		}
	}

	@Override
    public void errorShowingAgreement() {
        MRGSLog.error("MRGSGDPR Error showing dialog");

		if (_delegate != null) {
			_delegate.errorShowingAgreement();
		} else {
			MRGSLog.vp("MRGSGDPR userHasAcceptedGDPR delegate is null");
		}
    }

    @Override
    public void checkIfUserGetsUnderGDPR(Activity atActivity, final String appId, final MRGSGDPRAsyncStatus completion) {
        MRGServiceImpl.setAppContext(atActivity);
        // Without a completion there is nothing to report to, so the method returns before any
        // country lookup.
        if (completion == null)
            return;

        ((MRGSCCPAImpl) MRGSCCPA.getInstance(atActivity)).fetchCountryIfNeeded();

        this._country = getLocalCountry();
        // Same rule as the show flow: a listed locale reports true at once; otherwise the fetched
        // country decides, and an unknown country counts as in scope (true).
        if(isEU(this._country)) {
            completion.onAsyncStatus(true);
        } else {
            CountryFetcher.fetchCountry(new Consumer<Country>() {
                @Override
                public void accept(Country value) {
                    if (value != null) {
                        _country = value.country;

						completion.onAsyncStatus(isEU(_country));
                    } else {
                        completion.onAsyncStatus(true);
                    }
                }
            });
        }
    }

    @Override
    public void shouldShowGDPR(Activity atActivity, final String appId, boolean checkAccepted, final MRGSGDPRAsyncStatus completion) {
        if (completion == null)
            return;

        MRGServiceImpl.setAppContext(atActivity);
        ((MRGSCCPAImpl) MRGSCCPA.getInstance(atActivity)).fetchCountryIfNeeded();

        // Reports false when the stored version is current, or when checkAccepted is set and a
        // first-time user is outside the listed countries; every true result also sends an
        // open-agreement event.
        if (!needToShowAgreementForVersion(atActivity)) {
            completion.onAsyncStatus(false);
        } else {
            if (checkAccepted && !hasUserAcceptedAgreementAtLeastOnce(atActivity)) {
                checkIfUserGetsUnderGDPR(atActivity, appId, new MRGSGDPRAsyncStatus() {
                    @Override
                    public void onAsyncStatus(boolean status) {
                        if (status) {
                            eventManager.sendOpenAgreementEvent(appId);
                        }

                        completion.onAsyncStatus(status);
                    }
                });
            } else {
                eventManager.sendOpenAgreementEvent(appId);

                completion.onAsyncStatus(true);
            }
        }
    }

    @Override
    public void setUserHasAcceptedAgreement(Context atContext, boolean advertising, boolean accepted, String appId) {
        // Records an acceptance made through a custom UI. Does nothing when the stored version is
        // already current, and a decline (accepted false) stores nothing and sends no event.
        this.appId = appId;

        if (_advertisingAccepted)
            advertising = true;

        if (!needToShowAgreementForVersion(atContext))
            return;

        if (accepted) {
            saveAdvertisingAccepted(atContext, advertising);
            saveAgreedVersion(atContext, versionHandler.getAgreementVersion());

            eventManager.sendAcceptAgreementEvent(appId, true,
                    _country == null ? getLocalCountry() : _country, advertising);
        }
    }

	@Override
	public List<String> getSupportedLocalizations(Context atContext) {
		return getSupportedLanguagesInternal(atContext);
    }

    /**
     * Collects the non-empty "language" fields of the translation entries in file order; gives an
     * empty list when the asset is unavailable.
     */
    static List<String> getSupportedLanguagesInternal(Context context) {
        ArrayList<String> languages = new ArrayList<>();

        Optional<MRGSList> json = getGDPRTranslation(context);
        if (json.isPresent()) {
            for (Object element : json.get()) {
                MRGSMap item = (MRGSMap) element;
                String lang = item.get("language", "");
                if (!MRGSStringUtils.isEmpty(lang)) {
                    languages.add(lang);
                }
            }
        }
        return languages;
    }

    @Override
    public void setLocalizationLanguage(String language) {
        this.language = language;
    }

    @Override
    public boolean shouldShowCCPAButton(Activity atActivity) {
		MRGSCCPA ccpa = MRGSCCPA.getInstance(atActivity);
		// Shows the button when the stored preference equals 1 or the user is under CCPA.
		return ccpa.getCCPAUserPreference() == 1 || ccpa.isUnderCCPA();
    }

	@Override
	public int getCurrentCCPAUserPreference(Activity atActivity) {
		MRGSCCPA ccpa = MRGSCCPA.getInstance(atActivity);
		return ccpa.getCCPAUserPreference();
	}

    @Override
    public void setUserChangedCCPAPreferences(Activity atActivity, int ccpaPreference) {
        MRGSCCPA ccpa = MRGSCCPA.getInstance(atActivity);
        ccpa.setCCPAUserPreference(ccpaPreference);
    }

    @Override
    public void openLinkInWebView(Context context, String url, String title) {
        MRGSWebViewActivity.start(context, title, url);
    }

    @Override
    public void resetModule(Context context) {
        MRGSCCPA mrgsccpa = MRGSCCPA.getInstance();
        if (mrgsccpa instanceof MRGSCCPAImpl) {
            ((MRGSCCPAImpl) mrgsccpa).reset();
        }

        MRGSCOPPA mrgscoppa = MRGSCOPPA.getInstance();
        if (mrgscoppa instanceof CoppaImpl) {
            ((CoppaImpl) mrgscoppa).reset();
        }

        reset(context);
    }

    private void reset(Context atContext) {
        if (atContext != null) {
            SharedPreferences.Editor ed = MRGSSharedPreferences.newInstance(atContext, "mrgsgdpr").edit();
            ed.clear();
            ed.apply();
        }
    }

    /**
     * Gets the dialog result on the main-looper handler. RESULT_OK counts as acceptance, with the
     * advertising flag read from the bundle (false if absent); any other code is reported as a
     * display error.
     */
    private final class GDPRResultReceiver extends ResultReceiver {
        public GDPRResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == Activity.RESULT_OK) {
                boolean agreedWithAdvertising = false;
                if (resultData != null) {
                    agreedWithAdvertising = resultData.getBoolean(ADVERTISING_ACCEPT_RESULT, false);
                }

                userHasAcceptedGDPR(agreedWithAdvertising);
            } else {
                errorShowingAgreement();
            }
        }
    }
}
