/*
 * Decodes the image file whose path comes in the "showjpg" extra and shows it in one image view.
 */
package com.example.sonixvideostream;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.example.sonixvideostream153.R;

/**
 * Shows the picture file named by the "showjpg" extra.
 */
public class ShowJpg extends Activity {

	ImageView mImgShow;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show);

		mImgShow = findViewById(R.id.showjpg);
		// decodeFile returns null for a file it cannot decode, which leaves the view empty.
		mImgShow.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("showjpg")));
	}
}
