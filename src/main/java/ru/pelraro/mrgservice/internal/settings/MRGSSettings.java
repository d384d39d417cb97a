package ru.pelraro.mrgservice.internal.settings;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSExternalSDKParams;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGServiceParams;
import ru.pelraro.mrgservice.internal.MRGSDefine;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

/**
 * Holds the service and external SDK parameters, filled from the MRGService.xml asset or restored
 * from shared preferences. DEFAULT is the one shared instance.
 */
public final class MRGSSettings {

    private static final MRGSSettings DEFAULT = new MRGSSettings();

    private static final String CONFIG_FILE_NAME = "MRGService.xml";
    private static final String CONFIG_TAG_ROOT = "MRGService";

    private static final String SERVICE_PREF_NAME = "MRGService";
    private static final String SERVICE_PARAMS_KEY = "service_params";

    private static final String TAG = MRGSSettings.class.getSimpleName();

    /**
     * Volatile so the unlocked null check in latestOptions sees a fully assigned reference written
     * by another thread.
     */
    private volatile MRGServiceParams serviceParams;
    private MRGSExternalSDKParams externalSDKParams;

    /**
     * Default constructor
     */
    MRGSSettings() {}

    /**
     * Returns default settings instance
     */
    public static MRGSSettings getDefault() {
        return DEFAULT;
    }

    /**
     * Check the existence of the MRGService.xml in the assets folder
     *
     * @param context context to get the assets folder
     * @return true if the MRGService.xml file exists, false otherwise
     */
    public boolean isXmlConfigExist(Context context) {
        try {
            String[] assets = context.getAssets().list("");
            // Only the root of the assets folder is listed, so a config placed in a subfolder is
            // reported as missing. Any failure also gives false.
            return Arrays.asList(assets).contains(CONFIG_FILE_NAME);
        } catch (IOException e) {
            MRGSLog.d(TAG + " couldn't check the " + CONFIG_FILE_NAME + " - " + e.getMessage());
        } catch (Throwable throwable) {
            MRGSLog.error(TAG + " " + CONFIG_FILE_NAME + " other error - " + throwable.getMessage());
        }
        return false;
    }

    /**
     * Reads the MRGService.xml file and fills the service and ext sdk parameters
     *
     * @param context context to read the MRGService.xml file
     * @return true if MRGService.xml was read successfully, false otherwise
     */
    public boolean readXmlConfig(Context context, String appId, String appSecret, boolean isPlatformRequired) {
        try {
            // The stream is closed in parse's finally block, on success and on a parse error
            // alike.
            InputStream is = context.getAssets().open(CONFIG_FILE_NAME);
            if (parse(is, appId, appSecret, isPlatformRequired)) {
                return true;
            }
        }  catch (IOException e) {
            MRGSLog.d(TAG + " couldn't check the " + CONFIG_FILE_NAME + " - " + e.getMessage());
        } catch (Throwable throwable) {
            MRGSLog.error(TAG + " " + CONFIG_FILE_NAME + " other error - " + throwable.getMessage());
        }
        return false;
    }

    /**
     * Returns service parameters, which were read from the xml config
     */
    public MRGServiceParams getOptions() {
        return serviceParams;
    }

    /**
     * Returns latest service parameters, which were read from the xml config or shared preferences.
     *
     * @param context context to get from the latest service parameters from shared preferences
     *
     * @return latest service parameters or null if there are no them in shared preferences, as well in xml config
     */
    public MRGServiceParams latestOptions(Context context) {
        // Double-checked: shared preferences are read at most once while a value exists. If
        // nothing is stored, the field stays null and every later call reads preferences again.
        if (serviceParams == null) {
            synchronized (this) {
                if (serviceParams == null) {
                    serviceParams = readLatestOptions(context);
                }
                return serviceParams;
            }
        }
        return serviceParams;
    }

