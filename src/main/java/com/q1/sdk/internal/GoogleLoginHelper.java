/*
 * Runs Google Sign-In: signIn checks Play Services, builds a client with the configured client id,
 * and either reports a still-valid cached account at once or starts the sign-in activity. That
 * activity's result must come back through onSignInActivityResult, which parses it and reports to
 * the listener from the last signIn call. signInClient is built by signIn, so startSignIn and
 * signOut depend on it having run.
 */
package com.q1.sdk.internal;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Singleton around Google Sign-In. Results go only to the SignInListener given to signIn().
 */
public class GoogleLoginHelper {
    /**
     * Rebuilt on each signIn that passes the checks; null before that.
     */
    GoogleSignInClient signInClient;

    /**
     * Replaced on every signIn call, so a pending sign-in result reaches the newest listener.
     */
    private SignInListener listener;

    private GoogleLoginHelper() {
    }

    private static class InstanceHolder {
        private final static GoogleLoginHelper instance = new GoogleLoginHelper();
    }

    public static GoogleLoginHelper getInstance() {
        return GoogleLoginHelper.InstanceHolder.instance;
    }

    public void signIn(Context act, SignInListener listener) {
        this.listener = listener;
        int availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(act);
        SdkLog.logInfo("GoogleLoginHelper isGooglePlayServicesAvailable available: " + availability);
        // The error dialog is shown only when a listener was given and needs act to be an
        // Activity; in every failure case the listener gets the availability code and sign-in
        // stops.
        if (availability != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(availability)) {
                if (this.listener != null) {
                    GoogleApiAvailability.getInstance().getErrorDialog(
                            (Activity) act,
                            availability,
                            0,
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                }
                            }).show();
                }
            } else {
                Toast.makeText(act, "Google Play Services is not available.", Toast.LENGTH_SHORT).show();
            }
            if (this.listener != null) {
                this.listener.onError(availability);
            }
            return;
        }

        String googleClientId = AppConfig.getGoogleClientId();
        SdkLog.logInfo("GoogleLoginHelper googleClientId: " + googleClientId);
        // An empty client id stops here with a toast and no listener callback.
        if (TextUtils.isEmpty(googleClientId)) {
            SdkLog.logInfo("GoogleLoginHelper q1_google_client_id is null");
            Toast.makeText(act, "Q1_Google_Client_Id is not available.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Requests an ID token for the configured client id plus the email address.
        signInClient = GoogleSignIn.getClient(act,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(googleClientId)
                        .requestEmail()
                        .build());

        final GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(act);
        // A null or expired cached account opens the sign-in UI on SdkInternal's current activity,
        // not on act.
        if (account == null || account.isExpired()) {
            startSignIn(SdkInternal.getInstance().getActivity(), SdkInternal.REQUEST_GOOGLE_SIGN_IN);
        } else {
            SdkLog.logInfo("GoogleSignInAccount //getEmail:" +
                    account.getEmail());
            if (this.listener != null) {
                this.listener.onSuccess(account.getIdToken(), account.getEmail(), account.getId());
            }
        }
    }

    public void startSignIn(Activity activity, int requestCode) {
        Intent signInIntent = signInClient.getSignInIntent();
        // The host must pass results for this request code (REQUEST_GOOGLE_SIGN_IN from signIn) to onSignInActivityResult.
        activity.startActivityForResult(signInIntent, requestCode);
    }

    /**
     * Does nothing before signIn has built a client; the completion listener is tied to the
     * current activity and ignores the outcome.
     */
    public void signOut() {
        if (signInClient != null) {
            signInClient.signOut()
                    .addOnCompleteListener(
                            SdkInternal.getInstance().getActivity(), new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                }
                        });
        }
    }

    /**
     * resultCode is not checked; the outcome is read from data alone.
     */
    public void onSignInActivityResult(int resultCode, Intent data) {
        SdkLog.logInfo("googleLoginResult RESULT_OK");
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        handleSignInTask(task);
    }

    /**
     * getResult throws ApiException for a failed sign-in, and its status code goes to onError; a
     * null account goes to onNoAccount.
     */
    private void handleSignInTask(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount googleSignInAccount = completedTask.getResult(ApiException.class);
            if (googleSignInAccount != null) {
                if (this.listener != null) {
                    this.listener.onSuccess(googleSignInAccount.getIdToken(), googleSignInAccount.getEmail(), googleSignInAccount.getId());
                }
            } else if (this.listener != null) {
                listener.onNoAccount();
            }
        } catch (ApiException e) {
            String message = e.getMessage() == null? "" : e.getMessage();
            Log.e("PlatformSDK", "signInResult:failed code=" + e.getStatusCode() + " //message: " + message);
            if (this.listener != null) {
                listener.onError(e.getStatusCode());
            }
        }
    }

    /**
     * onSuccess gets the ID token, email and account id; onError gets a Play Services availability
     * code or a sign-in status code.
     */
    public interface SignInListener {
        void onSuccess(String idToken, String email, String id);

        void onNoAccount();

        void onError(int code);
    }
}
