/*
 * Background thread that resends one fixed UDP datagram to UDPCMDListenThread.DEVICE_HOST on port
 * 30864, pausing ms milliseconds between sends, while bRunning is true. Call setRunning(true)
 * before start(), since the flag starts false and the loop would otherwise end at once.
 * setRunning(false) stops it after the current pause. On exit it posts MSG_TYPE_SHOW_STATUS to the
 * handler, with "Status" set to ERRCODE_CMD_SEND_FINISH, and closes the socket.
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

public class HeartbeatThread extends Thread{
	public final int MSG_TYPE_RESULT = 1;
	public final int MSG_TYPE_SHOW_IMAGE = 2;
	public final int MSG_TYPE_SHOW_MESSAGE = 3;
	public final int MSG_TYPE_ERROR_CODE = 4;
	public final int MSG_TYPE_SHOW_STATUS = 5;
	
	public final int SOURCE_UDP_PORT = 13398;
	public final int TARGET_UDP_PORT = 30864;
	public final int UDP_MODE_SEND = 0x80;
	public final int UDP_MODE_ACK = 0x81;
	public final int UDP_MODE_IMAGE = 0x40;
	public final int UDP_MODE_MESSAGE = 0x41;
	
	public static final int ERRCODE_CMD_SEND_FINISH = 16;
	public static final int ERRCODE_CONFIG_FAIL    = 0; 
	public static final int ERRCODE_CONFIG_OK    =  1;

	DatagramPacket packet;
	DatagramSocket datagramSocket;
    
	public static final int ERRCODE_OK = 0x00;
	public static final int ERRCODE_CONNECT_FAIL = 0x01;
	public static final int ERRCODE_SEND_FAIL = 0x02;
	public static final int ERRCODE_GET_FAIL = 0x03;
	
	public volatile boolean bRunning = false;
	boolean connect_ok = false;
	Handler msetHandler = null;
	String strResult = null;
    InetAddress  mSenderAddress = null;
    InetAddress mReceiverAddress = null;
    String mstrHostName = null;
    byte[] buffer = null;
    boolean mbBroadcast = false;
    int i = 0;
    int mSendLen = 0;
    int mErrorCode = ERRCODE_OK;
    int ms = 0;

    HeartbeatThread(Handler h,byte[] SendBuffer,int sendTime){
		msetHandler = h;
		// The payload is copied, so later changes to the caller's array do not reach the
		// datagrams.
		buffer = new byte[SendBuffer.length];
		System.arraycopy(SendBuffer, 0, buffer, 0,buffer.length);	
		ms = sendTime;
		Log.e("sharon", "ms = "+ms);
    }
	
    public void setRunning(boolean bRun){
		bRunning = bRun;
	}
	 
	public void PostStatusMessage(int iErrorCode)
	{
		// With no handler, the status is dropped.
		if (msetHandler != null)
		{
			Message msg = msetHandler.obtainMessage(MSG_TYPE_SHOW_STATUS);
			Bundle b = new Bundle();
			b.putInt("Status", iErrorCode);
			msg.setData(b);
			msetHandler.sendMessage(msg);
		 }		
	}	
	
    public void run() {
    	
		try {
			mReceiverAddress = InetAddress.getByName(UDPCMDListenThread.DEVICE_HOST);
			System.out.println("Host Ip: "+ mReceiverAddress.toString());
		} catch (UnknownHostException e) {
			e.printStackTrace();
			mErrorCode = ERRCODE_CONNECT_FAIL;
		}

		try
		{
			datagramSocket = new DatagramSocket();
			datagramSocket.setSoTimeout(500);   

		} catch (SocketException e)
		{
			e.printStackTrace();
			// Without a socket, the thread returns before the loop, so no finish status is posted.
			return;
		}
				
		while(bRunning){	
			connect_ok = false;
			
			// Each pass builds a new packet over the same buffer and address.
			packet = new DatagramPacket(buffer, buffer.length, mReceiverAddress,TARGET_UDP_PORT);
		
			if (packet != null)
			{
				try {
					datagramSocket.send(packet);
					Log.d("sharon", "0x42 0x41");
				} catch (IOException e) {
					e.printStackTrace();
					mErrorCode = ERRCODE_SEND_FAIL;
				}
			}
			
			try {
				// An interrupt only cuts this pause short; the loop keeps going until bRunning is
				// false.
				sleep(ms);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		  }
		
		//Close datagramSocket
		if (datagramSocket != null)
		{
			 PostStatusMessage(ERRCODE_CMD_SEND_FINISH);
			 datagramSocket.close();	
			 Log.e("sharon", "HeartBeat close");
		}
    }
	
}
