/*
 * Plays a video file through native decoder methods and shows it in an ImageView with a play
 * button, a seek bar and time labels. onCreate opens the file named by the "playFile" extra, reads
 * its size and duration, wires the controls and starts a Timer that steps one frame every 40 ms
 * and posts the new position to the UI thread. The static onReceiveVideoData decodes each byte
 * array it gets into a Bitmap and shows it on the static view, so these static fields are shared
 * with the activity instance. The activity lock orders frame steps, timer shutdown and decoder
 * release.
 */
package com.VelreRel;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.sonixvideostream153.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class VideoActivity extends Activity {
    /**
     * Static so the static callback can reach it; onDestroy sets it to null, and the posted
     * runnable then skips drawing.
     */
    static ImageView iv;
    String path;
    static  ByteArrayInputStream inputStream;
    static Bitmap bmp;
    /**
     * The no-argument Handler binds to the Looper of the thread that first initializes this class.
     */
    static  Handler h = new Handler();
    RelativeLayout bot_layout;
    ImageView play_btn;
    TextView total_time,now_time;
    Timer t;
    SeekBar sb;
    Bundle bundle;
    /**
     * Timer period in milliseconds: 40 ms gives 25 frame steps per second.
     */
    public final int GET_FRAME_TIMER=40;
    /**
     * Position in seconds from currentTime; the play button compares it with gl_videoSizeInSecond
     * to detect the end.
     */
    int gl_currTime;
    int sbProgress=0;
    /**
     * Duration truncated to whole seconds; used as the seek bar maximum and the total time label.
     */
    int gl_videoSizeInSecond=0;
    int gl_videoSizeInFrame=0;
    boolean isplay =false;
    boolean isTracking =false;
    /**
     * Result of the last stepFrame; 0 ends playback and, together with gl_currTime at the end,
     * makes the play button seek back to 0.
     */
    int gl_getFrameresult=0;
    /**
     * Decodes on the caller's thread, then shows the result 20 ms later on the handler's thread.
     * When BitmapFactory cannot decode the bytes it returns null, and the previous image stays.
     */
    public static void onReceiveVideoData(byte[] video) {

        inputStream = new ByteArrayInputStream(video);
        bmp = BitmapFactory.decodeStream(inputStream);
        h.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (iv!=null && bmp != null) {
                    iv.setImageBitmap(bmp);
                }
                
                try {
                    inputStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

            }
        }, 20);

    }

    public static  void  onReceiveAudioData(byte[] audio)
    {
        Log.d("Morgan","onReceiveAudioData");
    }

    static {
	    // Runs when the class is initialized. A load failure is only printed, so later native
	    // calls throw UnsatisfiedLinkError.
	    try {
			System.loadLibrary("SonixLive");	
		}
		catch(UnsatisfiedLinkError ule) {
			System.out.println("loadLibrary(SonixLive)," + ule.getMessage());
		}	
    }

    public static native int decodeClose();


    /**
     * Returns -1 when the file cannot be opened, as onCreate checks.
     */
    public static native int decodeinit(String filePath);

    public static native double duration();

    public static native int currentTime();

    public static native int stepFrame();

    public static native int getHeigth();

    public static native int getWidth();

    /**
     * Takes a position in seconds, the same unit as the seek bar progress.
     */
    public static native void seekTime(int pos);

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actvity_live);

        bundle = getIntent().getExtras();
        path = bundle.getString("playFile");
        Log.d("Robin","Path ="+path);
        // Must run before getWidth, getHeigth, duration and initUI, which read the opened file. On
        // -1 only a toast is shown, with no controls wired and no timer.
        int result = decodeinit(path);
        if(result==-1){
            Toast.makeText(this, "init fail ", Toast.LENGTH_LONG).show();
        }else {
            Log.d("Morgan","decode resut="+result);
            Log.d("Morgan","height ="+getHeigth());
            Log.d("Morgan","width ="+getWidth());
            
            Log.d("Morgan","duration ="+duration());
            gl_videoSizeInSecond = (int) duration();
            // For example, a duration of 10.7 gives 10 seconds and 150 frames.
            gl_videoSizeInFrame = gl_videoSizeInSecond*15;
            // The cast applies to duration() before the multiply, so this equals
            // gl_videoSizeInFrame.
            int playSize = (int)duration()*15;
            Log.d("Morgan","play size="+playSize);
            initUI();
            getVideoTimer();
        }
    }

    private void initUI() {
        Log.d("Morgan","init UI");


        iv=findViewById(R.id.preview);

        bot_layout=findViewById(R.id.bot_layout);
        total_time = findViewById(R.id.total_time);
        now_time = findViewById(R.id.now_time);
        sb    = findViewById(R.id.seek);
        play_btn=findViewById(R.id.play_btn);
        play_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The button toggles playback; pausing cancels the timer, and resuming schedules a
                // new task from the decoder's current position.
                if(isplay){
                    closeVideoTimer();
                }
                else{
                    // playback finished at the end: restart from the beginning
                    if(gl_getFrameresult==0 && gl_currTime==gl_videoSizeInSecond){
                        seekTime(0);
                    }
                    getVideoTimer();
                }
            }
        });

        total_time.setText(intToDate(gl_videoSizeInSecond));

        // The maximum is in seconds, so progress values match currentTime.
        sb.setMax(gl_videoSizeInSecond);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d("Morgan", "sbProgress =" + sbProgress);
                // Seeks only when the drag ends. While the user drags, the playback timer leaves
                // the seek bar alone, so sbProgress keeps the dragged position.
                seekTime(sbProgress);
                isTracking = false;

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isTracking = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Also fires for timer-driven setProgress calls, so outside a drag it follows
                // playback.
                sbProgress = progress;

            }
        });

        // Placeholder frame with the decoded video's size until the callback replaces it.
        bmp = Bitmap.createBitmap(getWidth(), getHeigth(), Bitmap.Config.RGB_565);

        // Tapping the picture toggles the control bar.
        iv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (bot_layout.getVisibility() == View.VISIBLE) {
                    bot_layout.setVisibility(View.INVISIBLE);
                } else {
                    bot_layout.setVisibility(View.VISIBLE);
                }
                Log.d("Morgan", "layout visible =" + View.VISIBLE);

            }
        });
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pauses playback when a configuration change is handled here; the user must press play to
        // resume.
        closeVideoTimer();
    }

    /**
     * Formats seconds as hh:mm:ss, e.g. 3725 gives hour 1 and remainder 125, then minute 2 and
     * second 5: "01:02:05".
     */
    private String intToDate(int second){
    	 String str_hour="00";
    	 String str_min="00";
    	
    	if(second >= 60*60){
    		str_hour = String.format("%02d", second/(60*60));
    		second = second%(60*60);
    	}
    	if(second >= 60){
    		str_min = String.format("%02d", second/60);
            second = second%60;
    	}
    	   
        return str_hour+":"+str_min+":"+String.format("%02d", second);
    }


    private synchronized void getVideoTimer(){
        // A cancelled Timer cannot schedule again, so closeVideoTimer drops it and a fresh one is
        // made here.
        if(t==null){
            t=new Timer();
        }
        TimerTask tTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread. UI changes go through runOnUiThread. The lock keeps
                // onDestroy from closing the decoder while a step runs, and a task that starts
                // after its timer was dropped does not step.
                synchronized (VideoActivity.this) {
                    if (t == null) return;
                    gl_getFrameresult = stepFrame();
                    gl_currTime = currentTime();
                    renewCurrentTime(gl_currTime);
                    Log.d("Morgan","current  time ="+gl_currTime);

                    // no more frames: stop playback
                    if(gl_getFrameresult==0) {
                        // Called on the timer's own thread while it holds the lock; the lock is
                        // reentrant, and cancel lets this run finish.
                        closeVideoTimer();
                    }
                }
            }
        };
        // The stop icon shows while playing.
        setStopPic();
        // The first step runs after 10 ms, then one step every GET_FRAME_TIMER ms.
        t.scheduleAtFixedRate(tTask,10, GET_FRAME_TIMER);
        isplay=true;

    }

    private  void renewCurrentTime(final  int currTime){
        runOnUiThread(new Runnable() {
            public void run() {
                // Skips moving the thumb while the user drags it.
                if(sb!=null && !isTracking)
                    sb.setProgress(currTime);
                if(now_time!=null)
                    now_time.setText(intToDate(currTime)+"/");
            }
        });
    }

    private void setPlayPic(){
        runOnUiThread(new Runnable() {
            public void run() {
                if(play_btn!=null)
                    play_btn.setBackgroundResource(R.drawable.play);

            }
        });

    }

    private void setStopPic(){
        runOnUiThread(new Runnable() {
        public void run() {
            if(play_btn!=null)
                play_btn.setBackgroundResource(R.drawable.stop1);

            }
        });

    }

    /**
     * Shares the lock with the frame task, so t is never cleared in the middle of a step.
     */
    private synchronized void closeVideoTimer(){
        if(t!=null){
            t.cancel();
            t=null;
        }
        isplay=false;
        setPlayPic();
    }

    protected void onDestroy() {
        super.onDestroy();
        // Releases the native decoder. The timer has already been cancelled in onStop; a step
        // still running holds the lock until it ends.
        synchronized (this) {
            decodeClose();
        }
        // Clearing the static view stops the static callback from drawing into this destroyed
        // activity.
        iv = null;
        bmp = null;
        System.gc();
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Stops frame stepping whenever the activity leaves the screen, before onDestroy releases
        // the decoder.
        closeVideoTimer();
    }
}
