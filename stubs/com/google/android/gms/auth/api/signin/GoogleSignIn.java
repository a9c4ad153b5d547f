/*
 * Stand-in for Google sign-in. The sign-in screen hands its account back in its result Intent;
 * a host or test builds that Intent with newSignInResult(id, email, idToken) and passes it to the
 * activity result for the sign-in request. getSignedInAccountFromIntent reads it: an account
 * succeeds and becomes the last signed-in account; no account (null Intent, or none in it) fails
 * with ApiException SIGN_IN_CANCELLED (12501), as when the user closes the screen.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    public static final int SIGN_IN_CANCELLED = 12501;
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String EXTRA_SERVER_CLIENT_ID = "googleSignIn.serverClientId";
    private static final String EXTRA_ID = "googleSignIn.account.id";
    private static final String EXTRA_EMAIL = "googleSignIn.account.email";
    private static final String EXTRA_ID_TOKEN = "googleSignIn.account.idToken";

    private static GoogleSignInAccount lastSignedIn;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        // Ignores the context and returns the account this stub holds in memory, set by
        // getSignedInAccountFromIntent and cleared by signOut, whereas Play services also restores
        // an account saved from earlier runs.
        return lastSignedIn;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_ID) == null) {
            return Task.forException(new ApiException(SIGN_IN_CANCELLED, "sign in cancelled"));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(data.getStringExtra(EXTRA_ID),
                data.getStringExtra(EXTRA_EMAIL), data.getStringExtra(EXTRA_ID_TOKEN));
        synchronized (GoogleSignIn.class) {
            lastSignedIn = account;
        }
        return Task.forResult(account);
    }

    /** The result Intent the sign-in screen returns when the user picks this account. */
    public static Intent newSignInResult(String id, String email, String idToken) {
        return new Intent()
                .putExtra(EXTRA_ID, id)
                .putExtra(EXTRA_EMAIL, email)
                .putExtra(EXTRA_ID_TOKEN, idToken);
    }

    static synchronized void forgetLastSignedInAccount() {
        lastSignedIn = null;
    }
}
