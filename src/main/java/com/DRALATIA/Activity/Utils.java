/*
 * Reads application meta-data through the package manager.
 */
package com.DRALATIA.Activity;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class Utils
{
	/**
	 * Reads the application's meta-data value for key as text (type 1, the only type callers ask
	 * for; aapt stores numeric values as numbers). Null when the key or the package is missing.
	 */
	public static String getMetaValue(Context ctx, String key, int type){
		try {
			// Queries the app's own package with GET_META_DATA, without which metaData would be
			// null.
			ApplicationInfo info = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			Bundle meta = info.metaData;
			// An app with no meta-data block has a null Bundle, which is treated like a missing
			// key.
			Object value = meta == null ? null : meta.get(key);
			// String.valueOf turns a numeric value such as 5 into "5". The type argument is never
			// consulted.
			return value == null ? null : String.valueOf(value);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
