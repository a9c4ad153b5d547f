/*
 * Stand-in for the voice SDK's YayaRTV (the SDK cannot be had): a host login that assigns an account
 * id and fires OnLoginSuccessListener (and a logout), and one chat room per login that delivers what is sent
 * (text, voice, rich) back to the OnTextMessageNotifyListener as TextMessageNotify, on its own
 * thread. sendShutupReq mutes (shutupOrOpen 1) or opens (any other value) the room for the given
 * seconds; a muted room delivers nothing. The mic state is kept for getMicUpOrDown.
 */
package com.yaya.sdk;

import com.yaya.sdk.account.AccountState;
import com.yaya.sdk.tlv.protocol.message.TextMessageNotify;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class YayaRTV {
    private static final YayaRTV INSTANCE = new YayaRTV();
    private static final AtomicLong nextAccountId = new AtomicLong(100001);

    private final ExecutorService room = Executors.newSingleThreadExecutor();
    private RTV.OnLoginSuccessListener loginListener;
    private RTV.OnTextMessageNotifyListener messageListener;
    private volatile long roomId;
    private volatile long mutedUntil;

    public static YayaRTV getInstance() {
        return INSTANCE;
    }

    /** The host's login: assigns the next account id, enters the room and fires the listener. */
    public long login(String loginName, long roomId) {
        long id = nextAccountId.getAndIncrement();
        AccountState.getInstance().setFenberixId(id);
        this.roomId = roomId;
        mutedUntil = 0;
        if (loginListener != null) {
            loginListener.onLoginSuccess(id, loginName);
        }
        return id;
    }

    /** The host's logout: the account id is cleared. */
    public void logout() {
        AccountState.getInstance().setFenberixId(null);
    }

    public void setOnLoginSuccessListener(RTV.OnLoginSuccessListener listener) {
        loginListener = listener;
    }

    public void setOnTextMessageNotifyListener(RTV.OnTextMessageNotifyListener listener) {
        messageListener = listener;
    }

    public void sendTextMessage(String text, String expand) {
        deliver(text, null, expand);
    }

    public void sendVoiceMessage(String voice, String expand) {
        deliver(null, voice, expand);
    }

    public void sendRichMessage(String text, String voice, String expand) {
        deliver(text, voice, expand);
    }

    public void sendShutupReq(long roomId, int chatType, int duration, int shutupOrOpen) {
        if (roomId == this.roomId) {
            mutedUntil = shutupOrOpen == 1 ? System.currentTimeMillis() + duration * 1000L : 0;
        }
    }

    /** The real-time voice mic is up: never, the stand-in has no real-time voice. */
    public boolean getMicUpOrDown() {
        return false;
    }

    private void deliver(String text, String richText, String expand) {
        final Long sender = AccountState.getInstance().getFenberixId();
        if (sender == null) {
            MLog.w("YayaRTV", "not logged in, message dropped");
            return;
        }
        if (System.currentTimeMillis() < mutedUntil) {
            MLog.w("YayaRTV", "room " + roomId + " is muted, message dropped");
            return;
        }
        final TextMessageNotify notify = new TextMessageNotify(text, richText, roomId, sender,
                System.currentTimeMillis(), expand);
        room.execute(new Runnable() {
            @Override
            public void run() {
                RTV.OnTextMessageNotifyListener listener = messageListener;
                if (listener != null) {
                    listener.onTextMessageNotify(notify);
                }
            }
        });
    }
}
