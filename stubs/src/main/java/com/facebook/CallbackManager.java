// Stand-in for the Facebook SDK's callback manager, which hands activity results on to the dialogs' callbacks.
package com.facebook;

public interface CallbackManager {

    final class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManager() {
            };
        }
    }
}
