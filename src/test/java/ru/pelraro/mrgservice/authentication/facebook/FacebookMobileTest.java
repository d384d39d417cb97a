package ru.pelraro.mrgservice.authentication.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.pelraro.mrgservice.MRGSTestSupport.waitFor;
import static ru.pelraro.mrgservice.authentication.AuthTestSupport.await;
import static ru.pelraro.mrgservice.authentication.AuthTestSupport.call;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.facebook.graph.GraphApiServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSTestSupport;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.AuthTestSupport;
import ru.pelraro.mrgservice.authentication.AuthTestSupport.Answer;
import ru.pelraro.mrgservice.authentication.MRGSAccessToken;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationError;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSUser;
import ru.pelraro.mrgservice.authentication.facebook.internal.mobile.ui.CustomTabMainActivity;

@RunWith(RobolectricTestRunner.class)
public class FacebookMobileTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private MRGSFacebook facebook;
    private GraphApiServer graph;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        MRGSTestSupport.backend();
        graph = AuthTestSupport.graph();
        MRGSTestSupport.reset();
        AuthTestSupport.installBrowser(context);
        MRGService.service(context, MRGSTestSupport.APP_ID, MRGSTestSupport.SECRET, null);
        game = AuthTestSupport.startGame();
        facebook = MRGSFacebook.getInstance();
        graph.addUser(new JSONObject().put("id", "100").put("name", "Ann Lee").put("first_name", "Ann").put("last_name", "Lee")
                .put("birthday", "09/13/1971"));
        graph.addUser(new JSONObject().put("id", "101").put("name", "Bob Roe"));
        graph.setFriends("100", "101");
    }

    /** The Custom Tab the SDK opened last, from the game's activity. */
    private ActivityController<CustomTabMainActivity> customTab() {
        return AuthTestSupport.startNext(game, CustomTabMainActivity.class);
    }

    private static void redirect(ActivityController<CustomTabMainActivity> tab, String url) {
        tab.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Logs in user 100 through the login dialog. */
    private MRGSCredentials login(List<String> scopes) throws Exception {
        Answer<MRGSCredentials> answer = new Answer<>();
        facebook.login(scopes, AuthTestSupport.login(answer));
        ActivityController<CustomTabMainActivity> tab = customTab();
        redirect(tab, graph.login(AuthTestSupport.openedUrl(tab.get()), "100"));
        waitFor("login", answer::isDone);
        assertNull(answer.error.get());
        return answer.value.get();
    }

    @Test
    public void logsInAndAnswersFromTheGraph() throws Exception {
        graph.sendRequests("https://m.facebook.com/dialog/apprequests?redirect_uri=x&to=100&message=Play", "101");

        MRGSCredentials credentials = login(Collections.singletonList("user_friends"));

        assertEquals(MRGSAuthenticationNetwork.FACEBOOK, credentials.getNetwork());
        assertEquals("Ann Lee", credentials.getUser().getFullName());
        assertEquals("13.09.1971", credentials.getUser().getBirthDate());
        assertTrue(facebook.isLoggedIn());
        assertTrue(facebook.getAuthInfo().grantedScopes().contains("user_friends"));
        MRGSUser me = await("user", a -> facebook.getCurrentUser(AuthTestSupport.user(a)));
        assertEquals("Lee", me.getLastName());
        List<MRGSUser> friends = await("friends", a -> facebook.getFriends(AuthTestSupport.users(a)));
        assertEquals("Bob Roe", friends.get(0).getFullName());
        Bitmap avatar = await("avatar", a -> facebook.getUserAvatar(me, 80, 60, AuthTestSupport.avatar(a)));
        assertEquals(80, avatar.getWidth());
        MRGSList requests = await("requests", a -> facebook.getGameRequests(AuthTestSupport.requests(a)));
        assertEquals("Play", ((MRGSMap) requests.get(0)).get("message"));
        String requestId = (String) ((MRGSMap) requests.get(0)).get("id");
        await("delete", (Answer<Boolean> a) -> facebook.deleteGameRequest(requestId, AuthTestSupport.deleted(a)));
        assertEquals(0, await("requests", (Answer<MRGSList> a) -> facebook.getGameRequests(AuthTestSupport.requests(a))).size());

        facebook.logout();

        assertFalse(facebook.isLoggedIn());
        assertNull(facebook.getAuthInfo());
        assertEquals(MRGSAuthenticationError.NOT_LOGGED_IN.code,
                call("user", (Answer<MRGSUser> a) -> facebook.getCurrentUser(AuthTestSupport.user(a))).error.get().getErrorCode());
    }

    @Test
    public void cancelledLoginEndsInOnError() throws Exception {
        Answer<MRGSCredentials> answer = new Answer<>();
        facebook.login(AuthTestSupport.login(answer));
        ActivityController<CustomTabMainActivity> tab = customTab();
        redirect(tab, graph.cancelLogin(AuthTestSupport.openedUrl(tab.get())));

        waitFor("login", answer::isDone);
        assertEquals("Permissions error", answer.error.get().getErrorText());
        assertFalse(facebook.isLoggedIn());
    }

    @Test
    public void friendsAskForTheFriendsScopeFirst() throws Exception {
        login(Collections.<String>emptyList());

        Answer<List<MRGSUser>> friends = new Answer<>();
        facebook.getFriends(AuthTestSupport.users(friends));
        ActivityController<CustomTabMainActivity> tab = customTab();
        String dialog = AuthTestSupport.openedUrl(tab.get());
        redirect(tab, graph.login(dialog, "100"));

        waitFor("friends", friends::isDone);
        assertTrue(dialog.contains("scope=user_friends"));
        assertEquals("101", friends.value.get().get(0).getUserId());
    }

    @Test
    public void sendsAGameRequest() throws Exception {
        login(Collections.<String>emptyList());

        Answer<List<String>> sent = new Answer<>();
        facebook.sendGameRequest("Help", "Send me a life", false, Arrays.asList("101"), AuthTestSupport.recipients(sent));
        ActivityController<CustomTabMainActivity> tab = customTab();
        redirect(tab, graph.sendRequests(AuthTestSupport.openedUrl(tab.get()), "100"));

        waitFor("game request", sent::isDone);
        assertEquals(Arrays.asList("101"), sent.value.get());
    }

    @Test
    public void usersWithIdAnswersEveryFriendAfterOneUserWasFetched() throws Exception {
        graph.addUser(new JSONObject().put("id", "102").put("name", "Cat Poe"));
        graph.setFriends("100", "101", "102");
        login(Collections.singletonList("user_friends"));
        await("user", (Answer<MRGSUser> a) -> facebook.getUserWithId("101", AuthTestSupport.user(a)));

        List<MRGSUser> users = await("users", a -> facebook.getUsersWithId(Arrays.asList("101", "102"), AuthTestSupport.users(a)));

        assertEquals(2, users.size());
        assertEquals("Cat Poe", users.get(1).getFullName());
    }

    @Test
    public void refreshedTokenIsKeptForTheNextStart() throws Exception {
        graph.setTokenLifetime(300);
        String token = login(Collections.<String>emptyList()).getAuthInfo().accessToken();
        graph.setTokenLifetime(60L * 24 * 3600);

        String refreshed = AuthTestSupport.token(facebook);
        MRGSTestSupport.reset();
        MRGService.service(context, MRGSTestSupport.APP_ID, MRGSTestSupport.SECRET, null);
        AuthTestSupport.startGame();
        facebook = MRGSFacebook.getInstance();

        assertNotEquals(token, refreshed);
        assertEquals(refreshed, facebook.getAuthInfo().accessToken());
    }

    @Test
    public void refusedRefreshReachesTheExternalLogoutListener() throws Exception {
        graph.setTokenLifetime(300);
        login(Collections.<String>emptyList());
        AtomicReference<MRGSAuthenticationNetwork> loggedOut = new AtomicReference<>();
        facebook.setOnExternalLogoutListener(loggedOut::set);
        graph.revokeSessions("100");

        Answer<MRGSAccessToken> token = call("token", a -> facebook.getAccessToken(AuthTestSupport.accessToken(a)));

        assertTrue(token.error.get() != null);
        waitFor("external logout", () -> loggedOut.get() == MRGSAuthenticationNetwork.FACEBOOK);
        assertFalse(facebook.isLoggedIn());
    }
}
