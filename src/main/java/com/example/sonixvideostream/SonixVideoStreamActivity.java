/*
 * Shows a live JPEG stream from a device reached over Wi-Fi, records it to AVI files and saves
 * snapshots. On resume it finds or joins the device network by SSID and starts UDP threads for
 * commands, frames and heartbeats. Frames arrive as messages on mHandler on the main thread and
 * wait in FrameQueue. A background display thread drains them at a paced rate, decodes them and
 * posts bitmaps to DualView. Every frame leaves the queue through takeFrame, which keeps a
 * snapshot copy and, while recording, hands a trimmed copy to the record loop that feeds
 * FFmpegRecoder on a 33 ms tick. Failures reported to mHandler tear the threads down and drive
 * reconnectRunnable, and onPause stops everything after starting a thread that sends endbuffer.
 */
package com.example.sonixvideostream;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.codec.FFmpegRecoder;
import com.component.DualView;
import com.example.sonixvideostream153.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SonixVideoStreamActivity extends Activity{
	
	/**
	 * Preferences file "UserInfo", read once in onCreate for the SSID, the display, connect,
	 * heartbeat, queue and record-method settings, and the app key.
	 */
	private SharedPreferences Info;
	String sssid;
	String schannel;
	/**
	 * Matched as a substring of scanned and current SSIDs. onCreate replaces it with the saved
	 * SSID when bconnect is set, otherwise with the SSID the phone is on now.
	 */
	public String DEFAULT_SSID = "SNC7300-SW-102";
	/**
	 * Set once a scan finds DEFAULT_SSID; nothing in this class resets it, so it stays true for
	 * the life of the activity.
	 */
	boolean is_SSID = false;
	private PowerManager.WakeLock mWakeLock;
	
	String appKeyString;
	/**
	 * Eight-byte app key compared with bytes 2..9 of the key the device sends in
	 * MSG_TYPE_DEVICE_KEY. A saved key shorter than 8 bytes leaves the trailing bytes at their
	 * initial zero.
	 */
	byte[] tmpKey = new byte[8];
	
	public static final int ERRCODE_OK = 0;
	public static final int ERRCODE_CONNECT_FAIL = 1;
	public static final int ERRCODE_SEND_FAIL = 2;
	public static final int ERRCODE_GET_MESSAGE = 4;
	public static final int ERRCODE_GET_FAIL = 6;
	public static final int ERRCODE_SOCKET_FAIL = 15;
	/**
	 * ERRCODE_CMD_SEND_FINISH and ERRCODE_CONFIG_TIMEOUT share the value 16. The handler reads 16
	 * as an app-key timeout in error messages and as a finished send in status messages.
	 */
	public static final int ERRCODE_CMD_SEND_FINISH = 16;
	public static final int ERRCODE_CONFIG_TIMEOUT = 16;
	public static final int ERRCODE_SEND_AUDIO_OK = 7;
	public static final int ERRCODE_TYPE_7300 = 10;
	public static final int ERRCODE_TYPE_7312 = 12;
	public static final int RECORD_LENGTH = (8);
	/**
	 * Button index 0..5 added to 112 gives the six command codes 112..117, each sent as the byte
	 * after 'B'.
	 */
	public static final int SNXAPP_CMD_CUSTOMER0  =  112;
	public static final int SNXAPP_CMD_CUSTOMER1  =  113;
	public static final int SNXAPP_CMD_CUSTOMER2  =  114;
	public static final int SNXAPP_CMD_CUSTOMER3  =  115;
	public static final int SNXAPP_CMD_CUSTOMER4  =  116;
	public static final int SNXAPP_CMD_CUSTOMER5  =  117;
	
	
	private WifiManager mWifiManager;
	WifiAdmin wifi;
	ImageView[] mImgBtnSendCommand = new ImageView[6];
	/**
	 * Layout ids of the six command buttons. onCreate replaces each view's id with its index so
	 * the touch listener can compute the command.
	 */
	int[] SendCommandID = {R.id.command1, R.id.command2, R.id.command3,
						   R.id.command4, R.id.command5, R.id.command6};
	ImageView mImgWifi, mImgBtnConnect, mImgBtnSet, mImgWifi1;
	ImageView mImgBtnReturn;
	ImageView mImgBtnDual;
	Handler mHandler = null;
	Handler mHandler2 = null;
	int show = 0 ,save = 0;
	ImageView jpgView;
	
	ImageView mImgBtnSnapshot;
	ImageView mImgBtnVideo;
	ImageView mImgBtnPlay;
	ImageView mSendCommand;
	Bundle bundle;

	
	/**
	 * Values of msg.what that mHandler dispatches on.
	 */
	public final int MSG_TYPE_ERROR_CODE = 4;
	public final int MSG_TYPE_JPEG_BUFFER = 7;
	public final int MSG_TYPE_SHOW_STATUS = 5;
	public final int MSG_TYPE_SHOW_JPEG = 15;
	public final int MSG_TYPE_Q_TABLE = 6;
	public final int MSG_TYPE_DEVICE_KEY = 18;
	
	final int MSG_TYPE_STATUS_CODE = 101;
	final int MSG_TYPE_STATUS_SUCCESS = 1001;
	final int MSG_TYPE_STATUS_FAIL = 1002;
	
	TextView text;
	boolean playVideo = false;
	File directory;

	private double nowFPS = 0.0;
	UDPListenThread mUDPListenThread = null;
	UDPCMDListenThread mUDPCMDListenThread = null;

	String recordPath;
	TextView Qtable;
	int connect = 0;
	boolean isConnect = false;
	/**
	 * Copy of the last frame taken from FrameQueue, written out unchanged by the snapshot button;
	 * null until the first frame is taken.
	 */
	byte[] tmpBuffer = null;
	/**
	 * Latest trimmed frame for the non-real record mode. takeFrame writes it on a display pass and
	 * the record thread reads it, hence volatile.
	 */
	volatile byte[] videoBuffer = null;
	int CF = 0;
	int QTable = 0;
	
	private String ssidPath = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/SSID.txt";
	private String binPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VideoStream" +"/Picture/";
	boolean wifiConnect = false;
	
	int i = 0;
	long show_time, start_time, now_time;
	FFmpegRecoder ffmpeg = new FFmpegRecoder();
	boolean video = false;
	int item = 0;
	
	int tmpQ = 0;
	UDPSendThread mUDPSendBroadcastThread = null;
	boolean isFirstFrame = true;
	
	private final Lock recordlock = new ReentrantLock();
	int currentOverTime = 0;
	/**
	 * Target period of one record-loop pass in ms, including the write; the recorder itself is
	 * opened with SET_FRAME_RATE.
	 */
	int recordTimeGap = 33;
	
	public final int SET_FRAME_RATE = 25;
    
	boolean bdisplay = true;
	boolean bconnect = false;
	boolean bheartbeat = true;
	boolean click = false;
	boolean record = false;
	boolean haveQueue = true;
	
	RecordThread mRecordThread = null;
	byte[] startRecord_cmd = { 
							'B','c', 0x01, 0x00,
							0x00,0x00,0x00,0x00,
							0x00,0x00,0x00,0x00, 
							0x00,0x00,0x00,0x00
							};
	byte[] stopRecord_cmd = { 
							'B','d', 0x00, 0x00,
							0x00,0x00,0x00,0x00,
							0x00,0x00,0x00,0x00, 
							0x00,0x00,0x00,0x00
							};
	byte[] SNC7312_cmd = { 
							'D','S', 'N', 'C',
							'7', '3', '1', '2' 
							};
	
	boolean is_SNC7312 = false;
	
	int sendCMD = 0;

	UDPSendThread mUDPSendThread = null;
	WiFiReceiver gl_WiFiReceiver = null;
	HeartbeatThread mHeartbeatThread = null;
	/**
	 * Chooses how a connection starts: 0 sends SNC7312_cmd, 1 starts the frame listener with type
	 * false, 2 with type true.
	 */
	int icType = 2;

	byte[] startbuffer = { 'B', 'v'};
	byte[] endbuffer = { 'B','w' };
	
	int iRetryCount = 0;
	int getFirstFrameTimeoutCount;
	boolean firstDevice = false;
	/**
	 * Gates every posted runnable and the display thread's loop; true from onStart to onStop.
	 */
	boolean isRunning = false;
	/**
	 * Frames received on mHandler wait here for takeFrame; capacity 10000.
	 */
	BlockingQueue<byte[]> FrameQueue = new ArrayBlockingQueue<byte[]>(10000); 
	/**
	 * Trimmed frames for the real record mode. takeFrame fills it with offer, which drops the
	 * frame when 10000 are waiting; it is cleared each time recording starts.
	 */
	BlockingQueue<byte[]> RecordQueue = new ArrayBlockingQueue<byte[]>(10000); 
	/**
	 * Interval handed to HeartbeatThread. onCreate overwrites it with the HeartBeatTime intent
	 * extra, and Bundle.getInt gives 0 when that key is absent.
	 */
	int heartBeatTime = 30000; 
	/**
	 * Queue length above which a display pass discards one frame to catch up.
	 */
	int queueSize = 16;
	boolean isDualMode = false;
	DualView dualView;
	int DUAL_VIEW_ID = 1235;
	boolean recordmethod = false;
	/**
	 * True unless the saved RecordMethod preference is set. It chooses between recording each
	 * queued frame once and re-recording the latest frame on a fixed tick.
	 */
	boolean isRealMode = true;
	/**
	 * False for the first reconnect pass. Once true it also lets StartUDPListenThread start the
	 * frame listener when an app key is saved.
	 */
	boolean reconnect = false;
	
	
	private View.OnClickListener imgBtnDualClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			isDualMode = !isDualMode;
			if (isDualMode) {
				mImgBtnDual.setImageResource(R.drawable.ic_single);
			} else {
				mImgBtnDual.setImageResource(R.drawable.ic_dual);
			}
			dualView.setDualView(isDualMode);
			DisplayMetrics dm = new DisplayMetrics();   
			getWindowManager().getDefaultDisplay().getMetrics(dm);   
			// Dual mode gives each half of the screen a 4:3 image: a 1080-pixel width gives 540 by
			// 405, as (540/4)*3. Single mode is 16:9, so 1080 by 607.
			if (isDualMode) {
				dualView.setImageSize(dm.widthPixels/2, (dm.widthPixels/2)/4*3);		
			} else {
				dualView.setImageSize(dm.widthPixels, dm.widthPixels*9/16);
			}
		}
	};
	
	
	/** 大按鈕 觸控監聽事件 **/
	private View.OnTouchListener imgBtnSendCommandTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// btnId is the index 0..5 assigned in onCreate, not a layout id.
			int btnId = v.getId();
			int ea = event.getAction();
			switch (ea) {
		        case MotionEvent.ACTION_DOWN:
		        	// A press sends command 112+index. No new send starts while mUDPSendThread is
		        	// still set, and only a status message with code 16 clears it.
		        	SendControlCmd(SNXAPP_CMD_CUSTOMER0 + btnId);
			        break;
		        case MotionEvent.ACTION_MOVE:
		            break;
		        case MotionEvent.ACTION_UP:
		        	if (mUDPSendThread != null){
		            	mUDPSendThread.setRunning(false);
		        	}
		        	break;
		        default:
		        	break;
			}
			// Returning true consumes ACTION_DOWN, which is what makes Android deliver the later
			// ACTION_UP to this view.
			return true;
		}
		
	};

	/** Return Btn 監聽事件 **/
	private View.OnClickListener imgBtnReturnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			finish();
		}
	};

	
	/** video Btn 監聽事件 **/
	private View.OnClickListener imgBtnVideoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Recording needs isConnect, which the first frame message sets and ERRCODE_GET_FAIL
			// clears.
			if (isConnect) {
				if (video) {
					// Clearing video ends the record loop at its next check; the recorder is
					// closed here on the UI thread.
					video = false;
					if (mHandler != null){
						mHandler.removeCallbacks(VideoRecordThread);
					}
					mImgBtnVideo.setImageResource(R.drawable.record);
					FFmpegRecoder.closeRecoder();
				} else {
					
					SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMdd");
					Date curDate =  new Date(System.currentTimeMillis()); 
					SimpleDateFormat formatter2 = new SimpleDateFormat ("yyyy-MM-dd-HH-mm-ss");
					String str = formatter.format(curDate);
					String str2 = formatter2.format(curDate);
					
					// Files go to VideoStream/Video/<yyyyMMdd>/<yyyy-MM-dd-HH-mm-ss>.avi on
					// external storage, and the day folder is created first.
					String path2 = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VideoStream" +"/Video/"+str;
		            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VideoStream" +"/Video/"+str+"/"+str2+".avi";
						        	        
		        	File mFilePath = new File( path2 );
		        	if (!mFilePath.exists()) {
						mFilePath.mkdirs();
					}
							            	            
		        	// video must be true before the thread starts, or its loop would exit at once.
		        	// RecordQueue is cleared so frames left from an earlier recording are not
		        	// written into this file.
		        	video = true;
		    		mImgBtnVideo.setImageResource(R.drawable.stop);       	        	
		        	FFmpegRecoder.initRecoder(path, SET_FRAME_RATE);
		           	RecordQueue.clear();
		        	Thread t = new Thread(VideoRecordThread);
					t.start();
				}
			} else {
				Toast.makeText(getApplicationContext(), "Please connect device !!",  Toast.LENGTH_SHORT).show();
			}
		}
	};
	

	   /** Snapshot Btn 監聽事件 **/
	private View.OnClickListener imgBtnSnapshotClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// tmpBuffer holds the whole received frame, including the two trailing bytes the
			// display reads. It goes to VideoStream/Picture/<yyyyMMdd>/<timestamp>.jpg, and write
			// errors are only printed.
			if (tmpBuffer != null) {
				
				SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMdd");
				Date curDate =  new Date(System.currentTimeMillis()); 
				SimpleDateFormat formatter2 = new SimpleDateFormat ("yyyy-MM-dd-HH-mm-ss");
				String str = formatter.format(curDate);
				String str2 = formatter2.format(curDate);
				
				String path2 = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VideoStream" +"/Picture/"+str;
	            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VideoStream" +"/Picture/"+str+"/"+ str2 +".jpg";
	            
	        	File mFilePath = new File( path2 );
	        	if (!mFilePath.exists()) {
					mFilePath.mkdirs();
				}
	        	
	            
				File outFile = new File(path);
				FileOutputStream osw;
				try {
					osw = new FileOutputStream(outFile);
					osw.write(tmpBuffer);
					osw.flush();
					osw.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			} else {
				Toast.makeText(getApplicationContext(), "Please connect device !!",  Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/** playall Listner Button **/
    private View.OnClickListener imgBtnPlayVideoClickListener = new View.OnClickListener() {
		public void onClick(View v) {
            // playVideo is cleared again in onPause, and both branches there stop the frame
            // listener.
            playVideo = true;
			Intent intent = new Intent();
			intent.setClass(SonixVideoStreamActivity.this, OpenFileActivity.class);
			SonixVideoStreamActivity.this.startActivity(intent);
		}
	};
	
	/**
	 * Runs on its own thread, started by the video button, and writes frames to FFmpegRecoder
	 * until video becomes false or storage runs low.
	 */
	private Runnable VideoRecordThread = new Runnable() {
		@Override
		public void run() {
			while (video) {
				// Free space in whole megabytes, as getSDCardFreeSize rounds down; 3 or less stops
				// the recording.
				long size = getSDCardFreeSize();
				// 0 is what getSDCardFreeSize gives for unmounted storage. Either way the recording
				// ends, as a press on the stop button would end it.
				if (size > 0 && size <= 3 ) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), "storage space less no record",  Toast.LENGTH_SHORT).show();
							mImgBtnVideo.setImageResource(R.drawable.record);
						}
					});
					video = false;
					FFmpegRecoder.closeRecoder();
					break;
				} else if (size == 0) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), "storage check mount sd",  Toast.LENGTH_SHORT).show();
							mImgBtnVideo.setImageResource(R.drawable.record);
						}
					});
					video = false;
  	        	  	FFmpegRecoder.closeRecoder();
  	        	  	break;
				} else {
					long writesecond = System.currentTimeMillis();
					// Real mode records each queued frame once. Otherwise the latest frame, once
					// one has arrived, is written again on every 33 ms tick.
					if(isRealMode) {
						if(!RecordQueue.isEmpty()){
							try {
								byte[] localFrame = RecordQueue.take();
								ByteBuffer buf = ByteBuffer.allocateDirect(localFrame.length);
								buf.put(localFrame);
								buf.flip();
								FFmpegRecoder.recordData(buf, buf.remaining());
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					} else if (videoBuffer != null) {
							// One read of the field, as the frame thread may replace it meanwhile.
							byte[] latest = videoBuffer;
							ByteBuffer buf = ByteBuffer.allocateDirect(latest.length);
							buf.put(latest);
							buf.flip();
							FFmpegRecoder.recordData(buf, buf.remaining());
					}
					
					// Each pass aims for 33 ms including the write. A 10 ms write sleeps 23. A 40
					// ms write leaves a gap of -7, so nothing is slept and currentOverTime becomes
					// 7; a following 10 ms write then sleeps (33-10)-7 = 16, paying the overrun
					// back.
					long writesecond2 = System.currentTimeMillis();
					int gap = (int) (writesecond2 - writesecond);
					if(currentOverTime >0){
						gap = (recordTimeGap - gap) - currentOverTime;
					} else {
						gap = recordTimeGap - gap;
					}
					if(gap <= 0){
						currentOverTime = 0-gap;
						gap = 0;
					} else {
						currentOverTime = 0;
					}
					try {
						Thread.sleep(gap);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};
	
	
	private Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
        	// The first pass after a failure (reconnect false) re-adds the network and checks 5 s
        	// later. It runs on the thread that owns mHandler, the main thread, so it does not sleep
        	// there but posts itself again.
        	if(isRunning) {
        		if (!reconnect) {
        			ConnectToDevice();
        			Toast.makeText(getApplicationContext(), "Reconnecting.....",  Toast.LENGTH_SHORT).show();
        			reconnect = true;
        			mHandler.postDelayed(reconnectRunnable, 5000);
        			return;
        		}
        		// Second pass: once on the device network, the first-frame flag and retry count
        		// reset and the listeners and heartbeat start again. Because reconnect stays true,
        		// StartUDPListenThread then starts the frame listener even when an app key is
        		// saved.
        		if(isConnectToDevice(DEFAULT_SSID)){
        			isFirstFrame = true;
            		iRetryCount = 0;
            		if(icType == 1){
        				StartUDPListenThread(false);
        			} else if(icType == 2){
        				StartUDPListenThread(true);
        			}	
            		SendHeartBeat('A');
            	} else {
            		// Each failed check re-adds the network and checks again 10 s later, and the
            		// fifth consecutive failure closes the activity. Each received frame also
            		// zeroes iRetryCount.
            		iRetryCount++;
    				if(iRetryCount >= 5) {
    					Toast.makeText(getApplicationContext(), "WiFi Disconnect !!",  Toast.LENGTH_LONG).show();
    					finish();
    				} else {
    					ConnectToDevice();
    					Toast.makeText(getApplicationContext(), "Reconnecting.....",  Toast.LENGTH_SHORT).show();
    					mHandler.postDelayed(reconnectRunnable, 10000);
    				}
        		}
        	}
        }
    };
    
    /**
     * Delay between display passes in ms. 40 gives 25 frames per second, and each pass subtracts
     * its own run time.
     */
    long iFrameInterval = 40;
    int iFrameCount = 0;
	/**
	 * Main-thread display pass. When more than queueSize frames wait, one is taken and discarded
	 * before the one shown. The frame's last byte is shown as QT, and a zero in the byte before it
	 * adds "/lost". It reposts itself after 40 ms minus its own run time, never less than 5 ms.
	 */
	private Runnable takeFrameRunnable = new Runnable() {
		int iQueueSize = 0;
        @Override
        public void run() {
        	if(isRunning) {
        		now_time = System.currentTimeMillis();
        		if(mUDPListenThread == null){ 
        			mHandler.postDelayed(takeFrameRunnable, iFrameInterval);
            	} else {
					iQueueSize = FrameQueue.size();	
					if (iQueueSize <= queueSize) {
						iFrameInterval = 40; //25FPS
					}
					if (iQueueSize > queueSize) {
						takeFrame();
						iFrameInterval = 40; //25FPS
					}	
					
					byte[] jpgBuffer = takeFrame();
					if(jpgBuffer != null && jpgBuffer.length >= 2){
						if (jpgBuffer[(jpgBuffer.length -2)] == 0) {
							Qtable.setText("QT="+jpgBuffer[(jpgBuffer.length -1)]+"/lost");
                        }else {
                            Qtable.setText("QT="+jpgBuffer[(jpgBuffer.length -1)]);
                        }
						show(jpgBuffer);
						iFrameCount ++;
					}
					
					// Frames are divided by elapsed ms with rounding: 26 frames over 1040 ms gives
					// (26000+499)/1040 = 25.
					if (now_time - start_time > 1000) {
						text.setText("FPS="+(((iFrameCount*1000)+499)/(now_time - start_time))+" Queue="+FrameQueue.size());
						iFrameCount = 0;
						start_time = now_time;	
					}
					iFrameInterval = iFrameInterval-(System.currentTimeMillis()-now_time);
			    	if (iFrameInterval < 5) {
			    		iFrameInterval = 5;
					}
					mHandler.postDelayed(takeFrameRunnable, iFrameInterval);	
            	}
        	}
        }
    };
    
    int iQueueSize = 0;
    /**
     * Overrun debt in ms, carried between passes of the display thread.
     */
    int countervail_time = 0;
    Thread mVideoThread = null;
	/**
	 * Raises the frame listener to maximum priority, so mUDPListenThread must already be assigned,
	 * as both callers ensure. It starts the display thread only when none exists. onStop drops the
	 * reference, so the first start after returning creates a new thread.
	 */
	private void runVideoThread() {
		mUDPListenThread.setPriority(Thread.MAX_PRIORITY);
		if(mVideoThread == null){
			mVideoThread = new Thread(new Runnable(){
		        @Override
		        public void run() {
					while(isRunning) {
						now_time = System.currentTimeMillis();
						// Between StopListenThread and the next start the thread keeps looping,
						// idling in 10 ms sleeps.
						if(mUDPListenThread == null){
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
	            		} else {
	            			// With haveQueue, up to 2 waiting frames gives 40 ms (25 fps), 3 to 16
	            			// gives 20 ms to catch up, and more than 16 discards one frame and
	            			// keeps 40 ms. Without it, any backlog beyond one frame discards one
	            			// and the period stays 20 ms.
	            			iQueueSize = FrameQueue.size();	
	            			if(haveQueue) {
			        			if (iQueueSize <= 2) {
			        				iFrameInterval = 40; //25FPS
								} else if (iQueueSize <= queueSize) {
									iFrameInterval = 20;
			        			} else if (iQueueSize > queueSize) {
			        				takeFrame();
			    			    	iFrameInterval = 40; //25FPS
								}	
	            			} else {
			        			if (iQueueSize <= 1) {
			        				iFrameInterval = 20;
								} else if (iQueueSize > 1) {
			        				takeFrame();
									iFrameInterval = 20;
			        			}	
	            			}
			    			// The QT text is posted to the UI thread because this is a worker
			    			// thread. show1 decodes here and posts only the bitmap.
			    			final byte[] jpgBuffer = takeFrame();
			    			iQueueSize = FrameQueue.size();	
			    			if(jpgBuffer != null && jpgBuffer.length >= 2){
								if (jpgBuffer[(jpgBuffer.length -2)] == 0) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Qtable.setText("QT="+jpgBuffer[(jpgBuffer.length -1)]+"/lost");                    			
										}
									});
                                }else {
                                	runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Qtable.setText("QT="+jpgBuffer[(jpgBuffer.length -1)]);                    			
										}
									});
                                }
								show1(jpgBuffer);
							}		
			    			iFrameInterval = iFrameInterval-(System.currentTimeMillis()-now_time);
				    		// No sleeping happens until setQueueRunnable sets gl_bStartQueue, 3 s
				    		// after the listener starts, so early frames are drained as fast as
				    		// they come.
				    		if (gl_bStartQueue) {
				    			//FPS setting
								if (iFrameInterval > 0) {
									// countervail_time collects overruns: a pass 8 ms over its
									// period adds 8. A later remainder of 3 ms is not slept but
									// cuts the debt to 5; a remainder of 30 ms clears the debt and
									// sleeps the full 30.
									try {
										if(iFrameInterval-countervail_time > 0) {
					    					countervail_time = 0;
											Thread.sleep(iFrameInterval-countervail_time);
				    					} else {
				    						countervail_time = (int) (countervail_time - iFrameInterval);
				    					}
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								} else {
									countervail_time = countervail_time + (int) Math.abs(iFrameInterval);
								}
							}				    				
	            		}
					}
		        }
			});
			mVideoThread.start();
		}
	}	
	
	
	/**
	 * Reposts itself every second. iFrameCount counts every frame takeFrame removes, discarded
	 * ones included, so 25 gives (25000+499)/1000 = 25. The queue size follows a literal 0, so 3
	 * waiting frames show "Queue=03".
	 */
	private Runnable setFPSRunnable = new Runnable() {
        @Override
        public void run() {
    		if (haveQueue) {
    			text.setText("FPS="+(((iFrameCount*1000)+499)/1000)+" Queue=0"+iQueueSize);
    		} else {
    			text.setText("FPS="+(((iFrameCount*1000)+499)/1000)+" Queue=0");				
    		}
        	iFrameCount = 0; 
			start_time = now_time;			
			mHandler.postDelayed(setFPSRunnable, 1000);			
        }
    };
    
    /**
     * Set true by setQueueRunnable and not cleared again in this class.
     */
    boolean gl_bStartQueue = false;
    private Runnable setQueueRunnable = new Runnable() {
        @Override
        public void run() {
        	gl_bStartQueue = true;
        }
    };
    
    /**
     * Counts 500 ms polls, so every tenth one, starting with the first, also scans.
     */
    int mRetryCount = 0;
	boolean mbCheckConnection = false;
	/**
	 * Polls every 500 ms while mbCheckConnection is set and stops once the phone is on
	 * DEFAULT_SSID. On scan passes it asks WiFiReceiver to join the first result whose SSID
	 * contains DEFAULT_SSID; errors during the scan are ignored.
	 */
	private Runnable rConnectDevice = new Runnable()
	{
		@Override
		public void run()
		{
			if (mbCheckConnection)
			{
				if(isConnectToDevice(DEFAULT_SSID)){
					mbCheckConnection = false;
					mRetryCount = 0;
					// Only below Lollipop is the network also enabled through WifiAdmin, which
					// ConnectToDev creates before posting this runnable.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
	                	wifi.enableNetwork(DEFAULT_SSID);
	            	}
				} else {
		            //Check if it can connect every 0.5s
					//Scan current SSID every 5s
					if(mRetryCount%10 == 0){										
						mWifiManager.startScan();
						List<ScanResult> results = mWifiManager.getScanResults();
						try
						{
							for(ScanResult result : results)
							{					
								if(result.SSID.contains(DEFAULT_SSID))
								{
									gl_WiFiReceiver.connect(result.SSID, "", 0);
									is_SSID = true;
									break;
								}
							}				
						}
						catch (Exception e) {
							
						}								
					}
					mRetryCount++;
					if(mbCheckConnection){
						mHandler.postDelayed(rConnectDevice, 500);
					}
				}
			}
		}
	};
	

    
    
   
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sonix_video_stream);
		
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi is switched on if off; the call does not wait for the radio.
		if(!mWifiManager.isWifiEnabled())
			mWifiManager.setWifiEnabled(true);
		
		// The activity must be started with extras, because getExtras() returns null otherwise and
		// this line throws.
		heartBeatTime = getIntent().getExtras().getInt("HeartBeatTime");
		
		text = findViewById(R.id.common_title_FPS_text);
		text.setText("");
		Qtable = findViewById(R.id.common_title_QTable_text);
		Qtable.setText("");
		
		mImgBtnVideo = findViewById(R.id.video);
		mImgBtnVideo.setOnClickListener(imgBtnVideoClickListener);
		mImgBtnSnapshot = findViewById(R.id.snapshot);
		mImgBtnSnapshot.setOnClickListener(imgBtnSnapshotClickListener);
		
		mImgBtnPlay = findViewById(R.id.play);
		mImgBtnPlay.setOnClickListener(imgBtnPlayVideoClickListener);
		
		mImgWifi = findViewById(R.id.wifi);
		mImgBtnReturn = findViewById(R.id.back);
		mImgBtnReturn.setOnClickListener(imgBtnReturnClickListener);
		
		mImgBtnDual = findViewById(R.id.dual);
		mImgBtnDual.setOnClickListener(imgBtnDualClickListener);
		
		// Uses the field i as the loop index. Each button's id becomes its index 0..5, which the
		// touch listener adds to SNXAPP_CMD_CUSTOMER0.
		for(i = 0; i < 6; i++){
			mImgBtnSendCommand[i] = findViewById(SendCommandID[i]);
			mImgBtnSendCommand[i].setId(i);
			mImgBtnSendCommand[i].setOnTouchListener(imgBtnSendCommandTouchListener);
		}
		
		jpgView = findViewById(R.id.live_video);
		CreateMessageHandler();
		
		Info = getSharedPreferences("UserInfo", MODE_PRIVATE);        
		sssid = Info.getString("SSID", "SNC7300-AP-SA2");
		schannel = Info.getString("Channel", "6");
		bdisplay = Info.getBoolean("Display", true);
		bconnect = Info.getBoolean("Connect", false);
		bheartbeat = Info.getBoolean("HeartBeat", true);
		sendCMD = Info.getInt("sendCMD", 50);
		haveQueue = Info.getBoolean("Queue", true);
		recordmethod = Info.getBoolean("RecordMethod", false);
		isRealMode = !recordmethod;
		
		appKeyString = Info.getString("APPSetKey", "0");
		// The saved key must be at most 8 bytes, the size of tmpKey, for this copy to succeed.
		if(!appKeyString.equals("0")){
			byte[] key = appKeyString.getBytes();
			System.arraycopy(key, 0, tmpKey, 0, key.length);
		}	
		
		// initialize video stream view    
		dualView = findViewById(R.id.dual_video);    
		dualView.setDualView(isDualMode);
		dualView.setId(DUAL_VIEW_ID);
		
		// Get DM
		DisplayMetrics dm = new DisplayMetrics();   
		getWindowManager().getDefaultDisplay().getMetrics(dm);   
		
		if(isDualMode){
			dualView.setImageSize(dm.widthPixels/2, (dm.widthPixels/2)/4*3);		
		} else {
			dualView.setImageSize(dm.widthPixels, dm.widthPixels*9/16);
		}
		
		
				
		// With bconnect the saved SSID becomes the target, unless it is empty. Otherwise the
		// phone's current network is used, with Android's surrounding quotes removed, so "\"Cam\""
		// becomes Cam.
		if (bconnect) {
			if (!sssid.equals(""))
				DEFAULT_SSID = sssid;
			
		}else {
			WifiManager mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
			String strSSID = mWifiInfo.getSSID();
			if (!strSSID.equals("")) {
				if(strSSID.substring(0, 1).equals("\""))
					strSSID = strSSID.substring(1, strSSID.length()-1);
				DEFAULT_SSID = strSSID;
			}						
		}
	}
	
	@Override
	public synchronized void onStart() { 
		super.onStart();
		acquireWakeLock();
		// Set here so the runnables and the display loop work again after onStop.
		isRunning = true;
	}
	
	@Override
    protected void onDestroy() {
		firstDevice = false;
    	super.onDestroy();    
    }
	
	@Override
	protected void onStop() {
		super.onStop();
		releaseWakeLock();
		// isRunning false ends the display loop and makes pending runnables return at once;
		// mVideoThread is dropped without waiting for it.
		isRunning = false;
		mVideoThread = null;
		
		mHandler.removeCallbacks(takeFrameRunnable);
    	mHandler.removeCallbacks(reconnectRunnable);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// A new WiFiReceiver on every resume, closed in onPause. With bconnect the app joins the
		// device network itself; otherwise the phone must already be on it, and the listeners and
		// heartbeat start straight away.
		gl_WiFiReceiver = new WiFiReceiver(this, mHandler);
		if (bconnect) {
			StopListenThread(); 
			isFirstFrame = true;
			mImgWifi.setImageResource(R.drawable.wifi0);
			ConnectToDev();
		}else if (is_connect()) {
			if (icType == 0){
				SendCmd(SNC7312_cmd);
			}else if (icType == 1) {
				StartUDPListenThread(false);
			}else if (icType == 2){
				StartUDPListenThread(true);
			}
			SendHeartBeat('A');
		} else 	Toast.makeText(getApplicationContext(), "Please connect device!!",  Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public synchronized void onPause() {
		// A command thread sending endbuffer starts first if none is alive. Stopping the listener
		// then blocks for up to about 10 s, and recording, the record and heartbeat threads, the
		// receiver and connection polling all stop.
		if (mUDPCMDListenThread == null || !mUDPCMDListenThread.isAlive()) {
			mUDPCMDListenThread = new UDPCMDListenThread(mHandler);
			mUDPCMDListenThread.setSending(true, true, endbuffer);
			mUDPCMDListenThread.setRunning(true);
			mUDPCMDListenThread.start();
		}
		
		if (!playVideo) {
			StopListenThread();
		} else {
			playVideo = false;
			StopListenThread();
		}
					
		if (video) {
			// Ends the record thread's loop before the recorder closes.
			video = false;
			if (mHandler != null){
				mHandler.removeCallbacks(VideoRecordThread);
			}
			mImgBtnVideo.setImageResource(R.drawable.record);
			FFmpegRecoder.closeRecoder();
		}
		video = false;
		record = false;
		if (mRecordThread != null){
			mRecordThread.setRunning(false);  
			WaitForThreadStop(mRecordThread);	
			mRecordThread = null;		        	
        }
		if(gl_WiFiReceiver!=null){
			gl_WiFiReceiver.close();
			gl_WiFiReceiver = null;
		}
		if(mHeartbeatThread != null) {
			mHeartbeatThread.setRunning(false);
			mHeartbeatThread = null;
    	}
    	mHandler.removeCallbacks(rConnectDevice);
		super.onPause();
	}
	
	private void acquireWakeLock() {
		// FULL_WAKE_LOCK keeps the screen on at full brightness from onStart until onStop.
		if (mWakeLock == null) {
			PowerManager mPowerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
			mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, this.getClass().getCanonicalName());
			mWakeLock.acquire();
		}
	}

	private void releaseWakeLock() {
		// Only a held lock is released; the field is cleared so the next acquire creates a new
		// lock.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}
	
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		// True only when an active network exists and reports itself connected.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	/**
	 * wifiConnect is only ever set to true here, never back to false.
	 */
	private boolean is_connect() {
		boolean Connect = false;	
		if (isConnectToDevice(DEFAULT_SSID)) {
			wifiConnect = true;
			Connect = true;
		}
		return Connect;		
	}
	


	/**
	 * Android wraps SSIDs in quotes, so the first and last characters are stripped when the first
	 * is a quote. The match is a substring test, so "Cam-01-A" matches "Cam-01", and the Wi-Fi
	 * network must also be connected.
	 */
	private boolean isConnectToDevice(String SSID)
	{
		WifiManager mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
		String strSSID = mWifiInfo.getSSID();
		if(strSSID != null && !strSSID.equals("")) {				
			if(strSSID.substring(0, 1).equals("\""))
				strSSID = strSSID.substring(1, strSSID.length()-1);
			if(strSSID.contains(SSID))
			{			
				ConnectivityManager mConnectivityManager= (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);			
				NetworkInfo mNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);			
				if (mNetworkInfo.isConnected())
				{						
						return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Reads the last scan results without starting a new scan and adds a network profile with an
	 * empty password for the first match. It then blocks the calling thread, the main thread when
	 * reconnectRunnable calls it, for 500 ms. It returns false when the SSID was never seen or the
	 * phone is not yet connected.
	 */
	public boolean ConnectToDevice() {
		boolean Connect = true;
			
        List<ScanResult> results = mWifiManager.getScanResults();

        for(ScanResult result : results)
	        {
	        	if(result.SSID.contains(DEFAULT_SSID)) 
	        	{
	        		wifi = new WifiAdmin(getApplicationContext());
	        		wifi.addNetwork(wifi.CreateWifiInfo(result.SSID, "", 0));
	        		is_SSID = true;
	        		
	        		break;
	        	}
	        }
    	
        try
        {
        	Thread.sleep(500);
        } 
        catch (InterruptedException e)
        {
        	e.printStackTrace();
        }
        
        
        if (is_SSID) {
			if (!is_connect()) {
				Connect = false;	
			}
			
		} else {
			Toast.makeText(getApplicationContext(), DEFAULT_SSID+" not found !!",  Toast.LENGTH_SHORT).show();
			Connect = false;
			
		}
        
        return Connect;
	}
	
	public void SendHeartBeat(int command) {

		byte[] cmd = {'B', (byte)command};
		
		// Only one heartbeat thread runs at a time; a stopped one is replaced. The command sent is
		// {'B', command}, for example 'B','A'.
		if (mHeartbeatThread == null || !mHeartbeatThread.isAlive()) {
			mHeartbeatThread = new HeartbeatThread(mHandler, cmd, heartBeatTime);
			mHeartbeatThread.setRunning(true);
			mHeartbeatThread.start();
		}
		
	}
	
	/**
	 * Sends {'B', command}, so 112 becomes 'B',0x70. A call while mUDPSendThread is set is
	 * ignored.
	 */
	public void SendControlCmd(int command) {

		byte[] cmd = {'B', (byte)command};
		
		if (mUDPSendThread == null) {
			mUDPSendThread = new UDPSendThread(mHandler, cmd, 50);
			mUDPSendThread.setRunning(true);
			mUDPSendThread.start();
			Log.d("VideoStream", "mUDPSendThread.start()");
		}
		
	}
		
	
	/**
	 * Each call starts a new command thread and overwrites mUDPCMDListenThread, so the field
	 * always refers to the latest one.
	 */
	public void SendCmd(byte[] cmd) {
		
		mUDPCMDListenThread = new UDPCMDListenThread(mHandler);
		mUDPCMDListenThread.setRunning(true);
		mUDPCMDListenThread.setSending(true, false, cmd);
		mUDPCMDListenThread.start();
		
	}
					
	/**
	 * Creates only the day's picture folder under VideoStream/Picture; no file is written.
	 */
	void CreateFile(){
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMdd");
		Date curDate =  new Date(System.currentTimeMillis()); 
		SimpleDateFormat formatter2 = new SimpleDateFormat ("yyyy-MM-dd-HH-mm-ss");
		String str = formatter.format(curDate);
		String str2 = formatter2.format(curDate);
		
		String path2 = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VideoStream" +"/Picture/"+str;
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VideoStream" +"/Picture/"+str+"/"+ str2 +".jpg";
        
    	File mFilePath = new File( path2 );
    	if (!mFilePath.exists()) {
			mFilePath.mkdirs();
		}
	}
	
	/**
	 * Returns 0 when external storage is not mounted, otherwise available bytes in whole MB,
	 * rounded down. For example, 1000 blocks of 4096 bytes is 4,096,000 bytes, which is 3 MB,
	 * already low enough to stop recording.
	 */
	public long getSDCardFreeSize() {
		long freeSize = 0;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File pathFile = Environment.getExternalStorageDirectory();
			StatFs statfs = new StatFs(pathFile.getPath());
			// 獲取SDCard上每個BLOCK大小
			long nBlockSize = statfs.getBlockSize();
			// 獲取可供程式使用的BLOCK個數
			long nAvailableBlocks = statfs.getAvailableBlocks();
			// 計算 SDCARD 剩餘大小MB
			freeSize = nAvailableBlocks * nBlockSize / 1024 / 1024;
		}
		return freeSize;
	}
	
	/**
	 * Asks WiFiReceiver to join the first scan result containing DEFAULT_SSID. If none is found
	 * and none was found earlier (is_SSID stays set), it shows a toast and starts rConnectDevice
	 * polling; only then does it return false.
	 */
	public boolean ConnectToDev(){
		boolean NotDCConnect = true;
				 
        List<ScanResult> results = mWifiManager.getScanResults();
        
        try
        {
        
	        for(ScanResult result : results)
	        {
	        	if(result.SSID.contains(DEFAULT_SSID))
	        	{
	        		gl_WiFiReceiver.connect(result.SSID, "", 0);
	        		is_SSID = true;
	        		break;
	        	}
	        }
        }
        catch (Exception e)
        {
        	
        }
        
        if (!is_SSID) {
			Toast.makeText(getApplicationContext(), DEFAULT_SSID+" not found !!",  Toast.LENGTH_SHORT).show();
			mbCheckConnection = true;
			wifi = new WifiAdmin(getApplicationContext());
			mHandler.postDelayed(rConnectDevice, 500);
			
			NotDCConnect = false;
		}
		         
        return NotDCConnect;
	}
	/**
	 * Decodes on the calling thread and sets jpgView directly, so it must run on the UI thread.
	 * Data that fails to decode leaves the previous image.
	 */
	public void show(byte[] showbuffer){
		
		// decode the bitmap
		Bitmap bm = BitmapFactory.decodeByteArray(showbuffer, 0, showbuffer.length);
		if(bm != null) {
			
			jpgView.setImageBitmap(bm);
		}

	}
	
	private boolean StartUDPListenThread(boolean type) {
		// The frame listener starts here only when no app key is saved or during a reconnect.
		// Otherwise it waits for MSG_TYPE_DEVICE_KEY to match the key, and a listener that is
		// already alive is left alone.
		if(appKeyString.equals("0") || reconnect){ 
			if ((mUDPListenThread == null) || (!mUDPListenThread.isAlive())) {
				mUDPListenThread = new UDPListenThread(mHandler);
				mUDPListenThread.setType(type);
				mUDPListenThread.setRunning(true);
				mUDPListenThread.start();
				// Clearing after the start loses no new frames: frames enter FrameQueue only
				// through mHandler, which runs on the main thread, the thread all callers of this
				// method use.
				FrameQueue.clear();
				runVideoThread();
	
			
				// FPS text updates each second, and paced display begins after 3 s.
				mHandler.postDelayed(setFPSRunnable, 1000);
				mHandler.postDelayed(setQueueRunnable, 3000);
				start_time = System.currentTimeMillis();
		        
		    }	
		}
		
		    // A command thread sending startbuffer starts if none is alive. Its second flag is
		    // true without a saved key or during a reconnect, and false otherwise.
		    if ((mUDPCMDListenThread == null) || (!mUDPCMDListenThread.isAlive())) {
				mUDPCMDListenThread = new UDPCMDListenThread(mHandler);
				if(appKeyString.equals("0"))
					mUDPCMDListenThread.setSending(true, true, startbuffer);
				else{
					if(reconnect){
						mUDPCMDListenThread.setSending(true, true, startbuffer);
					} else {
						mUDPCMDListenThread.setSending(true, false, startbuffer); 
					}					
				}
				mUDPCMDListenThread.setRunning(true);
				mUDPCMDListenThread.start();
				
			}
		    // Always returns true.
		    return true;

	}	
	
	private void StopListenThread() {

		// Blocks the caller for up to about 10 s in WaitForThreadStop. The display thread keeps
		// running and idles while the field is null.
		if (mUDPListenThread != null) {
			mUDPListenThread.setRunning(false);

        	mHandler.removeCallbacks(takeFrameRunnable);
        	mHandler.removeCallbacks(setFPSRunnable);
			mHandler.removeCallbacks(setQueueRunnable);
			
			WaitForThreadStop(mUDPListenThread);
			
			mUDPListenThread = null;
		}

	}

	/**
	 * Polls every 50 ms for about 201 checks, roughly 10 s, before interrupting the thread (Android
	 * does not support Thread.stop). Returns true only if the thread ended by itself.
	 */
	private boolean WaitForThreadStop(Thread mThread) {

		int WaitCount=0;

		while (true) {

			try {

				Thread.sleep(50);

			} catch (InterruptedException e) {
            	e.printStackTrace();
			}

			if (!mThread.isAlive()) {
				return true;
			}

			if (WaitCount++ >= 200) {
				break;
			}
		}

		mThread.interrupt();

		return false;
	}
	@SuppressWarnings("deprecation")
	public void PostJPEGBuffer(byte[] jpegbuffer) {
		// Sends the frame under key "JPEGBuffer" as MSG_TYPE_SHOW_JPEG; nothing is sent while
		// mHandler2 is null.
		if (mHandler2 != null) {
			Message msg = mHandler2.obtainMessage(MSG_TYPE_SHOW_JPEG );
			Bundle b = new Bundle();
			b.putByteArray("JPEGBuffer", jpegbuffer);
			msg.setData(b);	
			mHandler2.sendMessage(msg);
		}
	}
	
	public void CreateMessageHandler() 
	{		
		// Handler() without a looper binds to the thread running onCreate, the main thread, so
		// every case below and every runnable posted to mHandler runs there and may touch views.
		mHandler = new Handler() 
		{
			@Override
			public void handleMessage(Message msg) 
			{
				switch (msg.what) 
				{
					case MSG_TYPE_JPEG_BUFFER:
						byte[] jpgBuffer = msg.getData().getByteArray("JPEGBuffer");
						// The only place frames enter FrameQueue. add throws IllegalStateException
						// once 10000 are waiting. A frame also clears the timeout and retry
						// counters, marks the device as answered and sets the full-signal icon
						// once.
						FrameQueue.add(jpgBuffer);
						getFirstFrameTimeoutCount = 0;
						iRetryCount = 0;
						firstDevice = true;
						if (isFirstFrame) {
							mImgWifi.setImageResource(R.drawable.wifi4);
							isFirstFrame = false;
						}
						isConnect = true;
						break;
						
					case MSG_TYPE_ERROR_CODE :
						int iErrorCode = msg.getData().getInt("ErrorCode");
						switch( iErrorCode )
						{		
							case ERRCODE_SOCKET_FAIL:	
								Toast.makeText(getApplicationContext(), "WiFi Disconnect SOCKET !!",  Toast.LENGTH_SHORT).show();
								// Returns to the caller with Disconnect=true in the result, then
								// closes.
								Intent rintent = new Intent();
								Bundle bundle = new Bundle();
								bundle.putBoolean("Disconnect", true);
							    rintent.putExtras(bundle);
							    setResult(RESULT_OK, rintent);
							    finish();
								break;

							case ERRCODE_CMD_SEND_FINISH:
								Toast.makeText(getApplicationContext(), "APP KEY Timeout !!",  Toast.LENGTH_SHORT).show();
								break;
							case ERRCODE_GET_FAIL:
								// Lost stream: everything stops, the Wi-Fi icon shows no signal
								// and a reconnect starts. If no frame has arrived since the
								// activity was created, the fifth such failure in a row closes it
								// with "Device in use".
								StopListenThread();
								if(mHeartbeatThread != null) {
	    							mHeartbeatThread.setRunning(false);
	    							mHeartbeatThread = null;
								}
								// A recording in progress ends as the stop button ends it, so its
								// file is complete.
								if (video) {
									video = false;
									mImgBtnVideo.setImageResource(R.drawable.record);
									FFmpegRecoder.closeRecoder();
								}
								video = false;
								record = false;
				
								mImgWifi.setImageResource(R.drawable.wifi0);
								isConnect = false;								
								if (mRecordThread != null){
									mRecordThread.setRunning(false);  
									WaitForThreadStop(mRecordThread);	
									mRecordThread = null;		        	
					        	}								
								if(!firstDevice){
									getFirstFrameTimeoutCount++;
									if(getFirstFrameTimeoutCount >= 5){
										Toast.makeText(getApplicationContext(), "Device in use !!",  Toast.LENGTH_LONG).show();
										finish();
									}
								}
								// reconnect false makes reconnectRunnable's first pass re-add the
								// network before checking.
								reconnect = false;
								mHandler.post(reconnectRunnable);
								break;
						}
						break;

					case MSG_TYPE_SHOW_STATUS:
						int iStatus=msg.getData().getInt("Status");
						switch( iStatus )
						{
							
							case ERRCODE_GET_MESSAGE:
								byte[] rCmd=msg.getData().getByteArray("CMD");
								// & 0xFF shows the first byte as 0..255 rather than a signed
								// value.
								Toast.makeText(getApplicationContext(), "Get Message from device !! " + (rCmd[0] & 0xFF) ,   Toast.LENGTH_SHORT).show();
								break;
								
							case 8:
								int length=msg.getData().getInt("Length");
								Toast.makeText(getApplicationContext(), "Get Message from device !! " + length,   Toast.LENGTH_SHORT).show();
								break;
							// The reported device type picks the listener type: 10 starts it with
							// false, 12 with true.
							case ERRCODE_TYPE_7300:
								is_SNC7312 = false;
								StartUDPListenThread(is_SNC7312);
								break;
								
							case ERRCODE_TYPE_7312:
								is_SNC7312 = true;
								StartUDPListenThread(is_SNC7312);
								break;
							
							case ERRCODE_CMD_SEND_FINISH:
								// Clearing it lets the next button press start a new send thread.
								mUDPSendThread = null;
								break;
							
							
							default:
								break;
						}
						break;
						
					case MSG_TYPE_DEVICE_KEY :
						byte[] tmpKeyBuffer = msg.getData().getByteArray("DeviceKey");
						// Needs at least 10 bytes, since bytes 2..9 are the device key. A match
						// starts the frame listener with type true; a mismatch closes the
						// activity.
						if (tmpKeyBuffer == null || tmpKeyBuffer.length < 2 + 8) {
							break;
						}
						byte[] KeyBuffer = new byte[8];
						System.arraycopy(tmpKeyBuffer, 2, KeyBuffer, 0, 8);
						if(Arrays.equals(KeyBuffer, tmpKey)) {
							if ((mUDPListenThread == null) || (!mUDPListenThread.isAlive())) {
								mUDPListenThread = new UDPListenThread(mHandler);
								mUDPListenThread.setType(true);
								mUDPListenThread.setRunning(true);
								mUDPListenThread.start();
								FrameQueue.clear();
								runVideoThread();
					
								
								mHandler.postDelayed(setFPSRunnable, 1000);
								mHandler.postDelayed(setQueueRunnable, 3000);
								start_time = System.currentTimeMillis();
								
								
							}	
						} else {
							Toast.makeText(getApplicationContext(), "wrong device !!",  Toast.LENGTH_SHORT).show();
							finish();
						}
						break;
					case MSG_TYPE_STATUS_CODE :
						int iState = msg.getData().getInt("State");
						switch( iState )
						{
							case MSG_TYPE_STATUS_SUCCESS :
								// Same icType choice as onResume, but no heartbeat is started
								// here.
								if (icType == 0){
									SendCmd(SNC7312_cmd);
								}else if (icType == 1) {
									StartUDPListenThread(false);
								}else if (icType == 2){
									StartUDPListenThread(true);
								}							
							        
								break;
							case MSG_TYPE_STATUS_FAIL :		
								break;
						}
						break;
					
				}
			}
		};
	}
	
	/**
	 * Removes the oldest frame and keeps a copy in tmpBuffer for snapshots. While recording it
	 * also passes the frame minus its last two bytes to the record side, so a 5000-byte frame
	 * gives 4998 bytes, to RecordQueue in real mode or videoBuffer otherwise. Each removed frame
	 * is counted in iFrameCount and returned whole; an empty queue or any exception gives null.
	 */
	public byte[] takeFrame() {
        // Checking isEmpty first keeps take from blocking when no frame is waiting.
        boolean empty = FrameQueue.isEmpty();   
        try{
	        if (!empty) { 
				byte[] frame = FrameQueue.take();
				tmpBuffer = new byte[frame.length];
				System.arraycopy(frame, 0, tmpBuffer, 0, frame.length);
				if(video){
					long size = getSDCardFreeSize();				
					// Low space closes the recorder here but leaves video true; the record loop's
					// own check then stops it and resets the button.
					if (size > 0 && size <= 3) {
						runOnUiThread(new Runnable(){

	                         @Override
	                         public void run() {
	                        	 Toast.makeText(getApplicationContext(), "storage space less no record",  Toast.LENGTH_SHORT).show();
	                         }
	                       }); 
						FFmpegRecoder.closeRecoder();                              
					} else if (size == 0) {
						runOnUiThread(new Runnable(){

	                         @Override
	                         public void run() {
	                     	  Toast.makeText(getApplicationContext(), "storage check mount sd",  Toast.LENGTH_SHORT).show();
	                         }
	                       });                  
	  	        	  FFmpegRecoder.closeRecoder();
					} 
					
					if (frame != null) {
						byte[] RecordFrame = new byte[frame.length-2];
						System.arraycopy(frame, 0, RecordFrame, 0, frame.length-2);
						if(isRealMode){
							RecordQueue.offer(RecordFrame);
						} else {
							// Published only once filled, so the record thread never sees a partial
							// frame.
							videoBuffer = RecordFrame;
						}
					}
				}
				iFrameCount++;
				return frame;
			}
        }catch (InterruptedException e) {
			e.printStackTrace();
		}catch (Exception e) {
			
		}
		
		return null;
	}
	/**
	 * Decodes on the calling worker thread and posts only the bitmap. The same bitmap goes to the
	 * single, left and right views, so dual mode shows the frame on both halves.
	 */
	public void show1(final byte[] showbuffer){
		// decode the bitmap
		
		final Bitmap bm = BitmapFactory.decodeByteArray(showbuffer, 0, showbuffer.length);
		if(bm != null) {
    		runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dualView.getViewSingle().setImageBitmap(bm);
					dualView.getViewLeft().setImageBitmap(bm);
					dualView.getViewRight().setImageBitmap(bm);
				}
			});
		}
	}

}
