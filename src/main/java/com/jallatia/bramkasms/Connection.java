/*
 * Reports whether the device has a network that is currently connected, asking the system
 * connectivity service each time it is called.
 */
package com.jallatia.bramkasms;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Connection {

	// Checking if the device has a connected network
	public static boolean checkConnection(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		// No active network gives null, which counts as offline instead of throwing.
		return network != null && network.isConnected();
	}
}
