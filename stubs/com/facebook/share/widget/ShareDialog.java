/*
 * Stand-in for Facebook's share dialog. show() answers on the main thread through the callback
 * registered with registerCallback: with no account signed in to FacebookSdk the user cancels;
 * empty content, or the native mode without the Facebook app, is an error; otherwise the post is
 * made, its content is kept in SHARED (oldest first) and onSuccess gets the new post id.
 * setNativeAppInstalled(false) makes the Facebook app missing (canShow(..., NATIVE) is false).
 */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareDialog {
    public enum Mode {
        AUTOMATIC,
        NATIVE
    }

    /** Every content posted, oldest first. */
    public static final List<ShareContent> SHARED = Collections.synchronizedList(new ArrayList<ShareContent>());

    private static volatile boolean nativeAppInstalled = true;
    private static int postCount;

    private final Activity activity;
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static void setNativeAppInstalled(boolean installed) {
        nativeAppInstalled = installed;
    }

    /**
     * The CallbackManager argument is ignored; with Facebook's SDK the callback fires only through
     * that manager's onActivityResult.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    public boolean canShow(ShareContent content, Mode mode) {
        return hasContent(content) && (mode != Mode.NATIVE || nativeAppInstalled);
    }

    public void show(ShareContent content) {
        show(content, Mode.AUTOMATIC);
    }

    public void show(final ShareContent content, final Mode mode) {
        FacebookSdk.postToMain(new Runnable() {
            @Override
            public void run() {
                FacebookCallback<Sharer.Result> target = callback;
                if (target == null) {
                    return;
                }
                if (!hasContent(content)) {
                    target.onError(new FacebookException("nothing to share"));
                } else if (mode == Mode.NATIVE && !nativeAppInstalled) {
                    target.onError(new FacebookException("the Facebook app is not installed"));
                } else if (FacebookSdk.getSignedInAccount() == null) {
                    target.onCancel();
                } else {
                    SHARED.add(content);
                    target.onSuccess(new Sharer.Result(FacebookSdk.getSignedInAccount().getUserId() + "_" + nextPostNumber()));
                }
            }
        });
    }

    private static synchronized int nextPostNumber() {
        return ++postCount;
    }

    private static boolean hasContent(ShareContent content) {
        if (content instanceof ShareLinkContent) {
            return ((ShareLinkContent) content).getContentUrl() != null;
        }
        if (content instanceof SharePhotoContent) {
            return !((SharePhotoContent) content).getPhotos().isEmpty();
        }
        return false;
    }
}
