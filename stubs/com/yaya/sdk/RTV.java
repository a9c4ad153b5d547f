/*
 * Stand-in for the voice SDK's RTV type (the SDK cannot be had): the server environments and the
 * listener types the extension registers with YayaRTV.
 */
package com.yaya.sdk;

import com.yaya.sdk.tlv.protocol.message.TextMessageNotify;

public final class RTV {
    public enum Env { Test, Product, Oversea }

    public interface OnLoginSuccessListener {
        void onLoginSuccess(Long fenberixId, String loginName);
    }

    public interface OnTextMessageNotifyListener {
        void onTextMessageNotify(TextMessageNotify notify);
    }

    private RTV() {
    }
}
