/*
 * Page where the parent email is entered. Going back leads to the birthday page, and its relative
 * back link is rewritten to an about:blank form.
 */
package ru.pelraro.mrgservice.coppa.internal.ui.pages;

import android.content.Context;

public class EmailPage extends WebPage {

    private static final String PLACEHOLDER_BACK = "?action=back";
    private static final String ACTION_BACK = "about:blank?action=back";

    public EmailPage(String pageFile, String defaultPageFile) {
        super(pageFile, defaultPageFile);
    }

    @Override
    public Class<?> getPreviousPage() {
        return BirthdayPage.class;
    }

    @Override
    public void process(UrlProcessor processor, String url) {
        processor.onProcess(this, url);
    }

    @Override
    public String getContent(Context context) throws AssertionError {
        // A link "?action=back" becomes "about:blank?action=back". The router reads any URL
        // without a parentEmail parameter as a request to go back.
        return super.getContent(context).replace(PLACEHOLDER_BACK, ACTION_BACK);
    }
}
