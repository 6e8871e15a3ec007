/*
 * Settings screen backed by the private SharedPreferences file "UserInfo". onCreate reads the
 * stored SSID, connect mode, send interval, queue and record-method flags and app key into fields
 * and views. The send button writes the views back and closes the screen. Each preference is saved
 * with its own commit, in the order the click handler runs, so a later validation failure leaves
 * earlier values already stored. The delete button closes the screen without saving anything.
 */
package com.example.sonixvideostream;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.sonixvideostream153.R;

public class APPSetActivity extends Activity {

	private SharedPreferences Info;
	TextView textAPP;
	EditText appSetKeyEdit,muartEdit,mchannelEdit,mssidEdit,mlevelEdit1,mlevelEdit2,mlevelEdit3,mthresholdEdit0,mthresholdEdit1,sendCMDtime;
	RadioButton mautomaticRadio,mmanuallyRadio,mrandomRadio,mlastRadio,queueRadio,noqueueRadio,realRadio,fillRadio;
	
	RadioButton myesRadio,mnoRadio;
	RadioButton m7300Radio,m7312Radio;
	RadioButton mfilternoRadio,mfilteryesRadio;
	ImageView mdelImgView,msendImgView,mImgSet,mImgStart;
	Spinner spinner;
	int rate1,rate2,rate3;
	String channel,threshold0,threshold1,appKeyString;
	String ssid = null;
	byte[] command = new byte[64];
	int uart;
	boolean display = true,connect = false,heartbeat = true,haveQueue = true,recordmethod = false;

	int sendCMD = 0;
	private View.OnClickListener imgBtnSendClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// An empty SSID field is not saved, so the previously stored SSID survives.
			if (mssidEdit.length()!=0)	
				Info.edit().putString("SSID", mssidEdit.getText().toString()).commit();

			// With neither radio checked, connect keeps the value loaded in onCreate, and that
			// value is stored below.
			if (mautomaticRadio.isChecked())
				connect = true;
			else if (mmanuallyRadio.isChecked())
				connect = false;
		
            if (connect)
                Info.edit().putBoolean("Connect", true).commit();
            else
                Info.edit().putBoolean("Connect", false).commit();
            // Unlike Connect, Queue and RecordMethod are written only when one of their radios is
            // checked; otherwise the stored value is left as it was.
            if (queueRadio.isChecked()) {
                    haveQueue = true;
                    Info.edit().putBoolean("Queue", true).commit();
            }
            else if(noqueueRadio.isChecked()) {
                    haveQueue = false;
                    Info.edit().putBoolean("Queue", false).commit();            	
            }
            if (realRadio.isChecked()) {
                recordmethod = false;
                Info.edit().putBoolean("RecordMethod", false).commit();
            }
            else if(fillRadio.isChecked()) {
                recordmethod = true;
                Info.edit().putBoolean("RecordMethod", true).commit();            	
            }
            // This check runs after SSID, Connect, Queue and RecordMethod have been committed, so
            // an empty interval keeps those saved while the screen stays open for correction.
            if (sendCMDtime.length()==0)
    		{
    			Toast.makeText(getApplicationContext(), "Please enter Send CMD time !! ", Toast.LENGTH_SHORT).show();
    			return;
    		}else
    		{
    			// Text that is not a decimal int is refused like an empty field.
    			try {
    				Info.edit().putInt("sendCMD", Integer.valueOf(sendCMDtime.getText().toString())).commit();
    			} catch (NumberFormatException e) {
    				Toast.makeText(getApplicationContext(), "Please enter Send CMD time !! ", Toast.LENGTH_SHORT).show();
    				return;
    			}
    			// An empty key is stored as "0". onCreate turns "0" back into an empty field, so a
    			// blank key stays blank across visits.
    			if (appSetKeyEdit.length()==0)	
    				Info.edit().putString("APPSetKey", "0").commit();		
    			else
    				Info.edit().putString("APPSetKey", appSetKeyEdit.getText().toString()).commit();		
    			// The screen closes only after the interval parsed and the key was stored.
    			finish();
    			
    		}
		}
	};
	
	private View.OnClickListener imgBtnDelClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	Bundle bundle;
	Handler msetHandler = null;
	UDPSendThread mUDPSendThread = null;
	UDPCMDListenThread mUDPCMDListenThread = null;
	
	public static final int ERRCODE_CONFIG_FAIL =   0; 
	public static final int ERRCODE_CONFIG_OK    =  1;
	public static final int ERRCODE_CONFIG_TIMEOUT =  16;
	public final int MSG_TYPE_ERROR_CODE = 4;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_appset);

		// On first run the defaults apply: connect manual, sendCMD 50, queue on, real-time
		// recording, key "0".
		Info = getSharedPreferences("UserInfo", MODE_PRIVATE);	
		ssid = Info.getString("SSID","SNC7300-AP-SA2");
		connect = Info.getBoolean("Connect", false);
		 sendCMD = Info.getInt("sendCMD", 50);
		haveQueue = Info.getBoolean("Queue", true);
		recordmethod = Info.getBoolean("RecordMethod", false);
		appKeyString = Info.getString("APPSetKey", "0");
		
		mssidEdit = findViewById(R.id.appssid);
		mssidEdit.setText(ssid);

		textAPP = findViewById(R.id.wificonnection);
		// The app name in brackets is appended to the layout's text rather than replacing it.
		textAPP.append("("+getString(R.string.app_name)+")");

		mautomaticRadio = findViewById(R.id.automatic);
		mmanuallyRadio = findViewById(R.id.manually);
        queueRadio = findViewById(R.id.queue);
        noqueueRadio = findViewById(R.id.noqueue); 
        realRadio = findViewById(R.id.real);
        fillRadio = findViewById(R.id.fill);     
        
		// One radio of each pair is checked from the loaded flag, so the send handler finds one of
		// them set unless the user clears both.
		if (connect)
		{
			mautomaticRadio.setChecked(true);
			mmanuallyRadio.setChecked(false);
		}
		else
		{
			mautomaticRadio.setChecked(false);
			mmanuallyRadio.setChecked(true);
		}   
		if (haveQueue)
		{
			queueRadio.setChecked(true);
			noqueueRadio.setChecked(false);
		}
		else
		{
			queueRadio.setChecked(false);
			noqueueRadio.setChecked(true);
		}   
		// The mapping is inverted here: RecordMethod true selects fill, and false selects real.
		if (recordmethod)
		{
			realRadio.setChecked(false);
			fillRadio.setChecked(true);
		}
		else
		{
			realRadio.setChecked(true);
			fillRadio.setChecked(false);
		}   
	
		sendCMDtime = findViewById(R.id.sendCMDtime);
		// A stored interval of 0 leaves the field empty, which the send handler then refuses until
		// a value is typed.
		if (sendCMD!=0)
			sendCMDtime.setText(String.valueOf(sendCMD));

		msendImgView = findViewById(R.id.send);
		msendImgView.setOnClickListener(imgBtnSendClickListener);
		mdelImgView = findViewById(R.id.del);
		mdelImgView.setOnClickListener(imgBtnDelClickListener);

		appSetKeyEdit = findViewById(R.id.appsetkey);
		if (appKeyString.equals("0"))
			appSetKeyEdit.setText("");		
		else
			appSetKeyEdit.setText(appKeyString);
	}
	
}
