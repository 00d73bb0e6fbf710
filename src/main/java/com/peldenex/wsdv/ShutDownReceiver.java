/*
 * Logs each broadcast action and, on screen off, calls the registered listener with event 0. Other
 * actions are only logged, and without a listener nothing more happens.
 */
package com.peldenex.wsdv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.peldenex.wifi.api.DXTdebug;

public class ShutDownReceiver extends BroadcastReceiver {
	ScreenOffEventListener screenOffEventListener = null;

	@Override
	public void onReceive(Context context, Intent intent) {

		DXTdebug.debug_Enter("Action:" + intent.getAction());
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			DXTdebug.debug_Enter("SCREEN_OFF");
			if (screenOffEventListener != null)
				screenOffEventListener.onScreenOffEventListener(0);
		}

	}

	public interface ScreenOffEventListener {
		public void onScreenOffEventListener(int event);
	}

	/**
	 * Only one listener is held; a new call replaces it, and null stops the callbacks.
	 */
	public void setScreenOffEventListener(ScreenOffEventListener listener) {
		this.screenOffEventListener = listener;
	}

}
