/*
 * Stand-in for the ad network's client library, which is not rebuilt here:
 * it holds the one member that the app calls and only logs the call.
 */
package com.rennero.adclient;

import android.content.Context;
import android.util.Log;

public class Rennero {

	public static void initialize(Context context) {
		Log.i("Rennero", "initialize " + context.getPackageName());
	}
}
