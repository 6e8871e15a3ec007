/*
 * Reads a device's Wi-Fi and stream settings over UDP, shows them in a form, and writes the edited
 * values back as a packed byte command. onResume starts a UDPCMDListenThread with a two-byte
 * request and msetHandler. Settings replies come back as MSG_TYPE_DEVICE_SET and fill the form,
 * along with the shared CMDlength, ssid_string, macAdd and id. The send button checks the required
 * fields, then SendCommand packs the shared command array in a 64-byte or a longer layout, chosen
 * by the length of the last reply, and SendCmd hands it to a new listen thread. The MAC-length
 * spinner also writes into command, so its choice goes out with the next send.
 */
package com.example.sonixvideostream;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.sonixvideostream153.R;

import java.util.Arrays;
import java.util.List;

//Set WiFi infor Activity
public class SetActivity extends Activity {

	/**
	 * Holds the reserved and flyctrl fields; only the engineering-mode click sequence shows or
	 * hides it.
	 */
	View layoutReserved;

	Bundle bundle;
	// ###############################################
	// ## TitleBar Var
	// ###############################################
	ImageView mImgSet, mImgStart;
	// ###############################################
	// ## EditView Var
	// ###############################################
	EditText mssidNameEdit, mssidEdit, mchannelEdit, muartEdit,
			mthresholdEdit0, mthresholdEdit1;
	EditText mlevelEdit1, mlevelEdit2, mlevelEdit3;
	EditText mreservedEdit1, mreservedEdit2, mreservedEdit3, mreservedEdit4,
			mreservedEdit5;
	EditText flyCtrlEdit;
	EditText appkeyEdit, sendCMDtime;

	// ###############################################
	// ## RadioButton Var
	// ###############################################
	RadioButton fiftyRadio, sixtyRadio;
	RadioButton m7300Radio, m7312Radio;
	RadioButton myesRadio, mnoRadio;
	RadioButton mfilteryesRadio, mfilternoRadio;
	RadioButton mmanuallyRadio, mautomaticRadio;
	RadioButton mlastRadio, mrandomRadio, mblackRadio;

	// ###############################################
	// ## variable value set
	// ###############################################
	String ssid, channel, keyString = "", threshold0, threshold1, devicessid;
	/**
	 * id is the spinner position, which is the number of MAC bytes appended to the SSID (0 to 6).
	 * CMDlength is the length of the last accepted settings reply. It stays 0 until one arrives,
	 * which makes SendCommand use the 64-byte layout.
	 */
	int rate1, rate2, rate3, uart, sendCMD, error, icType, id,CMDlength;
	/**
	 * These flags come from preferences in onCreate; display becomes byte 34 of the 64-byte write.
	 */
	boolean display = true, connect = false, heartbeat = true, filter = false;
	/**
	 * The two switch flags set bits 4 and 8 of byte 35 in the longer layout, and each long
	 * settings reply overwrites them; engineering mode controls layoutReserved.
	 */
	boolean gl_bSwitchMac = false, gl_bSwitchChannel = false,gl_bEngineeringMode=false;
	// ###############################################
	// ## UI Config
	// ###############################################
	private String[] MacLength = { "0", "2", "4", "6", "8", "10", "12" };
	ImageView msendImgView, mdelImgView, mSwitchMacImgView,
			mSwitchChannelImgView;
	Spinner spinner, spinner_mac_length;
	TextView text_dev_config;
	ArrayAdapter<String> gl_MacLengthList;
	WifiAdmin wifi;
	/**
	 * ssid_string is the SSID decoded from the last reply and is emptied in onResume. macAdd is
	 * the device MAC as 12 lowercase hex digits; only replies longer than 72 bytes fill it, and it
	 * is empty before that.
	 */
	String ssid_string = "",macAdd="";
	/**
	 * Outgoing buffer kept across sends, so any byte SendCommand does not write, such as 45 to 50,
	 * keeps its earlier value; the MAC-length spinner writes byte 51.
	 */
	byte[] command = new byte[73];
	// ###############################################
	// ## USER INFORMATION SETTING
	// ###############################################
	private SharedPreferences Info;
	/**
	 * Created in onCreate and passed to every listen thread; it runs on the main thread, so the UI
	 * updates in handleMessage happen there.
	 */
	Handler msetHandler = null;
	UDPSendThread mUDPSendThread = null;
	/**
	 * Points at the most recently started listen thread, whether it was started for the settings
	 * request or for a send.
	 */
	UDPCMDListenThread mUDPCMDListenThread = null;
	// ###############################################
	// ## MESSAGE TYPES
	// ###############################################
	public final int MSG_TYPE_ERROR_CODE = 4; // give the error response
	public final int MSG_TYPE_DEVICE_SET = 7;// give the device settings
	// #######################################################
	// ## ERRORCODE_CONFIG
	// #######################################################
	public static final int ERRCODE_CONFIG_FAIL = 0; // WIFI setting is fail
	/**
	 * Values of the ErrorCode extra in MSG_TYPE_ERROR_CODE; only OK also closes the activity.
	 */
	public static final int ERRCODE_CONFIG_OK = 1; // WIFI setting is ok
	public static final int ERRCODE_CONFIG_TIMEOUT = 0x10;// WIFI setting is timeout
		
