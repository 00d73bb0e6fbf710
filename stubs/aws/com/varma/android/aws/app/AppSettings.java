/*
 * Replacement of outside code: the settings helper of the local web-server library that the app
 * starts (com.varma.android.aws). Own code, only the member the app calls.
 */
package com.varma.android.aws.app;

import android.content.Context;
import android.preference.PreferenceManager;

public class AppSettings {

	public static void setServiceStarted(Context context, boolean isStarted) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("isServiceStarted", isStarted).commit();
	}
}
