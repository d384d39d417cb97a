/*
 * Restriction page whose process call dispatches to the UrlProcessor overload for RestrictPage, so
 * any action goes back to birthday.
 */
package ru.pelraro.mrgservice.coppa.internal.ui.pages;

public class RestrictPage extends WebPage {

    public RestrictPage(String pageFile, String defaultPageFile) {
        super(pageFile, defaultPageFile);
    }

    @Override
    public void process(UrlProcessor processor, String url) {
        processor.onProcess(this, url);
    }
}
