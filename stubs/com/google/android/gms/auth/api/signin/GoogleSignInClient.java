/*
 * Stand-in for the Google sign-in client: the Intent that opens the sign-in screen (action
 * GoogleSignIn.ACTION_SIGN_IN, with the requested client id) and sign-out, which forgets the
 * last signed-in account.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(GoogleSignIn.ACTION_SIGN_IN);
        // Addresses the Intent to the host's own package, unlike Play services, whose Intent opens
        // its sign-in activity.
        intent.setPackage(context.getPackageName());
        intent.putExtra(GoogleSignIn.EXTRA_SERVER_CLIENT_ID, options.getServerClientId());
        return intent;
    }

    public Task<Void> signOut() {
        GoogleSignIn.forgetLastSignedInAccount();
        return Task.forResult(null);
    }
}
