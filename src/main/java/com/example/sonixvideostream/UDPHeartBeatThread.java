/*
 * Sends a fixed two-byte heartbeat, 0x41 0x70, to DEVICE_HOST port 30864 about once a second until
 * bRunning becomes false. setPort and setRunning(true) must come before start(), because run binds
 * the local port once and checks bRunning before each send. The thread never receives, and a
 * failed send only sets mErrorCode.
 */
package com.example.sonixvideostream;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UDPHeartBeatThread extends Thread{
	public final int TARGET_UDP_PORT = 30864;
	public int SOURCE_UDP_PORT = 30863;
	public final int UDP_MODE_SEND = 0x80;
	public final int UDP_MODE_ACK = 0x81;
	public final int UDP_MODE_IMAGE = 0x40;
	public final int UDP_MODE_MESSAGE = 0x41;
	public final int UDP_MODE_RESPONSE = 0x42;
	
	public final int MSG_TYPE_RESULT = 1;
	public final int MSG_TYPE_SHOW_IMAGE = 2;
	public final int MSG_TYPE_SHOW_MESSAGE = 3;
	public final int MSG_TYPE_ERROR_CODE = 4;
	public final int MSG_TYPE_SHOW_STATUS = 5;
	public final int MSG_TYPE_GET_DEVICEIP = 6;
	
	public final int ERRCODE_OK = 0;
	public final int ERRCODE_CONNECT_FAIL = 1;
	public final int ERRCODE_SEND_FAIL = 2;
	public final int ERRCODE_GET_FAIL = 3;
	public final int ERRCODE_GET_MESSAGE = 4;
	
	public boolean bRunning = false;
	Handler mHandler = null; 
	String strResult = null;
	public int mDeviceCount = 0;
	int i = 0;
	DatagramPacket packet;
	byte[] mSendbuffer = new byte[17];
	int mSendLen = 17;
	int mErrorCode = 0;
	int mSendErrorCode = 0;
	boolean mbSending = false;
	boolean connect_ok = false;
	InetAddress mReceiverAddress = null;
	byte[] sendbuffer = new byte[2];
	DatagramSocket datagramSocket;
	byte[] cmd = new byte[1];
	
		
	/**
	 * Posts the code under "Status" and the bytes under "CMD"; needs a non-null handler.
	 */
	public void PostStatusMessage(int strMessage, byte[] cmd){
		Message msg = mHandler.obtainMessage(MSG_TYPE_SHOW_STATUS);
		Bundle b = new Bundle();
		b.putInt("Status", strMessage );
		b.putByteArray("CMD", cmd );
		msg.setData(b);
		mHandler.sendMessage(msg);
	}
	/**
	 * Copies just the first two bytes, so Buffer needs at least two. run overwrites sendbuffer
	 * when it starts, so a call made before start() does not change what is sent.
	 */
	public void setSending(boolean bSending, byte[] Buffer){
		mbSending = bSending;
		for(i = 0; i < 2; i++)
			sendbuffer[i] = Buffer[i];
	}
	UDPHeartBeatThread(Handler h){
		mHandler = h; 		
		 
	}
	
	public void setRunning(boolean bRun){
		bRunning = bRun;
	}
	/**
	 * Only affects a run that has not started yet, since run binds the port once.
	 */
	public void setPort(int t_port){
		SOURCE_UDP_PORT = t_port; 
	}
	
	public void run(){
		
		sendbuffer[0] = 0x41;
		sendbuffer[1] = 0x70;
		try {
			mReceiverAddress = InetAddress.getByName(UDPCMDListenThread.DEVICE_HOST);

            System.out.println("Host Ip: " + mReceiverAddress.toString());
		} 
        catch (UnknownHostException e) { 
            e.printStackTrace();
            mErrorCode = ERRCODE_CONNECT_FAIL;
        }
        try{
        	datagramSocket = new DatagramSocket(SOURCE_UDP_PORT);
        	datagramSocket.setSoTimeout(500);
        }catch(SocketException e1){
        	e1.printStackTrace();
        			// A bind failure ends the thread without posting any message.
        			return;
        }
			while (bRunning == true) {

	
				// The packet is built from sendbuffer on each pass, so bytes changed through
				// setSending during the run go out from the next beat on.
				packet = new DatagramPacket(sendbuffer, sendbuffer.length, mReceiverAddress, TARGET_UDP_PORT);
					if (packet != null)
					{

						try {
							datagramSocket.send(packet);
							mbSending = false;
						
						    
						} catch (IOException e) {
							e.printStackTrace();
							mErrorCode = ERRCODE_SEND_FAIL;
						}	 
						
					}  
						try {
							// Runs after every attempt, failed or not, so stopping can take up to
							// about a second. An interrupt is only logged, so the loop ends only
							// when bRunning turns false.
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					
			}
		
		if(datagramSocket != null)
			datagramSocket.close();
		
	}  
	
	
}
