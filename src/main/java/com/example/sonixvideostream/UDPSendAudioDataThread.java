/*
 * Streams audio byte buffers as UDP datagrams from local port 30866 to port 30866 on the host
 * named by UDPCMDListenThread.DEVICE_HOST. run first calls Connect. If Connect fails, the thread
 * logs and ends without sending anything. Otherwise it loops while bRunning is true and sends each
 * buffer handed over by setBuffer as one datagram. Callers must set bRunning true before start,
 * because both Connect's retry loop and run's send loop require it. setRunning(false) ends the
 * loop and closes the socket.
 */
package com.example.sonixvideostream;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.swudp.UDPSendAudio;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UDPSendAudioDataThread extends Thread{
	public final int SOURCE_UDP_PORT = 30866;
	public final int TARGET_UDP_PORT = 30866;

	public final int UDP_MODE_SEND = 0x80;
	public final int UDP_MODE_ACK = 0x81;
	public final int UDP_MODE_IMAGE = 0x40;
	public final int UDP_MODE_MESSAGE = 0x41;
	
	// volatile: run's loop spins on both without any other synchronization.
	public volatile boolean bRunning = false;
	public volatile boolean bSending = false;
	 DatagramSocket datagramSocket;
	 DatagramPacket packet;
	Handler mHandler = null;
	String strResult = null;
	InetAddress mSenderAddress = null;
	InetAddress mReceiverAddress = null;
	String mstrHostName = UDPCMDListenThread.DEVICE_HOST;
	long show_time = 0;
	boolean mbBroadcast = false;
	int i=0;	
	int mSendLen = 0;
	int packet_index = 0;
	int miTryCount = 0;
    
	private static int sampleRateInHz = 8000;
	private static int channelConfig = AudioFormat.CHANNEL_IN_MONO;
	private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	private int audioSource = AudioSource.MIC;
	private int bufferSizeInBytes = 0;
	private AudioRecord audioRecord;
	
	byte []buffer = {0x00,0x0f,0x00,0x00,(byte) 0xb0,0x00,0x50,0x34,(byte) 0x80,0x3e,(byte) 0xb9,0x13,0x76,(byte) 0xa8,(byte) 0xa9,0x57};
	
	byte [] audio = null;
	byte[] tmpBuf = new byte[640];
	int check=0;
	
	UDPSendAudio sendAudio = new UDPSendAudio();

	/***********************************************
	 * @Description: Send message to main thread
	 * ************************************************/
	public void PostMessage(int iErrorCode)
	{
		// obtainMessage(iErrorCode) puts the code in the message's what field, and the message is
		// handled on the Handler's own thread.
		Message msg = mHandler.obtainMessage(iErrorCode);
		mHandler.sendMessage(msg);
	}
	
	/***********************************************
	 * @Description : Set the variable 
	 * ***********************************************/
	public void setRunning(boolean bRun)
	{
		bRunning = bRun;
	}
	
	/**
	 * Copies sendBuffer, so the caller may reuse its array at once. It locks the same monitor that
	 * run takes when it claims the buffer. Passing false stores the copy but leaves it unsent
	 * until a later call passes true.
	 */
	public synchronized void setBuffer(boolean _bSending, byte[] sendBuffer)
	{
		audio = new byte[sendBuffer.length];
		System.arraycopy(sendBuffer, 0, audio, 0, audio.length);
		bSending = _bSending;
	}
	
	
	/*******************************************************
	 * @Description: Resolve the host and open the UDP socket, up to three tries
	 * *****************************************************/
	public boolean Connect()
	{
		boolean bConnected = false;
		// Makes at most three attempts and stops early once bRunning is cleared. A failed host
		// lookup or a failed socket creation waits 50 ms before the next attempt. For example,
		// while port 30866 is still bound elsewhere, every attempt throws SocketException and the
		// method returns false.
		for(int i=0;i<3 && bRunning;i++){
			try {
				mReceiverAddress = InetAddress.getByName(mstrHostName);
			} catch (UnknownHostException e) {
				e.printStackTrace();
				try {
					Thread.sleep(50);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				continue;
			}
			try {
				datagramSocket = new DatagramSocket(SOURCE_UDP_PORT);
				// The 25 ms timeout applies only to receive calls on this socket; sends are not
				// affected.
				datagramSocket.setSoTimeout(25);
				datagramSocket.getSendBufferSize();
				// Requests a 32768-byte send buffer; the surrounding getSendBufferSize results are
				// discarded.
				datagramSocket.setSendBufferSize(32768);
				datagramSocket.getSendBufferSize();
				bConnected = true;
				break;
			} catch (SocketException e) {
				e.printStackTrace();
				try {
					Thread.sleep(50);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
		if(!bConnected){
			Log.d("AppDebug", "Connection send audio is fail fail fail fail fail!!");
		}
		return bConnected;
	}
	
	/**
	 * A null handler leaves mHandler null.
	 */
	UDPSendAudioDataThread(Handler h)
	{
		if(h != null)
			mHandler = h;
	}
	
	@Override
	public void run()
	{
		// When Connect fails, no socket exists, so nothing is closed.
		if(Connect() == true)
		{
			// While nothing is pending, this loop re-checks the flags without sleeping.
			while(bRunning == true)
			{
				// Each buffer is sent at most once. bSending is cleared as the buffer is taken, under
				// setBuffer's lock, so a buffer set during the send goes next; a failed datagram is
				// not retried.
				if(bSending == true && audio != null)
				{
					byte[] sent;
					synchronized(this){ sent = audio; bSending=false; }
					packet = new DatagramPacket(sent, sent.length, mReceiverAddress, TARGET_UDP_PORT);
						if(packet != null)
						{
							try {
								datagramSocket.send(packet);
								// show_time holds the time of the last datagram that send
								// accepted.
								show_time = System.currentTimeMillis();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
				}				
			}
    		// Closing releases port 30866, so a later instance's Connect can bind it again.
    		if(datagramSocket != null)
    		{
    			datagramSocket.close();
    		}
		}else
			Log.d("AppDebug", "Connection send audio is fail --> RETURE!!");

	}

}
