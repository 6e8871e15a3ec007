/*
 * Menu screen with three image buttons. Picture and Video each open FileManagerActivity with the
 * "Type" extra set to "Picture" or "Video", which that activity appends to its VideoStream root
 * path. The back button finishes this screen.
 */
package com.example.sonixvideostream;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.example.sonixvideostream153.R;

public class OpenFileActivity extends Activity {

	Bundle bundle;
	ImageView mImgPicture,mImgBtnVideo,mImgBtnBack;
	private View.OnClickListener imgBtnPictureClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// This screen is not finished here, so it stays on the back stack and leaving the file
			// list returns to it.
			Intent intent = new Intent(OpenFileActivity.this, FileManagerActivity.class);
            intent.putExtra("Type", "Picture");
	        startActivity(intent);
		}
	};
	
	private View.OnClickListener imgBtnVideoClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			Intent intent = new Intent(OpenFileActivity.this, FileManagerActivity.class);
            intent.putExtra("Type", "Video");
	        startActivity(intent);
	        
		}
	};
	
	private View.OnClickListener imgBtnBackClickListener = new View.OnClickListener() {
		public void onClick(View v) {
	 		finish();
			
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.openfile);

		mImgPicture = findViewById(R.id.Picture);
		mImgPicture.setOnClickListener(imgBtnPictureClickListener);
		mImgBtnVideo = findViewById(R.id.Video);
		mImgBtnVideo.setOnClickListener(imgBtnVideoClickListener);
		mImgBtnBack = findViewById(R.id.openfile_back);
		mImgBtnBack.setOnClickListener(imgBtnBackClickListener);
		
		
	
	}
	
	
}
