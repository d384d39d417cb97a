/*
 * Drives the consent dialog for under-age users: the view calls in, a page router picks which web
 * page to show, and outcomes go back through a result receiver. Adults are reported as over-aged
 * at once. Minors see either a restriction page or an email entry page, where the address is sent
 * and stored with its token. Stored tokens are later checked against the service until one is
 * proceeded, which accepts the agreement and closes the dialog. Stored emails let loadContent
 * resume at the check page, and because the view can be detached at any time, each callback
 * re-checks it for null.
 */
package ru.pelraro.mrgservice.coppa.internal.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.coppa.MRGSCOPPA;
import ru.pelraro.mrgservice.coppa.MRGSCOPPAException;
import ru.pelraro.mrgservice.coppa.MRGSCOPPAShowResult;
import ru.pelraro.mrgservice.coppa.internal.CoppaImpl;
import ru.pelraro.mrgservice.coppa.internal.CoppaStorage;
import ru.pelraro.mrgservice.coppa.internal.Email;
import ru.pelraro.mrgservice.coppa.internal.OnResponseCallback;
import ru.pelraro.mrgservice.coppa.internal.ResultHandler;
import ru.pelraro.mrgservice.coppa.internal.data.MRGSCheckEmailResult;
import ru.pelraro.mrgservice.coppa.internal.data.MRGSEmailToken;
import ru.pelraro.mrgservice.coppa.internal.data.MRGSSendEmailResult;
import ru.pelraro.mrgservice.coppa.internal.ui.pages.PageRouter;
import ru.pelraro.mrgservice.coppa.internal.ui.pages.WebPage;
import ru.pelraro.mrgservice.gdpr.MRGSGDPR;
import ru.pelraro.mrgservice.utils.MRGSCollections;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Function;

class CoppaPresenter implements Contract.Presenter, PageRouter.OnRouteListener {
    private static final String TAG = "MRGSCoppaPresenter";
    private static final String EMAIL_REGEX = "^\\S+@\\S+\\.\\S+";
    /**
     * Cooldown in seconds (300), compared with differences of MRGS.timeUnix() in sendEmailAgain.
     */
    private static final long RESEND_EMAIL_COOLDOWN = TimeUnit.MINUTES.toSeconds(5);

    /**
     * Main-looper handler, so closeDialog reaches the view on the UI thread whatever thread calls
     * it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PageRouter pageRouter;
    private final ResultReceiver resultReceiver;
    private final CoppaOptions coppaOptions;
    private final CoppaStorage storage;

    private Contract.View view;
    /**
     * Stays zero until a send succeeds in this presenter instance, so a resend before then is not
     * throttled.
     */
    private long lastSentEmailTimestamp = 0;
    /**
     * Address that a resend targets: set from storage on load, replaced after each successful
     * send, cleared when every stored email is pruned.
     */
    private Email currentActiveEmail = null;

    CoppaPresenter(Contract.View view,
                   CoppaOptions coppaOptions,
                   CoppaStorage storage,
                   ResultReceiver receiver) {
        this.view = view;
        this.coppaOptions = coppaOptions;
        this.storage = storage;
        this.resultReceiver = receiver;
        // The router reports back through this listener, so each page it picks arrives in
        // onPageChanged.
        this.pageRouter = new PageRouter(coppaOptions, this);
    }

    @Override
    public void loadContent() {
        if (view == null) {
            return;
        }

        // The loader stays up until onPageChanged hides it when the router delivers a page.
        view.showLoader("Loading...");
        currentActiveEmail = findLastUsedEmail();
        // A stored email means a consent request is pending, so the flow skips the birthday page
        // and goes straight to checking.
        if (currentActiveEmail != null) {
            pageRouter.showCheckResult(currentActiveEmail.getEmail());
        } else {
            pageRouter.showBirthday();
        }
    }

    /**
     * Returns the stored email with the greatest timestamp, or null for an empty store; on equal
     * timestamps the earlier one in storage order wins because the comparison is strict.
     */
    private Email findLastUsedEmail() {
        Email top = null;
        for (Email e : storage.readEmails()) {
            if (top == null || e.getTimestamp() > top.getTimestamp()) {
                top = e;
            }
        }
        return top;
    }

    @Override
    public void onBackPressed() {
        // Back walks the router history first; only on the first page does it count as the user
        // closing, reported as an error before dismissal.
        if (pageRouter.canGoBack()) {
            pageRouter.goBack();
        } else {
            ResultHandler.sendError(resultReceiver, MRGSCOPPAException.userClosed());
            closeDialog();
        }
    }

