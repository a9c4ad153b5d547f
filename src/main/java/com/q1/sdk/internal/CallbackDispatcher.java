/*
 * Holds the current callback of each kind (login, pay, Google pay and share) and passes results on
 * to it. Code in the same package registers a callback through the package-private setters, then
 * calls the public notify methods when the result arrives. Each setter replaces whatever was
 * registered before, so only the most recent caller hears the result. Notifications run on
 * whatever thread calls notify.
 */
package com.q1.sdk.internal;

import com.q1.sdk.callback.IQ1GooglePayCallback;
import com.q1.sdk.callback.IQ1SdkLoginCallback;
import com.q1.sdk.callback.IQ1SdkPayCallback;
import com.q1.sdk.callback.IQ1SdkShareCallback;
import com.q1.sdk.callback.Q1UserInfo;

import java.util.concurrent.CopyOnWriteArraySet;

public final class CallbackDispatcher {
	
	/**
	 * volatile makes sure the double-checked creation in getInstance hands other threads a fully
	 * built instance.
	 */
	private static volatile CallbackDispatcher instance;
	/**
	 * loginLock guards both the login set and the share set; payLock guards both pay sets.
	 */
	private Object loginLock = new Object();
	/**
	 * Copy-on-write sets let the notify methods iterate without a lock while a setter swaps the
	 * entry; each iteration keeps the snapshot it started with.
	 */
	private CopyOnWriteArraySet<IQ1SdkLoginCallback> loginCallbacks;
	private Object payLock = new Object();
	private CopyOnWriteArraySet<IQ1SdkPayCallback> payCallbacks;
	private CopyOnWriteArraySet<IQ1GooglePayCallback> googlePayCallbacks;
	private CopyOnWriteArraySet<IQ1SdkShareCallback> shareCallbacks;

	private CallbackDispatcher(){
		loginCallbacks = new CopyOnWriteArraySet<IQ1SdkLoginCallback>();
		shareCallbacks = new CopyOnWriteArraySet<IQ1SdkShareCallback>();
		payCallbacks = new CopyOnWriteArraySet<IQ1SdkPayCallback>();
		googlePayCallbacks = new CopyOnWriteArraySet<IQ1GooglePayCallback>();
	}
	
	public static CallbackDispatcher getInstance(){
		if (instance == null){
			synchronized (CallbackDispatcher.class) {
				if (instance == null){
					instance = new CallbackDispatcher();
				}
			}
		}
		return instance;
	}
	
	void setLoginCallback(IQ1SdkLoginCallback callback) {
		synchronized (loginLock) {
			// Clearing first keeps at most one login callback. Registering A and then B leaves
			// only B, and passing null leaves none, so later notifications reach nobody.
			loginCallbacks.clear();
	        if (callback != null && !loginCallbacks.contains(callback)) {
	        	loginCallbacks.add(callback);
	        }			
		}
	}

	void setPayCallback(IQ1SdkPayCallback callback) {
		synchronized (payLock) {
			payCallbacks.clear();
	        if (callback != null && !payCallbacks.contains(callback)) {
	        	payCallbacks.add(callback);
	        }			
		}
	}

	void setGooglePayCallback(IQ1GooglePayCallback callback) {
		synchronized (payLock) {
			googlePayCallbacks.clear();
	        if (callback != null && !googlePayCallbacks.contains(callback)) {
	        	googlePayCallbacks.add(callback);
	        }			
		}
	}

    public void notifyGooglePaySuccess(String userId, String receipt) {
        for(IQ1GooglePayCallback callback : googlePayCallbacks){
            callback.onSuccess(userId, receipt);
        }
    }

    public void notifyGooglePayFailure(int code, String message) {
        for(IQ1GooglePayCallback callback : googlePayCallbacks){
            callback.onFailure(code, message);
        }
    }

	public void notifyPayResponse(int code, String message) {
		for(IQ1SdkPayCallback callback : payCallbacks){
			callback.onResponse(code, message);
		}
	}
	
	public void notifyLoginSuccess(Q1UserInfo userInfo){
		for(IQ1SdkLoginCallback callback : loginCallbacks){
			callback.onLogin(userInfo);
		}
	}

	public void notifyLoginErrorRes(int code, int messageResId) {
		for(IQ1SdkLoginCallback callback : loginCallbacks){
			// The message is looked up from a string resource id through SdkInternal's context, so
			// that context must already be set.
			callback.onError(code, SdkInternal.getInstance().getContext().getString(messageResId));
		}
	}

	void setShareCallback(IQ1SdkShareCallback callback) {
		synchronized (loginLock) {
			shareCallbacks.clear();
	        if (callback != null && !shareCallbacks.contains(callback)) {
	        	shareCallbacks.add(callback);
	        }			
		}
	}

	public void notifyShareSuccess() {
		for(IQ1SdkShareCallback callback : shareCallbacks){
			callback.onShareSuccess();
		}
	}

	public void notifyShareFailure(int code, String message) {
		for(IQ1SdkShareCallback callback : shareCallbacks){
			callback.onShareFailure(code, message);
		}
	}

	public void notifyLoginError(int code, String message) {
		for(IQ1SdkLoginCallback callback : loginCallbacks){
			callback.onError(code, message);
		}
	}

	public void notifyPayError(int code, String message) {
		for(IQ1SdkPayCallback callback : payCallbacks){
			callback.onErrorResponse(code, message);
		}
	}
}
