/*
 * Maps a request command and a server result code to an Android string resource id by building a
 * resource name and looking it up through ResourceIds. Only code 1 counts as success. Codes shared
 * by all commands resolve to common names, and others to a per-command name. A name with no
 * matching resource falls back to a generic request-error string, while a command with no table
 * throws before any lookup.
 */
package com.q1.sdk.internal.report;

import android.text.TextUtils;

import com.q1.sdk.internal.ResourceIds;

public final class ResponseMessageResolver {

    /**
     * volatile lets the double-checked getInstance see a fully built instance without locking on
     * every call.
     */
    private static volatile ResponseMessageResolver instance = null;

    private ResponseMessageResolver() {
    }

    public static ResponseMessageResolver getInstance() {
        if (instance == null) {
            synchronized (ResponseMessageResolver.class) {
                if (instance == null) {
                    instance = new ResponseMessageResolver();
                }
            }
        }
        return instance;
    }

    public int getResponseMessage(int command, int code) {
        String key = buildMessageKey(command, code);
        return resolveCode(key);
    }

    public boolean isSuccessCode(int code) {
        return code == 1;
    }

    public int getErrorMessage(int command, int code) {
        String key = buildPayMessageKey(command, code);
        return resolveCode(key);
    }

    /**
     * Used for the order commands 25 and 26; every code, positive or not, gets an N prefix on its
     * absolute value, so 5 and -5 both give the suffix N5, and -9 always maps to the common name.
     */
    private String buildPayMessageKey(int command, int code) {
        String absCode = "N" + String.valueOf(Math.abs(code));
        if (code == -9) {
            return String.format("Q1_Resp_Common_%s", absCode);
        }
        String format;
        switch (command) {
            case 25:
                format = "Q1_Resp_MOrderAdd_%s";
                break;
            case 26:
                format = "Q1_Resp_PayOrderConfirm_%s";
                break;
            default:
                format = null;
        }
        if (TextUtils.isEmpty(format)) {
            throw new IllegalArgumentException("Commands : " + command + ", code : " + code + " doesn't exists ");
        }
        return String.format(format, absCode);
    }

    private String buildMessageKey(int command, int code) {
        String codeStr = String.valueOf(code);
        String format;
        
        // Codes 0, 2 and 3 are shared by all commands and skip the table, even for commands not
        // listed below.
        if (code == 0 || code == 2 || code == 3) {
            return String.format("Q1_Resp_Common_%s", codeStr);
        }
        // Negative codes are written as N plus their absolute value, so command 2 with code -4
        // gives the Login name ending in _N4; positive codes keep their digits.
        if (code < 0) {
            String absCode = "N" + String.valueOf(Math.abs(code));
            codeStr = absCode;
            if (code == -9) {
                return String.format("Q1_Resp_Common_%s", absCode);
            }
        }
        switch (command) {
            case 7:
                format = "Q1_Resp_UserRegister_%s";
                break;
            case 8:
                format = "Q1_Resp_Bind_%s";
                break;
            case 3:
                format = "Q1_Resp_RegisterVerifyCode_%s";
                break;
            case 4:
                format = "Q1_Resp_MRegisterByPWDCheck_%s";
                break;
            case 5:
                format = "Q1_Resp_ForgetPasswordVerifyCode_%s";
                break;
            case 6:
                format = "Q1_Resp_ForgetPassword_%s";
                break;
            case 2:
                format = "Q1_Resp_Login_%s";
                break;
            case 24:
                format = "Q1_Resp_MGJUserLogOn_%s";
                break;
            case 23:
                format = "Q1_Resp_MSetPassword_%s";
                break;
            case 16:
                format = "Q1_Resp_UserNameExists_%s";
                break;
            case 12:
                format = "Q1_Resp_SetPassword_%s";
                break;
            case 18:
                format = "Q1_Resp_ForgetSetPwd_%s";
                break;
            case 17:
                format = "Q1_Resp_ForgetCheckCode_%s";
                break;
            case 13:
                format = "Q1_Resp_IdAuth_%s";
                break;
            case 19:
                format = "Q1_Resp_MBindPhoneVerifyCode_%s";
                break;
            case 20:
                format = "Q1_Resp_MBindPhone_%s";
                break;
            case 21:
                format = "Q1_Resp_MBindEmailVerifyCode_%s";
                break;
            case 22:
                format = "Q1_Resp_MBindEmail_%s";
                break;
            default:
                format = null;
        }
        // Commands with no table, such as the log commands 9 to 11, throw here for any code other
        // than the shared ones.
        if (TextUtils.isEmpty(format)) {
            throw new IllegalArgumentException("Commands : " + command + ", code : " + code + " doesn't exists ");
        }
        return String.format(format, codeStr);
    }

    private int resolveCode(String errorCode) {
        int rid = -1;

        try {
            // The name is looked up as a string resource; if that throws, the generic
            // request-error resource is used instead.
            rid = ResourceIds.stringOf(errorCode);
        } catch (Exception e) {
            e.printStackTrace();
            rid = ResourceIds.stringOf("Q1_Resp_Request_Code_Error");
        }

        return rid;
    }
}