    private void closeDialog() {
        // Posted rather than called directly, and the view is re-checked inside the runnable,
        // because onDetach may clear it before the post runs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (view != null) {
                    view.closeDialog();
                }
            }
        });
    }

    @Override
    public void onShouldOverrideUrlLoading(String url) {
        // The router decides which intercepted URLs stand for actions in the flow.
        pageRouter.processUrl(url);
    }

    @Override
    public void onReceivedError(IOException exception) {
        Log.e(TAG, "WebView has exception, so we close dialog", exception);

        // Any WebView load error ends the flow with an unknown-error result.
        ResultHandler.sendError(resultReceiver, MRGSCOPPAException.unknownError());
        closeDialog();
    }

    @Override
    public void onPageChanged(WebPage page) {
        if (view == null) {
            return;
        }

        Context context = view.getContext();
        if (context == null) {
            return;
        }

        // Failing to build page content ends the flow the same way as a load error.
        try {
            view.hideLoader();
            view.showPage(page.getContent(context));
        } catch (Throwable e) {
            Log.e(TAG, "Could not get a content page", e);
            ResultHandler.sendError(resultReceiver, MRGSCOPPAException.unknownError());
            closeDialog();
        }
    }

    @Override
    public void onBirthdayChanged(boolean isAdult) {
        if (view == null) {
            return;
        }

        // With restriction enabled, minors get the restriction page; otherwise minors go to email
        // entry and adults finish at once.
        if (coppaOptions.isRestrictEnabled() && !isAdult) {
            pageRouter.showRestrict();
        } else {
            if (isAdult) {
                openGdpr();
            } else {
                pageRouter.showEmail();
            }
        }
    }

    /**
     * Drops pending emails and records an adult acceptance before reporting over-aged; the view is
     * closed directly, not through the handler post.
     */
    private void openGdpr() {
        if (view == null) {
            return;
        }

        storage.clearEmails();
        storage.trackAcceptedAdultUser();

        ResultHandler.sendResult(resultReceiver, MRGSCOPPAShowResult.Reason.USER_OVERAGED);
        view.closeDialog();
    }

    @Override
    public void onHandleEmail(String email) {
        if (view == null || MRGSStringUtils.isEmpty(email)) {
            return;
        }

        view.hideKeyboard();
        // Trimmed first, so surrounding spaces don't make a valid address fail the regex.
        email = email.trim();
        if (!Pattern.compile(EMAIL_REGEX).matcher(email).matches()) {
            showInvalidEmailAlert();
            return;
        }

        view.showLoader("Sending...");
        sendEmail(email, new OnResponseCallback<MRGSSendEmailResult>() {
            @Override
            public void onSuccess(MRGSSendEmailResult result) {
                // Restarts the resend cooldown from the moment the server accepted the send.
                lastSentEmailTimestamp = MRGS.timeUnix();
                if (view != null) {
                    view.hideLoader();
                    // Shows the address the server returned, not the typed text.
                    pageRouter.showCheckResult(result.getEmail());
                }
            }

            @Override
            public void onFailure(MRGSError error) {
                if (view != null) {
                    view.hideLoader();
                    showEmailSendErrorAlert();
                }
            }
        });
    }

    @Override
    public void sendEmailAgain() {
        if (view == null || currentActiveEmail == null) {
            return;
        }

        // Example: sent at 1000, now 1100 gives 1000 + 300 - 1100 = 200 seconds left, shown as 3
        // minutes.
        long timeLeft = lastSentEmailTimestamp + RESEND_EMAIL_COOLDOWN - MRGS.timeUnix();
        if (timeLeft > 0) {
            showResendCoolDownEmailExceededAlert(timeLeft);
            return;
        }

        view.showLoader("Sending...");

        // A successful resend keeps the current page and only hides the loader.
        sendEmail(currentActiveEmail.getEmail(), new OnResponseCallback<MRGSSendEmailResult>() {
            @Override
            public void onSuccess(MRGSSendEmailResult result) {
                lastSentEmailTimestamp = MRGS.timeUnix();
                if (view != null) {
                    view.hideLoader();
                }
            }

            @Override
            public void onFailure(MRGSError error) {
                if (view != null) {
                    view.hideLoader();
                    showEmailSendErrorAlert();
                }
            }
        });
    }

    /**
     * Wraps the service call so each successful send, first or repeat, appends a new Email with
     * its token to storage and makes it current before the caller's callback runs; a resend
     * therefore adds another entry for the same address.
     */
    private void sendEmail(String email, OnResponseCallback<MRGSSendEmailResult> callback) {
        ((CoppaImpl) MRGSCOPPA.getInstance()).sendEmail(email, new OnResponseCallback<MRGSSendEmailResult>() {
            @Override
            public void onSuccess(MRGSSendEmailResult result) {
                currentActiveEmail = Email.create(result.getEmail(), result.getToken());
                List<Email> emails = storage.readEmails();
                emails.add(currentActiveEmail);
                storage.writeEmails(emails);
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(MRGSError error) {
                callback.onFailure(error);
            }
        });
    }

    @Override
    public void onCheckResult() {
        if (view == null) {
            return;
        }

        view.showLoader("Checking...");
        // All stored tokens are checked in one request.
        List<Email> emails = storage.readEmails();
        List<String> tokens = MRGSCollections.map(emails, new Function<Email, String>() {
            @Override
            public String apply(Email email) {
                return email.getToken();
            }
        });

        ((CoppaImpl) MRGSCOPPA.getInstance()).checkEmails(tokens, new OnResponseCallback<MRGSCheckEmailResult>() {
            @Override
            public void onSuccess(MRGSCheckEmailResult result) {
                if (view == null) {
                    return;
                }

                Context context = view.getContext();
                if (context == null) {
                    return;
                }

                List<MRGSEmailToken> tokens = result.getTokens();
                // A single proceeded token is enough to accept, whatever the other tokens report.
                if (hasProceedEmail(tokens)) {
                    acceptAgreement(context);
                    view.closeDialog();
                } else {
                    // Otherwise tokens the server reports as invalid are pruned; if some remain
                    // the user stays on the current page, if none remain they must enter an email
                    // again.
                    List<Email> validEmails = updateStoredEmails(tokens);
                    if (validEmails.isEmpty()) {
                        currentActiveEmail = null;
                        pageRouter.showEmail();
                        showAllEmailsExpiredAlert();
                    }
                    view.hideLoader();
                }
            }

            @Override
            public void onFailure(MRGSError error) {
                if (view != null) {
                    view.hideLoader();
                    showEmailCheckErrorAlert();
                }
            }
        });
    }

    /**
     * Returns true at the first proceeded token and false for an empty list.
     */
    private boolean hasProceedEmail(List<MRGSEmailToken> tokens) {
        for (MRGSEmailToken token : tokens) {
            if (token.isProceeded()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears pending emails, records the email acceptance and marks the agreement accepted for
     * this app id before reporting the result.
     */
    private void acceptAgreement(Context context) {
        storage.clearEmails();
        storage.trackAcceptedEmail();
        MRGSGDPR.getInstance().setUserHasAcceptedAgreement(context, false, true, coppaOptions.getAppId());
        ResultHandler.sendResult(resultReceiver, MRGSCOPPAShowResult.Reason.AGREEMENT_ACCEPTED);
    }

    /**
     * Removes stored emails whose token the server reports as not valid, matched by exact token
     * string; server tokens with no stored match are ignored, and stored emails the server didn't
     * mention are kept. Writes the rest back and returns it.
     */
    private List<Email> updateStoredEmails(List<MRGSEmailToken> tokens) {
        List<Email> emailsToRemove = new ArrayList<>();
        List<Email> existedEmails = storage.readEmails();
        for (MRGSEmailToken token : tokens) {
            if (token.isValid()) {
                continue;
            }

            for (Email email : existedEmails) {
                if (email.getToken().equals(token.getToken())) {
                    emailsToRemove.add(email);
                    break;
                }
            }
        }
        existedEmails.removeAll(emailsToRemove);
        storage.writeEmails(existedEmails);
        return existedEmails;
    }

    @Override
    public void onDetach() {
        // After this, in-flight callbacks skip UI work, but the storage writes in sendEmail still
        // happen.
        this.view = null;
    }

    private void showInvalidEmailAlert() {
        if (view != null) {
            view.showError("Error", "Invalid email format.");
        }
    }

    private void showEmailSendErrorAlert() {
        if (view != null) {
            view.showError("Error", "Failed to send email. Try again later.");
        }
    }

    private void showEmailCheckErrorAlert() {
        if (view != null) {
            view.showError("Error", "Failed to check parent/guardian consent. Try again later.");
        }
    }

    private void showAllEmailsExpiredAlert() {
        if (view != null) {
            view.showError("Timeout", "The approval timeout has expired, you need to re-enter email.");
        }
    }

    private void showResendCoolDownEmailExceededAlert(long timeLeft) {
        String errorMessage = "Request limit exceeded. The next request can be made in ";

        // Whole minutes left, rounded down; timeLeft lies in 1..300, so this is 0 to 5. For
        // example 200 gives 3 minutes, 90 gives 1 minute, 45 gives less than a minute.
        long minutes = timeLeft / 60 % 60;
        if (minutes > 1) {
            errorMessage += minutes + " minutes";
        } else if (minutes == 1) {
            errorMessage += " 1 minute";
        } else {
            errorMessage += " less than a minute";
        }

        if (view != null) {
            view.showError("Error", errorMessage);
        }
    }
}
