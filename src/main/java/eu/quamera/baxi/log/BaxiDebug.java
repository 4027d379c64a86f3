package eu.quamera.baxi.log;

import android.util.Log;

/**
 * Debug output of the terminal client, through android.util.Log.
 */
public class BaxiDebug {

	private static final String TAG = "BaxiDebug";

	public static void Print(String text) {
		Log.d(TAG, String.valueOf(text));
	}
}
