package com.example.sonixvideostream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SenderThreadsTest {

	@Test
	public void heartBeatThreadSendsEachSecond() throws Exception {
		try (DatagramSocket device = new DatagramSocket(new InetSocketAddress(UDPCMDListenThread.DEVICE_HOST, 30864))) {
			device.setSoTimeout(3000);
			UDPHeartBeatThread thread = new UDPHeartBeatThread(null);
			thread.setRunning(true);
			thread.start();
			DatagramPacket packet = new DatagramPacket(new byte[16], 16);
			device.receive(packet);
			long first = System.nanoTime();
			assertArrayEquals(new byte[] { 0x41, 0x70 }, Arrays.copyOf(packet.getData(), packet.getLength()));
			device.receive(packet);
			long gap = (System.nanoTime() - first) / 1000000;
			assertTrue("gap " + gap, gap > 900 && gap < 1500);
			thread.setRunning(false);
			thread.join();
		}
	}

	@Test
	public void audioThreadSendsEachBufferOnce() throws Exception {
		UDPSendAudioDataThread thread = new UDPSendAudioDataThread(null);
		thread.setRunning(true);
		thread.start();
		while (thread.datagramSocket == null)
			Thread.sleep(10);
		// The thread sends from port 30866 to the device's port 30866; on this one machine both are its socket.
		DatagramSocket socket = thread.datagramSocket;
		socket.setSoTimeout(1000);
		DatagramPacket packet = new DatagramPacket(new byte[640], 640);
		// Buffers handed on one after another, the first 20 40 ms apart as a recorder does, the rest as soon as the
		// previous one has arrived: each arrives once, with its own content.
		for (byte k = 1; k <= 60; k++) {
			byte[] sound = new byte[640];
			Arrays.fill(sound, k);
			if (k <= 20)
				Thread.sleep(40);
			thread.setBuffer(true, sound);
			socket.receive(packet);
			assertArrayEquals("buffer " + k, sound, Arrays.copyOf(packet.getData(), packet.getLength()));
			assertEquals(30866, packet.getPort());
		}
		Thread.sleep(40);
		thread.setBuffer(true, new byte[] { 9, 8, 7 });
		socket.receive(packet);
		assertArrayEquals(new byte[] { 9, 8, 7 }, Arrays.copyOf(packet.getData(), packet.getLength()));
		try {
			socket.receive(packet);
			fail("sent twice");
		} catch (SocketTimeoutException once) {
		}
		thread.setRunning(false);
		thread.join();
	}
}
