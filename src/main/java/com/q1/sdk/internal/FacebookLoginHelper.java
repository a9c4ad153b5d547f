/*
 * Wraps the Facebook SDK for login, binding of the current tourist account, link and photo
 * sharing, and game-request invites, shared through getInstance. init must run first: it
 * initialises the SDK if needed, creates the CallbackManager through which login, share and invite
 * results all flow, and builds the share dialogs. login either reuses a valid current access token
 * or opens the Facebook login window; both paths end in sendFbLogin, which sends the token and
 * user id to the backend as a binding or as a third-party login. Outcomes reach the game through
 * CallbackDispatcher or the DefaultCallback handlers.
 */
package com.q1.sdk.internal;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.q1.sdk.internal.task.ApiErrorHandler;
import com.q1.sdk.internal.report.DefaultCallback;
import com.q1.sdk.internal.report.UserApi;
import com.q1.sdk.permission.FileUriHelper;
import com.q1.sdk.ui.DialogManager;
import com.q1.sdk.ui.LoadingDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookLoginHelper {
	
	/**
	 * Holder idiom: the instance is created on the first getInstance call, made thread-safe by JVM
	 * class initialisation.
	 */
	private static class InstanceHolder {
        private final static FacebookLoginHelper instance = new FacebookLoginHelper();
    }
    
    public static FacebookLoginHelper getInstance() {
        return InstanceHolder.instance;
    }
	
	/**
	 * Created in init and shared by the login callback, the share dialog and the game request
	 * dialog; null until init runs.
	 */
	private CallbackManager callbackManager;
	private LoginManager loginManager;
	private LoadingDialog progressDialog;

	private List<String> readPermissions;
	private Activity activity;
	/**
	 * Set at the end of login and cleared by each outcome of loginCallback.
	 */
	private boolean loginInProgress = false;
	/**
	 * Chosen by each login call; decides in sendFbLogin whether the token binds the current
	 * tourist account or logs in.
	 */
	private boolean isTouristBinding = false;
	ShareDialog shareDialog;
	GameRequestDialog gameRequestDialog;
	
	/**
	 * Initialises the Facebook SDK when it is not yet initialised, then sets up the callback
	 * manager, permissions, loading dialog and share dialogs.
	 */
	public void init(Activity act) {
		this.activity = act;

		if (!FacebookSdk.isInitialized()) {
			// Every "fb" occurrence is removed from the configured app id before it is passed on.
			FacebookSdk.setApplicationId(AppConfig.getFacebookAppId().replace("fb", ""));
			FacebookSdk.sdkInitialize(act.getApplicationContext());
			Log.d("PlatformSDK", "make sure to call FacebookSdk.sdkInitialize() first");
		}
		// Each init makes a fresh CallbackManager and registers loginCallback with it on the
		// shared LoginManager.
		callbackManager = CallbackManager.Factory.create();
		getLoginManager().registerCallback(callbackManager, loginCallback);

		readPermissions = Arrays.asList("email", "public_profile");

		// The loading dialog is built only once, for the first activity passed in.
		if (progressDialog == null) {
			progressDialog = new LoadingDialog(act);
		}
		// Runs last because it needs callbackManager; it takes its activity from SdkInternal
		// rather than from act.
		initShareDialogs();
	}
	/**
	 * Each outcome first clears loginInProgress and hides the loading indicator; cancel and error
	 * are both reported as login error 2002.
	 */
	FacebookCallback<LoginResult> loginCallback = new FacebookCallback<LoginResult>() {

		@Override
		public void onCancel() {
			loginInProgress = false;
			dismissProgress();
			CallbackDispatcher.getInstance().notifyLoginError(2002, "Cancel");
		}

		@Override
		public void onError(FacebookException exception) {
			loginInProgress = false;
			dismissProgress();
			SdkLog.logInfo("FaceBookPlatform------>error.toString()=" + exception.toString());
			CallbackDispatcher.getInstance().notifyLoginError(2002, "" + exception.getMessage());
		}

		@Override
		public void onSuccess(LoginResult result) {
			loginInProgress = false;
			dismissProgress();
			AccessToken accessToken = result.getAccessToken();
			String userId = accessToken.getUserId();
			String token = accessToken.getToken();
			SdkLog.logInfo("FacebookCallback------>userId=" + userId);
			SdkLog.logInfo("FacebookCallback------>accessToken=" + accessToken.toString());

			if (result.getAccessToken() != null) {
				SdkLog.logDebug("FacebookCallback----->FaceBook client login success");
				// The backend result arrives later through the DefaultCallback handlers built in
				// sendFbLogin.
				sendFbLogin(token, userId);
			}
		}

	};

	/**
	 * Both paths pass the Facebook app id, the token, the fixed string "1" and the user id; the
	 * same values are reused for showBindedHint.
	 */
	private void sendFbLogin(final String token, final String userId) {
        if (isTouristBinding) {
            UserApi.bindAccount(isTouristBinding, false, AppConfig.getFacebookAppId(), token, "1",
                    userId, new DefaultCallback() {

                        @Override
                        public void onResponse(JSONObject data) {
                            // A successful binding shows a toast and hides the loading indicator
                            // before the default response handling.
                            Toast.makeText(SdkInternal.getInstance().getActivity(),
                                    ResourceIds.stringOf("q1_tourist_binded_success"), Toast.LENGTH_LONG).show();
                            DialogManager.dismissLoading();
                            super.onResponse(data);
                        }

                        @Override
                        public void onError(int errorCode, int msgResId) {
                            // Error 6 hides loading and skips default handling; when Q1_ForceGPFB
                            // is true or unset it opens the bind hint with the same credentials,
                            // otherwise it only toasts q1_tourist_binded_toast formatted with
                            // "Facebook".
                            if (errorCode == 6) {
                                DialogManager.dismissLoading();
                                if (AppConfig.isForceGpfb()) {
                                    DialogManager.showBindedHint(true, AppConfig.getFacebookAppId(), token, "1", userId);
                                } else {
                                    // A missing resource or failed toast is ignored so the
                                    // callback still returns.
                                    try {
                                        String binded = SdkInternal.getInstance().getContext().getResources()
                                                .getString(
                                                        ResourceIds.stringOf(
                                                                "q1_tourist_binded_toast"),
                                                        "Facebook");
                                        Toast.makeText(SdkInternal.getInstance().getActivity(), binded, Toast.LENGTH_LONG)
                                                .show();
                                    } catch (Exception e) {

                                    }
                                }
                            } else if (errorCode == 4 || errorCode == 5) {
                                logout();
                                super.onError(errorCode, msgResId);
                            } else {
                                super.onError(errorCode, msgResId);
                            }
                        }
                    }, new ApiErrorHandler());
        } else {
            UserApi.loginThirdParty(false, AppConfig.getFacebookAppId(), token, "1", userId,
                    new DefaultCallback() {

                        @Override
                        public void onResponse(JSONObject data) {
                            super.onResponse(data);
                        }

                        @Override
                        public void onError(int errorCode, int msgResId) {
                            // On the login path error 6 goes straight to the bind hint, without
                            // default handling; every other code uses the default.
                            if (errorCode == 6) {
                                DialogManager.showBindedHint(true, AppConfig.getFacebookAppId(), token, "1", userId);
                            } else {
                                super.onError(errorCode, msgResId);
                            }
                        }
                    }, new ApiErrorHandler());
        }
    }

	
	/**
	 * Hides the shared DialogManager loading indicator, not the progressDialog field.
	 */
	public void dismissProgress() {
		DialogManager.dismissLoading();
	}

	/**
	 * Does nothing until the Facebook SDK is initialised, so init must have run; an unexpired
	 * current token skips the login window and calls sendFbLogin directly, otherwise the result
	 * arrives later in loginCallback.
	 */
	public void login(Activity act, boolean isTouristBind) {
		if (!FacebookSdk.isInitialized()) {
			return;
		}

		this.isTouristBinding = isTouristBind;

		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		boolean isLoggedIn = (accessToken != null && !accessToken.isExpired());
		SdkLog.logInfo("isLoggedIn:" + isLoggedIn);

		if (isLoggedIn) {
			String userId = accessToken.getUserId();
			String token = accessToken.getToken();

			sendFbLogin(token, userId);
		} else {
			/*
			 * show Facebook login window
			 */
			getLoginManager().logInWithReadPermissions(act,
					readPermissions);
		}

		loginInProgress = true;
	}

	/**
	 * Shows the link in the dialog's default mode; any exception, including shareDialog still null
	 * after a failed initShareDialogs, is reported as share failure 3003.
	 */
	public void shareUrl(String url){
		try {
			ShareLinkContent content = new ShareLinkContent.Builder()
					.setContentUrl(Uri.parse(url))
					.build();
			shareDialog.show(content);

		} catch (Exception e) {
			Log.e("PlatformSDK", "shareUrl2Fb Fail: " + e.getMessage());
			CallbackDispatcher.getInstance().notifyShareFailure(3003, "" + e.getMessage());
		}
	}
	
	/**
	 * Turns the file into a URI through FileUriHelper with the activity from init and shares only
	 * in native mode; when native mode cannot show, the q1_share_hint_facebook text is sent as
	 * failure 3003.
	 */
	public void sharePhotoPath(String photoPath) {
		try {
			File file = new File(photoPath);
			Uri photoUri = FileUriHelper.getValidUri(activity, file);
			SharePhoto photo = new SharePhoto.Builder()
					.setImageUrl(photoUri)
					.build();
			SharePhotoContent content = new SharePhotoContent.Builder()
					.addPhoto(photo)
					.build();
			if (shareDialog.canShow(content, ShareDialog.Mode.NATIVE)) {
				shareDialog.show(content, ShareDialog.Mode.NATIVE);
			} else {
				String hint = activity.getString(ResourceIds.stringOf("q1_share_hint_facebook"));
				CallbackDispatcher.getInstance().notifyShareFailure(3003, hint);
			}

		} catch (Exception e) {
			CallbackDispatcher.getInstance().notifyShareFailure(3003, "" + e.getMessage());
		}
	}
	
	/**
	 * Same flow as sharePhotoPath, but from an in-memory bitmap.
	 */
	public void shareBitmap(Bitmap bitmap) {
		try {
			SharePhoto photo = new SharePhoto.Builder()
					.setBitmap(bitmap)
					.build();
			SharePhotoContent content = new SharePhotoContent.Builder()
					.addPhoto(photo)
					.build();
			if (shareDialog.canShow(content, ShareDialog.Mode.NATIVE)) {
				shareDialog.show(content, ShareDialog.Mode.NATIVE);
			} else {
                String hint = activity.getString(ResourceIds.stringOf("q1_share_hint_facebook"));
                CallbackDispatcher.getInstance().notifyShareFailure(3003, hint);
            }
		} catch (Exception e) {
			Log.e("PlatformSDK", "shareImage2FB Fail: " + e.getMessage());
			CallbackDispatcher.getInstance().notifyShareFailure(3003, "" + e.getMessage());
		}
	}

    /**
     * Leaves both dialogs null when there is no current activity or init has not made
     * callbackManager; inviteFriends then does nothing and share calls fail with 3003.
     */
    private void initShareDialogs() {
        Activity act = SdkInternal.getInstance().getActivity();
        if (act == null || callbackManager == null) {
            return;
        }
        try {
            // fails when the Facebook share module is missing
            Class.forName("com.facebook.share.widget.GameRequestDialog");
            shareDialog = new ShareDialog(act);
            // Share success, cancel (3002) and error (3003) are forwarded to CallbackDispatcher.
            shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    handleShareResult(result);
                }

                private void handleShareResult(Sharer.Result result) {
                    CallbackDispatcher.getInstance().notifyShareSuccess();
                }

                @Override
                public void onCancel() {
					CallbackDispatcher.getInstance().notifyShareFailure(3002, "Cancel");
                }

                @Override
                public void onError(FacebookException error) {
					CallbackDispatcher.getInstance().notifyShareFailure(3003, "" + error.getMessage());
                }
            });

            gameRequestDialog = new GameRequestDialog(SdkInternal.getInstance().getActivity());
            // Invite results are only logged: the request id and each recipient on success,
            // nothing on cancel or error.
            gameRequestDialog.registerCallback(callbackManager,
                    new FacebookCallback<GameRequestDialog.Result>() {
                        @Override
                        public void onSuccess(GameRequestDialog.Result result) {
                            handleInviteResult(result);
                        }

                        private void handleInviteResult(GameRequestDialog.Result result) {
                            SdkLog.logInfo("Invite fb RequestId:" + result.getRequestId());
                            List<String> recList = result.getRequestRecipients();
                            for (int i = 0; i < recList.size(); i++) {
                                SdkLog.logInfo("Invite fb id:" + recList.get(i));
                            }
                        }

                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onError(FacebookException error) {

                        }
                    });
        } catch (Exception e) {
            // Any failure leaves whichever dialogs were not yet built as null.
            Log.d("PlatformSDK", "init Facebook share and invite fail");
        }

    }

    /**
     * Runs only once initShareDialogs has built the game request dialog; the friends fetch is
     * started asynchronously and does not hold up the dialog.
     */
    public void inviteFriends(String msg) {
        if (gameRequestDialog != null) {
            fetchFriends();
            GameRequestContent content = new GameRequestContent.Builder()
                    .setMessage(msg)
                    .setTitle("game title")
                    .build();
            gameRequestDialog.show(content);
        }
    }

    /**
     * Asks the Graph API, with the current access token, for up to 5000 of the user's friends; the
     * reply is only logged, with its length or a null notice.
     */
    private void fetchFriends() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        GraphRequest.GraphJSONArrayCallback friendsCallback = new GraphRequest.GraphJSONArrayCallback() {

            @Override
            public void onCompleted(JSONArray array, GraphResponse response) {
                if (array == null) {
                    SdkLog.logError("getFbFriends list is null //" + response.getJSONArray());
                } else {
                    SdkLog.logError(
                            "getFbFriends" + array.length() + " //" + response.getJSONArray());
                }
            }
        };

        GraphRequest gr = GraphRequest.newMyFriendsRequest(accessToken, friendsCallback);
        Bundle params = new Bundle();
        params.putString("limit", "5000");
        gr.setParameters(params);
        gr.executeAsync();
    }

	/*
	 * logout
	 */
	public void logout() {
		// Exceptions are swallowed so callers such as the binding error handler can call this
		// without checks.
		try {
			getLoginManager().logOut();
		} catch (Exception e) {
		}
	}


	/**
	 * Caches LoginManager's shared instance on first use.
	 */
	private LoginManager getLoginManager() {
		if (loginManager == null) {
			loginManager = LoginManager.getInstance();
		}
		return loginManager;
	}

	/**
	 * Null until init runs.
	 */
	public CallbackManager getCallbackManager(){
		return this.callbackManager;
	}

	
}
