/*
 * Checks how PacketUtilities joins a frame's datagrams: setPacket returns null until the frame's
 * last datagram, then returns the joined payloads followed by a flag byte (1 when every index
 * arrived, 0 after a gap) and the fourth header byte.
 */
package com.example.sonixvideostream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PacketUtilitiesTest {

	/**
	 * Lays out a datagram as frame number, index, last flag and fourth header byte, then the
	 * payload, then three zero bytes that the length passed by set leaves out.
	 */
	static byte[] datagram(int frame, int index, boolean last, int q, int... payload) {
		byte[] data = new byte[4 + payload.length + 3];
		data[0] = (byte) frame;
		data[1] = (byte) index;
		data[2] = (byte) (last ? 1 : 0);
		data[3] = (byte) q;
		for (int i = 0; i < payload.length; i++)
			data[4 + i] = (byte) payload[i];
		return data;
	}

	static byte[] set(PacketUtilities packets, byte[] datagram) {
		return packets.setPacket(datagram, datagram.length - 3);
	}

	@Test
	public void gathersTheDatagramsOfAFrame() {
		PacketUtilities packets = new PacketUtilities();
		packets.setType(true);
		assertNull(set(packets, datagram(7, 0, false, 75, 0xff, 0xd8)));
		assertNull(set(packets, datagram(7, 1, false, 75, 1, 2)));
		assertArrayEquals(new byte[] { (byte) 0xff, (byte) 0xd8, 1, 2, 3, 1, 75 }, set(packets, datagram(7, 2, true, 75, 3)));
	}

	@Test
	public void aMissingPacketMarksTheFrameLost() {
		PacketUtilities packets = new PacketUtilities();
		assertNull(set(packets, datagram(255, 0, false, 50, 1)));
		// Index 1 never came, so index 2 returns what was gathered before the gap, here just {1}.
		assertArrayEquals(new byte[] { 1 }, set(packets, datagram(255, 2, false, 50, 3)));
		assertArrayEquals(new byte[] { 1, 3, 4, 0, 50 }, set(packets, datagram(255, 3, true, 50, 4)));
	}

	@Test
	public void aNewFrameNumberDropsTheUnfinishedFrame() {
		PacketUtilities packets = new PacketUtilities();
		assertNull(set(packets, datagram(3, 0, false, 60, 9, 9)));
		assertNull(set(packets, datagram(4, 0, false, 60, 5)));
		assertArrayEquals(new byte[] { 5, 6, 1, 60 }, set(packets, datagram(4, 1, true, 60, 6)));
	}
}
