/*
 * Stores login state in the private SharedPreferences file "ui" under one-letter keys. These hold
 * the account, encoded password, user id, session and its save time, login mode, and the
 * auto-login, logged-in and guest flags. Saving a login also adds the account to the
 * AccountHistoryDao table. Values are written with apply, so they reach disk asynchronously, while
 * reads in the same process already see them.
 */
package com.q1.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.q1.sdk.internal.database.dao.AccountHistoryDao;
import com.q1.sdk.internal.database.bean.AccountHistory;

/**
 * 保存登录相关的配置和信息
 */
public class LoginPrefs {
	private static LoginPrefs instance = null;
	private SharedPreferences prefs;
	
	/**
	 * synchronized, so the lazy creation runs only once even with concurrent callers.
	 */
	public synchronized static LoginPrefs getInstance() {
		if (instance == null) {
			instance = new LoginPrefs();
		}
		return instance;
	}

	private LoginPrefs() {
		// Needs SdkInternal to hold a context on first use, because the prefs are opened here once
		// and reused afterwards.
		prefs = SdkInternal.getInstance().getContext().getSharedPreferences("ui", Context.MODE_PRIVATE);
	}
	
	/** 首次登录保存用户名信息 */
	public void saveLogin(String account,String pass,boolean auto){
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("a", account);
		// An empty or null password leaves any value already stored under b untouched.
		if (!TextUtils.isEmpty(pass)) {
			edit.putString("b", EncodingUtil.encode(pass.getBytes()));			
		}
		// Key f is the same key that isLoggedIn and setLoggedIn use, so the auto flag given here
		// is what isLoggedIn returns afterwards.
		edit.putBoolean("f", auto);
		edit.apply();
		
		// 记录用户登录历史
		recordAccountHistory(account, pass);
	}

	/** 保存登录配置 */
	public void saveLoginState(int loginMode, boolean autoLogin, boolean guest) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("g", loginMode);
		edit.putBoolean("h", autoLogin);
		edit.putBoolean("i", guest);
		edit.apply();
	}

	public void saveOpenInfo(String openInfo) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("q1openInfo", openInfo);
		edit.apply();
	}

	public String getOpenInfo() {
		return prefs.getString("q1openInfo", "");
	}


	/** 获取登录方式 */
	public int getLoginMode(){
		return prefs.getInt("g", 0);
	}

	public void setLoginMode(int loginMode) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("g", loginMode);
		edit.apply();
	}

	private void recordAccountHistory(String name, String pwd){
		if (TextUtils.isEmpty(name)) {
			return;
		}
		AccountHistory account = new AccountHistory();
		account.setAccount(name);
		// The history entry encodes the password through the String overload of
		// EncodingUtil.encode, while the prefs copy goes through the byte overload.
		account.setPassword(EncodingUtil.encode(pwd));
		AccountHistoryDao.getInstance().insert(account);
	}

	/** 保存session和用户id */
	public void saveSessionInfo(String session,int userid){
		// Stored in seconds, not milliseconds: a clock reading of 5000 ms stores 5, and
		// getSessionTime returns that value as is.
		long now = System.currentTimeMillis()/1000;
		SharedPreferences.Editor edit = prefs.edit();
		edit.putLong("e", now);
		edit.putString("d", session);
		edit.putInt("c", userid);
		edit.apply();
	}
	
	/** 获取当前账号 */
	public String getAccount(){
		return prefs.getString("a", "");
	}
	
	/** 获取当前session */
	public String getSession(){
		return prefs.getString("d", "");
	}

	/** 获取用户id */
	public String getUserId() {
		// Returns the text "0" when no id was ever saved, so Q1UserInfo.createFromExisting can
		// always parse it.
		return prefs.contains("c") ? String.valueOf(prefs.getInt("c", 0)) : "0";
	}
	
	/** 获取session生存时间 */
	public long getSessionTime(){
		return prefs.getLong("e", 0);
	}
	
	/** 检测之前的登录状态 */
	public boolean isLoggedIn(){
		return prefs.getBoolean("f", false);
	}


	public void setLoggedIn(boolean logged) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("f", logged);
		edit.apply();
	}

	/** 是否自动登录 */
	public boolean isAutoLogin(){
		return prefs.getBoolean("h", false);
	}

	public void setGuest(boolean guest) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("i", guest);
		edit.apply();
	}

	/** 是否游客登录 */
	public boolean isGuest(){
		return prefs.getBoolean("i", false);
	}

	public void clearAll(){
		// Removes every key in this file, including the open info; the account history table is
		// not touched.
		prefs.edit().clear().apply();
	}
}
