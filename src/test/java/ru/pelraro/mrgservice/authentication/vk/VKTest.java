package ru.pelraro.mrgservice.authentication.vk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.mrgservice.MRGSTestSupport.waitFor;
import static ru.pelraro.mrgservice.authentication.AuthTestSupport.await;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.vk.api.sdk.VK;
import com.vk.api.sdk.VKApiManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSTestSupport;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.AuthTestSupport;
import ru.pelraro.mrgservice.authentication.AuthTestSupport.Answer;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSUser;
import ru.pelraro.mrgservice.authentication.vk.internal.ui.VkLoginActivity;

@RunWith(RobolectricTestRunner.class)
public class VKTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final VKApiManager vk = new VKApiManager();
    private Activity game;
    private MRGSVK mrgsvk;

    @Before
    public void setUp() throws Exception {
        MRGSTestSupport.backend();
        String picture = AuthTestSupport.graph().url() + "/v11.0/42/picture";
        MRGSTestSupport.reset();
        VK.setApiManager(vk);
        vk.setAccount(new JSONObject().put("id", 42).put("first_name", "Ivan").put("last_name", "Petrov")
                .put("screen_name", "ivan").put("sex", 2).put("bdate", "1.2.1990").put("photo_400", picture));
        vk.addUser(new JSONObject().put("id", 43).put("first_name", "Olga").put("last_name", "Ivanova").put("photo_400", picture));
        vk.addUser(new JSONObject().put("id", 44).put("first_name", "Petr").put("last_name", "Sidorov"));
        vk.setFriends(42, 43, 44);
        vk.setAppUsers(42, 43);
        MRGService.service(context, MRGSTestSupport.APP_ID, MRGSTestSupport.SECRET, null);
        game = AuthTestSupport.startGame();
        mrgsvk = MRGSVK.getInstance();
    }

    /** Logs in; the VK app's login screen closes with the result code. */
    private Answer<MRGSCredentials> login(List<String> scopes, int resultCode) throws Exception {
        Answer<MRGSCredentials> answer = new Answer<>();
        mrgsvk.login(scopes, AuthTestSupport.login(answer));
        Activity loginActivity = AuthTestSupport.startNext(game, VkLoginActivity.class).get();
        Intent vkApp = shadowOf(loginActivity).getNextStartedActivityForResult().intent;
        shadowOf(loginActivity).receiveResult(vkApp, resultCode, new Intent());
        waitFor("login", answer::isDone);
        return answer;
    }

    @Test
    public void logsInAndAnswersFromVK() throws Exception {
        MRGSCredentials credentials = login(Arrays.asList("friends", "wall", "photos", "groups"), Activity.RESULT_OK).value.get();

        assertEquals(MRGSAuthenticationNetwork.VKONTAKTE, credentials.getNetwork());
        assertEquals("42", credentials.getUserId());
        assertEquals(Arrays.asList("friends", "photos", "wall", "groups"), credentials.getAuthInfo().grantedScopes());
        assertTrue(mrgsvk.isLoggedIn());
        MRGSUser me = await("user", a -> mrgsvk.getCurrentUser(AuthTestSupport.user(a)));
        assertEquals("Ivan Petrov", me.getFullName());
        assertEquals("male", me.getGender());
        List<MRGSUser> friends = await("friends", a -> mrgsvk.getFriends(AuthTestSupport.users(a)));
        assertEquals(2, friends.size());
        Bitmap avatar = await("avatar", a -> mrgsvk.getUserAvatar(friends.get(0), AuthTestSupport.avatar(a)));
        assertEquals(50, avatar.getWidth());
        assertEquals(Collections.singletonList(44), await("invite", (Answer<List<Integer>> a) -> mrgsvk.getFriendsForInvite(ids(a))));

        mrgsvk.logout();

        assertFalse(mrgsvk.isLoggedIn());
    }

    @Test
    public void postsOnTheWallWithAPhoto() throws Exception {
        login(Arrays.asList("wall", "photos"), Activity.RESULT_OK);
        File photo = new File(context.getCacheDir(), "photo.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3, 4});

        Integer postId = await("post", a -> mrgsvk.postOnWall(
                new MRGSVK.MRGSVKPostOnWall("", "Level 5!", Collections.singletonList(Uri.fromFile(photo).toString()), false), post(a)));

        JSONObject post = vk.wall(42).get(0);
        assertEquals(postId.intValue(), post.getInt("id"));
        assertEquals("Level 5!", post.getString("text"));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, vk.photo(post.getString("attachments")));
    }

    @Test
    public void joinsAndLeavesAGroup() throws Exception {
        login(Collections.singletonList("groups"), Activity.RESULT_OK);

        assertFalse(await("member", a -> mrgsvk.isGroupMember("7", group(a))));
        assertTrue(await("join", a -> mrgsvk.joinGroup("7", group(a))));
        assertTrue(await("member", a -> mrgsvk.isGroupMember("7", group(a))));
        await("leave", (Answer<Boolean> a) -> mrgsvk.leaveGroup("7", group(a)));
        assertFalse(await("member", a -> mrgsvk.isGroupMember("7", group(a))));
    }

    @Test
    public void gameRequestReachesEveryFriend() throws Exception {
        login(Collections.singletonList("friends"), Activity.RESULT_OK);

        List<String> sent = await("game request", a -> mrgsvk.sendGameRequest("", "Join me", false, Arrays.asList("43", "44"), AuthTestSupport.recipients(a)));

        assertEquals(new HashSet<>(Arrays.asList("43", "44")), new HashSet<>(sent));
        assertEquals(2, vk.appRequests().size());
    }

    @Test
    public void cancelledLoginEndsInOnError() throws Exception {
        Answer<MRGSCredentials> answer = login(Collections.<String>emptyList(), Activity.RESULT_CANCELED);

        assertNotNull(answer.error.get());
        assertFalse(mrgsvk.isLoggedIn());
    }

    @Test
    public void revokedTokenReachesTheExternalLogoutListener() throws Exception {
        login(Collections.singletonList("friends"), Activity.RESULT_OK);
        AtomicReference<MRGSAuthenticationNetwork> loggedOut = new AtomicReference<>();
        mrgsvk.setOnExternalLogoutListener(loggedOut::set);
        vk.revokeToken();

        Answer<List<MRGSUser>> friends = AuthTestSupport.call("friends", a -> mrgsvk.getFriends(AuthTestSupport.users(a)));

        assertEquals("User authorization failed", friends.error.get().getErrorText());
        waitFor("external logout", () -> loggedOut.get() == MRGSAuthenticationNetwork.VKONTAKTE);
        assertFalse(mrgsvk.isLoggedIn());
    }

    private static MRGSVK.MRGSUserIdsCallback ids(Answer<List<Integer>> answer) {
        return new MRGSVK.MRGSUserIdsCallback() {
            @Override
            public void onSuccess(List<Integer> userIds) {
                answer.ok(userIds);
            }

            @Override
            public void onError(MRGSError error) {
                answer.fail(error);
            }
        };
    }

    private static MRGSVK.MRGSGroupCallback group(Answer<Boolean> answer) {
        return new MRGSVK.MRGSGroupCallback() {
            @Override
            public void onSuccess(boolean result) {
                answer.ok(result);
            }

            @Override
            public void onError(MRGSError error) {
                answer.fail(error);
            }
        };
    }

    private static MRGSVK.MRGSPostOnWallCallback post(Answer<Integer> answer) {
        return new MRGSVK.MRGSPostOnWallCallback() {
            @Override
            public void onSuccess(int postId) {
                answer.ok(postId);
            }

            @Override
            public void onError(MRGSError error) {
                answer.fail(error);
            }
        };
    }
}
