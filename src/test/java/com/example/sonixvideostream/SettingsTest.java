/*
 * Drives the device settings screen and the app settings screen under Robolectric, with the device
 * played either by a CameraRig or by a bare socket bound to DEVICE_HOST port 30863 that reads the
 * screen's datagrams and answers to port 13398. The device tests check that a received settings
 * record fills the fields, and that Send checks the fields in order and then writes a 64- or
 * 73-byte record with a checksum. Only one SetActivity is kept in screen, and open and the @After
 * method close it and join its command thread before CameraRig.portsFree. The last test follows
 * the app settings through SharedPreferences into SonixVideoStreamActivity.
 */
package com.example.sonixvideostream;

import static com.example.sonixvideostream.CameraRig.SSID;
import static com.example.sonixvideostream.CameraRig.icon;
import static com.example.sonixvideostream.CameraRig.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import com.example.sonixvideostream153.R;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	final CameraRig camera = new CameraRig();
	ActivityController<SetActivity> screen;

	SetActivity open() throws InterruptedException {
		closeScreen();
		screen = Robolectric.buildActivity(SetActivity.class).setup();
		return screen.get();
	}

	/**
	 * Joins the activity's command listen thread after destroy, so it has ended before
	 * CameraRig.portsFree and the next open; screen is null afterwards even when none was open.
	 */
	void closeScreen() throws InterruptedException {
		if (screen != null) {
			screen.pause().stop().destroy();
			screen.get().mUDPCMDListenThread.join();
		}
		screen = null;
		CameraRig.portsFree();
	}

	@After
	public void close() throws InterruptedException {
		camera.stop();
		closeScreen();
	}

	static String text(EditText edit) {
		return edit.getText().toString();
	}

	/**
	 * The toast may follow a reply that arrives later, so this polls up to 6 s for the latest
	 * toast to match and gives false if it never does.
	 */
	static boolean toast(String text) {
		return until(() -> text.equals(ShadowToast.getTextOfLatestToast()), 6000);
	}

	@Test
	public void deviceSettingsReadAndWriteTheCamera() throws Exception {
		camera.start();
		SetActivity set = open();
		// The SSID name field stays empty until the device's record has been shown, so its length
		// marks that the read is done.
		assertTrue(until(() -> set.mssidNameEdit.length() > 0, 5000));
		assertEquals(SSID, text(set.mssidNameEdit));
		// With the MAC switch on, the SSID shown is the name, an underscore and the MAC's last hex
		// digits, four here.
		assertEquals(SSID + "_4d5e", text(set.mssidEdit));
		assertEquals(2, set.spinner_mac_length.getSelectedItemPosition());
		assertEquals(Arrays.asList("6", "300", "400", "2", "30", "40", "50", "0", "0"),
				Arrays.asList(text(set.mchannelEdit), text(set.muartEdit), text(set.mthresholdEdit0),
						text(set.mthresholdEdit1), text(set.mlevelEdit1), text(set.mlevelEdit2),
						text(set.mlevelEdit3), text(set.mreservedEdit5), text(set.flyCtrlEdit)));
		assertEquals(R.drawable.ic_toggle_on, icon(set.mSwitchMacImgView));
		assertEquals(R.drawable.ic_toggle_off, icon(set.mSwitchChannelImgView));
		assertTrue(set.fiftyRadio.isChecked());

		set.mchannelEdit.setText("11");
		set.mSwitchChannelImgView.performClick();
		set.sixtyRadio.setChecked(true);
		// A successful write toasts and finishes the screen.
		set.msendImgView.performClick();
		assertTrue(toast("Config OK & Please reconnect wifi..."));
		assertTrue(set.isFinishing());

		// The reopened screen reads the record back, so the camera must have kept the new channel,
		// channel switch and radio.
		SetActivity again = open();
		assertTrue(until(() -> again.mssidNameEdit.length() > 0, 5000));
		assertEquals("11", text(again.mchannelEdit));
		assertEquals(R.drawable.ic_toggle_on, icon(again.mSwitchChannelImgView));
		assertTrue(again.sixtyRadio.isChecked());
	}

	/**
	 * Sums bytes 0 to 61 unmasked, and callers keep the low byte at 62 and the next at 63. For the
	 * short write below, 1 plus 'C', 'A', 'M' (67 + 65 + 77) plus the field bytes (325) gives 535
	 * = 0x0217, so byte 62 is 0x17 and byte 63 is 0x02.
	 */
	static int checksum(byte[] record) {
		int sum = 0;
		for (int i = 0; i < 62; i++)
			sum += record[i] & 0xff;
		return sum;
	}

	/**
	 * Skips datagrams of any other length, such as a read request, until one of the wanted length
	 * arrives; the 5 s socket timeout throws if none comes.
	 */
	static byte[] receive(DatagramSocket device, int length) throws Exception {
		DatagramPacket packet = new DatagramPacket(new byte[100], 100);
		do
			device.receive(packet);
		while (packet.getLength() != length);
		return Arrays.copyOf(packet.getData(), length);
	}

	@Test
	public void sendNamesTheFirstEmptyFieldAndBuildsTheShortWrite() throws Exception {
		try (DatagramSocket device = new DatagramSocket(new InetSocketAddress(UDPCMDListenThread.DEVICE_HOST, 30863))) {
			device.setSoTimeout(5000);
			SetActivity set = open();
			// Opening sends the read request 'B', 2; left unanswered, it ends in a timeout toast
			// and the screen stays open.
			assertArrayEquals(new byte[] { 'B', 2 }, receive(device, 2));
			assertTrue(toast("Config Timeout !!"));
			assertFalse(set.isFinishing());
			set.spinner_mac_length.setSelection(3);
			CameraRig.run(100);
			set.mSwitchMacImgView.performClick();
			assertEquals("", text(set.mssidEdit));
			set.spinner_mac_length.setSelection(0);
			CameraRig.run(100);

			EditText[] fields = { set.mssidNameEdit, set.mchannelEdit, set.muartEdit, set.mthresholdEdit0,
					set.mthresholdEdit1, set.mlevelEdit1, set.mlevelEdit2, set.mlevelEdit3 };
			String[] names = { "SSID", "Channel", "UART Command latency", "THRESHOLD0", "THRESHOLD1",
					"Compression Rate level 1", "Compression Rate level 2", "Compression Rate level 3" };
			String[] values = { "CAM", "9", "300", "400", "2", "31", "41", "51" };
			// Each click names the first empty field in this order; filling that field makes the
			// next click name the next one.
			for (int i = 0; i < fields.length; i++) {
				set.msendImgView.performClick();
				assertEquals("Please enter " + names[i] + " !! ", ShadowToast.getTextOfLatestToast());
				fields[i].setText(values[i]);
			}
			// 33 characters are refused; the name takes bytes 1 to 32 of the record.
			set.mssidNameEdit.setText("012345678901234567890123456789012");
			set.msendImgView.performClick();
			assertEquals("SSID to long", ShadowToast.getTextOfLatestToast());

			set.mssidNameEdit.setText("CAM");
			CameraRig.portsFree();
			set.msendImgView.performClick();
			// Byte 0 is 1 and the name is zero-padded from byte 1. From byte 33 come channel 9, a
			// byte 1, levels 31, 41 and 51, then little-endian threshold0 400 (0x90, 0x01),
			// threshold1 2 and UART latency 300 (0x2c, 0x01).
			byte[] write = receive(device, 64);
			byte[] expected = new byte[64];
			expected[0] = 1;
			System.arraycopy("CAM".getBytes(), 0, expected, 1, 3);
			byte[] fieldBytes = { 9, 1, 31, 41, 51, (byte) 0x90, 1, 2, 0, 44, 1 };
			System.arraycopy(fieldBytes, 0, expected, 33, fieldBytes.length);
			expected[62] = (byte) checksum(expected);
			expected[63] = (byte) (checksum(expected) >> 8);
			assertArrayEquals(expected, write);

			// A reply of 0x43 0x11 to the screen's port 13398 counts as a refusal: a fail toast,
			// and the screen stays open for another try.
			DatagramPacket refuse = new DatagramPacket(new byte[] { 0x43, 0x11 }, 2,
					new InetSocketAddress(UDPCMDListenThread.DEVICE_HOST, 13398));
			device.send(refuse);
			assertTrue(toast("Config fail !!"));
			assertFalse(set.isFinishing());
			set.mssidNameEdit.setText("CA");
			set.mchannelEdit.setText("10");
			CameraRig.portsFree();
			set.msendImgView.performClick();
			// Earlier writes with channel 9 may still arrive, so this waits for the one carrying
			// channel 10.
			byte[] retry;
			do
				retry = receive(device, 64);
			while (retry[33] != 10);
			// The shorter name is followed by a 0, so no 'M' from the earlier name remains.
			assertArrayEquals(new byte[] { 'C', 'A', 0 }, Arrays.copyOfRange(retry, 1, 4));
			device.send(refuse);

			// A 64-byte record marked 0x20, sent as the reply to the new screen's read request, is
			// shown with the same short layout, and the MAC switch shows off.
			byte[] older = Arrays.copyOf(expected, 64);
			older[0] = 0x20;
			SetActivity again = open();
			receive(device, 2);
			device.send(new DatagramPacket(older, 64, new InetSocketAddress(UDPCMDListenThread.DEVICE_HOST, 13398)));
			assertTrue(until(() -> again.mssidNameEdit.length() > 0, 5000));
			assertEquals(Arrays.asList("CAM", "9", "300", "400", "2", "31", "41", "51"),
					Arrays.asList(text(again.mssidNameEdit), text(again.mchannelEdit), text(again.muartEdit),
							text(again.mthresholdEdit0), text(again.mthresholdEdit1), text(again.mlevelEdit1),
							text(again.mlevelEdit2), text(again.mlevelEdit3)));
			assertEquals(R.drawable.ic_toggle_off, icon(again.mSwitchMacImgView));
		}
	}

	@Test
	public void longWriteKeepsTheRecordsLayoutAndSwitches() throws Exception {
		byte[] record = new byte[73];
		record[0] = 0x20;
		System.arraycopy("CAMERA".getBytes(), 0, record, 1, 6);
		// Name length at 33, switch bits at 35, levels at 36 to 38, little-endian thresholds at 39
		// and 41 (0x9c40 = 40000), UART latency at 43, MAC at 45 to 50 and reserved fields from
		// 52, so reserved 3 is byte 54; with byte 51 at 6, six MAC digits are shown.
		byte[] fieldBytes = { 6, 1, 0x04 | 0x10, 30, 40, 50, 0x40, (byte) 0x9c, 2, 0, 44, 1, 0, 0x1a, 0x2b, 0x3c, 0x4d,
				0x5e, 6, 1, 2, 3, 4, 5, 0, 0, 7 };
		System.arraycopy(fieldBytes, 0, record, 33, fieldBytes.length);
		record[62] = (byte) checksum(record);
		record[63] = (byte) (checksum(record) >> 8);
		try (DatagramSocket device = new DatagramSocket(new InetSocketAddress(UDPCMDListenThread.DEVICE_HOST, 30863))) {
			device.setSoTimeout(5000);
			SetActivity set = open();
			receive(device, 2);
			device.send(new DatagramPacket(record, 73, new InetSocketAddress(UDPCMDListenThread.DEVICE_HOST, 13398)));
			assertTrue(until(() -> set.mssidNameEdit.length() > 0, 5000));
			assertEquals("CAMERA_3c4d5e", text(set.mssidEdit));
			assertEquals("3", text(set.mreservedEdit3));
			assertEquals("40000", text(set.mthresholdEdit0));

			set.mSwitchMacImgView.performClick();
			assertEquals(R.drawable.ic_toggle_off, icon(set.mSwitchMacImgView));
			assertEquals("", text(set.mssidEdit));
			set.mSwitchChannelImgView.performClick();
			set.mreservedEdit5.setText("");
			CameraRig.portsFree();
			set.msendImgView.performClick();
			// Turning the MAC switch off clears bit 0x04 and zeroes MAC bytes 45 to 50, and the
			// channel switch sets 0x08 while 0x10 is kept. The blank reserved 5 field goes out as
			// 0 at byte 56, and every other byte is sent back as it came.
			byte[] expected = record.clone();
			expected[0] = 1;
			expected[56] = 0;
			expected[35] = 0x08 | 0x10;
			Arrays.fill(expected, 45, 51, (byte) 0);
			expected[62] = (byte) checksum(expected);
			expected[63] = (byte) (checksum(expected) >> 8);
			assertArrayEquals(expected, receive(device, 73));
		}
	}

	/**
	 * Four quick taps toggle the hidden fields and a fifth does nothing. After a pause of over a
	 * second, five taps are needed to hide them, so the first tap after the pause only restarts
	 * the count.
	 */
	@Test
	public void fourQuickTapsOnTheTitleToggleTheReservedFields() throws Exception {
		SetActivity set = open();
		View reserved = set.findViewById(R.id.layoutSetup4);
		assertEquals(View.GONE, reserved.getVisibility());
		for (int i = 0; i < 4; i++)
			set.text_dev_config.performClick();
		assertEquals(View.VISIBLE, reserved.getVisibility());
		set.text_dev_config.performClick();
		assertEquals(View.VISIBLE, reserved.getVisibility());
		Thread.sleep(1100);
		set.text_dev_config.performClick();
		for (int i = 0; i < 3; i++)
			set.text_dev_config.performClick();
		assertEquals(View.VISIBLE, reserved.getVisibility());
		set.text_dev_config.performClick();
		assertEquals(View.GONE, reserved.getVisibility());
	}

	@Test
	public void appSettingsSaveWhatTheLiveViewReads() {
		APPSetActivity app = Robolectric.setupActivity(APPSetActivity.class);
		assertEquals("SNC7300-AP-SA2", app.mssidEdit.getText().toString());
		assertTrue(app.mmanuallyRadio.isChecked() && app.queueRadio.isChecked() && app.realRadio.isChecked());
		assertEquals("50", app.sendCMDtime.getText().toString());

		app.mssidEdit.setText(SSID);
		app.mautomaticRadio.setChecked(true);
		app.noqueueRadio.setChecked(true);
		app.fillRadio.setChecked(true);
		app.appSetKeyEdit.setText("");
		app.sendCMDtime.setText("");
		app.msendImgView.performClick();
		assertEquals("Please enter Send CMD time !! ", ShadowToast.getTextOfLatestToast());
		assertFalse(app.isFinishing());
		// A number too large for an int is refused like a blank one, and the screen stays open.
		app.sendCMDtime.setText("99999999999");
		app.msendImgView.performClick();
		assertFalse(app.isFinishing());
		app.sendCMDtime.setText("80");
		app.msendImgView.performClick();
		assertTrue(app.isFinishing());

		SharedPreferences info = RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		// A blank key is stored as "0" and shown blank again on the next open.
		assertEquals("0", info.getString("APPSetKey", null));
		APPSetActivity again = Robolectric.setupActivity(APPSetActivity.class);
		assertEquals("", again.appSetKeyEdit.getText().toString());
		assertEquals("80", again.sendCMDtime.getText().toString());
		assertTrue(again.mautomaticRadio.isChecked() && again.noqueueRadio.isChecked() && again.fillRadio.isChecked());

		// The live view takes what was saved: the SSID, automatic as bconnect true, no queue as
		// haveQueue false and fill as isRealMode false.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SonixVideoStreamActivity.class).putExtra("HeartBeatTime", 80);
		SonixVideoStreamActivity view = Robolectric.buildActivity(SonixVideoStreamActivity.class, intent).create().get();
		assertEquals(SSID, view.DEFAULT_SSID);
		assertTrue(view.bconnect && !view.haveQueue && !view.isRealMode);
	}
}
