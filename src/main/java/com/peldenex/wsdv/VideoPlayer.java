package com.peldenex.wsdv;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldenex.wifi.api.DXTdebug;

import de.waldheinz.fs.FsDirectoryEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class VideoPlayer extends Activity implements WiFiSDConfiguration{
	static final int TYPE_SD_BROWSE				= 0;
	static final int TYPE_LOCAL_FILE			= 1;
	static final int TYPE_SHOOT_AND_VIEW		= 2;
	/**
	 * Read from the "type" extra; a missing extra means card browsing.
	 */
	private int showType							= TYPE_SD_BROWSE;
	private String path;	
	/**
	 * Static so the static VideoEventHandler can find views; it always points at the most recently
	 * created instance.
	 */
	private static VideoPlayer workingActivity;
	private Handler videoHandler;
	/**
	 * The launching screen sets this before a TYPE_SD_BROWSE start; the download thread reads its
	 * length and contents.
	 */
	public static FsDirectoryEntry processingFile;
	private FileOutputStream fileOutputStream=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_player);
		workingActivity = this;
		MainMenu.runningActivity = this;
		Intent intent = getIntent();
		showType = intent.getIntExtra("type", TYPE_SD_BROWSE);
		// For a local file, the "filename" extra is the full path. For the other types it is a
		// name joined to the external storage root and the preference folder, so WSDV and clip.mp4
		// give root/WSDV/clip.mp4. TYPE_SHOOT_AND_VIEW plays that path without downloading.
		if(showType==TYPE_LOCAL_FILE) {
			path = intent.getStringExtra("filename");
		}
		else {
			//Show file from SD card, need to download
			String title = getString(R.string.title_activity_video_player);
            String localPath = PreferenceManager.getDefaultSharedPreferences(this).getString(PREF_LOCAL_PATH, DEFAULT_LOCAL_PATH);
     		String dirString = Environment.getExternalStorageDirectory().toString();
     		dirString=dirString+"/"+localPath;
     	
			path = dirString+"/"+intent.getStringExtra("filename");
			title = title + " " + intent.getStringExtra("filename");
			setTitle(title);
		}		

		if(showType==TYPE_SD_BROWSE) {
			videoHandler = new VideoEventHandler();
			DxtWiFi.sdCard.addFileHandler(videoHandler);
		
			Thread videoThread = new Thread() {
				public void run() {
					try {
						// Narrowed to int because Message arguments and ProgressBar maximums are
						// int.
						int length = (int) processingFile.getFile().getLength();
						
						// Sizes both progress bars on the main thread before any bytes arrive.
						Message msg = videoHandler.obtainMessage(100, length, 0);
						videoHandler.sendMessage(msg);
						
						File tmpFile = new File(path);
						
						fileOutputStream = new FileOutputStream(tmpFile);
						// If the user left before the stream was set, onDestroy had nothing to close.
						if (isFinishing())
							throw new IOException("video loading aborted");
						
						// download file to local storage
						DxtWiFi.sdCard.writeFileTo(fileOutputStream, processingFile, 0,
								processingFile.getFile().getLength());
						
						// Reached only when writeFileTo returns without throwing.
						startVideoPlayer();
					} catch (Exception e) {
						DXTdebug.debug_exception("KTC: Abort video loading");
						e.printStackTrace();
						// As in LoadingDialog, a copy whose length differs from the card file is
						// deleted, and the screen says the download failed.
						try {
							File tmpFile = new File(path);
							if (tmpFile.length() != processingFile.getFile().getLength()) {
								tmpFile.delete();
								videoHandler.sendEmptyMessage(DxtWiFi.FILE_MSG_LOADING_ERROR);
							}
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
					
					// Nulling the field after the close lets abortVideoLoading skip a stream
					// already closed here.
					if(fileOutputStream!=null) {
	                    try {
	                    	fileOutputStream.close();
	                    	fileOutputStream=null;
	                    } catch (Exception e) {
	                        e.printStackTrace();
	                    }
	                }
				}
			};
			videoThread.start();
		}
		else {
			startVideoPlayer();
		}
	}
	
	@Override
	protected void onStop() {
		
		super.onStop();
		DXTdebug.debug_Enter("onStop!!");
        if (MainMenu.isApplicationBroughtToBackground()) {
        	DXTdebug.debug_Enter("Background!!");
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.video_player, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_about:
			AboutDialog about = new AboutDialog(this);
			about.show();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
    public void onDestroy() {
		abortVideoLoading();
        if(videoHandler!=null)
        	DxtWiFi.sdCard.removeFileHandler(videoHandler);
        
        super.onDestroy();
	}
	
	/**
	 * Closes the stream the download thread may still hold; an error on close is printed and
	 * otherwise ignored.
	 */
	private void abortVideoLoading() {
		if(fileOutputStream!=null) {
            try {
            	fileOutputStream.close();
            	fileOutputStream=null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}

	/**
	 * Because of startActivityForResult, onActivityResult runs when the external player returns,
	 * and that closes this screen.
	 */
	private void startVideoPlayer() {
	    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
	    File file = new File(path);
	    intent.setDataAndType(Uri.fromFile(file), "video/*");
        startActivityForResult(intent, 0);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Runs for any result code, so returning from the player always leaves this screen.
	    finish();
	}
	
	/**
	 * Runs on the main thread from message what 100 and wires Cancel to finish, which leads to
	 * onDestroy closing the download stream.
	 */
	private void setFileLength(int length) {
		ProgressBar photo_pb = (ProgressBar)findViewById(R.id.photo_progressBar);
		photo_pb.setMax(length);
		
		ProgressBar progressBar1 = (ProgressBar)findViewById(R.id.progressBar1);
		progressBar1.setMax(length);
		
		Button btnCancel = (Button) findViewById(R.id.cancel_btn);
		btnCancel.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}
	
	/**
	 * what 0 hides the progress views. what 1 carries arg1 as bytes done and arg2 as percent. what
	 * 3 shows that the download failed. what 100 carries arg1 as total length.
	 */
	static class VideoEventHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case DxtWiFi.FILE_MSG_LOADING_COMPLETE:
				ProgressBar photo_pb = (ProgressBar)workingActivity.findViewById(R.id.photo_progressBar);
		        photo_pb.setVisibility(View.INVISIBLE);
		        
		        ProgressBar progressBar1 = (ProgressBar)workingActivity.findViewById(R.id.progressBar1);
		        progressBar1.setVisibility(View.INVISIBLE);
		        
		        TextView textView1 = (TextView)workingActivity.findViewById(R.id.textProgressIndicator);
		        textView1.setVisibility(View.INVISIBLE);				
				break;
			case DxtWiFi.FILE_MSG_LOADING_PROGRESS:
				DXTdebug.debug_trace("KTC: VideoPlayer,VideoEventHandler,FILE_MSG_LOADING_PROGRESS,msg.arg1="+msg.arg1+",arg2="+msg.arg2);
				
				photo_pb = (ProgressBar)workingActivity.findViewById(R.id.photo_progressBar);
		        photo_pb.setProgress(msg.arg1);
		        
				progressBar1 = (ProgressBar)workingActivity.findViewById(R.id.progressBar1);
		        progressBar1.setProgress(msg.arg1);
		        
		        textView1 = (TextView)workingActivity.findViewById(R.id.textProgressIndicator);
		        textView1.setText(msg.arg2 + "%");
				break;
			case 100:
				workingActivity.setFileLength(msg.arg1);
				break;
			// Hides only the round indicator and replaces the percentage text; the horizontal bar
			// stays visible at its last position.
			case DxtWiFi.FILE_MSG_LOADING_ERROR:
				photo_pb = (ProgressBar)workingActivity.findViewById(R.id.photo_progressBar);
		        photo_pb.setVisibility(View.INVISIBLE);
		        
				textView1 = (TextView)workingActivity.findViewById(R.id.textProgressIndicator);
				textView1.setText(R.string.download_failed);
				break;
			}
		}
		
	}
}
