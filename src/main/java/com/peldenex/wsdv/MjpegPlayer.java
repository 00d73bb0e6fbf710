/*
 * Plays an MJPEG file from the WiFi SD card. onCreate asks DxtWiFi.sdCard to stream frames, and
 * MjpgPlayHandler appends each reported frame to bmpQueueTemp. A thread started by showBMP paces
 * those frames into MjpegView.bmpQueue and posts each index to ProgressBarSts, which moves the
 * seek bar. The pacing thread also pauses the stream when the buffer is full and resumes it when
 * it runs low. The static flags shared by these threads are reset in onStop, which also tears down
 * playback.
 */
package com.peldenex.wsdv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.MjpegInfo;
import com.peldenex.wifi.api.MjpegPreviewInfo;

import de.waldheinz.fs.FsDirectoryEntry;

import java.util.ArrayList;

public class MjpegPlayer extends Activity implements WiFiSDConfiguration {

	/**
	 * Set in onCreate; ProgressBarSts reaches the seek bar through it.
	 */
	public static MjpegPlayer mjpegPlayer = null;
    private int seekPosition = 0;
    /**
     * Static, so it outlives one activity. Null means the next onCreate must bind the view and
     * call startPlay again.
     */
    public static MjpegView mjpegView = null;
    /**
     * Last frame handed to the view; stop_connection pushes it again as a wake-up item.
     */
    static MjpegInfo mjpegInfo;
    private SeekBar seekbar;
    /**
     * Loop condition of the showBMP thread. It is cleared only in onStop.
     */
    private boolean bLive = true;

    public Handler mjpgPlayHandler;
    private int fps;
    private static int showType = 0; 

    
    private int totalFrame;
    private int playFps;
	static final int TYPE_SD_BROWSE = 0;
    static final int TYPE_LOCAL_FILE = 1; 
    public static FsDirectoryEntry playFile;
    /**
     * True while sdCard is streaming frames. The handler, the pacing thread, the seek listener and
     * onStop all set or clear it.
     */
    private static boolean bLoading = false;    
    private static boolean bVideoEnd = false;
	/**
	 * Set by a user seek so that stale progress reports do not move the seek bar thumb back;
	 * oldPostion holds the target frame.
	 */
	private static boolean bChangePostion = false;  
	private static int oldPostion;

    /**
     * Frames received but not yet shown, oldest first. Every access locks the list itself.
     */
    static ArrayList<MjpegPreviewInfo> bmpQueueTemp = new ArrayList<MjpegPreviewInfo>();
	

	//store user selected file
	private ArrayList<FsDirectoryEntry> selected = new ArrayList<FsDirectoryEntry>();
	Handler progressBarSts = null;
	private int scaleSize = 1;
	
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		

		mjpegPlayer = this;
		MainMenu.runningActivity = this;
		Intent theIntent = getIntent();
		showType = theIntent.getIntExtra("type", TYPE_SD_BROWSE);
		setContentView(R.layout.activity_video_preview);
		String filename = theIntent.getStringExtra("filename");	
		String strTitle = this.getString(R.string.video_preview) + " " + filename;		
		this.setTitle(strTitle);
        if(showType == TYPE_SD_BROWSE){
			seekPosition= 0;
			// Plays at a quarter of the reported rate, e.g. 20 fps gives 5.
			fps = DxtWiFi.sdCard.getMjpgFramePerSec() / 4;
			totalFrame = DxtWiFi.sdCard.getMjpgTotalFrame();
			playFps = fps;
	     	mjpgPlayHandler = new MjpgPlayHandler();
			DxtWiFi.sdCard.setmjpgPlayHandler(mjpgPlayHandler);

	        if(mjpegView == null){
				mjpegView = (MjpegView) this.findViewById(R.id.preViewSurfaceView1);
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				mjpegView.setDisplayMetrics(metrics);
				mjpegView.startPlay();
				// best fit
				mjpegView.setDisplayMode(MjpegView.SIZE_BEST_FIT);
				DXTdebug.debug_Enter("Done!!");
			}


			progressBarSts = new ProgressBarSts();
			showBMP();
			// Streams from frame 0. bLoading is set right after, so the first seek redirects the
			// stream instead of starting a second one.
			DxtWiFi.sdCard.playMjpeg(playFile, 0, this.playFps, this.scaleSize, false);
			bVideoEnd = false;
			bLoading = true;

        }
        
