/*
 * Stand-in for a Google account returned by sign-in: id, email and ID token.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String id;
    private final String email;
    private final String idToken;
    private boolean expired;

    public GoogleSignInAccount(String id, String email, String idToken) {
        this.id = id;
        this.email = email;
        this.idToken = idToken;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return idToken;
    }

    public boolean isExpired() {
        // Stays false until expire() is called, whereas the Play services account derives expiry
        // from its token.
        return expired;
    }

    /** Lets a test age the cached account so the next sign-in opens the sign-in screen again. */
    public void expire() {
        expired = true;
    }

    @Override
    public String toString() {
        return "{GoogleSignInAccount id:" + id + " email:" + email + (expired ? " expired" : "") + "}";
    }
}
