/*
 * Offers a guest the choice of binding the guest account to Google or Facebook. Creating the page
 * signs out of both helpers, so each choice starts a fresh sign-in. Google goes through
 * GoogleLoginHelper and then UserApi.bindAccount with the returned token and id; Facebook hands
 * off to FacebookLoginHelper. Both buttons clear the dialog stack before sign-in begins. The page
 * is full screen unless ServerConfig.getBindTip() is 2.
 */
package com.q1.sdk.ui;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.q1.sdk.internal.AppConfig;
import com.q1.sdk.internal.CallbackDispatcher;
import com.q1.sdk.internal.FacebookLoginHelper;
import com.q1.sdk.internal.GoogleLoginHelper;
import com.q1.sdk.internal.ResourceIds;
import com.q1.sdk.internal.SdkInternal;
import com.q1.sdk.internal.ServerConfig;
import com.q1.sdk.internal.report.DefaultCallback;
import com.q1.sdk.internal.report.UserApi;

import org.json.JSONObject;

class VisitorLoginHint2Page extends BaseFragment {
    private View btnFacebook, btnGoogle;


    public VisitorLoginHint2Page() {
        // Runs when the page object is built, before its layout exists, so any earlier Google or
        // Facebook session has ended before either button is shown.
        GoogleLoginHelper.getInstance().signOut();
        FacebookLoginHelper.getInstance().logout();
    }

    @Override
    public int getLayoutId() {
        return ResourceIds.layoutOf("q1_layout_visitor_login_hint2");
    }

    @Override
    public void initViews(View contentView) {
        super.initViews(contentView);
        btnGoogle = contentView.findViewById(ResourceIds.idOf("q1visitorhint_google"));
        btnFacebook = contentView.findViewById(ResourceIds.idOf("q1visitorhint_facebook"));
        btnGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stack is cleared before sign-in starts, so from here on results reach the
                // user only through toasts, new dialogs or CallbackDispatcher.
                DialogManager.dismissAllPages();
                GoogleLoginHelper.getInstance().signIn(SdkInternal.getInstance().getActivity(), new GoogleLoginHelper.SignInListener() {

                    @Override
                    public void onSuccess(String idToken, final String email, final String id) {
                        Log.d("SdkDebug", "Google Login onSuccess token: " + idToken);
                        Log.d("SdkDebug", "Google Login onSuccess openid: " + id);
                        Log.d("SdkDebug", "Google Login onSuccess email: " + email);
                        // UserType "2" is the same value BindedHintPage maps to Google.
                        UserApi.bindAccount(true, false, AppConfig.getGoogleClientId(), idToken, "2", id, new DefaultCallback() {
                            @Override
                            public void onResponse(JSONObject response) {
                                super.onResponse(response);
                                // The toast shows on every call to onResponse; the response body
                                // is not checked here.
                                Toast.makeText(SdkInternal.getInstance().getActivity(), ResourceIds.stringOf("q1_tourist_binded_success"), Toast.LENGTH_LONG).show();
                            }
                            @Override
                            public void onError(int code, int subcode) {
                                // Only error code 6 gets its own handling: the loading dialog
                                // closes, then either the bound hint opens with the same client
                                // id, token and id, or a toast names the account type. Every other
                                // code goes to DefaultCallback.onError.
                                if( code==6){
                                    DialogManager.dismissLoading();
                                    if( AppConfig.isForceGpfb()){
                                        // With forced binding, the bound-account hint opens.
                                        DialogManager.showBindedHint(true, AppConfig.getGoogleClientId(),idToken, "2", id);
                                    }else{
                                        // If the string lookup or formatting throws, no toast is
                                        // shown.
                                        try{
                                            String message = SdkInternal.getInstance().getContext().getResources().getString(ResourceIds.stringOf("q1_tourist_binded_toast"), "Google");
                                            Toast.makeText(SdkInternal.getInstance().getActivity(), message, Toast.LENGTH_LONG).show();
                                        }catch ( Exception e){

                                        }
                                    }
                                }else{
                                    super.onError(code, subcode);
                                }
                            }
                        }, VisitorLoginHint2Page.this.getRequestHandler());
                    }
                    @Override
                    public void onNoAccount() {
                        Log.e("SdkDebug", "Google Login onFailure");
                        // A missing account is reported as error code 1 with the generic login
                        // failure message; helper errors below keep their own code.
                        CallbackDispatcher.getInstance().notifyLoginErrorRes(1, ResourceIds.stringOf("Q1_Resp_Login_N1"));
                    }
                    @Override
                    public void onError(int errorCode){
                        CallbackDispatcher.getInstance().notifyLoginErrorRes(errorCode, ResourceIds.stringOf("Q1_Resp_Login_N1"));
                    }

                });
            }
        });
        btnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogManager.dismissAllPages();
                // The result of this login is handled in FacebookLoginHelper, not on this page.
                FacebookLoginHelper.getInstance().login(SdkInternal.getInstance().getActivity(), true);
            }
        });
    }

    @Override
    public int getTitleResId() {
        return ResourceIds.stringOf("q1_visitor_hint");
    }

    @Override
    public boolean isCancelable() {
        return false;
    }

    @Override
    public boolean isFullScreen() {
        // The page is full screen for every bind-tip value except 2.
        return ServerConfig.getBindTip()!=2;
    }
}