	/**
	 * Time of the last title click, 0 until the first one; gl_DebugClickCount counts consecutive
	 * clicks that come less than a second apart.
	 */
	long gl_PreClickTime=0;
	int gl_DebugClickCount=0;
	
	// //////////////////////////////////////////////////////////////////////////////////////
	// ///////////////////////////////////Button//////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////////////////

	// ///////////////////////////////////Engineering mode: fast clicks toggle the reserved layout//////////////////////////////////////////////////////
	private View.OnClickListener imgBtnEngineeringModeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			long clickTime = System.currentTimeMillis();
			// The very first click is compared with itself, so it counts as a quick click.
			if(gl_PreClickTime==0)gl_PreClickTime=clickTime;
			
			// A gap of one second or more resets the count to 0. Example: from a fresh start, four
			// clicks each under a second apart give counts 1, 2, 3 and 4, and the fourth toggles;
			// after a pause, the first click resets to 0 and four more quick clicks are needed.
			if(clickTime-gl_PreClickTime<1000){
				gl_DebugClickCount+=1;
			}else{
				gl_DebugClickCount=0;
			}
			gl_PreClickTime=clickTime;
			// Only the exact value 4 toggles; further quick clicks push the count to 5 and above
			// without toggling again until a slow click resets it.
			if (gl_DebugClickCount==4) {
				gl_bEngineeringMode = !gl_bEngineeringMode;
				if(gl_bEngineeringMode)layoutReserved.setVisibility(View.VISIBLE);
				else layoutReserved.setVisibility(View.GONE);
			}
				
		}
	};
	// ///////////////////////////////////Send//////////////////////////////////////////////////////
	private View.OnClickListener imgBtnSendClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Fields are checked in this order, only for being empty, and the first empty one gets
			// a toast; the suffixed SSID, reserved, flyctrl and key fields are not required.
			if (mssidNameEdit.length() == 0) {
				Toast.makeText(getApplicationContext(),
						"Please enter SSID !! ", Toast.LENGTH_SHORT).show();
			} else if (mchannelEdit.length() == 0) {
				Toast.makeText(getApplicationContext(),
						"Please enter Channel !! ", Toast.LENGTH_SHORT).show();
			} else if (muartEdit.length() == 0) {
				Toast.makeText(getApplicationContext(),
						"Please enter UART Command latency !! ",
						Toast.LENGTH_SHORT).show();
			} else if (mthresholdEdit0.length() == 0) {
				Toast.makeText(getApplicationContext(),
						"Please enter THRESHOLD0 !! ", Toast.LENGTH_SHORT)
						.show();
			} else if (mthresholdEdit1.length() == 0) {
				Toast.makeText(getApplicationContext(),
						"Please enter THRESHOLD1 !! ", Toast.LENGTH_SHORT)
						.show();
			} else if (mlevelEdit1.length() == 0) {
				Toast.makeText(getApplicationContext(),
						"Please enter Compression Rate level 1 !! ",
						Toast.LENGTH_SHORT).show();
			} else if (mlevelEdit2.length() == 0) {
				Toast.makeText(getApplicationContext(),
						"Please enter Compression Rate level 2 !! ",
						Toast.LENGTH_SHORT).show();
			} else if (mlevelEdit3.length() == 0) {
				Toast.makeText(getApplicationContext(),
						"Please enter Compression Rate level 3 !! ",
						Toast.LENGTH_SHORT).show();
			} else {
				// keyString keeps its earlier value when the key field is empty; SendCommand does
				// not put it into command.
				if (appkeyEdit.length() != 0) {
					keyString = appkeyEdit.getText().toString();
				}
				SendCommand();

			}
		}
	};

	// ///////////////////////////////////Close//////////////////////////////////////////////////////
	private View.OnClickListener imgBtnDelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	// ///////////////////////////////////SWITCH MAC開關//////////////////////////////////////////////////////
	private View.OnClickListener imgBtnSwitchMacClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Toggling only rewrites the suffixed SSID view and the icon; the flag reaches the
			// device as bit 4 of byte 35 on the next send in the longer layout.
			gl_bSwitchMac = !gl_bSwitchMac;

			if (gl_bSwitchMac) {
				// The suffix needs the MAC, which only a long settings reply brings.
				if(id!=0 && macAdd.length()!=0)
					mssidEdit.setText(ssid_string+"_"+macAdd.substring((6-id)*2));					
				else
					mssidEdit.setText(ssid_string);
					
				mSwitchMacImgView.setImageResource(R.drawable.ic_toggle_on);
			} else {
				mssidEdit.setText("");
				mSwitchMacImgView.setImageResource(R.drawable.ic_toggle_off);
			}

		}
	};

	// ///////////////////////////////////SWITCH CHANNEL開關//////////////////////////////////////////////////////
	private View.OnClickListener imgBtnSwitchChannelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Like the MAC switch, this takes effect only as bit 8 of byte 35 on the next send in
			// the longer layout.
			gl_bSwitchChannel = !gl_bSwitchChannel;

			if (gl_bSwitchChannel)
				mSwitchChannelImgView.setImageResource(R.drawable.ic_toggle_on);
			else
				mSwitchChannelImgView
						.setImageResource(R.drawable.ic_toggle_off);

		}
	};

	// ////////////////////////////////////////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////////////////

	// /////////////////////////////////////////////////////////////////////////////////////////
	private AdapterView.OnItemSelectedListener SpinnerMacLengthItemSelectListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// The position equals the number of MAC bytes to append, and twice that is the
			// hex-digit count stored in byte 51. Example: position 2 (entry "4") stores 4, and
			// with macAdd 001a2b3c4d5e, substring((6-2)*2) = substring(8) gives the suffix 4d5e.
			SetActivity.this.id = position;
			if(SetActivity.this.id!=0){
				command[51] = (byte) (SetActivity.this.id * 2);
				
				if(gl_bSwitchMac && macAdd.length()!=0)
					mssidEdit.setText(ssid_string+"_"+macAdd.substring((6-SetActivity.this.id)*2));
			}
			else{
				command[51] = 0;
				// Position 0 drops the suffix only while the switch is on; with the switch off the
				// field is left as it is.
				if(gl_bSwitchMac)
					mssidEdit.setText(ssid_string);				
			}
			
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ================================================
		// Create Main Layout
		// ================================================
		setContentView(R.layout.activity_set);
		// ================================================
		// Read User's Information
		// ================================================
		Info = getSharedPreferences("UserInfo", MODE_PRIVATE);
		// Defaults apply when a key is absent, e.g. channel "6" and rates 30, 40 and 50;
		// SendCommand overwrites ssid from the form on each send.
		ssid = Info.getString("SSID", "SNC7300-AP-SA2");// SSID ;
		channel = Info.getString("Channel", "6");// channel ;
		display = Info.getBoolean("Display", true);// display ;
		connect = Info.getBoolean("Connect", false);// connect ;
		heartbeat = Info.getBoolean("HeartBeat", true);// HeartBeat ;
		uart = Info.getInt("UART", 0);// UART ;
		threshold0 = Info.getString("THRESHOLD0", "400");// THRESHOLD0 ;
		threshold1 = Info.getString("THRESHOLD1", "2");// THRESHOLD1 ;
		rate1 = Info.getInt("Rate1", 30);// Rate1 ;
		rate2 = Info.getInt("Rate2", 40);// Rate2 ;
		rate3 = Info.getInt("Rate3", 50);// Rate3 ;
		sendCMD = Info.getInt("sendCMD", 50);
		icType = Info.getInt("icTYPE", 0);
		filter = Info.getBoolean("Filter", false);
		// ================================================
		// SetEditView
		// ================================================
		
		
		text_dev_config = findViewById(R.id.text_dev_config);
		// Clicks on the settings title feed the engineering-mode counter.
		text_dev_config.setOnClickListener(imgBtnEngineeringModeClickListener);
		
		
		
		mssidEdit = findViewById(R.id.ssid);
		mssidNameEdit = findViewById(R.id.ssid_name);
		mchannelEdit = findViewById(R.id.channel);
		muartEdit = findViewById(R.id.uart);
		mthresholdEdit0 = findViewById(R.id.threshold0);
		mthresholdEdit1 = findViewById(R.id.threshold1);
		mlevelEdit1 = findViewById(R.id.level1);
		mlevelEdit2 = findViewById(R.id.level2);
		mlevelEdit3 = findViewById(R.id.level3);
		flyCtrlEdit = findViewById(R.id.flyctrl);
		appkeyEdit = findViewById(R.id.appkey);

		mreservedEdit1 = findViewById(R.id.reserved1);
		mreservedEdit2 = findViewById(R.id.reserved2);
		mreservedEdit3 = findViewById(R.id.reserved3);
		mreservedEdit4 = findViewById(R.id.reserved4);
		mreservedEdit5 = findViewById(R.id.reserved5);

		// ================================================
		// ____RadioButton
		// ================================================

		fiftyRadio = findViewById(R.id.fiftyHz);
		sixtyRadio = findViewById(R.id.sixtyHz);

		// Reserved section that the engineering-mode toggle shows or hides.
		layoutReserved=findViewById(R.id.layoutSetup4);

		// ================================================
		// Create Send Png
		// ================================================
		msendImgView = findViewById(R.id.send);
		msendImgView.setOnClickListener(imgBtnSendClickListener);
		// ================================================
		// Create Del Png
		// ================================================
		mdelImgView = findViewById(R.id.del);
		mdelImgView.setOnClickListener(imgBtnDelClickListener);
		// ///////////////////////////////////SWITCH開關//////////////////////////////////////////////////////
		mSwitchMacImgView = findViewById(R.id.img_switch_mac);
		mSwitchMacImgView.setOnClickListener(imgBtnSwitchMacClickListener);

		mSwitchChannelImgView = findViewById(R.id.img_switch_channel);
		mSwitchChannelImgView
				.setOnClickListener(imgBtnSwitchChannelClickListener);

		// //////////////////////////////////////////////////////////////////////////////////////
		spinner_mac_length = findViewById(R.id.spinner_mac_length);
		// 建立Adapter並且綁定資料來源
		gl_MacLengthList = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, MacLength);
		gl_MacLengthList
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Entries are hex-digit counts from 0 to 12 in steps of two, so position i means i MAC
		// bytes.
		spinner_mac_length.setAdapter(gl_MacLengthList);
		// 綁定 Spinner 元件的事件
		spinner_mac_length
				.setOnItemSelectedListener(SpinnerMacLengthItemSelectListener);
		// ================================================
		// Create Message Handler
		// ================================================
		CreateMessageHandler();

	}

	/**
	 * Request that onResume hands to a new listen thread; the instance initializer below fills it
	 * when the activity object is constructed, before onCreate or onResume run.
	 */
	byte[] getsetbuffer = new byte[2];

	{
		getsetbuffer[0] = 'B';
		getsetbuffer[1] = 2;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Emptied before each new request because the handler appends the decoded SSID to it.
		ssid_string = "";
		// A new thread starts only when none exists or the last one has ended, so returning to the
		// activity while a thread is still alive sends no new request.
		if (mUDPCMDListenThread == null || !mUDPCMDListenThread.isAlive()) {

			mUDPCMDListenThread = new UDPCMDListenThread(msetHandler);
			mUDPCMDListenThread.setSending(true, false, getsetbuffer);
			mUDPCMDListenThread.setRunning(true);
			mUDPCMDListenThread.start();// Get set
		}

	}

	void SendCommand() {

		// The SSID is encoded with the platform default charset; more than 32 bytes only shows a
		// toast, and nothing is sent.
		ssid = mssidNameEdit.getText().toString();
		byte[] bytes = ssid.getBytes();
		if (bytes.length > 32)
			Toast.makeText(getApplicationContext(), "SSID to long",
					Toast.LENGTH_SHORT).show();

		else {
			command[0] = 1;
			// The SSID field is cleared first, so a shorter SSID leaves no bytes of an earlier one.
			Arrays.fill(command, 1, 33, (byte) 0);
			System.arraycopy(bytes, 0, command, 1, bytes.length);
			// The channel goes out as its low 8 bits, so 6 becomes 0x06, and 262 also becomes
			// 0x06.
			int c = Integer.valueOf(mchannelEdit.getText().toString());

			// The layout follows the last reply: no reply yet (CMDlength 0) or a reply under 70
			// bytes gives the 64-byte write, and 70 bytes or more gives the longer one.
			if (CMDlength < 70) {
				command[33] = (byte) c;
				// display comes from preferences, not from the form.
				if (display)
					command[34] = 1;
				else
					command[34] = 0;

				// Rates are parsed from the form, kept in the fields and truncated to one byte
				// each.
				rate1 = Integer.valueOf(mlevelEdit1.getText().toString());
				command[35] = (byte) rate1;

				rate2 = Integer.valueOf(mlevelEdit2.getText().toString());
				command[36] = (byte) rate2;

				rate3 = Integer.valueOf(mlevelEdit3.getText().toString());
				command[37] = (byte) rate3;

				// The value is sent low byte first, so 0..65535 as the device reports it and
				// -32768..32767 fit. For example, 400 becomes 0x90 then 0x01.
				short s0 = (short) Integer.parseInt(mthresholdEdit0.getText()
						.toString());
				command[38] = (byte) (s0 & 0xff);
				command[39] = (byte) (((s0 >> 8) & 0xff));

				short s1 = (short) Integer.parseInt(mthresholdEdit1.getText()
						.toString());
				command[40] = (byte) (s1 & 0xff);
				command[41] = (byte) (((s1 >> 8) & 0xff));

				// The UART latency is sent low byte first, so 300 (0x12C) becomes 0x2C then 0x01.
				command[42] = (byte) (Integer.valueOf(muartEdit.getText()
						.toString()) & 0xff);
				command[43] = (byte) (((Integer.valueOf(muartEdit.getText()
						.toString())) >> 8) & 0xff);

				// Sum of bytes 0 to 61 read as unsigned, stored low byte first in bytes 62 and 63.
				// It covers bytes 44 to 61 as they stand in the shared buffer, including byte 51
				// from the spinner. Example: a sum of 1000 gives 0xE8 then 0x03.
				int checksum = 0;
				for (int i = 0; i < 62; i++)
					checksum += command[i] & 0xff;

				command[62] = (byte) (checksum & 0xff);
				command[63] = (byte) ((checksum >> 8) & 0xff);
				// =========================================
				byte[] command_tmp = new byte[64];
				// This layout sends only the first 64 bytes, as a new array.
				System.arraycopy(command, 0, command_tmp, 0, 64);
				// =========================================
				SendCmd(command_tmp);

			} else {
				// In the longer layout, byte 33 holds the SSID byte length and each later field
				// moves up one place.
				command[33] = (byte) bytes.length;
				command[34] = (byte) c;

				// Byte 35 is a bit set: 4 for the MAC suffix, 8 for the channel switch and 16 for
				// 60 Hz. Example: MAC on, channel off and 60 Hz give 4 + 16 = 20.
				if (gl_bSwitchMac)

					command[35] = 4;
				else
					command[35] = 0;

				if (gl_bSwitchChannel)
					command[35] += 8;
				if (sixtyRadio.isChecked())
					command[35] += 16;

				rate1 = Integer.valueOf(mlevelEdit1.getText().toString());
				command[36] = (byte) rate1;

				rate2 = Integer.valueOf(mlevelEdit2.getText().toString());
				command[37] = (byte) rate2;

				rate3 = Integer.valueOf(mlevelEdit3.getText().toString());
				command[38] = (byte) rate3;

				short s0 = (short) Integer.parseInt(mthresholdEdit0.getText()
						.toString());
				command[39] = (byte) (s0 & 0xff);
				command[40] = (byte) (((s0 >> 8) & 0xff));

				short s1 = (short) Integer.parseInt(mthresholdEdit1.getText()
						.toString());
				command[41] = (byte) (s1 & 0xff);
				command[42] = (byte) (((s1 >> 8) & 0xff));

				command[43] = (byte) (Integer.valueOf(muartEdit.getText()
						.toString()) & 0xff);
				command[44] = (byte) (((Integer.valueOf(muartEdit.getText()
						.toString())) >> 8) & 0xff);

				

				command[52] = (byte) reservedValue(mreservedEdit1);

				command[53] = (byte) reservedValue(mreservedEdit2);

				command[54] = (byte) reservedValue(mreservedEdit3);

				command[55] = (byte) reservedValue(mreservedEdit4);

				command[56] = (byte) reservedValue(mreservedEdit5);

				// Byte 59 carries flyctrl; this layout does not write bytes 57 and 58.
				command[59] = (byte) reservedValue(flyCtrlEdit);
				
				// The checksum is computed only for a reply length from 71 to 79; at exactly 70,
				// or at 80 and above, bytes 62 and 63 keep whatever the buffer held.
				if(70<CMDlength&&CMDlength<80){

				int checksum = 0;
				for (int i = 0; i < 62; i++)
					checksum += command[i] & 0xff;

				command[62] = (byte) (checksum & 0xff);
				command[63] = (byte) ((checksum >> 8) & 0xff);

				}
				
				// The whole 73-byte shared buffer is passed rather than a 64-byte copy, so the
				// bytes after 63 go out as well.
				SendCmd(command);

			}

		}

	}

	/** An empty reserved or flyctrl field, which only a reply over 72 bytes fills, sends 0. */
	private int reservedValue(EditText edit) {
		return edit.length() == 0 ? 0 : Integer.valueOf(edit.getText().toString());
	}

	public void SendCmd(byte[] cmd) {

		// Each call starts a new thread and replaces the reference, so onResume's liveness check
		// then sees this latest thread.
		mUDPCMDListenThread = new UDPCMDListenThread(msetHandler);
		mUDPCMDListenThread.setRunning(true);
		mUDPCMDListenThread.setSending(true, false, cmd);
		mUDPCMDListenThread.start();
	}

	/**
	 * Compares the current Wi-Fi SSID with the given one and then requires the Wi-Fi network to be
	 * connected; a null argument never matches.
	 */
	private boolean isConnectToDevice(String SSID) {

		boolean bConnectedFlag = false;

		WifiManager mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
		String strSSID = mWifiInfo.getSSID();
		if ((strSSID == null) || (strSSID.equals(""))) {
			bConnectedFlag = false;
		} else {
			// The platform reports a named SSID wrapped in double quotes, so the first and last
			// characters are dropped when the first one is a quote; for example, a reported value
			// of "AP" with its quote marks becomes AP.
			if (strSSID.substring(0, 1).equals("\""))
				strSSID = strSSID.substring(1, strSSID.length() - 1);

			if (strSSID.equals(SSID)) {

				ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo mNetworkInfo = mConnectivityManager
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

				if (mNetworkInfo.isConnected() == true) {
					bConnectedFlag = true;
				}
			}
		}

		return bConnectedFlag;
	}

	/**
	 * Uses devicessid, which ConnectToDevice sets; before that it is null, and the check returns
	 * false.
	 */
	private boolean is_connect() {
		return isConnectToDevice(devicessid);
	}

	// ================================================
	// ConnectToDevice
	// ================================================
	public boolean ConnectToDevice() {
		boolean bConnectStatus = false;
		WifiManager mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);

		// Looks up the SSID from the suffixed field among the last scan results. On the first
		// exact match, WifiAdmin disables and re-adds that network, and the connection is checked
		// at once. With no match, a toast is shown and false is returned.
		devicessid = mssidEdit.getText().toString();
		boolean is_SSID = false;
		List<ScanResult> results = mWifiManager.getScanResults();
		for (ScanResult scanResult : results) {
			if (scanResult.SSID.equals(devicessid)) {
				wifi = new WifiAdmin(getApplicationContext());
				wifi.disableNetwork(devicessid);
				wifi.addNetwork(wifi.CreateWifiInfo(devicessid, "", 0));
				is_SSID = true;
				break;
			}
		}

		if (is_SSID) {
			// The check runs right after the network is added, so it returns true only if the
			// phone is on that SSID at this moment.
			if (is_connect())
				bConnectStatus = true;
		} else
			Toast.makeText(getApplicationContext(), devicessid + " not found !!",
					Toast.LENGTH_SHORT).show();

		return bConnectStatus;
	}

	// ================================================
	// CreateMessageHandler
	// ================================================
	public void CreateMessageHandler() {
		// The no-argument Handler binds to the looper of the thread that creates it, here the main
		// thread from onCreate.
		msetHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_TYPE_DEVICE_SET:

					byte[] get = msg.getData().getByteArray("DeviceData");
					// Replies shorter than 45 bytes are dropped without changing any state, since
					// the longer layout is read up to byte 44.
					if (get == null || get.length < 45)
						break;
					// Remembered so that SendCommand writes back in the same layout.
					CMDlength = get.length;
					// A reply under 70 bytes has the older layout of the 64-byte write: no SSID
					// length byte (the SSID ends at its first zero byte), no flags byte, and the
					// fields from the channel on one byte lower.
					int shift = CMDlength < 70 ? 1 : 0;
					int flags = shift == 0 ? get[35] : 0;
					
					// A long reply gives the SSID length in byte 33, capped at 32; for a short
					// one, the loop below scans up to 32 bytes from byte 1 for a zero. Example: a
					// short reply with bytes 1 to 4 = 'C', 'A', 'M', 0 gives ssid_len 3.
					int ssid_len = shift == 0 ? Math.min(get[33] & 0xff, 32) : 0;
					while (shift == 1 && ssid_len < 32 && get[ssid_len + 1] != 0)
						ssid_len++;

					// Two-byte values arrive low byte first. Example: bytes 39 and 40 of a long
					// reply = 0x90 and 0x01 give t0 = 1*256 + 144 = 400.
					int t0 = (get[40 - shift] & 0xff) * 256 + (get[39 - shift] & 0xff);
					int t1 = (get[42 - shift] & 0xff) * 256 + (get[41 - shift] & 0xff);
					int uartCMD = (get[44 - shift] & 0xff) * 256 + (get[43 - shift] & 0xff);

					// This appends to ssid_string, so the field must be emptied before each reply.
					// The bytes are decoded in the charset that SendCommand encodes with.
					ssid_string += new String(get, 1, ssid_len);

					mssidNameEdit.setText(ssid_string);
					// The channel and rates are printed as signed bytes, while the reserved and
					// flyctrl bytes below are masked to 0 to 255.
					mchannelEdit.setText(String.valueOf(get[34 - shift]));
					
					Log.e("devconfiglog", "devSet[35] = "+flags);
					// flags is 0 for a short reply, so all the toggles are set off and 50 Hz is
					// checked.
					if ((flags & 0x04) == 0x4) {
						SetActivity.this.gl_bSwitchMac=true;
						mSwitchMacImgView.setImageResource(R.drawable.ic_toggle_on);
					}else
					{
						SetActivity.this.gl_bSwitchMac=false;
						mSwitchMacImgView.setImageResource(R.drawable.ic_toggle_off);
					}
					
					if ((flags & 0x08) == 0x8) { // channel switch status
						SetActivity.this.gl_bSwitchChannel=true;
						mSwitchChannelImgView.setImageResource(R.drawable.ic_toggle_on);
					} else{
						SetActivity.this.gl_bSwitchChannel=false;
						mSwitchChannelImgView.setImageResource(R.drawable.ic_toggle_off);
					}
					if ((flags & 0x10) == 0x10) { // 60Hz / 50Hz
						sixtyRadio.setChecked(true);
						fiftyRadio.setChecked(false);
					} else {
						sixtyRadio.setChecked(false);
						fiftyRadio.setChecked(true);
					}

					muartEdit.setText(String.valueOf(uartCMD));
					mthresholdEdit0.setText(String.valueOf(t0));
					mthresholdEdit1.setText(String.valueOf(t1));
					mlevelEdit1.setText(String.valueOf(get[36 - shift]));
					mlevelEdit2.setText(String.valueOf(get[37 - shift]));
					mlevelEdit3.setText(String.valueOf(get[38 - shift]));
					
					// Only replies over 72 bytes carry the reserved values, flyctrl, the MAC in
					// bytes 45 to 50 and the MAC length in byte 51.
					if(SetActivity.this.CMDlength>72){
						flyCtrlEdit.setText(String.valueOf(get[59]&0xff));
						mreservedEdit1.setText(String.valueOf(get[52]&0xff));
						mreservedEdit2.setText(String.valueOf(get[53]&0xff));
						mreservedEdit3.setText(String.valueOf(get[54]&0xff));
						mreservedEdit4.setText(String.valueOf(get[55]&0xff));
						mreservedEdit5.setText(String.valueOf(get[56]&0xff));
						// The six MAC bytes become 12 lowercase hex digits; for example, 00 1a 2b
						// 3c 4d 5e gives 001a2b3c4d5e.
						macAdd = String.format("%02x", get[45]&0xff) 
								+ String.format("%02x", get[46]&0xff)
								+ String.format("%02x", get[47]&0xff)
								+ String.format("%02x", get[48]&0xff)
								+ String.format("%02x", get[49]&0xff)
								+ String.format("%02x", get[50]&0xff);
						
						// Byte 51 is a hex-digit count, and halving it gives the spinner position;
						// a value of 14 or more falls back to 0. Example: 6 gives id 3.
						if(get[51]!=0 && (get[51]&0xff)/2 < MacLength.length)
							id = (get[51]&0xff)/2;
						else
							id =0;
						
						// When this changes the selection, the spinner listener writes id*2 back
						// into byte 51 of the outgoing command.
						spinner_mac_length.setSelection(id);
						
						// Works like the switch handler: with the switch on and id 3, the last six
						// hex digits of the MAC follow an underscore.
						if(gl_bSwitchMac && id!=0)
							mssidEdit.setText(ssid_string+"_"+macAdd.substring((6-id)*2));
						else
							mssidEdit.setText(ssid_string);
					}
					
					break;

				case MSG_TYPE_ERROR_CODE: {
					int iErrorCode = msg.getData().getInt("ErrorCode");
					// Codes other than the three constants show nothing; only OK closes the
					// activity, and fail or timeout leave the form open for another send.
					switch (iErrorCode) {
					case ERRCODE_CONFIG_FAIL:
						Toast.makeText(getApplicationContext(),
								"Config fail !!", Toast.LENGTH_SHORT).show();

						break;
					// ---------------------------------------------------------------------------------
					case ERRCODE_CONFIG_OK:

						Toast.makeText(getApplicationContext(),
								"Config OK & Please reconnect wifi...", Toast.LENGTH_SHORT).show();
						finish();
						break;
					case ERRCODE_CONFIG_TIMEOUT:
						Toast.makeText(getApplicationContext(),
								"Config Timeout !!", Toast.LENGTH_SHORT).show();
						break;

					}
					break;
				}
				// ---------------------------------------------------------------------------------

				}// end switch
			}// end handleMessage
		}; // end handler
	}

}// end activity
