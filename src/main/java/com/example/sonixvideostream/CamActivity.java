package com.example.sonixvideostream;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.example.sonixvideostream153.R;

/**
 * Launcher. It opens the live view, the media menu, the device settings and the app settings.
 */
public class CamActivity extends Activity {

	/** start Btn 監聽事件 **/
	private View.OnClickListener imgBtnStartClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(CamActivity.this, SonixVideoStreamActivity.class);
			// The live view sends its heartbeat every "HeartBeatTime" ms, the send CMD time that
			// APPSetActivity saves.
			intent.putExtra("HeartBeatTime", getSharedPreferences("UserInfo", MODE_PRIVATE).getInt("sendCMD", 50));
			startActivity(intent);
		}
	};

	private View.OnClickListener openClickListener(final Class<? extends Activity> screen) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(CamActivity.this, screen));
			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cam);

		findViewById(R.id.image_start).setOnClickListener(imgBtnStartClickListener);
		findViewById(R.id.layout_player).setOnClickListener(openClickListener(OpenFileActivity.class));
		findViewById(R.id.layout_dev_config).setOnClickListener(openClickListener(SetActivity.class));
		findViewById(R.id.layout_app_config).setOnClickListener(openClickListener(APPSetActivity.class));
	}
}