    /**
     * Sets specified service parameters to serviceParams field
     *
     * @param options params to be set as a service parameters
     */
    public void setOptions(MRGServiceParams options) {
        this.serviceParams = options;
    }

    /**
     * Returns ExtSdk parameters, which were read from the xml config
     *
     * @return params which were read from the xml
     */
    public MRGSExternalSDKParams getExtSdkOptions() {
        return externalSDKParams;
    }

    /**
     * Sets specified params to externalSDKParams field
     *
     * @param extSdkParams params to be set as an ext sdk params
     */
    public void setExtSdkOptions(MRGSExternalSDKParams extSdkParams) {
        this.externalSDKParams = extSdkParams;
    }

    /*
     * Parses the specific xml config
     *
     * @param is config file as an input stream
     *
     * @return true if the xml parsed successfully, false otherwise
     */
    private boolean parse(InputStream is, String appId, String appSecret, boolean isPlatformRequired) throws XmlPullParserException, IOException {
        XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
        xmlFactoryObject.setNamespaceAware(true);
        XmlPullParser parser = xmlFactoryObject.newPullParser();
        parser.setInput(new InputStreamReader(is));
        try {
            // Order matters: the first nextTag reaches the root, which must be MRGService. The
            // second reaches its first child, which must be Options. After Options ends, nextTag
            // moves on to the external SDK section, so the two sections cannot be swapped.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, CONFIG_TAG_ROOT);
            parser.nextTag();

            // Assigned before the external SDK section is parsed, so a failure there returns false
            // with serviceParams already replaced.
            serviceParams = OptionsXmlDeserializer.newInstance(appId, appSecret, isPlatformRequired).deserialize(parser);
            parser.nextTag();

            externalSDKParams = ExternalSDKDeserializer.newInstance().deserialize(parser);
        } catch (Exception e) {
            MRGSLog.error(e);
            return false;
        } finally {
            is.close();
        }
        return true;
    }

    /*
     * Reads service parameters from shared preferences.
     *
     * @param context context to get parameters from shared preferences.
     *
     * @return service parameters as a MRGServiceParams instance
     */
    private MRGServiceParams readLatestOptions(Context context) {
        String latestOptionsStr = context.getSharedPreferences(SERVICE_PREF_NAME, Context.MODE_PRIVATE)
                .getString(SERVICE_PARAMS_KEY, null);
        // A missing or empty stored value means nothing was saved yet, so the result is null.
        if (MRGSStringUtils.isEmpty(latestOptionsStr)) {
            return null;
        }

        // decrypt
        byte[] decrypted = MRGS.decode(Base64.decode(latestOptionsStr, Base64.DEFAULT),
                MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS).getBytes());
        // The stored value is Base64 of MRGS.encode output under the same key saveSettings uses.
        // If it does not decode to valid JSON, the result is null rather than an exception.
        try {
            JSONObject json = new JSONObject(new String(decrypted));
            return MRGServiceParams.from(json);
        } catch (JSONException e) {
            MRGSLog.d("MRGService#readLatestOptions: " + e);
        }
        return null;
    }

    /**
     * Saves current service parameters to shared preferences. Can be restored later if needed.
     *
     * @param context context to save service parameters to shared preferences
     */
    public void saveSettings(Context context) {
        // With no params nothing is written, so a previously stored value is kept. apply() writes
        // in the background.
        if (serviceParams != null) {
            try {
                // Must be the same key readLatestOptions decodes with, or stored settings can no
                // longer be read back.
                String enc = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);
                String encrypted = Base64.encodeToString(
                        MRGS.encode(serviceParams.toJson().toString().getBytes(), enc.getBytes()),
                        Base64.DEFAULT);
                context.getSharedPreferences(SERVICE_PREF_NAME, Context.MODE_PRIVATE)
                        .edit().putString(SERVICE_PARAMS_KEY, encrypted).apply();
            } catch (JSONException exception) {
                MRGSLog.d("MRGService#saveSettings: " + exception);
            }
        }
    }
}
