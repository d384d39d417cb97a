/*
 * Base for the pages. It loads HTML from the app's assets, using the configured file first and the
 * bundled default second. Subclasses set the back target and pick their URL handler.
 */
package ru.pelraro.mrgservice.coppa.internal.ui.pages;

import android.content.Context;
import android.util.Log;

import ru.pelraro.mrgservice.utils.MRGSStreamUtils;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public abstract class WebPage {

    private static final String TAG = "MRGSCoppaDialog";

    private final String pageFile;
    private final String defaultPageFile;

    public WebPage(String pageFile, String defaultPageFile) {
        this.pageFile = pageFile;
        this.defaultPageFile = defaultPageFile;
    }

    public boolean hasPreviousPage() {
        return getPreviousPage() != null;
    }

    /**
     * If the configured file cannot be read or is empty, the default asset is read instead. If
     * both fail the result is whatever the second read gives, possibly null.
     */
    public String getContent(Context context) throws AssertionError {
        String content = readContent(context, pageFile);
        if (MRGSStringUtils.isEmpty(content)) {
            content = readContent(context, defaultPageFile);
        }
        return content;
    }

    /**
     * Any failure to open or read the asset is logged and turned into a null result, so the caller
     * can fall back.
     */
    private String readContent(Context context, String fileName) {
        String content = null;
        try {
            content = MRGSStreamUtils.streamToString(context.getAssets().open(fileName));
        } catch (Exception e) {
            Log.e(TAG, "Could not open COPPA file: " + fileName, e);
        }
        return content;
    }

    /**
     * A null result means back navigation is not possible. Pages that allow it override this with
     * a page class the router knows.
     */
    public Class<?> getPreviousPage() {
        return null;
    }

    /**
     * Subclasses call the UrlProcessor overload for their own type, so the static type picks the
     * handler.
     */
    public abstract void process(UrlProcessor processor, String url);
}
