/*
 * Turns a numeric command into a request URL by joining a host base with an endpoint path. The
 * first switch picks one of five host groups, and within each the debug-mode flag from SdkInternal
 * chooses the plain-HTTP test host on port 800 over the HTTPS one. The second switch picks the
 * path on its own, so a command must be listed in both to get the intended host and path. For
 * example, command 26 outside debug mode yields the paycheck host base followed by
 * PayOrderConfirm.
 */
package com.q1.sdk.internal.report;

import com.q1.sdk.internal.SdkInternal;

class ApiUrlBuilder {
    /**
     * Build the full API URL for a given command.
     */
    static String buildApiUrl(final int command) {
        StringBuilder sb = new StringBuilder();
        String host;
        // Commands missing from the four grouped cases, such as 3 to 7 and 12 to 23, fall through
        // to the passport host.
        switch (command) {
            case 9:
            case 10:
            case 11:
            case 14:
                // isTestUrl is declared here and stays in scope for the whole switch block, which
                // is why the later cases assign it without a type.
                boolean isTestUrl = SdkInternal.getInstance().isDebugMode();
                host = isTestUrl ? "http://appdata.test.example:800/api/" : "https://appdata.example/api/";
                break;
            case 2:
            case 8:
            case 24:
            case 28:
                isTestUrl = SdkInternal.getInstance().isDebugMode();
                host = isTestUrl ? "http://login.test.example:800/mapi.asmx/" : "https://login.example/mapi.asmx/";
                break;
            case 25:
            case 32:
                isTestUrl = SdkInternal.getInstance().isDebugMode();
                host = isTestUrl ? "http://pay.test.example:800/" : "https://pay.example/";
                break;
            case 26:
                isTestUrl = SdkInternal.getInstance().isDebugMode();
                host = isTestUrl ? "http://paycheck.test.example:800/api/GooglePlay/" : "https://paycheck.example/api/GooglePlay/";
                break;
            default:
                isTestUrl = SdkInternal.getInstance().isDebugMode();
                host = isTestUrl ? "http://passport.test.example:800/mapi.asmx/" : "https://passport.example/mapi.asmx/";
        }
        String path;
        // Paths carry no leading slash because each host base ends in one, so command 9 gives the
        // appdata base followed by AppLog/AddAppStartLog.
        switch (command) {
            case 2: path = "MUserLogOnV2"; break;
            case 3: path = "MRegisterVerifyCodeV2"; break;
            case 4: path = "MRegisterByPWDCheck"; break;
            case 5: path = "MSetPasswordAIVerifyCode"; break;
            case 6: path = "MForgotPasswordV2"; break;
            case 7: path = "MUserRegisterV2"; break;
            case 8: path = "MCheckUserV2"; break;
            case 9: path = "AppLog/AddAppStartLog"; break;
            case 10: path = "AppLog/AddAppLoginLog"; break;
            case 11: path = "AppLog/AddAppUserLevelLog"; break;
            case 12: path = "MRegisterByPWD"; break;
            case 13: path = "MRealNameAuthent"; break;
            case 14: path = "AddAppPayLog"; break;
            case 15: path = "MGetConfigData"; break;
            case 16: path = "MCheckUserNameExists"; break;
            case 17: path = "MSetPasswordAICheck"; break;
            case 18: path = "MSetPasswordAI"; break;
            case 19: path = "MBindPhoneVerifyCode"; break;
            case 20: path = "MBindPhone"; break;
            case 21: path = "MBindEmailVerifyCode"; break;
            case 22: path = "MBindEmail"; break;
            case 23: path = "MSetPassword"; break;
            case 24: path = "MGJUserLogOn"; break;
            case 25: path = "payment/MOrderAdd"; break;
            case 26: path = "PayOrderConfirm"; break;
            case 28: path = "MGJUserBind"; break;
            case 32: path = "CallBack/MyCardOrderResult"; break;
            default:
                path = null;
                break;
        }
        return sb.append(host).append(path).toString();
    }
}
