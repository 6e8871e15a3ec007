/*
 * Carries out one UDP command exchange with the device on a background thread and reports the
 * outcome to mHandler as Android messages. A caller builds the thread with a Handler and calls
 * setRunning(true); to send, it also calls setSending with the command bytes, and both must happen
 * before start(). run resolves DEVICE_HOST and binds SOURCE_UDP_PORT with a 500 ms receive
 * timeout. Its loop then either sends the buffer in repeated attempts or waits for a reply, and
 * the reply's first bytes pick which message is posted. The setters and run share plain fields
 * such as mbSending, start_end and timeout.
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

/**
 * Runs one exchange with the device at DEVICE_HOST. It either sends the buffer given to
 * setSending to port 30863, or waits for one reply on local port 13398. Then it leaves the loop
 * and closes the socket, so each exchange needs a new instance.
 */
public class UDPCMDListenThread extends Thread{
	/**
	 * The device's address, for every thread that talks to it: the system property "device.host",
	 * 192.168.123.1 when it is not set.
	 */
	public static final String DEVICE_HOST = System.getProperty("device.host", "192.168.123.1");
	/**
	 * run binds this port when it starts, so a new value only takes effect if it is set before
	 * start().
	 */
	public int SOURCE_UDP_PORT = 13398;
	public final int TARGET_UDP_PORT = 30863;
	public final int UDP_MODE_SEND = 0x80; // 128
	public final int UDP_MODE_ACK = 0x81; // 129
	public final int UDP_MODE_IMAGE = 0x40; // 64
	public final int UDP_MODE_MESSAGE = 0x41; // 65
	public final int UDP_MODE_RESPONSE = 0x42; // 66
	
	public final int MSG_TYPE_RESULT = 1;
	public final int MSG_TYPE_SHOW_IMAGE = 2;
	public final int MSG_TYPE_SHOW_MESSAGE = 3;
	public final int MSG_TYPE_ERROR_CODE = 4;
	public final int MSG_TYPE_SHOW_STATUS = 5;
	public final int MSG_TYPE_GET_DEVICEIP = 6;
	/**
	 * These static values travel as the Status or ErrorCode int of posted messages:
	 * ERRCODE_TYPE_7312 for a 0x43 0xc9 reply and ERRCODE_SOCKET_FAIL when the local port cannot
	 * be bound.
	 */
	public static final int ERRCODE_TYPE_7300 = 0x0a;
	public static final int ERRCODE_TYPE_7312 = 0x0c;
	public static final int ERRCODE_SOCKET_FAIL = 0x0f;
	
	public final int MSG_TYPE_DEVICE_SET = 7;
	public final int MSG_TYPE_DEVICE_KEY = 18;
	
	public final int ERRCODE_OK = 0;
	public final int ERRCODE_CONNECT_FAIL = 1;
	public final int ERRCODE_SEND_FAIL = 2;
	public final int ERRCODE_GET_FAIL = 3;
	public final int ERRCODE_GET_MESSAGE = 4;
	/**
	 * CONFIG_OK answers a 0x43 0x10 reply, CONFIG_FAIL a 0x43 0x11 reply, CONFIG_TIMEOUT seven
	 * receive failures in a row, and SEND_AUDIO_OK a 0x43 0xc8 reply.
	 */
	public static final int ERRCODE_CONFIG_OK = 0x01;
	public static final int ERRCODE_CONFIG_FAIL = 0x00;
	public static final int ERRCODE_CONFIG_TIMEOUT = 0x10;
	public static final int ERRCODE_SEND_AUDIO_OK = 0x07;
	
	
	/**
	 * Must be true before start(); otherwise run binds the port, skips the loop and closes the
	 * socket straight away.
	 */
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
	byte[] sendbuffer = null;
	DatagramSocket datagramSocket;
	byte[] cmd = new byte[1];
	boolean start_end = false;
	
	/**
	 * Posts MSG_TYPE_SHOW_STATUS with the code under "Status", and does nothing when no handler
	 * was given.
	 */
	public void PostStatusMessage(int iErrorCode){
		if(mHandler != null){
			Message msg = mHandler.obtainMessage(MSG_TYPE_SHOW_STATUS);
			Bundle b = new Bundle();
			b.putInt("Status", iErrorCode);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}
	}
	/**
	 * Copies Buffer into a new array of the same length, so later changes to the caller's array do
	 * not alter what is sent; Buffer must not be null. startend true makes run send and then stop
	 * without reading a reply.
	 */
	public void setSending(boolean bSending,boolean startend, byte[] Buffer){
		mbSending = bSending;
		start_end = startend;
		sendbuffer = new byte[Buffer.length];
		for(i = 0; i < sendbuffer.length; i++)
			sendbuffer[i] = Buffer[i];
	}
	UDPCMDListenThread(Handler h){
		mHandler = h; 		
		 
	}
	
