package ru.pelraro.mrgservice.authentication.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static ru.pelraro.mrgservice.MRGSTestSupport.waitFor;
import static ru.pelraro.mrgservice.authentication.AuthTestSupport.await;

import android.content.Context;

import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSTestSupport;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.AuthTestSupport;
import ru.pelraro.mrgservice.authentication.AuthTestSupport.Answer;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationError;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.internal.AuthInfoStorage;
import ru.pelraro.mrgservice.internal.MRGSDefine;

@RunWith(RobolectricTestRunner.class)
public class AmazonTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private MRGSAmazon amazon;

    @Before
    public void setUp() throws Exception {
        MRGSTestSupport.backend();
        AuthorizationManager.setAccount("amzn1.account.A1", "Ann Smith", "94107");
        start();
    }

    private void start() throws Exception {
        MRGSTestSupport.reset();
        MRGService.service(context, MRGSTestSupport.APP_ID, MRGSTestSupport.SECRET, null);
        AuthTestSupport.startGame();
        amazon = MRGSAmazon.getInstance();
    }

    @Test
    public void logsInAndLogsOut() throws Exception {
        MRGSCredentials credentials = await("login", a -> amazon.login(AuthTestSupport.login(a)));

        assertEquals("amzn1.account.A1", credentials.getUser().getUserId());
        assertEquals("Ann Smith", credentials.getUser().getFullName());
        assertEquals("94107", credentials.getUser().getLocation());
        assertTrue(amazon.isLoggedIn());
        assertEquals(credentials.getAuthInfo().accessToken(), AuthTestSupport.token(amazon));

        amazon.logout();

        waitFor("logout", () -> !amazon.isLoggedIn());
        start();
        assertFalse(amazon.isLoggedIn());
    }

    @Test
    public void nearlyExpiredTokenIsRefreshed() throws Exception {
        await("login", (Answer<MRGSCredentials> a) -> amazon.login(AuthTestSupport.login(a)));
        AuthInfoStorage.createAmazonStorage(MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS))
                .save(new MRGSAuthInfo(MRGSAuthenticationNetwork.AMAZON, "Atza|old", "", MRGS.timeUnix() + 60));

        start();

        String refreshed = AuthTestSupport.token(amazon);
        assertNotEquals("Atza|old", refreshed);
        assertTrue(refreshed.startsWith("Atza|"));
    }

    @Test
    public void cancelledAuthorizationEndsInOnError() throws Exception {
        AuthorizationManager.setAccount(null, null, null);

        Answer<MRGSCredentials> answer = AuthTestSupport.call("login", a -> amazon.login(AuthTestSupport.login(a)));

        assertEquals(MRGSAuthenticationError.CANCELED.code, answer.error.get().getErrorCode());
        assertFalse(amazon.isLoggedIn());
    }
}