        seekbar = (SeekBar)findViewById(R.id.seekBar1);
        // Frames are indexed from 0, so 300 frames give a range of 0..299.
        seekbar.setMax (this.totalFrame - 1);		
	seekbar.setProgress (0);
	seekbar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener (){

			@Override
			public void onStopTrackingTouch (SeekBar arg0){
			}

			@Override
			public void onStartTrackingTouch (SeekBar arg0){
			}

			int progress = 0;

			@Override
			public void onProgressChanged (SeekBar seekBar, int progresValue, boolean fromUser){
				// Ignores changes that ProgressBarSts makes with setProgress, so programmatic
				// updates never restart the stream.
				if (!fromUser) {
					return;
	    			}
				progress = progresValue;
				DXTdebug.debug_Shun ("progress change to " + progresValue + ", by User");

				// Drops frames from the old position so they are not shown after the jump.
				synchronized (bmpQueueTemp) {
					bmpQueueTemp.clear ();
        			}
				
				if (!bLoading){				
					DxtWiFi.sdCard.playMjpeg(playFile, progress, playFps, scaleSize, false);
					bVideoEnd = false;
					bLoading = true;				
 				}
				else{	
					DxtWiFi.sdCard.changeMjpeg(progress);
 				}
				
				bChangePostion = true;
				oldPostion = progress;
    			}
		});
 		
    }


	
    
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.video_player, menu);
		return super.onCreateOptionsMenu(menu);
	}

    /**
     * Created in onCreate, so it runs on the main thread's looper. Codes other than 2 and 3 are
     * ignored.
     */
    static class MjpgPlayHandler  extends Handler {
        @Override
        public void handleMessage(Message msg) {
			switch (msg.what) {
				// frame report
				case 2:
					MjpegPreviewInfo temp = (MjpegPreviewInfo) msg.obj;

					synchronized (bmpQueueTemp) {
						bmpQueueTemp.add(temp );
					}
					break;

				// video end
				case 3:
					// With bVideoEnd set, the pacing thread will not restart loading when the
					// buffer runs low.
					bLoading = false; 
					bVideoEnd = true;

					break;
        			}
		}
	}

    public void showBMP(){
        // display
        Thread animateThread = new Thread() {
            @Override
            public void run(){
                int  cnt = 0;
                // For example, fps 5 gives one frame every 200 ms.
                int sleepTime = 1000 / fps;
		  
		try{
			// Gives the first frames time to arrive before polling starts.
			sleep(500);
		while(bLive){
					
 					sleep(sleepTime);
					// Locks bmpQueueTemp before MjpegView.bmpQueue; any other code that takes both
					// locks must use the same order.
					synchronized (bmpQueueTemp) {
						if (bmpQueueTemp.size ()>0) {
							synchronized(MjpegView.bmpQueue){
							mjpegInfo = new MjpegInfo( bmpQueueTemp.get(0).getBmp(), 0);
							mjpegInfo.setIdx(bmpQueueTemp.get(0).getIndex());
							DXTdebug.debug_brian("show idx="+ bmpQueueTemp.get(0).getIndex()+", bmpQueueTemp.size():"+bmpQueueTemp.size());							

							MjpegView.bmpQueue.add(mjpegInfo);
							try {
								MjpegView.bmpQueue.notify();
		                					} catch (Exception e) {
								e.printStackTrace ();
		                					}

							// arg1 carries the frame index to the seek bar handler on the main
							// thread.
							Message msg = progressBarSts.obtainMessage (0, bmpQueueTemp.get(0).getIndex(), 0);
							progressBarSts.sendMessage(msg);
							
							bmpQueueTemp.remove(0);

							// Hysteresis: above 15 frames it pauses loading, from 1 to 4 it
							// resumes, and from 5 to 15 it leaves the stream as it is.
							if (bmpQueueTemp.size()>15) {
								if(bLoading){
									DXTdebug.debug_brian("stop loading");
									DxtWiFi.sdCard.stopMjpeg ();
									bLoading = false;
                        					}
                				} else if (bmpQueueTemp.size () > 0 && bmpQueueTemp.size () < 5) {
							if(!bLoading&&!bVideoEnd){
								DXTdebug.debug_brian("start loading");
								int playIndex  = bmpQueueTemp.get(bmpQueueTemp.size()-1).getIndex();

								// Resumes past the last buffered frame, e.g. last index 40
								// restarts at 44.
								playIndex +=4;
								DxtWiFi.sdCard.playMjpeg(playFile, playIndex, playFps, scaleSize, false);
								bLoading = true;
						}
                				}
                }	
                			}else{
			cnt++;
			if(cnt ==fps ){
				cnt = 0;
			}
                }
				}
			}

		} catch(InterruptedException e) {
			e.printStackTrace ();
		}
                }
                };
        animateThread.start();
    }


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for the download item; other items go to the superclass.
		boolean ret = true;
		switch(item.getItemId()) {
			case R.id.action_download:
				// Leaves only the current file in the one-element list given to LoadingDialog.
				selected.clear();
				synchronized (bmpQueueTemp) {
					bmpQueueTemp.clear();
				}
				// Stops streaming so the download does not compete with preview frames.
				if(bLoading){				
					DXTdebug.debug_brian("stop loading");
					DxtWiFi.sdCard.stopMjpeg ();
					bLoading = false;
				}

				selected.add (playFile);
				LoadingDialog dialog = new LoadingDialog(this, selected);
				dialog.show();

				break;
			default:
				ret = super.onOptionsItemSelected(item);
        			}
		return ret;
	}

	/**
	 * After stopPlay, pushes one more frame and notifies, so a thread waiting on bmpQueue wakes and
	 * sees the stop.
	 */
	private void stop_connection() {

		// Looks the view up again, since the static reference may have been cleared.
		mjpegView = (MjpegView) this.findViewById (R.id.preViewSurfaceView1);
		mjpegView.stopPlay();
		synchronized (MjpegView.bmpQueue) {

			MjpegView.bmpQueue.add (mjpegInfo);
			try {
				MjpegView.bmpQueue.notify ();
			} catch (Exception e) {
				e.printStackTrace ();
        				}
        }		
		// Forces the next onCreate to rebind and restart the view.
		mjpegView = null;

    	}

    @Override
    protected void onStop() {
        super.onStop();
        DXTdebug.debug_Enter("onStop!");
        // Unregisters first so no frame reports arrive during teardown.
        DxtWiFi.sdCard.removemjpgPlayHandler(mjpgPlayHandler);
	stop_connection();
	DxtWiFi.sdCard.stopMjpeg();
	bLoading = false;	
        synchronized (bmpQueueTemp) {
            bmpQueueTemp.clear();
        }
        if (MainMenu.isApplicationBroughtToBackground()) {
            DXTdebug.debug_Enter("Background!!");
        }

        // Ends the pacing thread's loop once it wakes from its current sleep.
        bLive = false;
        finish();
    }

    /**
     * Reads frame indices from the pacing thread and updates the seek bar. It depends on
     * mjpegPlayer having been set by onCreate.
     */
    static  class ProgressBarSts extends Handler {
        	
		@Override
		public void handleMessage (Message msg){
			SeekBar seekProgressBar = (SeekBar) mjpegPlayer.findViewById (R.id.seekBar1);
			int frameIndex = msg.arg1;        	

			// After a seek to 120, reports of 57 and 58 are ignored; when 120 arrives the flag
			// clears, and later indices move the thumb again.
			if (bChangePostion) {                	
				if (oldPostion == frameIndex)
					bChangePostion = false;
			} else                	
				seekProgressBar.setProgress (frameIndex);
        		}
	}       
	
}
