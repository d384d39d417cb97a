package ru.pelraro.mrgservice.authentication.mygames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.mrgservice.MRGSTestSupport.waitFor;
import static ru.pelraro.mrgservice.authentication.AuthTestSupport.await;
import static ru.pelraro.mrgservice.authentication.AuthTestSupport.call;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.Map;

import games.my.mrgs.backend.MRGSBackend;
import games.my.mrgs.backend.MyGamesAuth;
import ru.pelraro.mrgservice.MRGSTestSupport;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.AuthTestSupport;
import ru.pelraro.mrgservice.authentication.AuthTestSupport.Answer;
import ru.pelraro.mrgservice.authentication.MRGSAccessToken;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSUser;
import ru.pelraro.mrgservice.authentication.mygames.internal.ui.CustomTabMainActivity;
import ru.pelraro.mrgservice.internal.MRGSReflection;
import ru.pelraro.mrgservice.internal.functions.Provider;

@RunWith(RobolectricTestRunner.class)
public class MyGamesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private MRGSBackend backend;
    private MyGamesAuth auth;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        backend = MRGSTestSupport.backend();
        auth = new MyGamesAuth(backend);
        auth.addUser(new JSONObject().put("user_id", 777).put("gender", "m").put("profile_fields",
                new JSONObject().put("nickname", "neo").put("first_name", "Tom").put("last_name", "Anderson").put("birthday", "1971-09-13")));
    }

    private MRGSMyGames start() throws Exception {
        MRGSTestSupport.reset();
        MRGService.service(context, MRGSTestSupport.APP_ID, MRGSTestSupport.SECRET, null);
        game = AuthTestSupport.startGame();
        return MRGSMyGames.getInstance();
    }

    private MRGSCredentials loginInCustomTab(MRGSMyGames myGames) throws Exception {
        Answer<MRGSCredentials> answer = new Answer<>();
        myGames.login(AuthTestSupport.login(answer));
        ActivityController<CustomTabMainActivity> tab = AuthTestSupport.startNext(game, CustomTabMainActivity.class);
        String page = auth.login(AuthTestSupport.openedUrl(tab.get()), "777", context.getPackageName());
        tab.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)));
        waitFor("login", answer::isDone);
        assertNull(answer.error.get());
        return answer.value.get();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void logsInInACustomTabAndANewStartRestoresTheUser() throws Exception {
        AuthTestSupport.installBrowser(context);
        MRGSMyGames myGames = start();

        MRGSCredentials credentials = loginInCustomTab(myGames);

        assertEquals("777", credentials.getUser().getUserId());
        assertEquals("Tom Anderson", credentials.getUser().getFullName());
        assertEquals("13.09.1971", credentials.getUser().getBirthDate());
        String accessToken = credentials.getAuthInfo().accessToken();
        assertEquals(accessToken, AuthTestSupport.token(myGames));
        Provider<List<Map>> billingCredentials = (Provider<List<Map>>) MRGSReflection.createDeclaredInstance(
                "ru.pelraro.mrgservice.authentication.internal.CredentialsProvider").getOriginalInstance();
        assertTrue(billingCredentials.get().contains(Map.of("network", "mygames", "token", accessToken)));

        MRGSMyGames restarted = start();

        assertTrue(restarted.isLoggedIn());
        assertEquals(accessToken, restarted.getAuthInfo().accessToken());
        assertEquals("neo", await("user", (Answer<MRGSUser> a) -> restarted.getCurrentUser(AuthTestSupport.user(a))).getNickName());

        restarted.logout();

        assertFalse(restarted.isLoggedIn());
        assertFalse(start().isLoggedIn());
    }

    @Test
    public void withoutACustomTabBrowserLogsInInAWebView() throws Exception {
        MRGSMyGames myGames = start();
        Answer<MRGSCredentials> answer = new Answer<>();

        myGames.login(AuthTestSupport.login(answer));
        waitFor("login page", () -> game.getFragmentManager().findFragmentByTag("MRGSMyGames") != null);
        WebView webView = game.getFragmentManager().findFragmentByTag("MRGSMyGames").getView().findViewById(
                ru.pelraro.mrgservice.authentication.R.id.webview);
        ShadowWebView page = shadowOf(webView);
        String success = auth.login(page.getLastLoadedUrl(), "777", context.getPackageName());
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView, success));

        waitFor("login", answer::isDone);
        assertEquals("neo", answer.value.get().getUser().getNickName());
    }

    @Test
    public void nearlyExpiredTokenIsRefreshedThroughTheBackend() throws Exception {
        AuthTestSupport.installBrowser(context);
        auth.setExpiresIn(60);
        MRGSMyGames myGames = start();
        String accessToken = loginInCustomTab(myGames).getAuthInfo().accessToken();
        auth.setExpiresIn(3600);

        String refreshed = AuthTestSupport.token(myGames);

        assertNotEquals(accessToken, refreshed);
        assertTrue(backend.requests("/pub/mygamesauth.php").stream().anyMatch(r -> r.get.containsKey("refresh_token")));
        assertEquals(refreshed, AuthTestSupport.token(myGames));
    }

    @Test
    public void refusedRefreshLogsOut() throws Exception {
        AuthTestSupport.installBrowser(context);
        auth.setExpiresIn(60);
        MRGSMyGames myGames = start();
        loginInCustomTab(myGames);
        auth.revokeTokens("777");

        Answer<MRGSAccessToken> token = call("token", a -> myGames.getAccessToken((t, e) -> a.fail(e)));

        assertEquals("invalid token", token.error.get().getErrorText());
        assertFalse(myGames.isLoggedIn());
    }
}
