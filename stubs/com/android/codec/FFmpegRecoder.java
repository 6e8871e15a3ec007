/*
 * Stand-in for the device maker's FFmpeg recorder library (com.android.codec), which cannot be had.
 * It writes what the live view records as a Motion-JPEG AVI file: each recordData call is one JPEG
 * frame, the picture size comes from the first frame's JPEG header, and closeRecoder completes the
 * headers, the frame count and the index. Calls come from two threads, so each is synchronized.
 */
package com.android.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class FFmpegRecoder {
	/** Where the "LIST....movi" chunk starts: the RIFF, hdrl, avih, strl, strh and strf headers come before. */
	private static final int MOVI_LIST = 212;

	private static RandomAccessFile file;
	private static ByteArrayOutputStream index;
	private static int frameRate, width, height, frames;

	public static synchronized void initRecoder(String path, int rate) {
		closeRecoder();
		try {
			file = new RandomAccessFile(path, "rw");
			file.setLength(0);
			file.write(new byte[MOVI_LIST + 12]);
		} catch (IOException e) {
			e.printStackTrace();
			file = null;
		}
		index = new ByteArrayOutputStream();
		frameRate = rate;
		width = height = frames = 0;
	}

	public static synchronized void recordData(ByteBuffer data, int size) {
		if (file == null)
			return;
		byte[] jpeg = new byte[size];
		data.get(jpeg, 0, size);
		if (frames == 0)
			readPictureSize(jpeg);
		try {
			long offset = file.length();
			file.seek(offset);
			file.write(chunkHeader("00dc", size));
			file.write(jpeg);
			if (size % 2 == 1)
				file.write(0);
			index.write(little(16).put(fourcc("00dc")).putInt(0x10).putInt((int) (offset - MOVI_LIST - 8)).putInt(size).array());
			frames++;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static synchronized void closeRecoder() {
		if (file == null)
			return;
		try {
			long moviEnd = file.length();
			file.seek(moviEnd);
			file.write(chunkHeader("idx1", index.size()));
			file.write(index.toByteArray());
			int maxFrame = width * height * 3;
			ByteBuffer h = little(MOVI_LIST + 12);
			h.put(chunkHeader("RIFF", (int) file.length() - 8)).put(fourcc("AVI "));
			h.put(chunkHeader("LIST", 192)).put(fourcc("hdrl"));
			h.put(chunkHeader("avih", 56)).putInt(1000000 / frameRate).putInt(maxFrame * frameRate).putInt(0)
					.putInt(0x10).putInt(frames).putInt(0).putInt(1).putInt(maxFrame).putInt(width).putInt(height)
					.putInt(0).putInt(0).putInt(0).putInt(0);
			h.put(chunkHeader("LIST", 116)).put(fourcc("strl"));
			h.put(chunkHeader("strh", 56)).put(fourcc("vids")).put(fourcc("MJPG")).putInt(0).putInt(0).putInt(0)
					.putInt(1).putInt(frameRate).putInt(0).putInt(frames).putInt(maxFrame).putInt(-1).putInt(0)
					.putShort((short) 0).putShort((short) 0).putShort((short) width).putShort((short) height);
			h.put(chunkHeader("strf", 40)).putInt(40).putInt(width).putInt(height).putShort((short) 1)
					.putShort((short) 24).put(fourcc("MJPG")).putInt(maxFrame).putInt(0).putInt(0).putInt(0).putInt(0);
			h.put(chunkHeader("LIST", (int) (moviEnd - MOVI_LIST - 8))).put(fourcc("movi"));
			file.seek(0);
			file.write(h.array());
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		file = null;
	}

	/** Reads the width and height from the JPEG's start-of-frame marker (0xFFC0 to 0xFFC2). */
	private static void readPictureSize(byte[] jpeg) {
		int i = 2;
		while (i + 9 < jpeg.length && (jpeg[i] & 0xff) == 0xff) {
			int marker = jpeg[i + 1] & 0xff;
			if (marker >= 0xc0 && marker <= 0xc2) {
				height = ((jpeg[i + 5] & 0xff) << 8) | (jpeg[i + 6] & 0xff);
				width = ((jpeg[i + 7] & 0xff) << 8) | (jpeg[i + 8] & 0xff);
				return;
			}
			i += 2 + (((jpeg[i + 2] & 0xff) << 8) | (jpeg[i + 3] & 0xff));
		}
	}

	private static ByteBuffer little(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static byte[] fourcc(String id) {
		return id.getBytes(StandardCharsets.US_ASCII);
	}

	private static byte[] chunkHeader(String id, int size) {
		return little(8).put(fourcc(id)).putInt(size).array();
	}
}
