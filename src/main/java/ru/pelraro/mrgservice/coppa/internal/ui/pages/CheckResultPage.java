/*
 * Page that confirms an email was sent. Its HTML gets the address the router set through setEmail,
 * and its action links are rewritten so the router can recognise them.
 */
package ru.pelraro.mrgservice.coppa.internal.ui.pages;

import android.content.Context;

public class CheckResultPage extends WebPage {

    private static final String PLACEHOLDER_EMAIL = "$COPPA_EMAIL_PLACEHOLDER$";

    /**
     * Each relative action link in the HTML is swapped for an about:blank form, which the router
     * then matches by the substrings "changeEmail" and "sendEmailAgain".
     */
    private static final String PLACEHOLDER_CHANGE_EMAIL = "?action=changeEmail";
    private static final String ACTION_CHANGE_EMAIL = "about:blank?action=changeEmail";

    private static final String PLACEHOLDER_SEND_EMAIL_AGAIN = "?action=sendEmailAgain";
    private static final String ACTION_SEND_EMAIL_AGAIN = "about:blank?action=sendEmailAgain";

    /**
     * Set by PageRouter.showCheckResult before the page is shown, because getContent puts this
     * value into the HTML.
     */
    private String email = null;

    public CheckResultPage(String pageFile, String defaultPageFile) {
        super(pageFile, defaultPageFile);
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public Class<?> getPreviousPage() {
        return EmailPage.class;
    }

    @Override
    public void process(UrlProcessor processor, String url) {
        processor.onProcess(this, url);
    }

    @Override
    public String getContent(Context context) throws AssertionError {
        // Takes the loaded template, puts the email in place of the placeholder, then rewrites
        // each link, so a link "?action=changeEmail" becomes "about:blank?action=changeEmail".
        return super.getContent(context)
                .replace(PLACEHOLDER_EMAIL, email)
                .replace(PLACEHOLDER_CHANGE_EMAIL, ACTION_CHANGE_EMAIL)
                .replace(PLACEHOLDER_SEND_EMAIL_AGAIN, ACTION_SEND_EMAIL_AGAIN);
    }
}
