/*
 * Stand-in for Facebook's access token: the user id and token of the signed-in account, and the
 * current token that a successful login leaves and LoginManager.logOut() clears.
 */
package com.facebook;

public class AccessToken {
    private static AccessToken current;

    private final String token;
    private final String userId;
    private boolean expired;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static synchronized void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    /**
     * Only a flag that expire() sets, unlike the Facebook SDK, which compares the token's expiry
     * date with the current time.
     */
    public boolean isExpired() {
        return expired;
    }

    /** Lets a test age a cached token so the next login opens the login window again. */
    public void expire() {
        expired = true;
    }

    @Override
    public String toString() {
        return "{AccessToken userId:" + userId + " token:" + token + (expired ? " expired" : "") + "}";
    }
}
