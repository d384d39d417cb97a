package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.mrgservice.internal.settings.MRGSSettings;

@RunWith(RobolectricTestRunner.class)
public class MRGServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        MRGSTestSupport.backend();
        MRGSTestSupport.reset();
    }

    @Test
    public void startsFromAssetsXml() {
        MRGService.service(context, MRGSTestSupport.APP_ID, MRGSTestSupport.SECRET, null);

        assertTrue(MRGService.getInstance().isInitialized());
        assertTrue(MRGService.getInstance().isDebuggable());
        assertTrue(MRGService.getInstance().isCrashReportEnabled());
        assertFalse(MRGService.getInstance().isTestDevice());
        assertEquals(MRGSTestSupport.APP_ID, MRGSApplication.getInstance().getAppId());
        assertEquals("tracker-app-id", MRGSSettings.getDefault().getExtSdkOptions().myTrackerParams.getAppId());
    }

    @Test
    public void startsFromParams() {
        MRGServiceParams params = MRGServiceParams.init(MRGSTestSupport.APP_ID, MRGSTestSupport.SECRET, MRGSPlatform.ANDROID);
        params.setTestDevice(true);

        MRGService.service(context, params, MRGSExternalSDKParams.newInstance(), null);

        assertTrue(MRGService.getInstance().isInitialized());
        assertTrue(MRGService.getInstance().isTestDevice());
        assertFalse(MRGService.getInstance().isDebuggable());
        assertEquals(MRGSTestSupport.SECRET, MRGSApplication.getInstance().getAppSecret());
    }

    @Test
    public void refusesEmptyAppId() {
        try {
            MRGService.service(context, "", MRGSTestSupport.SECRET, null);
            fail("an empty appId was accepted");
        } catch (IllegalArgumentException e) {
            assertEquals("MRGS appId cannot be null or empty", e.getMessage());
        }
        assertFalse(MRGService.getInstance().isInitialized());
    }
}
