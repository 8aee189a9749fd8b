/*
 * A broadcast receiver with a public no-argument constructor whose onReceive leaves every
 * delivered intent unhandled.
 */
package com.prirovio.kajianBuyaYahya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {

	public SoundboardIntentReceiver() {}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// No broadcasts are handled.
	}
}
