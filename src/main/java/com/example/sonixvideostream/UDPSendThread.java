/*
 * Sends one fixed command datagram again and again to DEVICE_HOST port 30864 from a system-chosen
 * local port, pausing ms milliseconds after each send. The constructor copies the buffer and the
 * period. The caller must call setRunning(true) before start; otherwise the loop exits at once and
 * only the finish status is posted. On exit the thread posts ERRCODE_CMD_SEND_FINISH as a
 * MSG_TYPE_SHOW_STATUS message and then closes the socket. Lookup and send errors are stored in
 * mErrorCode but never posted.
 */
package com.example.sonixvideostream;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UDPSendThread extends Thread{
	public final int SOURCE_UDP_PORT = 13398;
	public final int TARGET_UDP_PORT = 30864;
	public final int UDP_MODE_SEND = 0x80;
	public final int UDP_MODE_ACK = 0x81;
	public final int UDP_MODE_IMAGE = 0x40;
	public final int UDP_MODE_MESSAGE = 0x41;
	public final int MSG_TYPE_RESULT = 0x01;
	public final int MSG_TYPE_SHOW_IMAGE = 0x02;
	public final int MSG_TYPE_SHOW_MESSAGE = 0x03;
	public final int MSG_TYPE_ERROR_CODE = 0x04;
	public final int MSG_TYPE_SHOW_STATUS = 0x05;
	/**
	 * Codes from different groups share values: 0 and 1 each appear twice. A receiver has to know
	 * which group a code belongs to.
	 */
	public static final int ERRCODE_CONFIG_FAIL = 0;
	public static final int ERRCODE_CONFIG_OK = 1;
	public static final int ERRCODE_OK = 0;
	public static final int ERRCODE_CONNECT_FAIL = 1;
	public static final int ERRCODE_SEND_FAIL = 2;
	public static final int ERRCODE_GET_FAIL = 3;
	public static final int ERRCODE_CMD_SEND_FINISH = 0x10;	

	public  boolean bRunning = false;
	int ms;	
	boolean connect_ok = false;
	 DatagramSocket datagramSocket;
	 DatagramPacket packet;
	Handler msetHandler = null;
	String strResult = null;
	InetAddress mSenderAddress = null;
	InetAddress mReceiverAddress = null;
	String mstrHostName = null;
	byte []buffer = null;
	boolean mbBroadcast = false;
	int i=0;	
	int mSendLen = 0;
	int mErrorCode = 0;
	
	/***********************************************
	 * @Description : Set the variable 
	 * ***********************************************/
	public void setRunning(boolean bRun)
	{
		bRunning = bRun;
	}
	/*******************************************************
	 * @Description: Post message to display the status
	 * *****************************************************/
	public void PostStatusMessage(int iErrorCode)
	{
		// If msetHandler is null, the status is dropped. Otherwise the code travels in the bundle
		// under the key "Status".
		Bundle bundle = new Bundle();
		
		if(msetHandler != null)
		{
			Message msg = msetHandler.obtainMessage(MSG_TYPE_SHOW_STATUS);
			bundle.putInt("Status", iErrorCode);
			msg.setData(bundle);
			msetHandler.sendMessage(msg);
		}
	}
	
	/**
	 * The copy means later changes to the caller's array do not alter what is resent. time is the
	 * pause in milliseconds after each send.
	 */
	UDPSendThread(Handler h, byte[] SendBuffer,int time)
	{
		if(h != null)
			msetHandler = h;
		buffer = new byte[SendBuffer.length];
		System.arraycopy(SendBuffer, 0, buffer, 0, buffer.length);
		ms = time;
	}
	
	@Override
	public void run()
	{
		try {
			mReceiverAddress = InetAddress.getByName(UDPCMDListenThread.DEVICE_HOST);
			System.out.println("Host Ip: " + mReceiverAddress.toString());
		} catch (UnknownHostException e) {
			e.printStackTrace();
			// After a failed lookup the thread still goes on, with mReceiverAddress left null.
			mErrorCode = ERRCODE_CONNECT_FAIL;
		}

		try {
			// If socket creation fails, the thread returns without posting the finish status.
			datagramSocket = new DatagramSocket();
			datagramSocket.setSoTimeout(500);
		} catch (SocketException e) {
			e.printStackTrace();
			return;
		}
		while(true){
			if(bRunning == true)
			{
				connect_ok = false;
				// A new packet wraps the same buffer array on every pass.
				packet = new DatagramPacket(buffer, buffer.length, mReceiverAddress, TARGET_UDP_PORT);
				if(packet != null)
				{
					try {
						datagramSocket.send(packet);
						Log.e("AppDebug","datagramSocket.send");
					} catch (IOException e) {
						e.printStackTrace();
						// A failed send is only recorded; the loop keeps sending.
						mErrorCode = ERRCODE_SEND_FAIL;
					}
				}
				try {
					// The first datagram leaves at once, and each later one follows a pause; with
					// ms = 1000 that gives one per second. Clearing bRunning takes effect only
					// after the current sleep, up to ms later. An interrupt is printed, and the
					// loop continues.
					Thread.sleep(ms);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}else{
				break;
			}
		}
		// Every path that reaches this point created the socket, so the finish status is always
		// posted here.
		if(datagramSocket != null)
		{
			PostStatusMessage(ERRCODE_CMD_SEND_FINISH);
			datagramSocket.close();
		}
	}
}
