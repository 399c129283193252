/*
 * Reads and writes single string values in the private "NewTel" shared-preferences file.
 * readFromPreferences returns defaultResource when the key is absent, and saveToPreferences uses
 * apply, so the value is visible at once but written to disk asynchronously.
 */
package com.Utility;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

public class PrefUtil {

	public static String readFromPreferences(@NonNull Context context, String preferenceName,
			String defaultResource) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("NewTel",Context.MODE_PRIVATE);
		return sharedPreferences.getString(preferenceName, defaultResource);
	}

	public static void saveToPreferences(@NonNull Context context, String preferenceName, String preferenceValue) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("NewTel",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(preferenceName, preferenceValue);
		editor.apply();
	}

}
