/*
 * Stand-in for Facebook's CallbackManager: the object dialogs and the login manager register their
 * callbacks against. The stand-in's screens answer on the main thread through those callbacks, so
 * no activity result belongs to it and onActivityResult hands nothing on.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Always false, unlike Facebook's manager, which passes results for registered
                    // request codes to their callbacks.
                    return false;
                }
            };
        }
    }
}
