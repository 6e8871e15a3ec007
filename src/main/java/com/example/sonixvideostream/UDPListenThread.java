/*
 * Receives the device's image stream on a background thread and forwards results to mHandler. run
 * calls Connect to bind the port with a 500 ms timeout, then loops while bRunning. Each datagram
 * goes to one PacketUtilities instance, which returns null until it has a result. A one-byte
 * result is posted as MSG_TYPE_ERROR_INDEX and a longer one as a frame; the first frame of a run
 * also posts ERRCODE_CONNECT_SUCCESS. After more than 10 s without data, ERRCODE_GET_FAIL is
 * posted and the loop ends.
 */
package com.example.sonixvideostream;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.swudp.UDPGetImage;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Receives the image stream on local port 30865 and hands each datagram to PacketUtilities. Each
 * complete frame goes to mHandler as MSG_TYPE_JPEG_BUFFER.
 */
public class UDPListenThread extends Thread{
	public int SOURCE_UDP_PORT = 30865;
	public final int TARGET_UDP_PORT = 30864;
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
	public final int MSG_TYPE_JPEG_BUFFER = 7;
	public final int MSG_TYPE_WIFI_DISCONNECT = 8;
	
	public final int ERRCODE_OK = 0;
	public final int ERRCODE_CONNECT_INIT = 1;
	public final int ERRCODE_CONNECT_SUCCESS = 2;
	public final int ERRCODE_CONNECT_FAIL = 3;
	public final int ERRCODE_GET_IMAGE_FAIL = 4;
	public final int ERRCODE_GET_FAIL = 6;
	public final int MSG_TYPE_ERROR_INDEX = 9;

	public boolean bRunning = false;
	private String binPath = Environment.getExternalStorageDirectory() + "/Download/";
	Handler mHandler = null;
	Handler mServiceHandler = null;
	String strResult = null;
	public int mDeviceCount = 0;
	int i = 0;
	String DeviceIP;
	DatagramSocket datagramSocket;
	InetAddress mReceiverAddress;
	DatagramPacket packet;
	DatagramPacket send_packet;
	int packetSize;
	byte[] mSendbuffer = new byte[17];
	int mSendLen = 17;
	int mErrorCode = 0;
	int mSendErrorCode = 0;
	boolean mbSending = false;
	int ImageCount = 0;
	int packetIndex = 0;
	int tmp_packetIndex = 0;
	boolean fail_tag = false;
	boolean type = false;
	byte[] mPayloadData = new byte[512 * 1024];
	int mPayloadOffset = 0;
	int mJpegHeaderLength = 589;
	int mLastWidth = 0;
	int mLastHeight = 0;
	int mLastQP = 0;
	int mTimeout = 0;
	boolean bmServiceFindDevice = false;
	int packet_index = 0;
	int tmpQ = 0;
	int length = 0;
	boolean image_filter = false;
	UDPGetImage getImage = new UDPGetImage();
	public static long FPS_MAX_INTERVAL = 1000000000;
	long start;
	long now;
	long gap_eTime;
	long now_eTime;
	long start_eTime = 0;
	boolean eflag = false;
	int test = 0;
	int e_time = 3;
	
	
	UDPListenThread(Handler h){
		mHandler = h;
	
	}

	/**
	 * Replaces the target of later posts; each Post method checks for null, so a null handler
	 * silences them.
	 */
	public void setHandler(Handler h){
		mHandler = h;
	}

	public void PostErrorMessage(int iErrorCode){
		if(mHandler != null){
			Message msg = mHandler.obtainMessage(MSG_TYPE_ERROR_CODE);
			Bundle b = new Bundle();
			b.putInt("ErrorCode", iErrorCode);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}
	}
	public void PostErrorMessage( byte[] index) {
		if(mHandler != null){
			Message msg = mHandler.obtainMessage(MSG_TYPE_ERROR_INDEX);
		
			Bundle b = new Bundle();
			b.putByteArray("ErrorIndex", index);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}
	}
	
	public void PostJPEGBuffer(byte[] jpegbuffer){
		if(mHandler != null){
			Message msg = mHandler.obtainMessage(MSG_TYPE_JPEG_BUFFER);
			Bundle b = new Bundle();
			b.putByteArray("JPEGBuffer", jpegbuffer);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}
	}
	
	public void setRunning(boolean bRun){
		bRunning = bRun;
	}

