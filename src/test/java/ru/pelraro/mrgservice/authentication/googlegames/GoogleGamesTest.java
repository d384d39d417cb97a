package ru.pelraro.mrgservice.authentication.googlegames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.mrgservice.MRGSTestSupport.waitFor;
import static ru.pelraro.mrgservice.authentication.AuthTestSupport.await;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.Leaderboard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSTestSupport;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.AuthTestSupport;
import ru.pelraro.mrgservice.authentication.AuthTestSupport.Answer;
import ru.pelraro.mrgservice.authentication.MRGSAchievements;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLeaderBoards;
import ru.pelraro.mrgservice.authentication.MRGSScore;
import ru.pelraro.mrgservice.authentication.MRGSUser;
import ru.pelraro.mrgservice.authentication.internal.ResultReceiverActivity;

@RunWith(RobolectricTestRunner.class)
public class GoogleGamesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Activity game;
    private MRGSGoogleGames googleGames;

    @Before
    public void setUp() throws Exception {
        MRGSTestSupport.backend();
        File icon = new File(context.getCacheDir(), "icon.png");
        try (FileOutputStream out = new FileOutputStream(icon)) {
            Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        GoogleSignIn.setDeviceAccount("g-1");
        Games.reset();
        Games.setPlayer("g-1", new Player("p-1", "Gamer", Uri.fromFile(icon), null));
        Games.addAchievement("win", "Winner", "Win a match", 0);
        Games.addAchievement("ten", "Regular", "Play ten matches", 10);
        Games.addLeaderboard("top", "Top score", Leaderboard.SCORE_ORDER_LARGER_IS_BETTER);
        start();
    }

    private void start() throws Exception {
        MRGSTestSupport.reset();
        MRGService.service(context, MRGSTestSupport.APP_ID, MRGSTestSupport.SECRET, null);
        game = AuthTestSupport.startGame();
        googleGames = MRGSGoogleGames.getInstance();
    }

    /** Logs in through the account picker, which closes with the result code. */
    private Answer<MRGSCredentials> loginWithPicker(int resultCode) throws Exception {
        Answer<MRGSCredentials> answer = new Answer<>();
        googleGames.login(AuthTestSupport.login(answer));
        waitFor("account picker", () -> shadowOf(game).peekNextStartedActivity() != null);
        Activity receiver = AuthTestSupport.startNext(game, ResultReceiverActivity.class).get();
        Intent picker = shadowOf(receiver).getNextStartedActivityForResult().intent;
        shadowOf(receiver).receiveResult(picker, resultCode, resultCode == Activity.RESULT_OK ? new Intent() : null);
        waitFor("login", answer::isDone);
        return answer;
    }

    @Test
    public void logsInAndKeepsAchievementsAndScores() throws Exception {
        MRGSCredentials credentials = loginWithPicker(Activity.RESULT_OK).value.get();

        assertEquals("p-1", credentials.getUser().getUserId());
        assertTrue(credentials.getAuthInfo().accessToken().startsWith("auth-code:google-client-id"));
        assertTrue(googleGames.isLoggedIn());
        MRGSUser me = await("user", a -> googleGames.getCurrentUser(AuthTestSupport.user(a)));
        assertEquals("Gamer", me.getFullName());
        assertEquals(32, await("avatar", (Answer<Bitmap> a) -> googleGames.getUserAvatar(me, AuthTestSupport.avatar(a))).getWidth());

        MRGSAchievements achievements = googleGames.getAchievements();
        AuthTestSupport.<String>await("unlock", a -> achievements.unlock("win", achievement(a)));
        AuthTestSupport.<String>await("increment", a -> achievements.increment("ten", 4, achievement(a)));
        List<MRGSAchievements.MRGSAchievement> list = await("achievements", a -> achievements.getList(true, achievementList(a)));
        assertEquals(1d, list.get(0).getCompletionPercent(), 0);
        assertEquals(0.4d, list.get(1).getCompletionPercent(), 0);

        MRGSLeaderBoards leaderBoards = googleGames.getLeaderBoards();
        AuthTestSupport.<Long>await("submit", a -> leaderBoards.submitScore("top", 1500, submit(a)));
        AuthTestSupport.<Long>await("submit", a -> leaderBoards.submitScore("top", 900, submit(a)));
        MRGSScore score = await("score", a -> leaderBoards.getCurrentPlayerScore("top", 2, 0, score(a)));
        assertEquals(1500, score.getRawScore());
        assertEquals(1, score.getRank());
        List<MRGSScore> top = await("top", a -> leaderBoards.getTopScores("top", 2, 0, 10, true, scores(a)));
        assertEquals("p-1", top.get(0).getPlayer().getUserId());

        googleGames.logout();

        waitFor("logout", () -> !googleGames.isLoggedIn());
    }

    @Test
    public void signsInSilentlyOnTheNextStart() throws Exception {
        loginWithPicker(Activity.RESULT_OK);
        start();
        shadowOf(game).clearNextStartedActivities();

        MRGSCredentials credentials = await("login", a -> googleGames.login(AuthTestSupport.login(a)));

        assertEquals("p-1", credentials.getUserId());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void accountPickerOpensOnceWhenTheLoginScreenStartsAgain() throws Exception {
        Answer<MRGSCredentials> answer = new Answer<>();
        googleGames.login(AuthTestSupport.login(answer));
        waitFor("account picker", () -> shadowOf(game).peekNextStartedActivity() != null);
        ActivityController<ResultReceiverActivity> receiver = AuthTestSupport.startNext(game, ResultReceiverActivity.class);
        Intent picker = shadowOf(receiver.get()).getNextStartedActivityForResult().intent;
        shadowOf(game).clearNextStartedActivities();

        receiver.pause().stop().restart();
        shadowOf(receiver.get()).receiveResult(picker, Activity.RESULT_OK, new Intent());
        waitFor("login", answer::isDone);

        assertEquals("p-1", answer.value.get().getUserId());
        assertNull(shadowOf(receiver.get()).getNextStartedActivityForResult());
    }

    @Test
    public void unreadableAvatarEndsInOnError() throws Exception {
        Games.setPlayer("g-1", new Player("p-1", "Gamer", Uri.fromFile(new File(context.getCacheDir(), "missing.png")), null));
        loginWithPicker(Activity.RESULT_OK);
        MRGSUser me = await("user", a -> googleGames.getCurrentUser(AuthTestSupport.user(a)));

        Answer<Bitmap> avatar = AuthTestSupport.call("avatar", a -> googleGames.getUserAvatar(me, AuthTestSupport.avatar(a)));

        assertNull(avatar.value.get());
        assertEquals("Can not load avatar", avatar.error.get().getErrorText());
    }

    @Test
    public void noAccountEndsInOnError() throws Exception {
        GoogleSignIn.setDeviceAccount(null);

        Answer<MRGSCredentials> answer = loginWithPicker(Activity.RESULT_OK);

        assertTrue(answer.error.get().getErrorText().contains("No Google account"));
        assertFalse(googleGames.isLoggedIn());
    }

    private static MRGSAchievements.MRGSAchievementCallback achievement(Answer<String> answer) {
        return new MRGSAchievements.MRGSAchievementCallback() {
            @Override
            public void onSuccess(String achievementId) {
                answer.ok(achievementId);
            }

            @Override
            public void onError(String achievementId, MRGSError error) {
                answer.fail(error);
            }
        };
    }

    private static MRGSAchievements.MRGSAchievementListCallback achievementList(Answer<List<MRGSAchievements.MRGSAchievement>> answer) {
        return new MRGSAchievements.MRGSAchievementListCallback() {
            @Override
            public void onSuccess(List<MRGSAchievements.MRGSAchievement> achievements) {
                answer.ok(achievements);
            }

            @Override
            public void onError(MRGSError error) {
                answer.fail(error);
            }
        };
    }

    private static MRGSLeaderBoards.MRGSSubmitScoreCallback submit(Answer<Long> answer) {
        return new MRGSLeaderBoards.MRGSSubmitScoreCallback() {
            @Override
            public void onSuccess(String leaderboardId, long score) {
                answer.ok(score);
            }

            @Override
            public void onError(String leaderboardId, MRGSError error) {
                answer.fail(error);
            }
        };
    }

    private static MRGSLeaderBoards.MRGSGetScoreCallback score(Answer<MRGSScore> answer) {
        return new MRGSLeaderBoards.MRGSGetScoreCallback() {
            @Override
            public void onSuccess(MRGSScore score) {
                answer.ok(score);
            }

            @Override
            public void onError(String leaderboardId, MRGSError error) {
                answer.fail(error);
            }
        };
    }

    private static MRGSLeaderBoards.MRGSGetScoreListCallback scores(Answer<List<MRGSScore>> answer) {
        return new MRGSLeaderBoards.MRGSGetScoreListCallback() {
            @Override
            public void onSuccess(List<MRGSScore> scores) {
                answer.ok(scores);
            }

            @Override
            public void onError(String leaderboardId, MRGSError error) {
                answer.fail(error);
            }
        };
    }
}