	public void setRunning(boolean bRun){
		bRunning = bRun;
	}
	public void setStopSend(boolean bRun){
		mbSending = bRun;
	}
	/**
	 * Unlike PostStatusMessage, this and the two methods below need mHandler to be non-null.
	 */
	public void PostErrorMessage(int iErrorCode){
		Message msg = mHandler.obtainMessage(MSG_TYPE_ERROR_CODE);
		Bundle b = new Bundle();
		b.putInt("ErrorCode", iErrorCode);
		msg.setData(b);
		mHandler.sendMessage(msg);
	}
	public void PostDataMessage(byte[] data ){
		Message msg = mHandler.obtainMessage(MSG_TYPE_DEVICE_SET);
		Bundle b = new Bundle();
		b.putByteArray("DeviceData", data);
		msg.setData(b);
		mHandler.sendMessage(msg);	
	}
	public void PostKeyMessage(byte[] Key ){
		Message msg = mHandler.obtainMessage(MSG_TYPE_DEVICE_KEY);
		Bundle b = new Bundle();
		b.putByteArray("DeviceKey", Key);
		msg.setData(b);
		mHandler.sendMessage(msg);	
	}
	
	/**
	 * Counts receive failures in a row; any received datagram resets it to zero.
	 */
	int timeout = 0;
	public void run(){
    	// The socket cuts replies longer than 100 bytes to this size.
    	byte[] receiveBuffer = new byte[100];
    	
    	try {
			mReceiverAddress = InetAddress.getByName(DEVICE_HOST);
            System.out.println("Host Ip: " + mReceiverAddress.toString());
		} 
        catch (UnknownHostException e) { 
            e.printStackTrace();
            
        }
        try{
        	datagramSocket = new DatagramSocket(SOURCE_UDP_PORT);
        	datagramSocket.setSoTimeout(500);
        }catch(SocketException e1){
        	e1.printStackTrace();
           	// The failure is posted and run ends without entering the loop.
           	PostErrorMessage(ERRCODE_SOCKET_FAIL);
        	return;
        			
        }
		
			while (bRunning == true) {
				
				connect_ok = false;
			if(mbSending){
				packet = new DatagramPacket(sendbuffer, sendbuffer.length, mReceiverAddress, TARGET_UDP_PORT);
				// With start_end false the command is sent, and the loop then goes on to wait for
				// the device's reply.
				if(start_end == false){
				// Up to five sends, 50 ms apart. A successful send clears mbSending, but this loop
				// does not check it, so all five go out unless byte 1 is 100.
				for (int i=0;i<5;i++)
				{
					if (packet != null)
					{

						try {
							datagramSocket.send(packet);
							mbSending = false;
						    
						} catch (IOException e) {
							e.printStackTrace();
							mErrorCode = ERRCODE_SEND_FAIL;
						}	 
						try {
							sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}  
					if(sendbuffer[1] == 100) // command 0x64 is sent only once
							break;
					}
				// Returns to the loop head. After at least one successful send mbSending is false,
				// so the next pass receives; if every send failed, the command is sent again.
				continue;
				}	
				else{
					// With start_end true the command goes out five times, with a 50 ms pause
					// after each try even when it failed. The break below then ends the loop
					// without reading a reply.
					for (int i=0;i<5;i++)
					{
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
								sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					
				}	
			}
			else
				{
					packet = new DatagramPacket(receiveBuffer,receiveBuffer.length);
					if (packet == null)
						continue;
					try{
						datagramSocket.receive(packet);
					}
					catch(IOException e){
						e.printStackTrace();
						// Each failure, normally the 500 ms timeout, adds one. The seventh in a
						// row (7 > 6) posts CONFIG_TIMEOUT and ends the loop, about 3.5 s without
						// any datagram.
						timeout++;
						if(timeout > 6){
							PostErrorMessage(ERRCODE_CONFIG_TIMEOUT);
							break;
						}
						
						continue;
					}
					timeout = 0;
					// buff is receiveBuffer itself, so bytes past the packet length can still hold
					// an earlier reply; tmpbuffer holds only the bytes just received.
					byte[] buff = packet.getData();
					byte [] tmpbuffer = new byte[packet.getLength()];
					
					System.arraycopy(buff, 0, tmpbuffer, 0, packet.getLength());
					
					// Masking with 0xff compares bytes as 0 to 255. An unmatched reply falls to
					// the final continue and keeps waiting, with the timeout count already reset.
					if( (buff[0]&0xff) == 0x43  && (buff[1]&0xff) == 0xc8){
						PostStatusMessage(ERRCODE_SEND_AUDIO_OK);		
					}
					else if( (buff[0]&0xff) == 0x43  && (buff[1]&0xff) == 0xc9){
						PostStatusMessage(ERRCODE_TYPE_7312);		
					}
					else if( (buff[0]&0xff) == 0x43  && (buff[1]&0xff) == 0xe0){
						// Posts the whole 100-byte receive array, not the trimmed copy.
						PostKeyMessage(buff);
					}
					else if( (buff[0]&0xff) == 0x20){ // device info
						PostDataMessage(tmpbuffer);
					}
					else if( (buff[0]&0xff) == 0x43  && (buff[1]&0xff) == 0x10){//connect ok;
						connect_ok = true;
						PostErrorMessage(ERRCODE_CONFIG_OK);
					}
					else if( (buff[0]&0xff) == 0x43  && (buff[1]&0xff) == 0x11){//connect fail;
						connect_ok = false;	
						PostErrorMessage(ERRCODE_CONFIG_FAIL);
					}
					else
						continue;
			}
			// every handled send or reply ends the loop
			break;
		 }
		// Reached after any break or once bRunning is false; closing frees the port for a new
		// instance.
		if(datagramSocket != null)
			datagramSocket.close();
		
	}  
	
	
}
