/*
 * One overload per page type, chosen through each page's process method, so URL handling differs
 * by page.
 */
package ru.pelraro.mrgservice.coppa.internal.ui.pages;

/* package */ interface UrlProcessor {
    void onProcess(BirthdayPage page, String url);
    void onProcess(EmailPage page, String url);
    void onProcess(CheckResultPage page, String url);
    void onProcess(RestrictPage page, String url);
}
