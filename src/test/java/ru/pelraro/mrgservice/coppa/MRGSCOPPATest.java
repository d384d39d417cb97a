package ru.pelraro.mrgservice.coppa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.mrgservice.gdpr.PrivacyTestSupport.dialog;
import static ru.pelraro.mrgservice.gdpr.PrivacyTestSupport.page;
import static ru.pelraro.mrgservice.gdpr.PrivacyTestSupport.play;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import games.my.mrgs.backend.MRGSBackend;
import games.my.mrgs.backend.MRGSCoppaBackend;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSTestSupport;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.coppa.internal.CoppaImpl;
import ru.pelraro.mrgservice.coppa.internal.CoppaStorage;
import ru.pelraro.mrgservice.gdpr.MRGSGDPR;
import ru.pelraro.mrgservice.gdpr.PrivacyTestSupport;
import ru.pelraro.mrgservice.mrgsgdpr.R;

@RunWith(RobolectricTestRunner.class)
public class MRGSCOPPATest {
    private static final String TAG = "MRGSCoppaDialog";

    private Activity activity;
    private MRGSCOPPAShowResult result;
    private MRGSError error;

    @Before
    public void setUp() throws Exception {
        MRGSTestSupport.reset();
        PrivacyTestSupport.coppaBackend();
    }

    private MRGSBackend start(String country) throws Exception {
        MRGSBackend backend = PrivacyTestSupport.country(country, "");
        MRGService.service(Robolectric.setupActivity(Activity.class), MRGSTestSupport.APP_ID, MRGSTestSupport.SECRET, null);
        activity = Robolectric.setupActivity(Activity.class);
        MRGSCOPPA.getInstance().setUp(MRGSTestSupport.APP_ID, MRGSTestSupport.SECRET);
        return backend;
    }

    private DialogFragment showFlow() throws Exception {
        MRGSCOPPA.getInstance().showCoppaFlowIfNeed(activity, (result, error) -> {
            this.result = result;
            this.error = error;
        });
        MRGSTestSupport.waitFor("the dialog", () -> dialog(activity, TAG) != null && dialog(activity, TAG).getView() != null);
        return dialog(activity, TAG);
    }

    private static CoppaStorage storage() {
        return ((CoppaImpl) MRGSCOPPA.getInstance()).getEmailStorage();
    }

    private static MRGSBackend.Request last(MRGSBackend backend, String action) {
        List<MRGSBackend.Request> requests = backend.requests(action);
        return requests.get(requests.size() - 1);
    }

    private void waitForResult() throws Exception {
        MRGSTestSupport.waitFor("the result", () -> result != null || error != null);
    }

    @Test
    public void adultIsOveraged() throws Exception {
        start("US");
        DialogFragment dialog = showFlow();
        assertTrue(page(dialog).contains("Date of birth"));

        play(dialog, "about:blank?overAged");

        waitForResult();
        assertEquals(MRGSCOPPAShowResult.Reason.USER_OVERAGED, result.getResultReason());
        assertNull(dialog(activity, TAG));
    }

    @Test
    public void parentConsentByEmailAcceptsTheAgreement() throws Exception {
        MRGSBackend backend = start("US");
        MRGSCoppaBackend coppaBackend = PrivacyTestSupport.coppaBackend();
        DialogFragment dialog = showFlow();
        play(dialog, "about:blank?underAged");
        assertTrue(page(dialog).contains("email of your parent"));

        play(dialog, "about:blank?parentEmail=parent-at-example");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Invalid email format.", shadowOf(alert).getMessage().toString());

        play(dialog, "about:blank?parentEmail=parent%40example.com");
        MRGSTestSupport.waitFor("the check page", () -> page(dialog).contains("sent a letter to parent@example.com"));
        assertEquals("parent@example.com", last(backend, "coppa/email/create/").post.get("email"));
        assertEquals("parent@example.com", storage().readEmails().get(0).getEmail());

        int checks = backend.requests("coppa/email/check/").size();
        play(dialog, "about:blank?action=checkConfirm");
        MRGSTestSupport.waitFor("the check", () -> backend.requests("coppa/email/check/").size() > checks
                && dialog.getView().findViewById(R.id.loader_view).getVisibility() == View.INVISIBLE);
        assertNull(result);

        assertEquals(1, coppaBackend.confirm("parent@example.com"));
        play(dialog, "about:blank?action=checkConfirm");

        waitForResult();
        assertEquals(MRGSCOPPAShowResult.Reason.AGREEMENT_ACCEPTED, result.getResultReason());
        Context context = activity.getApplicationContext();
        assertEquals(1591736400, MRGSGDPR.getInstance().getAgreedVersion(context));
        MRGSTestSupport.waitFor("the accept event", () -> !backend.requests("GDPRAcceptAgreement").isEmpty());
        assertEquals("test-app", last(backend, "GDPRAcceptAgreement").post.get("appId"));
    }

    @Test
    public void expiredEmailAsksForItAgain() throws Exception {
        start("GB");
        DialogFragment dialog = showFlow();
        play(dialog, "about:blank?underAged");
        play(dialog, "about:blank?parentEmail=parent%40example.com");
        MRGSTestSupport.waitFor("the check page", () -> page(dialog).contains("sent a letter to parent@example.com"));

        PrivacyTestSupport.coppaBackend().expireAll();
        play(dialog, "about:blank?action=checkConfirm");

        MRGSTestSupport.waitFor("the email page", () -> page(dialog).contains("email of your parent"));
        assertEquals("Timeout", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(storage().readEmails().isEmpty());
        assertNull(result);
    }

    @Test
    public void userOutsideUsAndGbIsOutOfScope() throws Exception {
        start("FR");

        MRGSCOPPA.getInstance().showCoppaFlowIfNeed(activity, (result, error) -> this.result = result);

        waitForResult();
        assertEquals(MRGSCOPPAShowResult.Reason.OUTSIDE_SCOPE_COPPA, result.getResultReason());
        assertNull(dialog(activity, TAG));
    }
}
