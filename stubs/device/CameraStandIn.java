/*
 * Stand-in for the Wi-Fi camera, which cannot be had here: a plain program that plays the device's
 * side of the protocol in ../shared/DEVICE.md on this machine. It binds ports 30863 (commands) and
 * 30864 (heartbeat and control) on the address of the "device.host" property, answers the commands
 * from its own settings state, and while streaming sends a new JPEG picture, which changes with the
 * frame number, about 20 times a second as video datagrams to the streaming client's port 30865.
 * It prints a line for each command and, each second something arrived, what reached port 30864.
 *
 * java -cp target/classes -Ddevice.host=127.0.0.1 device.CameraStandIn [8-byte app key]
 */
package device;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public class CameraStandIn {
	static final int QUALITY = 75;

	final DatagramSocket commands, control;
	final byte[] key;
	/** The settings record as the device sends it: byte 0 is 0x20, 73 bytes. */
	final byte[] settings = new byte[73];
	volatile SocketAddress streamTo;
	final int[] counts = new int[8];

	CameraStandIn(InetAddress host, byte[] key) throws IOException {
		this.key = key;
		commands = new DatagramSocket(new InetSocketAddress(host, 30863));
		control = new DatagramSocket(new InetSocketAddress(host, 30864));
		control.setSoTimeout(200);
		byte[] ssid = "SNC7312-CAM".getBytes(StandardCharsets.US_ASCII);
		settings[0] = 0x20;
		System.arraycopy(ssid, 0, settings, 1, ssid.length);
		settings[33] = (byte) ssid.length;
		settings[34] = 6;
		settings[35] = 0x04;
		settings[36] = 30;
		settings[37] = 40;
		settings[38] = 50;
		put16(39, 400);
		put16(41, 2);
		put16(43, 300);
		System.arraycopy(new byte[] { 0x00, 0x1a, 0x2b, 0x3c, 0x4d, 0x5e }, 0, settings, 45, 6);
		settings[51] = 4;
		putChecksum(settings);
	}

	public static void main(String[] args) throws Exception {
		String host = System.getProperty("device.host", "127.0.0.1");
		byte[] key = args.length > 0 ? Arrays.copyOf(args[0].getBytes(StandardCharsets.US_ASCII), 8) : null;
		CameraStandIn camera = new CameraStandIn(InetAddress.getByName(host), key);
		System.out.println("camera stand-in on " + host + " ports 30863, 30864" + (key != null ? ", with a key" : ""));
		new Thread(camera::countControl).start();
		new Thread(camera::stream).start();
		camera.answerCommands();
	}

	void answerCommands() throws IOException {
		byte[] buffer = new byte[1500];
		while (true) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			commands.receive(packet);
			byte[] cmd = Arrays.copyOf(buffer, packet.getLength());
			SocketAddress from = packet.getSocketAddress();
			System.out.println("command " + describe(cmd) + " from " + from);
			byte[] reply = null;
			if (cmd.length == 2 && cmd[0] == 'B' && cmd[1] == 'v') {
				streamTo = new InetSocketAddress(packet.getAddress(), 30865);
				if (key != null) {
					reply = new byte[10];
					reply[0] = 0x43;
					reply[1] = (byte) 0xe0;
					System.arraycopy(key, 0, reply, 2, 8);
				}
			} else if (cmd.length == 2 && cmd[0] == 'B' && cmd[1] == 'w') {
				streamTo = null;
			} else if (cmd.length == 2 && cmd[0] == 'B' && cmd[1] == 2) {
				synchronized (settings) {
					reply = settings.clone();
				}
			} else if (cmd[0] == 1 && (cmd.length == 64 || cmd.length == 73)) {
				boolean ok = checksum(cmd) == ((cmd[62] & 0xff) | (cmd[63] & 0xff) << 8);
				if (ok)
					write(cmd);
				System.out.println(ok ? "settings written" : "settings refused: checksum");
				reply = new byte[] { 0x43, (byte) (ok ? 0x10 : 0x11) };
			} else if (new String(cmd, StandardCharsets.US_ASCII).equals("DSNC7312")) {
				reply = new byte[] { 0x43, (byte) 0xc9 };
			}
			if (reply != null)
				commands.send(new DatagramPacket(reply, reply.length, from));
		}
	}

	/** Keeps the written fields; the MAC address (45..50) stays the device's own. */
	void write(byte[] cmd) {
		synchronized (settings) {
			if (cmd.length == 73) {
				System.arraycopy(cmd, 1, settings, 1, 44);
				System.arraycopy(cmd, 51, settings, 51, 11);
			} else {
				int length = 0;
				while (length < 32 && cmd[1 + length] != 0)
					length++;
				Arrays.fill(settings, 1, 33, (byte) 0);
				System.arraycopy(cmd, 1, settings, 1, length);
				settings[33] = (byte) length;
				settings[34] = cmd[33];
				System.arraycopy(cmd, 35, settings, 36, 9);
			}
			putChecksum(settings);
		}
	}

	void countControl() {
		byte[] buffer = new byte[100];
		long second = System.currentTimeMillis() / 1000;
		while (true) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				control.receive(packet);
				if (packet.getLength() == 2 && buffer[0] == 'B' && buffer[1] == 'A')
					counts[0]++;
				else if (packet.getLength() == 2 && buffer[0] == 'B' && buffer[1] >= 112 && buffer[1] <= 117)
					counts[buffer[1] - 111]++;
				else if (packet.getLength() == 2 && buffer[0] == 0x41 && buffer[1] == 0x70)
					counts[7]++;
			} catch (IOException timeout) {
			}
			long now = System.currentTimeMillis() / 1000;
			if (now != second) {
				second = now;
				if (Arrays.stream(counts).sum() > 0)
					System.out.println("port 30864: heartbeat " + counts[0] + ", control 112..117 "
							+ Arrays.toString(Arrays.copyOfRange(counts, 1, 7)) + ", 0x41 0x70 " + counts[7]);
				Arrays.fill(counts, 0);
			}
		}
	}

	void stream() {
		int frameNumber = 0;
		while (true) {
			SocketAddress to = streamTo;
			try {
				if (to != null) {
					byte[] jpeg = picture(frameNumber);
					int packets = (jpeg.length + 1455) / 1456;
					for (int i = 0; i < packets; i++) {
						int length = Math.min(1456, jpeg.length - i * 1456);
						byte[] datagram = new byte[4 + length];
						datagram[0] = (byte) frameNumber;
						datagram[1] = (byte) i;
						datagram[2] = (byte) (i == packets - 1 ? 1 : 0);
						datagram[3] = QUALITY;
						System.arraycopy(jpeg, i * 1456, datagram, 4, length);
						commands.send(new DatagramPacket(datagram, datagram.length, to));
					}
					frameNumber = (frameNumber + 1) & 0xff;
				}
				Thread.sleep(50);
			} catch (IOException | InterruptedException e) {
				System.out.println("stream: " + e);
			}
		}
	}

	/** A 320x240 picture whose colour and bar move with the frame number. */
	static byte[] picture(int frameNumber) throws IOException {
		BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.getHSBColor(frameNumber / 256f, 0.6f, 0.8f));
		g.fillRect(0, 0, 320, 240);
		g.setColor(Color.WHITE);
		g.fillRect(frameNumber * 5 % 320, 0, 20, 240);
		g.dispose();
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(QUALITY / 100f);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(out)) {
			writer.setOutput(stream);
			writer.write(null, new IIOImage(image, null, null), param);
		}
		writer.dispose();
		return out.toByteArray();
	}

	static String describe(byte[] cmd) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < Math.min(cmd.length, 8); i++)
			text.append(i > 0 ? "," : "").append(cmd[i] >= 'A' && cmd[i] <= 'z' ? String.valueOf((char) cmd[i]) : String.valueOf(cmd[i] & 0xff));
		return cmd.length > 8 ? text + ",... (" + cmd.length + " bytes)" : text.toString();
	}

	void put16(int at, int value) {
		settings[at] = (byte) value;
		settings[at + 1] = (byte) (value >> 8);
	}

	static int checksum(byte[] record) {
		int sum = 0;
		for (int i = 0; i < 62; i++)
			sum += record[i] & 0xff;
		return sum & 0xffff;
	}

	static void putChecksum(byte[] record) {
		int sum = checksum(record);
		record[62] = (byte) sum;
		record[63] = (byte) (sum >> 8);
	}
}
