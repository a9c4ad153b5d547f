/*
 * Stand-in for the Facebook SDK's entry class and for the Facebook account signed in on the device.
 * The real SDK initialises itself when the app starts, so isInitialized() is true from the start.
 * A host or test signs an account in with signInAccount(userId, token, friendIds...) and out with
 * signOutAccount(); login, share, invite and the friends request answer from that account.
 */
package com.facebook;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FacebookSdk {
    private static boolean initialized = true;
    private static String applicationId;
    private static String accountUserId;
    private static String accountToken;
    private static final List<String> accountFriends = new ArrayList<>();

    private FacebookSdk() {
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static synchronized void setApplicationId(String id) {
        applicationId = id;
    }

    /**
     * Ignores the context and only sets the flag, whereas the Facebook SDK reads the app's
     * settings and starts its own setup.
     */
    public static synchronized void sdkInitialize(Context context) {
        initialized = true;
    }

    /** Signs a Facebook account in on the device: later logins succeed with this user id and token. */
    public static synchronized void signInAccount(String userId, String token, String... friendIds) {
        accountUserId = userId;
        accountToken = token;
        accountFriends.clear();
        accountFriends.addAll(Arrays.asList(friendIds));
    }

    /** No account on the device: a login, share or invite is cancelled by the user. */
    public static synchronized void signOutAccount() {
        accountUserId = null;
        accountToken = null;
        accountFriends.clear();
        AccessToken.setCurrentAccessToken(null);
    }

    /** The signed-in account as a new token, or null when none is signed in. */
    public static synchronized AccessToken getSignedInAccount() {
        return accountUserId == null ? null : new AccessToken(accountToken, accountUserId);
    }

    /** The signed-in account's friend ids when the token is that account's, else null. */
    public static synchronized List<String> getFriendsOf(AccessToken token) {
        if (token == null || accountUserId == null || !accountUserId.equals(token.getUserId())
                || !accountToken.equals(token.getToken())) {
            return null;
        }
        return new ArrayList<>(accountFriends);
    }

    /** Runs work on the main thread, as the SDK's screens answer there. */
    public static void postToMain(Runnable work) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(work);
    }
}