	/**
	 * run reads this once and hands it to PacketUtilities, so it must be set before start().
	 */
	public void setType(boolean ic_type){
		type = ic_type;
	}

	/**
	 * Returns false when the host does not resolve or the port cannot be bound. On success, packet
	 * wraps one 1460-byte buffer that every receive in run reuses.
	 */
	public boolean Connect(){
		
		byte[] buffer = new byte[1460];
		
		try {
			mReceiverAddress = InetAddress.getByName(UDPCMDListenThread.DEVICE_HOST);
		} 
        catch (UnknownHostException e) { 
            e.printStackTrace();
            return false;
        }
        try{
        	packet = new DatagramPacket(buffer,buffer.length);
        	datagramSocket = new DatagramSocket(SOURCE_UDP_PORT);
        	// With this timeout, receive throws every 500 ms while the stream is silent, and those
        	// throws drive the 10 s failure timer.
        	datagramSocket.setSoTimeout(500);
        }catch(SocketException e1){
        	e1.printStackTrace();
        	return false;
        			
        }
        return true;
	}
	

	public void run(){
		
		// eflag, mPayloadOffset and ImageCount are reset each time run starts, so the first frame
		// of every run posts ERRCODE_CONNECT_SUCCESS.
		eflag = false;
		PacketUtilities uti =  new PacketUtilities();
		uti.setType(type);
		
		mPayloadOffset = 0;
		ImageCount = 0;
		if(Connect()== true ){
        while (bRunning == true) 
		{
			try
			{	
				datagramSocket.receive(packet);
				length = packet.getLength();
				if (length > 0){
					eflag = false;
					mTimeout = 0;
					
					byte[] jpegData = uti.setPacket(packet.getData(), length);
					// A one-byte result is not a frame; it is posted as an error index and the
					// loop goes on.
					if (jpegData!= null && jpegData.length == 1)
					{
						PostErrorMessage(jpegData);	
						continue;
					}
					if(jpegData != null ){
						ImageCount++;
						if(ImageCount == 1)
							PostErrorMessage(ERRCODE_CONNECT_SUCCESS);						
 						PostJPEGBuffer(jpegData);
 						// Keeps the frame's last byte sign-extended to int, so a byte above 127
 						// becomes negative.
 						tmpQ = jpegData[jpegData.length-1];
						continue;
					}								
				}
				else{
					// report failure after 10 s without data
					if (!eflag) {
						// The first silent pass only records the start time; eflag stays true
						// until a datagram with data arrives.
						eflag = true;
						start_eTime = System.currentTimeMillis();
						Log.d("streamdbg", "length start_eTime = " + start_eTime);
					} 
					else {
						now_eTime = System.currentTimeMillis();
						gap_eTime = now_eTime - start_eTime;
						Log.d("streamdbg", "length gap_eTime = " + gap_eTime);
						if (gap_eTime > 10000){
							Log.d("streamdbg", "length gap_eTime > 10000");
							eflag = false;
							PostErrorMessage(ERRCODE_GET_FAIL);
							break;
						} 
						
					}
				}
			}catch(IOException e){
				e.printStackTrace();
				Log.e("streamdbg1", "IOException e = " + e.toString());
				// Each timeout lands here. For example, data stops, the first timeout at about 0.5
				// s sets start_eTime, and about 21 timeouts later more than 10000 ms have passed,
				// so GET_FAIL is posted and the loop ends.
				if (!eflag) {
					eflag = true;
					start_eTime = System.currentTimeMillis();
					Log.d("streamdbg", "start_eTime = " + start_eTime);
				} 
				else {
					now_eTime = System.currentTimeMillis();
					gap_eTime = now_eTime - start_eTime;
					Log.d("streamdbg", "gap_eTime = " + gap_eTime);
					if (gap_eTime > 10000){
						Log.d("streamdbg", "gap_eTime > 10000");
						eflag = false;
						PostErrorMessage(ERRCODE_GET_FAIL);
						break;
					} 					
						
				}
			}catch(Exception e){
				// Other exceptions are logged and skipped, and they leave the silence timer as it
				// is.
				Log.e("streamdbg1", "Exception e = " + e.toString());
				
				continue;
			}
					
			}
		
		// Closes the socket after a break or once bRunning turns false, which frees the port for
		// the next run.
		datagramSocket.close();
		}
		else{
			// Connect failed, and the thread ends without posting any message.
			bRunning = false;
			return;
		}
	
	}  
}
