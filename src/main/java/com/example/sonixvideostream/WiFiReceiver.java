/*
 * Follows a Wi-Fi join attempt to a target SSID. The constructors register the inner Receiver for
 * CONNECTIVITY_ACTION on the given context, and close must later unregister it. connect reports
 * success at once if the device is already on the target SSID. Otherwise it sets gl_bConnecting
 * and adds a configuration built by WifiAdmin. After that, each connectivity broadcast received
 * while connecting, on the target SSID, reports success or failure. Reports go out as app-wide
 * broadcasts and, when a handler was given, as a MSG_TYPE_STATUS_CODE message carrying SUCCESS or
 * FAIL under the key "State".
 */
package com.example.sonixvideostream;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class WiFiReceiver {
	int MSG_TYPE_STATUS_CODE = 101;
	int MSG_TYPE_STATUS_SUCCESS = 1001;
	int MSG_TYPE_STATUS_FAIL = 1002;
	
	Context gl_context;
	Receiver gl_receiver;
	
	Handler gl_Handler = null;
	WifiAdmin gl_WiFiAdmin;
	
	String gl_strTargetSSID = "";
	boolean gl_bConnecting = false;
	
	/**
	 * Built without a handler, this instance reports only through broadcasts.
	 */
	public WiFiReceiver(Context ctx){
		gl_context = ctx;
		gl_receiver = new Receiver();	
		gl_WiFiAdmin = new WifiAdmin(gl_context);
		
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		
		gl_context.registerReceiver(gl_receiver, mFilter);
	}
	
	public WiFiReceiver(Context ctx,Handler handler){
		gl_context = ctx;
		gl_Handler = handler;
		gl_receiver = new Receiver();	
		gl_WiFiAdmin = new WifiAdmin(gl_context);
		
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		
		gl_context.registerReceiver(gl_receiver, mFilter);
	}
	
	/**
	 * Call close once; a second unregisterReceiver on the same receiver throws
	 * IllegalArgumentException.
	 */
	public void close(){
		gl_context.unregisterReceiver(gl_receiver);
	}
	
	public void connect(String targetSSID,String targetPWD,int targetAuthType){
		gl_strTargetSSID = targetSSID;
		WifiManager mWifiManager = (WifiManager) gl_context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
		String strSSID = mWifiInfo.getSSID();
		if(strSSID != null && !strSSID.equals("")){				
			// getSSID wraps UTF-8 names in double quotes, so the first and last characters are
			// dropped; for example, "\"Cam\"" becomes "Cam". An unquoted name is left as it is.
			if(strSSID.substring(0,1).equals("\"")){
				strSSID = strSSID.substring(1,strSSID.length()-1);
			}		
			if(strSSID.equals(gl_strTargetSSID)){
				Intent mIntent = new Intent("BROADCAST_WIFI_CONNECT_SUCCESS");// send broad cast
				gl_context.sendBroadcast(mIntent);
				if(gl_Handler != null){
					PostMessage(MSG_TYPE_STATUS_SUCCESS); // send message
				}
				return;
			}
		}
		
		// The flag is set before addNetwork, so broadcasts caused by this join are matched against
		// the target.
		gl_bConnecting = true;
		WifiConfiguration mWifiConfiguration = gl_WiFiAdmin.CreateWifiInfo(gl_strTargetSSID, targetPWD, targetAuthType);
		gl_WiFiAdmin.addNetwork(mWifiConfiguration);
	}
	public void PostMessage(int status){
		// This relies on gl_Handler being non-null; every caller checks that first.
		Message mMessage = gl_Handler.obtainMessage(MSG_TYPE_STATUS_CODE); // give the message to handler
		Bundle mBundle = new Bundle();
		mBundle.putInt("State", status);
		mMessage.setData(mBundle); // set data
		gl_Handler.sendMessage(mMessage); // send message
	}
	
	class Receiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only CONNECTIVITY_ACTION is registered, so this test runs on those intents, and one
			// without the extra reads as 0. It sends the error broadcast but neither clears
			// gl_bConnecting nor posts to the handler.
			if(intent.getIntExtra("supplicantError", 0)==WifiManager.ERROR_AUTHENTICATING)	// 1. supplicantError : That mean password wrong or not network
			{
				Intent mIntent = new Intent("BROADCAST_WIFI_CONNECT_ERROR"); // send broad cast
				gl_context.sendBroadcast(mIntent);				
			}
			if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){ // 2. CONNECTIVITY_ACTION
				
				WifiManager mWifiManager = (WifiManager) gl_context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
				String strSSID = mWifiInfo.getSSID(); // get SSID
				if(strSSID != null && !strSSID.equals("")){					
					if(strSSID.substring(0,1).equals("\"")){
						strSSID = strSSID.substring(1,strSSID.length()-1);
					}	
					// Broadcasts are ignored when no connect is in progress or the current SSID
					// differs from the target.
					if(gl_bConnecting && strSSID.equals(gl_strTargetSSID)){
						ConnectivityManager mConnectivityManager = (ConnectivityManager) gl_context.getSystemService(Context.CONNECTIVITY_SERVICE); // get System Service Connectivity
						NetworkInfo mNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI); // get Network information
						// Success clears the flag, so later broadcasts on the same network do not
						// repeat it. Failure keeps the flag set, so a later broadcast can still
						// report success.
						if(mNetworkInfo.isConnected()){
							
							Intent mIntent = new Intent("BROADCAST_WIFI_CONNECT_SUCCESS"); // send broadcast
							gl_context.sendBroadcast(mIntent);						
							if(gl_Handler != null){
								PostMessage(MSG_TYPE_STATUS_SUCCESS); // send message
							}
							gl_bConnecting = false;
						}
						else{
							Intent mIntent = new Intent("BROADCAST_WIFI_CONNECT_FAIL"); // send broadcast

							gl_context.sendBroadcast(mIntent);
							if(gl_Handler != null){
								PostMessage(MSG_TYPE_STATUS_FAIL); // send message
							}
						}						
					}
				}
			}
		}

	}
}
