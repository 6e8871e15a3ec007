/*
 * Uses the system WifiManager to add an open network and to enable or disable an already
 * configured one, finding networks by their quoted SSID.
 */
package com.example.sonixvideostream;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

/**
 * Adds, enables and disables the phone's configured Wi-Fi networks by SSID.
 */
public class WifiAdmin {

	private WifiManager mWifiManager;

	public WifiAdmin(Context context) {
		mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * The configuration of an open network (type 0), the only kind the callers ask for.
	 */
	public WifiConfiguration CreateWifiInfo(String SSID, String Password, int Type) {
		WifiConfiguration config = new WifiConfiguration();
		// WifiConfiguration holds the SSID in double quotes, so CAM is stored as "CAM";
		// getConfiguredNetwork compares with the same quoting.
		config.SSID = "\"" + SSID + "\"";
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		return config;
	}

	public void addNetwork(WifiConfiguration wcg) {
		int netId = mWifiManager.addNetwork(wcg);
		// Passing true as the second argument disables the other configured networks.
		mWifiManager.enableNetwork(netId, true);
	}

	public void enableNetwork(String SSID) {
		WifiConfiguration config = getConfiguredNetwork(SSID);
		if (config != null)
			mWifiManager.enableNetwork(config.networkId, true);
	}

	public void disableNetwork(String SSID) {
		WifiConfiguration config = getConfiguredNetwork(SSID);
		if (config != null)
			mWifiManager.disableNetwork(config.networkId);
	}

	private WifiConfiguration getConfiguredNetwork(String SSID) {
		for (WifiConfiguration config : mWifiManager.getConfiguredNetworks()) {
			if (config.SSID.equals("\"" + SSID + "\""))
				return config;
		}
		// No match returns null, so enableNetwork and disableNetwork then do nothing.
		return null;
	}
}
