/*
 * Copies a list of card directory entries, one at a time, into a folder on external storage, while
 * a dialog shows each file's name, a thumbnail and the overall progress. The constructor registers
 * a static handler with DxtWiFi.sdCard. onCreate starts a thread that sums the file lengths and
 * posts message 100 with the total, or 101 if free space is too small. Message 100 sizes the
 * progress bar and calls loadNextFile, which copies one entry on a worker thread. Each
 * FILE_MSG_LOADING_COMPLETE message adds that file's length to the running total and calls
 * loadNextFile again, until the list is used up. Worker threads write the fields, and the handler
 * reads them through the static workingDialog.
 */
package com.peldenex.wsdv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.ReadRAW;

import de.waldheinz.fs.FsDirectoryEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class LoadingDialog extends Dialog implements DialogInterface.OnDismissListener, WiFiSDConfiguration{

	
	/**
	 * Holds the constructor's entries. loadingIndex names the next entry to start, so while a file
	 * copies, the index equals that file's 1-based position.
	 */
	private ArrayList<FsDirectoryEntry> files=new ArrayList<FsDirectoryEntry>();
	private Context context;
	private Handler fileHandler;
	private FileOutputStream fileOutputStream;
	private int loadingIndex;
	/**
	 * Length of the file now copying. On completion it is added to accumulativeData, so the bar
	 * shows finished bytes plus current bytes. With files of 300 and 500 bytes, after the first
	 * finishes, progress arg1 200 shows 500 of 800.
	 */
	private long loadingLength;
	private int accumulativeData=0;
	private WifiManager wifiManager;
	/**
	 * Set when the list is finished or the dialog is dismissed. It stops the worker from posting
	 * an error afterwards and lets the dismiss button also finish other screens.
	 */
	private boolean completed=false;
	/**
	 * Target file while a copy runs. It is set to null after a successful close, so onDismiss
	 * deletes only unfinished output.
	 */
	private File loadingFile=null;
	/** The file the current download is saved as, which may carry a number after its name. */
	private File savedFile=null;
	/**
	 * The static handler reaches the dialog only through this field, so it always acts on the most
	 * recently constructed dialog.
	 */
	public static LoadingDialog workingDialog=null;
	static class FileEventHandler extends Handler 
	{
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case DxtWiFi.FILE_MSG_LOADING_COMPLETE:
				{
					// callback for loading data(size)
					workingDialog.accumulativeData+=workingDialog.loadingLength;
					workingDialog.loadNextFile();
					break;
				}
				case DxtWiFi.FILE_MSG_LOADING_PROGRESS:
				{
					// progress of the current file
					ProgressBar bar1=(ProgressBar)workingDialog.findViewById(R.id.total_progressing);
					// arg1 is the byte count within the current file. It is added to the total of
					// finished files.
					bar1.setProgress(workingDialog.accumulativeData+msg.arg1);
					workingDialog.progressIndicator(workingDialog.accumulativeData+msg.arg1,bar1.getMax(),msg.arg2);
					break;
				}
				// Code 100 is posted by onCreate's thread, with arg1 holding the summed length.
				case 100:
				{
					// total length of all files
					workingDialog.setTotalLength(msg.arg1);
					break;
				}
				case DxtWiFi.FILE_MSG_LOADING_ERROR:
				{
					// loading failed
					workingDialog.loadFail();
					break;
				}
				case 101:
				{
					// not enough space on the phone
					workingDialog.phoneFull();
					break;
				}
				case 900:
				{
					// indicator text
					workingDialog.progressIndicator((String)msg.obj);
					break;
				}
			}
		}
		
	}

	/**
	 * Sets the wifi button to 0 and registers the handler. onDismiss reverses both, setting 1 and
	 * removing the handler.
	 */
	public LoadingDialog(Context context,List<FsDirectoryEntry> files) {
		super(context);
		this.context=context;
		this.files.addAll(files);
		
		workingDialog=this;
		fileHandler=new FileEventHandler();
		DxtWiFi.sdCard.setWifiButton(0);
		DxtWiFi.sdCard.addFileHandler(fileHandler);
		setOnDismissListener(this);
		wifiManager=(WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// The cast requires the dialog's context to be an Activity.
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		View dialogLayout=inflater.inflate(R.layout.dialog_loading, null);
		
		setContentView(dialogLayout);
		
		setTitle(R.string.download);
		setCanceledOnTouchOutside(false);
		
		
		TextView textLoadingFile=(TextView)findViewById(R.id.textLoadingFile);
		// Assumes at least one entry, since get(0) throws on an empty list.
		textLoadingFile.setText(files.get(0).getName()+" ("+1+"/"+files.size()+")");
		Thread loadingTask=new Thread(){			
			public void run(){
				try
				{
					long totalLength=0;
					for(FsDirectoryEntry file:files)
					{
						totalLength += file.getFile().getLength();
					}
					int lengthMsg=100;
					// If the total is larger, code 101 is posted instead of 100. phoneFull then
					// runs and no copy begins, because only setTotalLength starts loadNextFile.
					if(totalLength > getAvailableExternalMemorySize())
					{
						lengthMsg=101;
					}
					Message msg=fileHandler.obtainMessage(lengthMsg,(int)totalLength,0);
					fileHandler.sendMessage(msg);
				}catch(Exception ex){ex.printStackTrace();}
			}
		};
		loadingTask.start();
	}
	
	

	/**
	 * Leaving the screen dismisses the dialog, so the onDismiss cleanup runs.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		DXTdebug.debug_Enter("onStop!!");
		dismiss();
	}

	private String getExternalMemoryPath() {
		return Environment.getExternalStorageDirectory().toString();
	}
	
	/**
	 * Returns null if StatFs fails. calculateAvailableBytes then reports 0 free bytes, so any
	 * download with a non-zero total is refused as too large.
	 */
	private  StatFs getStatFs(String path)
	{
		StatFs fs=null;
		try{
			 fs = new StatFs(path);
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return fs;
	}
	
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private long calculateAvailableBytes(StatFs stat){
		long bytes=0;
		if(stat!=null){
			// getAvailableBytes exists from API 18. Older systems multiply the free block count by
			// the block size.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			{
				bytes= stat.getAvailableBytes();
			}
			else
			{
				long size= stat.getAvailableBlocks();
				long blockSize= stat.getBlockSize();
			    // Both values are longs, so the product is one too. For example, 1,000,000 blocks of
			    // 4096 bytes is 4,096,000,000, which is past the int range.
			    bytes=size * blockSize;
			}
		}
		return bytes;
	}
	
	private long getAvailableExternalMemorySize() {
	    String path = getExternalMemoryPath();
	    StatFs stat=getStatFs(path);
	    return calculateAvailableBytes(stat);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back dismisses the dialog instead of doing the default action, which routes through
		// onDismiss.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			dismiss();
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}


	/**
	 * Runs on the handler's thread, called from setTotalLength and from the completion message. It
	 * first scans the previous file, then either finishes or starts the next copy.
	 */
	private void loadNextFile(){
		// A positive index means the previous file has finished; the media scanner indexes the file
		// it was saved as.
		if(loadingIndex>0){
			SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(context);
			String localPath=pref.getString("localPath", "WSDV");
			String path=Environment.getExternalStorageDirectory().toString()+"/"+localPath;
			File dir=new File(path);
			if(!dir.exists())
				dir.mkdirs();
				
			// savedFile is set just before each copy begins and is never cleared, so it names the
			// file last started.
			File loadedFile=savedFile;
			if(loadedFile!=null && loadedFile.exists())
			{
				try{
					if(isInsideDirectory(dir, loadedFile))
					{
						MediaScannerConnection.scanFile(context, new String[]{ loadedFile.toString() }, null,
							new MediaScannerConnection.OnScanCompletedListener() {

								@Override
								public void onScanCompleted(String arg0, Uri arg1) {
								}
							});
					}
				}catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
			
		}
		// Once the index reaches the list size, every file has finished. The button listener set
		// in setTotalLength then also finishes Downloader and MjpegPlayer.
		if(loadingIndex>=files.size()){
			completed=true;
			TextView textLoadingFile=(TextView)findViewById(R.id.textLoadingFile);
			textLoadingFile.setText(R.string.download_complete);
			Button btn=(Button)findViewById(R.id.buttonDismiss);
			btn.setText(R.string.confirm);
			
		}else{
			//启动一个加载线程
			final FsDirectoryEntry file=files.get(loadingIndex++);
			boolean jpegFile=false;
			ImageView thumb=(ImageView)findViewById(R.id.thumb);
			// Only a .jpg extension, in any case, uses the cached bitmap from
			// FileListViewAdapter.fsToBmp. Other image types get the RAW icon or the generic one.
			if(DxtWiFi.isSupportedImageType(file.getName())){
				int pos=file.getName().lastIndexOf(".");
				// Requiring pos>0 means a name such as ".jpg", with the dot first, is not treated
				// as JPEG.
				if(pos>0){
					String extensionFileName=file.getName().substring(pos+1);
					if(extensionFileName.equalsIgnoreCase("jpg"))
						jpegFile=true;
				}
				if(jpegFile){
					Bitmap bitmap=FileListViewAdapter.fsToBmp.get(file);
					if(bitmap!=null){
						thumb.setImageBitmap(FileListViewAdapter.fsToBmp.get(file));
					}else{
						thumb.setImageResource(R.drawable.browse_btn4);
					}
				}else{
					if(DxtWiFi.isSupportedRAWType(file.getName())){
						thumb.setImageResource(R.drawable.browse_btn_raw);
					}else{
						thumb.setImageResource(R.drawable.browse_btn4);
					}
				}				
			}else if(DxtWiFi.isSupportedMusicType(file.getName())){
				thumb.setImageResource(R.drawable.browse_btn2);
			}else if(DxtWiFi.isSupportedVideoType(file.getName())){
				thumb.setImageResource(R.drawable.browse_btn3);
			}else{
				thumb.setImageResource(R.drawable.browse_btn5);
			}
			TextView textLoadingFile=(TextView)findViewById(R.id.textLoadingFile);
			textLoadingFile.setText(file.getName()+" ("+loadingIndex+"/"+files.size()+")");
			try{
				loadingLength=(int)file.getFile().getLength();
			}catch(Exception ex){ex.printStackTrace();}
			
			Thread loadingTask=new Thread(){
				public void run(){
					try{	
						SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(context);
						String localPath=pref.getString("localPath", "WSDV");
						String path=Environment.getExternalStorageDirectory().toString()+"/"+localPath;
						File dir=new File(path);
						if(!dir.exists())
							dir.mkdirs();
						
						String filename=file.getName();
						// RAW names are passed through ReadRAW.RAWtoJPG, so the saved name can
						// differ from the name on the card.
						if(ReadRAW.isSupportedRAWType(filename))
						{
							filename=ReadRAW.RAWtoJPG(filename);
						}
						loadingFile = new File(dir,filename);
						if(loadingFile.exists())
						{
							// pick a free name: name_1.ext, name_2.ext, ...
							int extPos=filename.lastIndexOf(".");
							String realname;
							String extension;
							if(extPos != -1)
							{
								realname=filename.substring(0,extPos);
							}else
							{
								realname=filename;
							}
							if(extPos != -1)
							{
								extension=filename.substring(extPos);
							}else
							{
								extension = "";
							}
							int counter=1;
							filename=realname+"_"+(counter++)+extension;
							loadingFile = new File(dir,filename);
							while(loadingFile.exists())
							{
								filename=realname+"_"+(counter++)+extension;
								loadingFile = new File(dir,filename);
							}
							
						}
						// Rejects names whose canonical path leaves dir, such as ones containing
						// "../". The thrown exception goes to the catch, which posts the error
						// message.
						if(!isInsideDirectory(dir, loadingFile))
						{
							loadingFile=null;
							throw new IOException("Invalid file name: " + file.getName());
						}
						DXTdebug.debug_trace("KTC: loadNextFile:" + file.getName());
						// Recorded before the write, so the next loadNextFile call scans the name
						// actually used.
						savedFile=loadingFile;
						fileOutputStream=new FileOutputStream(loadingFile);
							
						// Nothing here posts completion. loadNextFile runs again only when the
						// handler receives FILE_MSG_LOADING_COMPLETE.
						DxtWiFi.sdCard.writeFileTo(fileOutputStream, file,0, file.getFile().getLength());
						fileOutputStream.close();
						fileOutputStream=null;
						// Cleared after a successful close, so a later onDismiss leaves the
						// finished file in place.
						loadingFile=null;
					}catch(Exception ex){
						ex.printStackTrace();
						try{
							if(loadingFile!=null)
							{
								// A file whose length already matches the card entry is kept.
								// Anything shorter or longer is deleted.
								if(loadingFile.length() != file.getFile().getLength())
								{
									loadingFile.delete();
									loadingFile=null;
								}
							}
							fileOutputStream.close();
							fileOutputStream=null;
						}catch(Exception e){
							e.printStackTrace();
						}
						// After a dismissal, no error is posted to the dialog.
						if(!completed)
						{
							Message msg=fileHandler.obtainMessage(DxtWiFi.FILE_MSG_LOADING_ERROR);
							fileHandler.sendMessage(msg);
						}
					}
				}
			};
			loadingTask.start();			
		}
	}
	
	/**
	 * Appending the separator stops a sibling from matching by prefix. With base /sdcard/WSDV/,
	 * the target /sdcard/WSDV2/a.jpg fails.
	 */
	private static boolean isInsideDirectory(File dir, File target) throws IOException {
		String base=dir.getCanonicalPath();
		if(!base.endsWith(File.separator))
			base=base+File.separator;
		return target.getCanonicalPath().startsWith(base);
	}
	
	/**
	 * Shows the failure text and makes the button close the dialog. loadNextFile is not called
	 * again.
	 */
	private void loadFail(){
		TextView textLoadingFile=(TextView)findViewById(R.id.textLoadingFile);
		textLoadingFile.setText(R.string.download_failed);
		Button btn=(Button)findViewById(R.id.buttonDismiss);
		btn.setText(R.string.confirm);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();				
			}
		});
	}
	
	private void phoneFull(){
		TextView textLoadingFile=(TextView)findViewById(R.id.textLoadingFile);
		textLoadingFile.setText(R.string.phone_full);
		Button btn=(Button)findViewById(R.id.buttonDismiss);
		btn.setText(R.string.confirm);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();				
			}
		});
	}
	/**
	 * Computes the percentage of the bar maximum, capping position at that maximum. For example,
	 * 400 of 800 gives 50%. With a maximum of 0, 0f/0 is NaN and the int cast gives 0%.
	 */
	private void progressIndicator(int position,int fileLength,int percentage){
		TextView textIndicator=(TextView)findViewById(R.id.textLoadingIndicator);
		String strIndicator;
		if(position>fileLength)
			position=fileLength;
		int percent=(int)((float)position/fileLength*100);
		strIndicator=percent+"%";
        
        textIndicator.setText(strIndicator);
		
	}
	
	private void progressIndicator(String indicator){
		TextView textIndicator=(TextView)findViewById(R.id.textLoadingIndicator);
		textIndicator.setText(indicator);
	}
	/**
	 * Only the first dismissal before completion closes the stream and deletes the partial file.
	 * Every dismissal restores the wifi button, unregisters the handler and clears keep-screen-on.
	 */
	@Override
	public void onDismiss(DialogInterface arg0) {
		if(!completed){
			completed=true;
			if(fileOutputStream!=null){
				try{
					fileOutputStream.close();
					fileOutputStream=null;
					loadingFile.delete();
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
		DxtWiFi.sdCard.setWifiButton(1);
		DxtWiFi.sdCard.removeFileHandler(fileHandler);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	/**
	 * The bar maximum is set before loadNextFile, so progress from the first file already maps
	 * onto the total.
	 */
	private void setTotalLength(int totalLength){
		ProgressBar progressBar1=(ProgressBar)findViewById(R.id.total_progressing);
		progressBar1.setMax(totalLength);
		progressBar1.setProgress(0);
		Button btn=(Button)findViewById(R.id.buttonDismiss);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing first runs the onDismiss cleanup. Only after a full download are the
				// two static screens also finished.
				dismiss();//先dismiss
				if(completed){
					if(Downloader.downloader!=null){
						Downloader.downloader.finish();
					}
					if(MjpegPlayer.mjpegPlayer!=null){
						MjpegPlayer.mjpegPlayer.finish();
					}
				}
			}
		});
		loadNextFile();
	}
	
	/**
	 * Runs on a timer thread. It keeps the text before the first space (the percentage), appends
	 * the RSSI, and posts the result as message 900 so the handler sets the text on its own
	 * thread.
	 */
	class WifiMonitor extends TimerTask{
		public void run() {
			TextView textIndicator=(TextView)findViewById(R.id.textLoadingIndicator);
			String strIndicator=textIndicator.getText().toString();
			int pos=strIndicator.indexOf(" ");
			if(pos!=-1){
				strIndicator=strIndicator.substring(0, pos);
			}
			strIndicator+=" wifi strength:"+wifiManager.getConnectionInfo().getRssi();
			Message msg=fileHandler.obtainMessage(900,0,0,strIndicator);
			fileHandler.sendMessage(msg);
		}
	}
	
}
