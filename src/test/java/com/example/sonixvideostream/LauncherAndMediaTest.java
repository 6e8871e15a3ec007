/*
 * Robolectric tests for the launcher's four controls, the folder browser over VideoStream/Picture
 * and VideoStream/Video, the photo viewer and the AVI player. Helpers read and click browser rows
 * by their shown names and open the browser through the media menu's controls. Each test writes
 * real JPEG or AVI files under the external storage that CameraRig mounts, then drives the
 * activities and checks the intents they start.
 */
package com.example.sonixvideostream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.VelreRel.VideoActivity;
import com.android.codec.FFmpegRecoder;
import com.example.sonixvideostream153.R;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherAndMediaTest {

	static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void launcherOpensEachScreen() {
		// The saved send-CMD time of 120 must reach the live view as HeartBeatTime; without it the
		// launcher would send its default of 50.
		RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit().putInt("sendCMD", 120).commit();
		CamActivity launcher = Robolectric.setupActivity(CamActivity.class);

		launcher.findViewById(R.id.image_start).performClick();
		// getNextStartedActivity removes the intent it returns, so each later click is checked
		// against its own intent.
		Intent live = next(launcher);
		assertEquals(SonixVideoStreamActivity.class.getName(), live.getComponent().getClassName());
		assertEquals(120, live.getExtras().getInt("HeartBeatTime"));
		launcher.findViewById(R.id.layout_player).performClick();
		assertEquals(OpenFileActivity.class.getName(), next(launcher).getComponent().getClassName());
		launcher.findViewById(R.id.layout_dev_config).performClick();
		assertEquals(SetActivity.class.getName(), next(launcher).getComponent().getClassName());
		launcher.findViewById(R.id.layout_app_config).performClick();
		assertEquals(APPSetActivity.class.getName(), next(launcher).getComponent().getClassName());
	}

	/**
	 * Builds each row's view from the adapter with no recycled view and reads its text label,
	 * giving the names in the order shown.
	 */
	static List<String> rows(FileManagerActivity browser) {
		ListView list = browser.findViewById(R.id.listView);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text)).getText().toString());
		return names;
	}

	static void click(FileManagerActivity browser, String name) {
		ListView list = browser.findViewById(R.id.listView);
		shadowOf(list).performItemClick(rows(browser).indexOf(name));
	}

	static void delete(FileManagerActivity browser, String name) {
		ListView list = browser.findViewById(R.id.listView);
		// The delete button lives in the row's view, so the row is built fresh and its button
		// clicked.
		list.getAdapter().getView(rows(browser).indexOf(name), null, list).findViewById(R.id.del_btn).performClick();
	}

	/** Opens the browser that the media menu's Picture or Video control starts. */
	static FileManagerActivity browse(int control) {
		OpenFileActivity menu = Robolectric.setupActivity(OpenFileActivity.class);
		menu.findViewById(control).performClick();
		// The menu's click only records an intent; building FileManagerActivity from it gives the
		// browser the extras the menu set.
		return Robolectric.buildActivity(FileManagerActivity.class, next(menu)).setup().get();
	}

	static File jpeg(File file, int width, int height) throws IOException {
		file.getParentFile().mkdirs();
		// A black image of the given size; the tests rely only on its dimensions.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file;
	}

	@Test
	public void mediaBrowserWalksFoldersOpensAndDeletes() throws IOException {
		// Mounts the shadowed external storage with 100 MB available; the browser lists from
		// VideoStream under its root.
		File root = new File(CameraRig.storage(100), "VideoStream");
		File picture = jpeg(new File(root, "Picture/20261217/2026-12-17-10-00-00.jpg"), 64, 48);
		jpeg(new File(root, "Picture/20261217/2026-12-17-10-00-01.jpg"), 64, 48);
		File video = new File(root, "Video/20261217/2026-12-17-10-00-02.avi");
		video.getParentFile().mkdirs();
		video.createNewFile();

		FileManagerActivity pictures = browse(R.id.Picture);
		assertEquals(List.of("20261217"), rows(pictures));
		click(pictures, "20261217");
		assertEquals("..", rows(pictures).get(0));
		assertEquals(3, rows(pictures).size());
		ListView list = pictures.findViewById(R.id.listView);
		View fileRow = list.getAdapter().getView(1, null, list);
		assertEquals(View.VISIBLE, fileRow.findViewById(R.id.del_btn).getVisibility());
		// Passing the file row back as the recycled view checks that the ".." row hides its delete
		// button even in a reused view.
		assertEquals(View.INVISIBLE, list.getAdapter().getView(0, fileRow, list).findViewById(R.id.del_btn).getVisibility());
		click(pictures, "2026-12-17-10-00-00.jpg");
		Intent show = next(pictures);
		assertEquals(ShowJpg.class.getName(), show.getComponent().getClassName());
		// A picture opens in ShowJpg with its full path as the "showjpg" extra.
		assertEquals(picture.getPath(), show.getStringExtra("showjpg"));

		delete(pictures, picture.getName());
		assertFalse(picture.exists());
		// Deleting removes the file on disk and its row, leaving ".." and the other picture.
		assertEquals(List.of("..", "2026-12-17-10-00-01.jpg"), rows(pictures));
		click(pictures, "..");
		assertEquals(List.of("20261217"), rows(pictures));

		FileManagerActivity videos = browse(R.id.Video);
		click(videos, "20261217");
		click(videos, "2026-12-17-10-00-02.avi");
		Intent play = next(videos);
		// Video files open in VideoActivity with their path in "playFile".
		assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(video.getPath(), play.getStringExtra("playFile"));
		delete(videos, video.getName());
		assertFalse(video.exists());
	}

	@Test
	public void photoViewerShowsTheFile() throws IOException {
		File picture = jpeg(new File(CameraRig.storage(100), "VideoStream/Picture/x/a.jpg"), 64, 48);
		// Starts the viewer directly with the extra the browser would set; the decoded bitmap must
		// keep the 64 by 48 size that was written.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowJpg.class).putExtra("showjpg", picture.getPath());
		ShowJpg viewer = Robolectric.buildActivity(ShowJpg.class, intent).setup().get();
		BitmapDrawable shown = (BitmapDrawable) ((ImageView) viewer.findViewById(R.id.showjpg)).getDrawable();
		assertEquals(64, shown.getBitmap().getWidth());
		assertEquals(48, shown.getBitmap().getHeight());
		assertTrue(picture.delete());
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static int background(Activity activity, int id) {
		// Which drawable resource a view's background was made from, used to tell the play and
		// stop1 icons apart.
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void playerPlaysARecordedFile() throws IOException {
		File root = new File(CameraRig.storage(100), "VideoStream");
		File clip = new File(root, "Video/20261217/2026-12-17-10-00-00.avi");
		clip.getParentFile().mkdirs();
		byte[] jpeg = Files.readAllBytes(jpeg(new File(root, "frame.jpg"), 64, 48).toPath());
		// Writes 75 copies of one JPEG at 25 frames per second through the app's recorder, a clip
		// of 75 / 25 = 3 seconds, matching the "00:00:03" total checked below.
		FFmpegRecoder.initRecoder(clip.getPath(), 25);
		for (int i = 0; i < 75; i++)
			FFmpegRecoder.recordData(ByteBuffer.wrap(jpeg), jpeg.length);
		FFmpegRecoder.closeRecoder();

		FileManagerActivity videos = browse(R.id.Video);
		click(videos, "20261217");
		click(videos, clip.getName());
		VideoActivity player = Robolectric.buildActivity(VideoActivity.class, next(videos)).setup().get();
		ImageView preview = player.findViewById(R.id.preview);
		assertEquals("00:00:03", text(player, R.id.total_time));
		// Playback starts without a click: the preview gets a decoded frame, the button shows
		// stop1, and the position reaches one second.
		assertTrue(CameraRig.until(() -> preview.getDrawable() instanceof BitmapDrawable, 2000));
		assertEquals(64, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
		assertEquals(R.drawable.stop1, background(player, R.id.play_btn));
		assertTrue(CameraRig.until(() -> text(player, R.id.now_time).equals("00:00:01/"), 2000));

		player.findViewById(R.id.play_btn).performClick();
		// Pausing shows the play icon; the position read after 300 ms must not change over the
		// next 1.2 s.
		assertEquals(R.drawable.play, background(player, R.id.play_btn));
		CameraRig.run(300);
		String stopped = text(player, R.id.now_time);
		CameraRig.run(1200);
		assertEquals(stopped, text(player, R.id.now_time));
		player.findViewById(R.id.play_btn).performClick();
		SeekBar seek = player.findViewById(R.id.seek);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
		// Calling the listener's start and stop callbacks around setProgress(0) acts like a user
		// dragging the seek bar back to the start.
		drag.onStartTrackingTouch(seek);
		seek.setProgress(0);
		CameraRig.run(300);
		drag.onStopTrackingTouch(seek);
		assertTrue(CameraRig.until(() -> text(player, R.id.now_time).equals("00:00:00/"), 500));
		// From 0 the 3-second clip plays to its end, where the player shows play and the position
		// stays at 00:00:03.
		assertTrue(CameraRig.until(() -> background(player, R.id.play_btn) == R.drawable.play, 4000));
		assertEquals("00:00:03/", text(player, R.id.now_time));
		player.findViewById(R.id.play_btn).performClick();
		assertTrue(CameraRig.until(() -> text(player, R.id.now_time).equals("00:00:00/"), 500));

		View controls = player.findViewById(R.id.bot_layout);
		preview.performClick();
		// Each tap on the preview flips the bottom controls between invisible and visible.
		assertEquals(View.INVISIBLE, controls.getVisibility());
		preview.performClick();
		assertEquals(View.VISIBLE, controls.getVisibility());

		Intent notAvi = new Intent(player, VideoActivity.class).putExtra("playFile", new File(root, "frame.jpg").getPath());
		Robolectric.buildActivity(VideoActivity.class, notAvi).setup();
		// A JPEG path given as playFile cannot be opened as a video, and the player shows "init
		// fail " with its trailing space.
		assertEquals("init fail ", ShadowToast.getTextOfLatestToast());
	}
}
