package ru.pelraro.mrgservice.authentication.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.pelraro.mrgservice.authentication.AuthTestSupport.await;

import android.content.Context;

import com.facebook.AccessToken;
import com.facebook.gamingservices.cloudgaming.CloudGameLoginHandler;
import com.facebook.graph.GraphApiServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

import ru.pelraro.mrgservice.MRGSExternalSDKParams;
import ru.pelraro.mrgservice.MRGSPlatform;
import ru.pelraro.mrgservice.MRGSTestSupport;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.MRGServiceParams;
import ru.pelraro.mrgservice.authentication.AuthTestSupport;
import ru.pelraro.mrgservice.authentication.AuthTestSupport.Answer;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSUser;

@RunWith(RobolectricTestRunner.class)
public class FacebookCloudTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private GraphApiServer graph;
    private MRGSFacebook facebook;

    @Before
    public void setUp() throws Exception {
        MRGSTestSupport.backend();
        graph = AuthTestSupport.graph();
        MRGSTestSupport.reset();
        MRGSExternalSDKParams sdkParams = MRGSExternalSDKParams.newInstance();
        sdkParams.facebookParams = MRGSExternalSDKParams.FacebookParams.init("fb-app-id");
        MRGService.service(context, MRGServiceParams.init(MRGSTestSupport.APP_ID, MRGSTestSupport.SECRET, MRGSPlatform.FACEBOOK_CLOUD), sdkParams, null);
        AuthTestSupport.startGame();
        facebook = MRGSFacebook.getInstance();
        graph.addUser(new JSONObject().put("id", "200").put("name", "Cy Doe"));
        graph.addUser(new JSONObject().put("id", "201").put("name", "Di Fox"));
        graph.setFriends("200", "201");
    }

    @Test
    public void logsInWithTheCloudSession() throws Exception {
        String token = graph.issueToken("200", "public_profile", "user_friends");
        CloudGameLoginHandler.setCloudSession(new AccessToken(token, "200", Arrays.asList("public_profile", "user_friends"),
                new Date(System.currentTimeMillis() + 3600000)));

        MRGSCredentials credentials = await("login", a -> facebook.login(AuthTestSupport.login(a)));

        assertEquals("200", credentials.getUser().getUserId());
        assertEquals(token, credentials.getAuthInfo().accessToken());
        assertTrue(facebook.isLoggedIn());
        MRGSUser me = await("user", a -> facebook.getCurrentUser(AuthTestSupport.user(a)));
        assertEquals("Cy Doe", me.getFullName());
        List<MRGSUser> friends = await("friends", a -> facebook.getFriends(AuthTestSupport.users(a)));
        assertEquals("Di Fox", friends.get(0).getFullName());

        List<String> sent = await("game request", a -> facebook.sendGameRequest("Help", "Send me a life", false, Arrays.asList("201"), AuthTestSupport.recipients(a)));
        assertEquals(Arrays.asList("201"), sent);
        String url = graph.url() + "/v11.0/me/apprequests?access_token=" + graph.issueToken("201");
        JSONObject request = new JSONObject(new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next()).getJSONArray("data").getJSONObject(0);
        assertEquals("200", request.getJSONObject("from").getString("id"));
        assertEquals("Send me a life", request.getString("message"));
    }

    @Test
    public void noCloudSessionEndsInOnError() throws Exception {
        CloudGameLoginHandler.setCloudSession(null);

        Answer<MRGSCredentials> answer = AuthTestSupport.call("login", a -> facebook.login(AuthTestSupport.login(a)));

        assertTrue(answer.error.get().getErrorText().contains("timed out"));
        assertFalse(facebook.isLoggedIn());
    }
}
