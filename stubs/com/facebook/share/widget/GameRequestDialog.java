/*
 * Stand-in for Facebook's game request (invite friends) dialog. show() answers on the main thread
 * through the registered callback: with no account signed in to FacebookSdk the user cancels;
 * otherwise the request goes to that account's friends, its content is kept in SENT (oldest first)
 * and onSuccess gets the request id and the recipients. No friends is an error.
 */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GameRequestDialog {
    /** Every game request sent, oldest first. */
    public static final List<GameRequestContent> SENT = Collections.synchronizedList(new ArrayList<GameRequestContent>());

    private static int requestCount;

    private final Activity activity;
    private FacebookCallback<Result> callback;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * The CallbackManager argument is ignored and the callback is called straight from show(),
     * whereas with Facebook's dialog the result only arrives once the activity passes
     * onActivityResult to that manager.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.callback = callback;
    }

    public void show(final GameRequestContent content) {
        FacebookSdk.postToMain(new Runnable() {
            @Override
            public void run() {
                FacebookCallback<Result> target = callback;
                if (target == null) {
                    return;
                }
                AccessToken account = FacebookSdk.getSignedInAccount();
                if (account == null) {
                    target.onCancel();
                    return;
                }
                List<String> friends = FacebookSdk.getFriendsOf(account);
                if (friends == null || friends.isEmpty()) {
                    target.onError(new FacebookException("no friends to invite"));
                    return;
                }
                SENT.add(content);
                target.onSuccess(new Result("request_" + nextRequestNumber(), friends));
            }
        });
    }

    private static synchronized int nextRequestNumber() {
        return ++requestCount;
    }

    public static class Result {
        private final String requestId;
        private final List<String> recipients;

        Result(String requestId, List<String> recipients) {
            this.requestId = requestId;
            this.recipients = Collections.unmodifiableList(new ArrayList<>(recipients));
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return recipients;
        }
    }
}
