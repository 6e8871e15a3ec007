/*
 * Inflates one layout holding a single image view and a left/right pair, and setDualView shows
 * either the single view or the pair. Callers draw frames into the views they get from the
 * getters, and setImageSize gives all three the same width and height.
 */
package com.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.example.sonixvideostream153.R;

/**
 * The live picture, shown once (single mode) or twice side by side (dual mode).
 */
public class DualView extends LinearLayout {

	ImageView mViewSingle, mViewLeft, mViewRight;

	public DualView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.dualview, this, true);
		mViewSingle = findViewById(R.id.ImageSingle);
		mViewLeft = findViewById(R.id.ImageLeft);
		mViewRight = findViewById(R.id.ImageRight);
	}

	public void setDualView(boolean dual) {
		mViewSingle.setVisibility(dual ? GONE : VISIBLE);
		mViewLeft.setVisibility(dual ? VISIBLE : GONE);
		mViewRight.setVisibility(dual ? VISIBLE : GONE);
	}

	public void setImageSize(int width, int height) {
		for (ImageView view : new ImageView[] { mViewSingle, mViewLeft, mViewRight }) {
			// The cast needs LinearLayout params, so each image view must sit directly in a
			// LinearLayout in the inflated layout.
			LayoutParams params = (LayoutParams) view.getLayoutParams();
			params.width = width;
			params.height = height;
			view.setLayoutParams(params);
		}
	}

	public ImageView getViewSingle() {
		return mViewSingle;
	}

	public ImageView getViewLeft() {
		return mViewLeft;
	}

	public ImageView getViewRight() {
		return mViewRight;
	}
}
