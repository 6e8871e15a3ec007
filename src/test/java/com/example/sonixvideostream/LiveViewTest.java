/*
 * Robolectric tests that drive the live view against the camera process CameraRig starts, or
 * against a socket bound as the device when only the sent commands matter. open builds the
 * activity with a 50 ms heartbeat after closing any earlier view. closeViews waits for each
 * command thread to end and for ports 13398 and 30865 to come free, so the next view or socket can
 * bind them. UI waits go through CameraRig.until and run, which idle the main looper in 20 ms
 * steps alongside real time.
 */
package com.example.sonixvideostream;

import static com.example.sonixvideostream.CameraRig.SSID;
import static com.example.sonixvideostream.CameraRig.icon;
import static com.example.sonixvideostream.CameraRig.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import com.example.sonixvideostream153.R;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
	final CameraRig camera = new CameraRig();
	final List<ActivityController<SonixVideoStreamActivity>> opened = new ArrayList<>();

	/** Opens the live view, as the launcher does, after closing the one open before. */
	SonixVideoStreamActivity open() throws InterruptedException {
		closeViews();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SonixVideoStreamActivity.class)
				.putExtra("HeartBeatTime", 50);
		opened.add(Robolectric.buildActivity(SonixVideoStreamActivity.class, intent).setup());
		return opened.get(opened.size() - 1).get();
	}

	void closeViews() throws InterruptedException {
		for (ActivityController<SonixVideoStreamActivity> controller : opened) {
			controller.pause().stop().destroy();
			// Joining the command thread makes sure the destroyed view has let go of its sockets
			// before the next test starts.
			controller.get().mUDPCMDListenThread.join();
		}
		opened.clear();
		CameraRig.portsFree();
	}

	@After
	public void close() throws InterruptedException {
		closeViews();
		camera.stop();
	}

	static int shownWidth(ImageView view) {
		// 0 while no bitmap is shown, so width checks simply keep waiting.
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : 0;
	}

	static boolean streaming(SonixVideoStreamActivity view) {
		// The camera's frames decode 320 pixels wide; the first one has up to 10 s to appear.
		return until(() -> shownWidth(view.dualView.getViewSingle()) == 320, 10000);
	}

	@Test
	public void liveViewShowsTheCamerasFramesUntilPaused() throws Exception {
		camera.start();
		CameraRig.joinWifi(SSID);
		SonixVideoStreamActivity view = open();
		assertTrue(streaming(view));
		assertEquals(320, shownWidth(view.dualView.getViewLeft()));
		assertEquals(R.drawable.wifi4, icon(view.mImgWifi));
		assertTrue(until(() -> view.text.getText().toString().matches("FPS=\\d+ Queue=\\d+"), 3000));
		assertTrue(view.Qtable.getText().toString().startsWith("QT=75"));
		// At a 50 ms heartbeat, ten or more within 3 s shows the view keeps sending while
		// streaming.
		assertTrue(until(() -> camera.most("heartbeat ") >= 10, 3000));

		view.mImgBtnPlay.performClick();
		assertEquals(OpenFileActivity.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());
		// Pausing must make the camera log "command B,w" and stop the video: nothing may arrive on
		// port 30865 within 500 ms.
		opened.get(0).pause();
		assertTrue(until(() -> camera.has("command B,w"), 3000));
		try (DatagramSocket video = new DatagramSocket(30865)) {
			video.setSoTimeout(500);
			video.receive(new DatagramPacket(new byte[1460], 1460));
			fail("the camera still streams");
		} catch (SocketTimeoutException stopped) {
		}
		view.mImgBtnReturn.performClick();
		assertTrue(view.isFinishing());
	}

	@Test
	public void dualButtonSwitchesBetweenOneAndTwoPictures() throws Exception {
		// Needs no camera; the dual button only swaps its icon and DualView's visibilities.
		SonixVideoStreamActivity view = open();
		view.mImgBtnDual.performClick();
		assertEquals(R.drawable.ic_single, icon(view.mImgBtnDual));
		assertEquals(View.GONE, view.dualView.getViewSingle().getVisibility());
		assertEquals(View.VISIBLE, view.dualView.getViewRight().getVisibility());
		view.mImgBtnDual.performClick();
		assertEquals(R.drawable.ic_dual, icon(view.mImgBtnDual));
		assertEquals(View.VISIBLE, view.dualView.getViewSingle().getVisibility());
		assertEquals(View.GONE, view.dualView.getViewLeft().getVisibility());
	}

	@Test
	public void snapshotWritesTheLastFrame() throws Exception {
		File root = CameraRig.storage(100);
		SonixVideoStreamActivity view = open();
		view.mImgBtnSnapshot.performClick();
		// With no frame received yet, the snapshot is refused with a toast.
		assertEquals("Please connect device !!", ShadowToast.getTextOfLatestToast());

		camera.start();
		CameraRig.joinWifi(SSID);
		view = open();
		assertTrue(streaming(view));
		// Stopping the camera and running 500 ms freezes tmpBuffer, so the snapshot must hold
		// exactly these bytes.
		camera.stop();
		CameraRig.run(500);
		byte[] last = view.tmpBuffer;
		view.mImgBtnSnapshot.performClick();
		File[] days = new File(root, "VideoStream/Picture").listFiles();
		File[] pictures = days[0].listFiles();
		assertTrue(days[0].getName().matches("\\d{8}"));
		// The day folder has 8 digits and the file name starts with its first four, then five
		// two-digit fields and ".jpg".
		assertTrue(pictures[0].getName().matches(days[0].getName().substring(0, 4) + "-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.jpg"));
		assertArrayEquals(last, Files.readAllBytes(pictures[0].toPath()));
	}

	static void touch(View button, int action) {
		// A touch event at (0,0) with only its action set, enough to press or release a button.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	@Test
	public void heldControlButtonRepeatsItsCommand() throws Exception {
		SonixVideoStreamActivity view = open();
		// Bound to port 30864 on the device host, this socket receives what the view sends to the
		// camera.
		try (DatagramSocket device = new DatagramSocket(new InetSocketAddress(UDPCMDListenThread.DEVICE_HOST, 30864))) {
			device.setSoTimeout(1000);
			DatagramPacket packet = new DatagramPacket(new byte[16], 16);
			touch(view.mImgBtnSendCommand[2], MotionEvent.ACTION_DOWN);
			for (int i = 0; i < 3; i++) {
				// Three packets, each within a second, show a held button keeps resending {'B',
				// 114}.
				device.receive(packet);
				assertArrayEquals(new byte[] { 'B', 114 }, Arrays.copyOf(packet.getData(), packet.getLength()));
			}
			touch(view.mImgBtnSendCommand[2], MotionEvent.ACTION_UP);
			CameraRig.run(200);
			device.setSoTimeout(300);
			try {
				// After release, packets are drained until 300 ms pass with none, so the next
				// packet read must come from the new press.
				while (true)
					device.receive(packet);
			} catch (SocketTimeoutException released) {
			}
			touch(view.mImgBtnSendCommand[0], MotionEvent.ACTION_DOWN);
			device.receive(packet);
			assertArrayEquals(new byte[] { 'B', 112 }, Arrays.copyOf(packet.getData(), packet.getLength()));
			touch(view.mImgBtnSendCommand[0], MotionEvent.ACTION_UP);
		}
	}

	/** The JPEG frames of a recorded AVI file, after checking its frame count. */
	static List<byte[]> recordedFrames(File avi) throws IOException {
		ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(avi.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		List<byte[]> frames = new ArrayList<>();
		// Chunks start at offset 224; each has an 8-byte header whose int at +4 is the data
		// length, and data padded to an even size, so a 1001-byte frame moves the offset by 8 +
		// 1002. The walk stops at the first position whose leading int is not the constant
		// checked.
		for (int at = 224; file.getInt(at) == 0x63643030; at += 8 + (file.getInt(at + 4) + 1) / 2 * 2)
			frames.add(Arrays.copyOfRange(file.array(), at + 8, at + 8 + file.getInt(at + 4)));
		// The int at offset 48 must equal the number of chunks found.
		assertEquals(frames.size(), file.getInt(48));
		return frames;
	}

	List<byte[]> record(boolean fill) throws Exception {
		// With RecordMethod false no two consecutive frames may be equal; with true, 1.5 s must
		// give at least 20 frames with some repeated.
		RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit().putBoolean("RecordMethod", fill).commit();
		SonixVideoStreamActivity view = open();
		assertTrue(streaming(view));
		view.mImgBtnVideo.performClick();
		assertEquals(R.drawable.stop, icon(view.mImgBtnVideo));
		CameraRig.run(1500);
		view.mImgBtnVideo.performClick();
		assertEquals(R.drawable.record, icon(view.mImgBtnVideo));
		// Sorted by name, the last file is taken as the one just recorded.
		File[] days = new File(CameraRig.storage(100), "VideoStream/Video").listFiles();
		File[] videos = days[0].listFiles();
		Arrays.sort(videos);
		return recordedFrames(videos[videos.length - 1]);
	}

	@Test
	public void recordWritesTheFramesToAnAviFile() throws Exception {
		CameraRig.storage(100);
		open().mImgBtnVideo.performClick();
		assertEquals("Please connect device !!", ShadowToast.getTextOfLatestToast());

		camera.start();
		CameraRig.joinWifi(SSID);
		List<byte[]> real = record(false);
		assertTrue(real.size() >= 10);
		for (int i = 1; i < real.size(); i++)
			assertFalse(Arrays.equals(real.get(i - 1), real.get(i)));
		List<byte[]> filled = record(true);
		assertTrue(filled.size() >= 20);
		int repeated = 0;
		for (int i = 1; i < filled.size(); i++)
			repeated += Arrays.equals(filled.get(i - 1), filled.get(i)) ? 1 : 0;
		assertTrue(repeated > 0);

		// With only 2 MB available, recording stops by itself after a toast and the button goes
		// back to the record icon.
		CameraRig.storage(2);
		SonixVideoStreamActivity view = open();
		assertTrue(streaming(view));
		view.mImgBtnVideo.performClick();
		assertTrue(until(() -> "storage space less no record".equals(ShadowToast.getTextOfLatestToast()), 3000));
		assertTrue(until(() -> icon(view.mImgBtnVideo) == R.drawable.record, 1000));
		assertFalse(view.video);
	}

	@Test
	public void appKeyMustMatchTheDevicesKey() throws Exception {
		// The saved APPSetKey must match the key given to the camera for frames to flow; another
		// key finishes the view with a toast.
		RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit().putString("APPSetKey", "KEY12345").commit();
		CameraRig.joinWifi(SSID);
		camera.start("KEY12345");
		assertTrue(streaming(open()));
		camera.stop();

		camera.start("OTHERKEY");
		SonixVideoStreamActivity view = open();
		assertTrue(until(view::isFinishing, 5000));
		assertEquals("wrong device !!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void reconnectsAfterTenSecondsWithoutVideo() throws Exception {
		File root = CameraRig.storage(100);
		camera.start();
		CameraRig.joinWifi(SSID);
		SonixVideoStreamActivity view = open();
		assertTrue(streaming(view));
		view.mImgBtnVideo.performClick();
		CameraRig.run(500);
		camera.stop();
		// Tracks the longest gap between condition checks; a gap of 3 s or more would mean the
		// main thread was held during reconnection.
		long[] stepEndAndLongest = { System.currentTimeMillis(), 0 };
		assertTrue(until(() -> {
			long now = System.currentTimeMillis();
			stepEndAndLongest[1] = Math.max(stepEndAndLongest[1], now - stepEndAndLongest[0]);
			stepEndAndLongest[0] = now;
			return icon(view.mImgWifi) == R.drawable.wifi0;
		}, 15000));
		assertTrue("the main thread was held " + stepEndAndLongest[1] + " ms", stepEndAndLongest[1] < 3000);
		// Losing the video stops recording, and the file keeps the frames written before.
		assertEquals(R.drawable.record, icon(view.mImgBtnVideo));
		assertFalse(recordedFrames(new File(root, "VideoStream/Video").listFiles()[0].listFiles()[0]).isEmpty());
		camera.start();
		// The restarted camera is found again without reopening the view, and heartbeats resume.
		assertTrue(until(() -> icon(view.mImgWifi) == R.drawable.wifi4, 15000));
		assertTrue(until(() -> camera.has("heartbeat "), 3000));
	}

	@Test
	public void heartbeatGoesOnAfterPauseAndResume() throws Exception {
		CameraRig.joinWifi(SSID);
		open();
		try (DatagramSocket device = new DatagramSocket(new InetSocketAddress(UDPCMDListenThread.DEVICE_HOST, 30864))) {
			device.setSoTimeout(1000);
			DatagramPacket packet = new DatagramPacket(new byte[16], 16);
			// After pause and resume, packets are read for 300 ms; the last must be {'B', 'A'},
			// showing sending resumed.
			opened.get(0).pause().resume();
			long resumed = System.currentTimeMillis();
			do
				device.receive(packet);
			while (System.currentTimeMillis() - resumed < 300);
			assertArrayEquals(new byte[] { 'B', 'A' }, Arrays.copyOf(packet.getData(), packet.getLength()));
		}
	}

	@Test
	public void fiveFailuresBeforeAnyFrameMeanTheDeviceIsInUse() throws Exception {
		CameraRig.joinWifi(SSID);
		SonixVideoStreamActivity view = open();
		// No camera runs, so each attempt fails; up to 120 s is allowed for five failures to
		// finish the view.
		assertTrue(until(view::isFinishing, 120000));
		assertTrue(ShadowToast.showedToast("Device in use !!"));
	}

	@Test
	public void autoConnectJoinsTheSavedNetwork() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit().putBoolean("Connect", true)
				.putString("SSID", SSID).commit();
		camera.start();
		SonixVideoStreamActivity view = open();
		// With auto-connect saved and the SSID absent from the scan results, the view reports it
		// not found.
		assertEquals(SSID + " not found !!", ShadowToast.getTextOfLatestToast());
		CameraRig.scanResults("Other", SSID);
		android.net.wifi.WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(android.net.wifi.WifiManager.class);
		// Once scans list the SSID, the view adds it as a configured network within 8 s, quoted as
		// WifiAdmin stores it.
		assertTrue(until(() -> !wifi.getConfiguredNetworks().isEmpty(), 8000));
		assertEquals("\"" + SSID + "\"", wifi.getConfiguredNetworks().get(0).SSID);

		CameraRig.joinWifi(SSID);
		// The connectivity broadcast tells the view the network is up, after which frames must
		// arrive.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(streaming(view));
	}
}
