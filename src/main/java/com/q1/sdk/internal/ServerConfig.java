/*
 * Caches the configuration list the server sends in the SharedPreferences file "ci". Typed getters
 * fall back to built-in defaults for keys that were never received. saveConfig writes the two URLs
 * as strings and every other value as an int, and the getters read them back under the same key
 * names.
 */
package com.q1.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器返回的配置
 */
public class ServerConfig {
	private static SharedPreferences prefs;
	
	static {
		// Runs when the class is first used, so SdkInternal must already have a context at that
		// point.
		prefs = SdkInternal.getInstance().getContext().getSharedPreferences("ci", Context.MODE_PRIVATE);
	}
	
	/**
	 * 注册后实名制， 1开启， 0关闭
	 */
	public static int getRealNameAfterRegister(){
		// Defaults to 1, so the real-name check stays on until the server sends 0.
		return prefs.getInt("RealNameAuthentAfterRegister1", 1);
	}
	
	/**
	 * 登录后实名制， 1开启， 0关闭
	 */
	public static int getRealNameAfterLogin(){
		return prefs.getInt("RealNameAuthentAfterLogin1", 1);
	}
	
	/**
	 * 游客试玩下支付前强制绑定用户，1开启， 0关闭
	 */
	public static int getBindBeforePay(){
		return prefs.getInt("GJ_TryUserBindBeforePay", 0);
	}
	
	/**
	 * 游客绑定用户提示
	 */
	public static int getBindTip(){
		return prefs.getInt("GJ_TryUserBindTip", 0);
	}
	
	/** 是否显示用户协议URL */
	public static int getShowProtocolUrl(){
		return prefs.getInt("ShowUserProtocolURL", 0);
	}
	
	/** 游客登录开启还是关闭
	 * 1表示开启， 0表示关闭*/
	public static int getTryUserEnabled(){
		return prefs.getInt("TryUserEnable", 1);
	}
	
	/** 服务URL */
	public static String getServiceUrl(){
		return prefs.getString("ServiceURL", "http://support.example");
	}
	
	/** 用户协议URL */
	public static String getUserProtocolUrl(){
		return prefs.getString("UserProtocolURL", "");
	}


	public static void saveConfig(JSONObject json) {
		SharedPreferences.Editor edit = prefs.edit();
		// Expects a data array of Key/Value objects; for example
		// {"Key":"TryUserEnable","Value":"0"} makes getTryUserEnabled return 0.
		JSONArray array = json.optJSONArray("data");
		int length = array.length();
		for(int i=0;i<length;i++){
			try {
				JSONObject item = array.getJSONObject(i);
				try {
					if (item.optString("Key").equals("ServiceURL")
							|| item.optString("Key").equals("UserProtocolURL")) {
						edit.putString(item.optString("Key"), item.optString("Value"));
						continue;
					}
					// FloatWinMenu is skipped and never cached here.
					if (item.optString("Key").equals("FloatWinMenu")) {
						continue;						
					}
					// A value that is not an integer, such as "abc", makes parseInt throw; the
					// catch skips that item, and the key keeps its old value.
					edit.putInt(item.optString("Key"), Integer.parseInt(item.optString("Value")));
				} catch (Exception ignored) {
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// All accepted items are applied together in one edit after the loop.
		edit.apply();
	}

}
