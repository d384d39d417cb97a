/*
 * Owns one instance of each of the four pages and tracks the one on screen. It turns URLs reported
 * by the web view into navigation or listener callbacks. processUrl calls the current page's
 * process method, which calls back the onProcess overload for that page type, so each page's URLs
 * are read by their own rules. Every page switch goes through changePage, which also tells the
 * listener.
 */
package ru.pelraro.mrgservice.coppa.internal.ui.pages;

import android.net.UrlQuerySanitizer;
import android.util.Log;
import android.util.Patterns;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.mrgservice.coppa.internal.ui.CoppaOptions;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public final class PageRouter implements UrlProcessor {

    /**
     * Pages are keyed by their class, so getPreviousPage results can be looked up directly. The
     * map is filled once in the constructor.
     */
    private final Map<Class<?>, WebPage> pages = new HashMap<>();
    private final CoppaOptions coppaOptions;
    private final OnRouteListener listener;

    /**
     * Stays null until the first show call. Until then canGoBack, goBack and processUrl do
     * nothing.
     */
    private WebPage currentPage;

    public PageRouter(CoppaOptions coppaOptions, OnRouteListener listener) {
        this.coppaOptions = coppaOptions;
        this.listener = listener;
        prepareRoutes();
    }

    /**
     * Each page gets the file name from the options plus a bundled asset to fall back on when that
     * file cannot be read.
     */
    private void prepareRoutes() {
        pages.put(BirthdayPage.class, new BirthdayPage(coppaOptions.getBirthdayFile(), "coppa/mrgscoppa_birthday.html"));
        pages.put(EmailPage.class, new EmailPage(coppaOptions.getEmailFile(), "coppa/mrgscoppa_email.html"));
        pages.put(CheckResultPage.class, new CheckResultPage(coppaOptions.getCheckFile(), "coppa/mrgscoppa_check.html"));
        pages.put(RestrictPage.class, new RestrictPage(coppaOptions.getRestrictFile(), "coppa/mrgscoppa_restrict.html"));
    }

    public void showBirthday() {
        WebPage page = pages.get(BirthdayPage.class);
        Log.d("MRGSCOPPA.Navigation", "show page: birthday");
        changePage(page);
    }

    public void showEmail() {
        WebPage page = pages.get(EmailPage.class);
        Log.d("MRGSCOPPA.Navigation", "show page: email");
        changePage(page);
    }

    /**
     * The email must be set before changePage, because the listener may load the page's content,
     * which puts this email into the HTML.
     */
    public void showCheckResult(String email) {
        CheckResultPage page = (CheckResultPage) pages.get(CheckResultPage.class);
        page.setEmail(email);
        Log.d("MRGSCOPPA.Navigation", "show page: check result");
        changePage(page);
    }

    public void showRestrict() {
        WebPage page = pages.get(RestrictPage.class);
        Log.d("MRGSCOPPA.Navigation", "show page: restrict result");
        changePage(page);
    }

    public boolean canGoBack() {
        return currentPage != null && currentPage.hasPreviousPage();
    }

    /**
     * If the current page has no previous page, the lookup is done with a null key and gives null,
     * which changePage ignores.
     */
    public void goBack() {
        if (currentPage == null) return;
        WebPage previousPage = pages.get(currentPage.getPreviousPage());
        changePage(previousPage);
    }

    public void processUrl(String url) {
        if (currentPage == null) return;
        currentPage.process(this, url);
    }

    /**
     * Null pages are ignored, so a failed lookup leaves the current page and never triggers a
     * listener callback.
     */
    private void changePage(WebPage page) {
        if (page != null) {
            currentPage = page;
            listener.onPageChanged(page);
        }
    }

    @Override
    public void onProcess(BirthdayPage page, String url) {
        // A URL counts as over-age when it contains "overAged" anywhere. Any other non-empty URL
        // reports false.
        if (handleRealUrl(url)) return;
        if (MRGSStringUtils.isNotEmpty(url)) {
            listener.onBirthdayChanged(url.contains("overAged"));
        }
    }

    @Override
    public void onProcess(EmailPage page, String url) {
        if (handleRealUrl(url)) return;
        if (MRGSStringUtils.isNotEmpty(url)) {
            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
            // Without this setting the sanitizer drops parameters that were not registered, and
            // parentEmail would never be found.
            sanitizer.setAllowUnregisteredParamaters(true);
            sanitizer.parseUrl(url);

            if (sanitizer.hasParameter("parentEmail")) {
                final String email = sanitizer.getValue("parentEmail");
                listener.onHandleEmail(email);
            } else {
                // A non-empty URL without parentEmail, such as the rewritten back link, returns to
                // the birthday page.
                WebPage previousPage = pages.get(page.getPreviousPage());
                Log.d("MRGSCOPPA.Navigation", "show page: birthday");
                changePage(previousPage);
            }
        }
    }

    @Override
    public void onProcess(CheckResultPage page, String url) {
        if (handleRealUrl(url)) return;
        if (MRGSStringUtils.isNotEmpty(url)) {
            // The checks run in order and the first substring that matches wins. A URL matching
            // none of them is ignored.
            if (url.contains("changeEmail")) {
                changePage(pages.get(EmailPage.class));
            } else if (url.contains("sendEmailAgain")) {
                listener.sendEmailAgain();
            } else if (url.contains("checkConfirm")) {
                listener.onCheckResult();
            }
        }
    }

    @Override
    public void onProcess(RestrictPage page, String url) {
        // Any URL that does not match the web URL pattern, even an empty one, returns the user to
        // the birthday page.
        if (handleRealUrl(url)) return;
        changePage(pages.get(BirthdayPage.class));
    }

    /**
     * Returns true when the whole string matches Patterns.WEB_URL. Each onProcess then stops and
     * does not treat the URL as a page action.
     */
    private boolean handleRealUrl(String url) {
        return Patterns.WEB_URL.matcher(url).matches();
    }

    public interface OnRouteListener {
        void onPageChanged(WebPage page);
        void onBirthdayChanged(boolean overAged);
        void onHandleEmail(String email);
        void onCheckResult();
        void sendEmailAgain();
    }
}
