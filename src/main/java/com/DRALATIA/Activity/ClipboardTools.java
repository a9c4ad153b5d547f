/*
 * Puts plain text on the system clipboard and reads it back.
 */
package com.DRALATIA.Activity;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardTools {
	/**
	 * This field is static and only copyTextToClipboard sets it, so a read before any copy in this
	 * process returns "null".
	 */
	public static ClipboardManager clipboard = null;
	
		public void copyTextToClipboard(Context activity, String msg) throws Exception {
				clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData textCd = ClipData.newPlainText("data", msg);
				clipboard.setPrimaryClip(textCd);
		}
		public String getTextFromClipboard() {
			// Returns the first item's text only when a plain-text clip is present. Otherwise it
			// returns the literal string "null", not a null reference.
			if(clipboard != null &&
				clipboard.hasPrimaryClip() && 
				clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
				// 获取 ClipData
				ClipData clipData = clipboard.getPrimaryClip();
				// 从 ClipData 获取文本
				ClipData.Item item = clipData.getItemAt(0);
				return item.getText().toString();
			}
			return "null";
		}
}
