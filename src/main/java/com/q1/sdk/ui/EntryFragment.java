/*
 * Builds the main entry page with account login, registration, quick start, and Facebook and
 * Google sign-in. initViews wires each button: login and register open other pages through
 * DialogManager, quick start and the Google server login call UserApi with this page's request
 * handler, and Facebook hands off to its helper. The config then hides buttons: quick start unless
 * trial is enabled, and each third-party button when both are hidden or its id is missing.
 * onFinished cancels the request handler, and onCancel reports login error 2002 after the base
 * cancel has run.
 */
package com.q1.sdk.ui;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.q1.sdk.internal.AppConfig;
import com.q1.sdk.internal.CallbackDispatcher;
import com.q1.sdk.internal.FacebookLoginHelper;
import com.q1.sdk.internal.GoogleLoginHelper;
import com.q1.sdk.internal.PayDismissListener;
import com.q1.sdk.internal.ResourceIds;
import com.q1.sdk.internal.SdkInternal;
import com.q1.sdk.internal.report.DefaultCallback;
import com.q1.sdk.internal.report.UserApi;

class EntryFragment extends BaseFragment {

    private TextView registerView;
    private View loginView;
    private View googleLoginView;
    private View facebookLoginView;
    private TextView quickStartView;
    private TextView versionView;

    @Override
    public int getLayoutId() {
        return ResourceIds.layoutOf("q1_layout_entry");
    }

    @Override
    public int getTitleResId() {
        // Returns 0 instead of a string resource id, so this page supplies no title resource.
        return 0;
    }

    @Override
    public void initViews(View root) {
        super.initViews(root);
        quickStartView = root.findViewById(ResourceIds.idOf("q1entry_quickstart"));
        loginView = root.findViewById(ResourceIds.idOf("q1entry_login"));
        facebookLoginView = root.findViewById(ResourceIds.idOf("q1facebook_login"));
        googleLoginView = root.findViewById(ResourceIds.idOf("q1google_login"));
        registerView = root.findViewById(ResourceIds.idOf("q1entry_register"));
        // Fake bold makes the register link heavier through its paint, without changing its
        // typeface.
        registerView.getPaint().setFakeBoldText(true);

        versionView = root.findViewById(ResourceIds.idOf("q1entry_version"));

        // Quick start is offered only when trial play is enabled in the config.
        if (!AppConfig.isTrialEnabled()) {
            quickStartView.setVisibility(View.GONE);
        }

        loginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogManager.showLoginPage();
            }
        });
        quickStartView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startQuickStart();
            }
        });

        registerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogManager.showRegisterDialog(true);
            }
        });
        facebookLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FacebookLoginHelper.getInstance().login(SdkInternal.getInstance().getActivity(), false);
            }
        });

        googleLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Google sign-in has three outcomes. A token goes on to the server login, "no
                // account" is reported as code 1, and an error is reported with the helper's
                // return code.
                GoogleLoginHelper.getInstance().signIn(SdkInternal.getInstance().getActivity(), new GoogleLoginHelper.SignInListener() {
                    @Override
                    public void onSuccess(String idToken, String email, String id) {
                        Log.d("LoginDebug", "Google Login onSuccess token received");
                        Log.d("LoginDebug", "Google Login onSuccess openid: " + id);
                        Log.d("LoginDebug", "Google Login onSuccess email: " + email);
                        // Sends the Google id token to the server together with the configured
                        // client id, the fixed argument "2" and the Google account id. Responses
                        // are handled on this page's request handler.
                        UserApi.loginThirdParty(false, AppConfig.getGoogleClientId(), idToken, "2", id, new DefaultCallback(), EntryFragment.this.getRequestHandler());
                    }

                    @Override
                    public void onNoAccount() {
                        Log.e("LoginDebug", "Google Login onFailure");
                        CallbackDispatcher.getInstance().notifyLoginErrorRes(1, ResourceIds.stringOf("Q1_Resp_Login_N1"));
                    }

                    @Override
                    public void onError(int retCode) {
                        CallbackDispatcher.getInstance().notifyLoginErrorRes(retCode, ResourceIds.stringOf("Q1_Resp_Login_N1"));

                    }
                });
            }
        });

        // This Google button is hidden under the same rules as on the agreement entry page: both
        // third-party options hidden, or no client id.
        if (AppConfig.isHideGpfb() || TextUtils.isEmpty(AppConfig.getGoogleClientId())) {
            googleLoginView.setVisibility(View.GONE);
        }
        // Every "fb" is stripped before the empty check, so a configured id of just "fb" hides the
        // Facebook button.
        String facebookAppId = AppConfig.getFacebookAppId().replace("fb", "");

        if (AppConfig.isHideGpfb() || TextUtils.isEmpty(facebookAppId)) {
            facebookLoginView.setVisibility(View.GONE);
        }

    }

    private void startQuickStart() {
        // Quick start sends a login with an empty account and an empty password through this
        // page's request handler.
        UserApi.login("", "", new PayDismissListener(), getRequestHandler(), false);

    }

    @Override
    protected void onCancel() {
        super.onCancel();
        // Unlike the agreement entry page, the base cancel runs first and error 2002 is reported
        // after it.
        CallbackDispatcher.getInstance().notifyLoginErrorRes(2002, ResourceIds.stringOf("q1_hint_cancel_login"));
    }

    @Override
    public void onFinished() {
        getRequestHandler().cancel();

    }

}
