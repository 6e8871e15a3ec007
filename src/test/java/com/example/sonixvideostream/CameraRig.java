package com.example.sonixvideostream;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The camera stand-in (stubs/device) as its own process on loopback, the phone's Wi-Fi and storage
 * through Robolectric's shadows, and the main looper run in step with real time.
 */
final class CameraRig {
	static final String SSID = "SNC7312-CAM";

	private Process process;
	final List<String> lines = Collections.synchronizedList(new ArrayList<String>());

	void start(String... key) throws IOException {
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Djava.awt.headless=true", "-Ddevice.host=" + UDPCMDListenThread.DEVICE_HOST, "-cp",
				"target/classes", "device.CameraStandIn"));
		command.addAll(Arrays.asList(key));
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null;)
					lines.add(line);
			} catch (IOException closed) {
			}
		}).start();
		if (!until(() -> has("camera stand-in on"), 10000))
			throw new IOException("camera stand-in did not start: " + lines);
	}

	void stop() throws InterruptedException {
		if (process != null) {
			process.destroy();
			process.waitFor();
			process = null;
		}
	}

	/** Waits until the app's threads have let go of the command and video ports. */
	static void portsFree() throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			try (DatagramSocket command = new DatagramSocket(13398); DatagramSocket video = new DatagramSocket(30865)) {
				return;
			} catch (SocketException busy) {
				Thread.sleep(100);
			}
		}
	}

	/** The largest count that the stand-in printed after the text, as in "heartbeat 20". */
	int most(String text) {
		int most = 0;
		synchronized (lines) {
			for (String line : lines)
				if (line.contains(text))
					most = Math.max(most, Integer.parseInt(line.split(text)[1].split("\\D")[0]));
		}
		return most;
	}

	boolean has(String text) {
		synchronized (lines) {
			return lines.stream().anyMatch(line -> line.contains(text));
		}
	}

	/** The drawable resource that an image view shows. */
	static int icon(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/** The phone joined to the camera's network, which its scan results list. */
	static void joinWifi(String ssid) {
		scanResults(ssid);
		Context context = RuntimeEnvironment.getApplication();
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(info);
		shadowOf(context.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED));
	}

	static void scanResults(String... ssids) {
		List<ScanResult> results = new ArrayList<>();
		for (String ssid : ssids) {
			ScanResult result = new ScanResult();
			result.SSID = ssid;
			results.add(result);
		}
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setScanResults(results);
	}

	/** Mounted external storage with this many MB available. */
	static File storage(long megabytes) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File root = Environment.getExternalStorageDirectory();
		ShadowStatFs.registerStats(root, (int) (megabytes * 256 * 2), (int) (megabytes * 256), (int) (megabytes * 256));
		return root;
	}

	/** Runs the main looper, its clock in step with real time, until the condition holds. */
	static boolean until(BooleanSupplier condition, long ms) {
		long end = System.nanoTime() + ms * 1000000;
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > end)
				return false;
			step();
		}
		return true;
	}

	static void run(long ms) {
		for (long i = 0; i < ms; i += 20)
			step();
	}

	private static void step() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}
}
