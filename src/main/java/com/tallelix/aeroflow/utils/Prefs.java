/*
 * Opens the app's private shared-preferences file and reads the stored "idU" value from it,
 * returning null when that key has never been saved.
 */
package com.tallelix.aeroflow.utils;

import android.content.Context;
import android.content.SharedPreferences;

public final class Prefs {

	public static SharedPreferences get(final Context ctx) {
		return ctx.getSharedPreferences("ShPrefIDs", Context.MODE_PRIVATE);
	}

	public static String getIdu(final Context ctx) {
		return get(ctx).getString("idU", null);
	}

}
