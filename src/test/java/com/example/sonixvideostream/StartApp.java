package com.example.sonixvideostream;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import com.example.sonixvideostream153.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start on this machine, where Robolectric is its host (README: mvn -q test -Dtest=StartApp).
 * It starts the camera stand-in on loopback, puts the phone on the camera's Wi-Fi, opens the
 * launcher (the manifest's MAIN activity), opens the live view from its control, prints what the
 * screen shows each second for five seconds, and stops both.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	static String picture(ImageView view) {
		return view.getDrawable() instanceof BitmapDrawable
				? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() + "x"
						+ ((BitmapDrawable) view.getDrawable()).getBitmap().getHeight()
				: "none";
	}

	@Test
	public void start() throws Exception {
		CameraRig camera = new CameraRig();
		camera.start();
		CameraRig.joinWifi(CameraRig.SSID);
		Application app = RuntimeEnvironment.getApplication();
		Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity launcher = Robolectric.buildActivity(Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main).setup().get();
		System.out.println("launcher: " + launcher.getClass().getSimpleName());
		launcher.findViewById(R.id.image_start).performClick();
		ActivityController<SonixVideoStreamActivity> live = Robolectric
				.buildActivity(SonixVideoStreamActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
		SonixVideoStreamActivity view = live.get();
		for (int second = 1; second <= 5; second++) {
			CameraRig.run(1000);
			System.out.println("live view after " + second + " s: \"" + view.text.getText() + "\" \"" + view.Qtable.getText()
					+ "\" picture " + picture(view.dualView.getViewSingle()) + ", Wi-Fi icon "
					+ app.getResources().getResourceEntryName(CameraRig.icon(view.mImgWifi)));
		}
		live.pause().stop().destroy();
		CameraRig.portsFree();
		camera.stop();
		System.out.println("camera stand-in printed:");
		for (String line : camera.lines)
			System.out.println("  " + line);
	}
}
