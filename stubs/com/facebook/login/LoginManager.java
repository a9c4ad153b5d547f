/*
 * Stand-in for Facebook's LoginManager. The login window answers on the main thread through the
 * callback registered with registerCallback: success with the token of the account signed in to
 * FacebookSdk (which becomes the current AccessToken), cancel when no account is signed in.
 * logOut() clears the current token.
 */
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class LoginManager {
    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * The CallbackManager argument is ignored and the callback fires by itself, whereas with
     * Facebook's SDK it fires only after the activity hands onActivityResult to that manager.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final Collection<String> granted = permissions == null
                ? Collections.<String>emptyList() : new ArrayList<>(permissions);
        FacebookSdk.postToMain(new Runnable() {
            @Override
            public void run() {
                AccessToken token = FacebookSdk.getSignedInAccount();
                FacebookCallback<LoginResult> target = callback;
                if (token == null) {
                    if (target != null) {
                        target.onCancel();
                    }
                    return;
                }
                AccessToken.setCurrentAccessToken(token);
                if (target != null) {
                    target.onSuccess(new LoginResult(token, granted));
                }
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
