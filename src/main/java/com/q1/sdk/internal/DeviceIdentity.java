/*
 * Produces a device UUID and, when one is available, a telephony device id, and keeps both in
 * three places. These are static fields for the process, a private SharedPreferences file, and
 * hidden files on external storage that survive clearing the prefs. The constructor resolves them
 * once: it checks the prefs first, then the external files, and only then generates a new UUID
 * from ANDROID_ID or at random. Every value it finds is written back to the prefs and, when
 * storage permission is granted, to the files. getImei fills in the device id later if the
 * constructor found none.
 */
package com.q1.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * 生成uuid,imei同时持久化
 */
public class DeviceIdentity {

	/**
	 * Static, so every instance shares the first resolved value, and later constructor calls skip
	 * resolution entirely.
	 */
	protected static UUID deviceUuid;
	
	protected static String imei;
	
	public DeviceIdentity(Context context) {
		// Double-checked on the class lock so that only one thread resolves the id; the context
		// given to any later constructor is ignored.
		if (deviceUuid == null) {
			synchronized (DeviceIdentity.class) {
				if (deviceUuid == null) {
					SharedPreferences prefs = context.getSharedPreferences("q1device_id.xml", Context.MODE_PRIVATE);
					String id = prefs.getString("device_id", null);
					String temp = prefs.getString("imei", null);
					
					// The external file is read only when the prefs hold no value, so the prefs
					// win when both exist.
					if (TextUtils.isEmpty(id)) {
						// The same WRITE_EXTERNAL_STORAGE check controls both reading and writing
						// the external files.
						if (SdkUtils.checkPermission(context,
								SdkUtils.Permission.WRITE_EXTERNAL_STORAGE)) {
							id = readExternalFile(".q1devid.conf");
						}
					}

					if (TextUtils.isEmpty(temp)) {
						if (SdkUtils.checkPermission(context,
								SdkUtils.Permission.WRITE_EXTERNAL_STORAGE)) {
							temp = readExternalFile(".q1imei.conf");
						}
					}
					
					// A recovered device id is written back to both stores, so a copy missing from
					// one store is restored from the other.
					if (!TextUtils.isEmpty(temp)) {
						imei = temp;
						prefs.edit().putString("imei", imei).commit();
						if (SdkUtils.checkPermission(context,
								SdkUtils.Permission.WRITE_EXTERNAL_STORAGE)) {
							writeToExternalFile(imei, ".q1imei.conf");
						}
					}
					
					// 空的或被改坏的id文件不采用,改为生成新id
					if (id != null && id.matches("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")) {
						deviceUuid = UUID.fromString(id);
						// Writing the same value back refills the prefs when the id came from the
						// external file.
						prefs.edit().putString("device_id", deviceUuid.toString()).commit();
						if (SdkUtils.checkPermission(context,
								SdkUtils.Permission.WRITE_EXTERNAL_STORAGE)) {
							writeToExternalFile(deviceUuid.toString(), ".q1devid.conf");
						}
					} else {
						String androidId = Settings.Secure
								.getString(context.getContentResolver(),
										Settings.Secure.ANDROID_ID);
						String DeviceID = "";
						
						try {
            				// The telephony id is read only with READ_PHONE_STATE. A
            				// SecurityException is swallowed, which leaves DeviceID empty.
            				if (SdkUtils.checkPermission(context, SdkUtils.Permission.READ_PHONE_STATE)) {
            					TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            					DeviceID = tm.getDeviceId();
            					tm.getSimSerialNumber();
            				}
            			} catch (SecurityException e) {
            				// ignore
            			}
						// 无效或缺失的android id时使用随机uuid
						if (TextUtils.isEmpty(androidId)
								|| "9774d56d682e549c".equals(androidId)) {
							// A random UUID cannot be recreated, so once both the prefs and the
							// external file are gone, the device gets a different id.
							deviceUuid = UUID.randomUUID();
						} else {
							// nameUUIDFromBytes is deterministic, so the same ANDROID_ID always
							// yields the same UUID, even after the prefs are wiped.
							deviceUuid = UUID.nameUUIDFromBytes(androidId.getBytes());
						}
						
						if (!TextUtils.isEmpty(DeviceID)) {
							imei = DeviceID;
							prefs.edit().putString("imei", imei).commit();
							if (SdkUtils.checkPermission(context,
									SdkUtils.Permission.WRITE_EXTERNAL_STORAGE)) {
								writeToExternalFile(imei, ".q1imei.conf");
							}
						}
						
						prefs.edit().putString("device_id", deviceUuid.toString()).commit();
						if (SdkUtils.checkPermission(context,
								SdkUtils.Permission.WRITE_EXTERNAL_STORAGE)) {
							writeToExternalFile(deviceUuid.toString(), ".q1devid.conf");
						}
					}
				}
			}
		}
	}

	public UUID getDeviceUuid() {
		return deviceUuid;
	}
	
	public String getImei() {
		// When the field is empty, the lookup order is the prefs first and then the telephony id,
		// which is saved the same way as in the constructor.
		if (TextUtils.isEmpty(imei)) {
			Context context = SdkInternal.getInstance().getContext();
			SharedPreferences prefs = context.getSharedPreferences("q1device_id.xml", Context.MODE_PRIVATE);
			String temp = prefs.getString("imei", null);
			if (!TextUtils.isEmpty(temp)) {
				imei = temp;
				return imei;
			}
			try {
				if(SdkUtils.checkPermission(context, SdkUtils.Permission.READ_PHONE_STATE)){
					TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					imei = tm.getDeviceId();
					if (!TextUtils.isEmpty(imei)) {
						prefs.edit().putString("imei", imei).commit();
						if (SdkUtils.checkPermission(context,
								SdkUtils.Permission.WRITE_EXTERNAL_STORAGE)) {
							writeToExternalFile(imei, ".q1imei.conf");
						}
					}
				}
			} catch (SecurityException e) {
				// ignore
			}
		}
		// Never returns null; a missing id comes back as an empty string.
		return TextUtils.isEmpty(imei) ? "" : imei;
	}
	
	private static void writeToExternalFile(String info, String filename) {
		String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		File file = new File(baseDir, filename);
		// Only creates missing files; an existing file keeps its content even when info differs.
		if (file != null && !file.exists()) {
			try {
				OutputStreamWriter osw = new OutputStreamWriter(
						new FileOutputStream(file), "utf-8");
				try {
					osw.write(info);
					osw.flush();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						osw.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	
	private static String readExternalFile(String filename) {
		// Stays null when external storage or the file is missing, or when any exception occurs
		// while reading.
		String info = null;
		try {
			String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath();
			File dir = new File(baseDir);
			File file = new File(dir, filename);
			if (dir.exists() && file.exists()) {
				FileReader fr = new FileReader(file);
				StringBuilder sb = new StringBuilder();
				int c;
				char[] cs = new char[100];
				try {
					// Reads in chunks of up to 100 chars until the reader reports the end, and
					// returns the whole content with any whitespace included.
					while ((c = fr.read(cs)) > 0) {
						sb.append(cs, 0, c);
					} 
				} finally {
					fr.close();
				}
				info = sb.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}
	
	
}
