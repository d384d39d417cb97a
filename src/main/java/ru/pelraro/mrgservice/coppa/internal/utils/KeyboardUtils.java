/*
 * Hides the soft keyboard for a dialog, using the window token of the view that has focus.
 */
package ru.pelraro.mrgservice.coppa.internal.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {
    public static void hideKeyboard(Dialog dialog) {
        if (dialog == null) return;
        // Nothing happens when no view has focus or the focused view has no window token, because
        // the input method manager needs that token.
        if (dialog.getCurrentFocus() != null && dialog.getCurrentFocus().getWindowToken() != null) {
            Context context = dialog.getContext();
            if (context == null) return;

            IBinder token = dialog.getCurrentFocus().getWindowToken();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
