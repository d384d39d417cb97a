package ru.pelraro.mrgservice.coppa.internal.ui;

import android.app.Activity;
import android.content.Context;

/**
 * Contains MRGSCoppa dialog communication contract.
 *
 */
interface Contract {

    /**
     * Provides coppa domain communication contract.
     *
     */
    interface Presenter extends WebClient.WebClientHandler {

        /**
         * Handle back button click
         */
        void onBackPressed();

        /**
         * Handle view detach
         */
        void onDetach();

        /**
         * Load web content
         */
        void loadContent();
    }

    /**
     * Provides android UI communication contract.
     *
     */
    interface View {

        /**
         * CoppaDialog implements these as no-ops once its fragment is detached.
         */
        void closeDialog();

        /**
         * CoppaDialog returns the application context here; use getActivity for anything that
         * needs a window.
         */
        Context getContext();

        Activity getActivity();

        void showLoader(String message);

        void hideLoader();

        void hideKeyboard();

        void showPage(String html);

        void showError(String title, String message);
    }
}
