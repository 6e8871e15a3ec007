package com.example.sonixvideostream;

import java.io.ByteArrayOutputStream;

/**
 * Gathers the video datagrams of one frame. Each datagram holds the frame number (byte 0), the
 * packet index within the frame (byte 1), 1 on the frame's last packet (byte 2), the frame's Q
 * value (byte 3), and then the next part of the frame's JPEG file.
 */
public class PacketUtilities {

	boolean type = false;
	ByteArrayOutputStream frame = new ByteArrayOutputStream();
	int frameNumber = -1;
	int nextIndex = 0;
	boolean lost = false;

	/**
	 * The chip type; true is the SNC7312 form described above.
	 */
	public void setType(boolean ic_type) {
		type = ic_type;
	}

	/**
	 * Returns the frame's JPEG bytes followed by 1 (complete) or 0 (lost) and the Q value on its
	 * last packet, a 1-byte array holding the expected index when a packet is missing, and null
	 * otherwise. A datagram of a new frame number drops the unfinished frame.
	 */
	public byte[] setPacket(byte[] data, int length) {
		int number = data[0] & 0xff;
		int index = data[1] & 0xff;
		if (number != frameNumber) {
			frameNumber = number;
			frame.reset();
			nextIndex = 0;
			lost = false;
		}
		byte[] missing = null;
		if (index != nextIndex) {
			lost = true;
			missing = new byte[] { (byte) nextIndex };
		}
		nextIndex = index + 1;
		frame.write(data, 4, length - 4);
		if (data[2] != 1)
			return missing;

		frame.write(lost ? 0 : 1);
		frame.write(data[3]);
		byte[] jpeg = frame.toByteArray();
		frame.reset();
		frameNumber = -1;
		return jpeg;
	}
}
