/*
 * Only logs each broadcast it receives; the context and the intent are not read or used.
 */
package com.zensavia.micropurge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootdoneReceiver extends BroadcastReceiver {
	public static final String TAG = "MantaBootDone";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "received BootDone");
	}

}
