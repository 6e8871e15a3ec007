package com.example.sonixvideostream;

/**
 * Recording worker of the live view, which stops it through setRunning(false).
 */
public class RecordThread extends Thread {

	public boolean bRunning = false;

	public void setRunning(boolean bRun) {
		bRunning = bRun;
	}
}
