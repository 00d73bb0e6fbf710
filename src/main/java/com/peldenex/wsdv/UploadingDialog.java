/*
 * Shows a dialog that copies a list of phone files into a card directory through DxtWiFi.sdCard,
 * sending each file in blocks of 131072 bytes (128 KiB) and showing progress, a thumbnail and any
 * failure. onCreate adds up the file sizes, then setTotalLength starts a background thread that
 * runs uploadFiles. That thread writes one block, then waits on a lock condition until
 * DirectoryEventHandler passes on the card's done or error message. It posts file, progress,
 * completion and failure messages to UploadEventHandler, which updates the views. Both handlers
 * reach the dialog through the static workingDialog, so only the most recently built dialog gets
 * their messages.
 */
package com.peldenex.wsdv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.ImageHelper;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.FsFile;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class UploadingDialog extends Dialog implements DialogInterface.OnDismissListener, WiFiSDConfiguration {

	private Context context = null;

	/**
	 * Index into files of the file being sent; it goes out as arg1 so the UI can show that file's
	 * name, thumbnail and position.
	 */
	private int loadingIndex;
	/**
	 * Size of the local file being sent, added to accumulativeData when that file's loop pass
	 * ends.
	 */
	private long loadingLength;
	private ArrayList<String> files = new ArrayList<String>();
	/**
	 * Bytes of files already finished in this run; progress messages add the offset within the
	 * current file to this to get the overall position.
	 */
	private long accumulativeData=0 ;

	/**
	 * The static handler classes reach the dialog only through this field, so building a new
	 * dialog redirects every later message to it.
	 */
	private static UploadingDialog workingDialog = null;
	/**
	 * Message codes for UploadEventHandler: the first three report progress, and each of the last
	 * three opens a different failure dialog.
	 */
	private static final int MSG_UPLOADING_FILE = 100;
	private static final int MSG_UPLOADING_PROGRESS = 101;
	private static final int MSG_UPLOAD_COMPLETE = 102;
        private static final int MSG_UPLOAD_FAILED_NOT_WRITTEN = 201;
        private static final int MSG_UPLOAD_FAILED_DISC_FULL = 202;
        private static final int MSG_UPLOAD_FAILED_BUSY = 203;
        
	private Handler uploadHandler;
	/**
	 * Set when the upload thread finishes, fails or the dialog is dismissed; the back key and the
	 * button cancel while this is false and close once it is true.
	 */
	private boolean completed = false;
	/**
	 * Name on the card of the file being written, used to remove a partial file on failure or
	 * cancel; cleared to empty once a file is fully written.
	 */
	private String uploadingFileName = null;
	private long startTime = 0;
	private final FsDirectory directory;
	/**
	 * Set true only by writeFileDataDone, read by the upload thread after each block wait.
	 */
	private boolean isWritten;
	private Handler directoryHandler;
	/**
	 * Guards isWritten and errorCode and carries each block's acknowledgement from the card
	 * handler's thread to the upload thread through addFileCondition.
	 */
	private final Lock lock = new ReentrantLock();
	private final Condition addFileCondition = lock.newCondition();
	/**
	 * Sum of local file sizes, the denominator for overall progress.
	 */
	private long totalLength = 0;
	/**
	 * Set from the UI thread and read by the upload thread before each block, so a cancel takes
	 * effect at the next block boundary.
	 */
	private boolean canceled = false;
	/**
	 * Progress bar resolution: 1000 steps, so each step is a tenth of a percent.
	 */
	private final int MAXPROGRESS = 1000;
	private final int PROGRESS_MULTIPLE = 10;
	/**
	 * Last error code from the card; 1 is reported as disc full and any other value as a write
	 * failure.
	 */
	private int errorCode = -1;

	/**
	 * Registers the card handler and creates the UI handler here, before onCreate starts the
	 * upload thread, so no acknowledgement or UI message is posted before its handler exists.
	 */
	public UploadingDialog(Context context, String[] files, FsDirectory directory) {
		super(context);
		this.context = context;
		for (int i = 0; i < files.length; i++) {
			this.files.add(files[i]);
		}
		this.directory = directory;
		workingDialog = this;
		directoryHandler = new DirectoryEventHandler();
		DxtWiFi.sdCard.addDirectoryHandler(directoryHandler);
		setOnDismissListener(this);
		uploadHandler = new UploadEventHandler();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		// Keeps the screen on during a long transfer; onDismiss clears the flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		View dialogLayout = inflater.inflate(R.layout.dialog_loading, null);
		setContentView(dialogLayout);
		setTitle(R.string.upload);
		setCanceledOnTouchOutside(false);

		TextView textLoadingFile = (TextView) findViewById(R.id.textLoadingFile);

		// files.get(0) assumes at least one path; an empty array throws here.
		DXTdebug.debug_write("KTC: first file:" + files.get(0));

		int pos = files.get(0).lastIndexOf("/");
		String filename = files.get(0).substring(pos + 1);

		textLoadingFile.setText(filename + " (" + (1) + "/" + files.size() + ")");

		// File.length gives 0 for a missing path, so such a file adds nothing to the total.
		this.totalLength = 0;
		for (String fileName : files) {
			File file = new File(fileName);
			this.totalLength += file.length();
		}

		// Must come after setContentView because it looks up views and also starts the upload
		// thread.
		setTotalLength(this.totalLength);
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		boolean resultvalue = false;
		if (keycode == KeyEvent.KEYCODE_BACK) {
			if (workingDialog.completed == false) {
				promptCancelFiles();
			} else {
				// Nulling uploadHandler makes the upload thread skip any further posts, since it
				// checks for null before each send.
				uploadHandler = null;
				workingDialog.dismiss();
				dismissPicker();
			}
			resultvalue = true;
		} else {
			resultvalue = super.onKeyDown(keycode, event);
		}
		return resultvalue;
	}

	/**
	 * Closes the phone file picker when it is the running screen; an upload started from another
	 * screen has none to close.
	 */
	private static void dismissPicker() {
		if (MainMenu.runningActivity instanceof LocalStorageBrowser)
			((LocalStorageBrowser) MainMenu.runningActivity).dismissMe();
	}

	/**
	 * Runs on the background thread. It holds the lock for the whole run except while awaiting a
	 * block acknowledgement. It always ends with writeDataStop after the lock is released, except
	 * when writeDataStart refuses, which sends the busy message instead.
	 */
	private void uploadFiles() {
		if (DxtWiFi.sdCard.writeDataStart()) {
			DxtWiFi.sdCard.setWriteFileStartTime(System.currentTimeMillis() - 1000);
			lock.lock();
			loadingIndex = 0;
			accumulativeData = 0;
			startTime = System.currentTimeMillis();
			for (String uploadFile : files) {
				DXTdebug.debug_write("KTC: uploadFile:" + uploadFile);
				int pos = uploadFile.lastIndexOf("/");
				String filename = uploadFile.substring(pos + 1);
				DXTdebug.debug_write("KTC: filename:" + filename);
				File inpuFile = new File(uploadFile);
				if (inpuFile != null) {
					try {
						if (uploadHandler != null) {
							Message msg = uploadHandler.obtainMessage(MSG_UPLOADING_FILE, loadingIndex, 0);
							uploadHandler.sendMessage(msg);
						}
						loadingLength = (int) inpuFile.length();

						// pick a free name by appending _1, _2, ... before the extension
						if(directory.getEntry(filename)!=null){
							int extPos = filename.lastIndexOf(".");
							String realname = ((extPos!=-1) ? filename.substring(0, extPos) : filename);
							String extension = ((extPos!=-1) ? filename.substring(extPos) : "");
							int counter = 1;
							filename = realname + "_" + counter++ + extension;
							while(directory.getEntry(filename)!=null){
								filename = realname + "_" + counter++ + extension;
							}
						}
						uploadingFileName = filename;
						// Creates the card entry before any data is sent, so a cancel or failure
						// must remove it by uploadingFileName.
						FsDirectoryEntry remoteFile = DxtWiFi.sdCard.addFile(directory, filename);
						long offset = 0;
						FileInputStream fis = new FileInputStream(inpuFile);
						BufferedInputStream bis = new BufferedInputStream(fis);
						int  blockSize = 131072 ;
						// available() > 0 serves as the end-of-file test, and the cancel flag is
						// checked once per block.
						while (bis.available() > 0 && !canceled) {
							byte[] buffer = new byte[blockSize];
							int read = bis.read(buffer, 0, blockSize);
													
							// Copies exactly read bytes, so a short last block (for example 50,000
							// of 131072) goes out without padding.
							ByteBuffer dataBuffer = ByteBuffer.allocate(read);
							dataBuffer.put(buffer, 0, read);
							dataBuffer.flip();
							
                                                        // Reset before each write so a true left from the
                                                        // previous block cannot count as this block's
                                                        // acknowledgement.
                                                        workingDialog.isWritten = false;
							DXTdebug.debug_write("KTC: writing file data, offset = " + offset + ",read=" + read);
							DxtWiFi.sdCard.WriteDataToFile(remoteFile.getFile(), offset, dataBuffer);
							// await releases the lock so writeFileDataDone or writeFileError can
							// take it on the handler's thread; it returns on a signal, after 30
							// seconds or on interrupt, and in every case isWritten alone decides
							// success.
							try {
								// wait for the card to acknowledge the block
								addFileCondition.await(30, TimeUnit.SECONDS);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// A block that was not acknowledged ends the whole run: the user sees
							// a failure dialog, the partial file is removed and no completion
							// message is sent.
							if (!isWritten) {
                                                                switch(workingDialog.errorCode)
                                                                {   
                                                                    case 1: // disc full
                                                                        if (uploadHandler != null) {
                                                                                Message msgFailed = uploadHandler.obtainMessage(MSG_UPLOAD_FAILED_DISC_FULL, loadingIndex, 0);
                                                                                uploadHandler.sendMessage(msgFailed);
                                                                        }
                                                                        break;
                                                                    default:
                                                                        DXTdebug.debug_write("KTC: failed wrtiting data to file!");
                                                                        if (uploadHandler != null) {
                                                                                Message msgFailed = uploadHandler.obtainMessage(MSG_UPLOAD_FAILED_NOT_WRITTEN, loadingIndex, 0);
                                                                                uploadHandler.sendMessage(msgFailed);
                                                                        }
                                                                        break;
                                                                }
								try {
									bis.close();
									DXTdebug.debug_write("KTC: directory.flush()");
									directory.remove(uploadingFileName);
									directory.flush();
									DXTdebug.debug_write("KTC: KTCWiFiSD.sdCard.flush()");
									DxtWiFi.sdCard.flush();
									DXTdebug.debug_write("KTC: sdCard flushed!");
								} catch (IOException e) {
									e.printStackTrace();
								}
								// Marks the run finished so the back key closes the dialog instead
								// of offering a cancel.
								completed = true;
								lock.unlock();
                                                                DxtWiFi.sdCard.writeDataStop();
								return;
							} else {
								// Only an acknowledged block advances the card offset.
								offset += read;
							}
							if (uploadHandler != null) {
								// arg1 carries the offset within the current file; the handler
								// adds accumulativeData to it.
								Message loadingMsg = uploadHandler.obtainMessage(MSG_UPLOADING_PROGRESS, (int) offset, 0);
								uploadHandler.sendMessage(loadingMsg);
							}
						}
						// A cancel leaves uploadingFileName naming this partial file, which the
						// code after the loop removes.
						if (canceled) {
							bis.close();
							break;
						}
						DXTdebug.debug_write("KTC: file been written!");
						bis.close();
						// Clearing the name once the file is complete keeps the cleanup below from
						// targeting a finished file.
						uploadingFileName = "";
						DxtWiFi.sdCard.fileUploaded(directory);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Also runs after an IOException on this file, so overall progress moves past a
				// file that failed to open or read.
				accumulativeData += loadingLength;
				loadingIndex++;
			}		
			
			if (!canceled)
				uploadingFileName = "";
			
			try {
				completed = true;
				DXTdebug.debug_write("KTC: directory.flush()");
				// Only on cancel is the partial file removed; the directory and card are flushed
				// in both cases.
				if (canceled)
					directory.remove(uploadingFileName);
				directory.flush();
				DXTdebug.debug_write("KTC: KTCWiFiSD.sdCard.flush()");
				DxtWiFi.sdCard.flush();
				DXTdebug.debug_write("KTC: sdCard flushed!");
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Sent on cancel too; uploadComplete then closes the dialog instead of showing the
			// confirm button.
			if (uploadHandler != null) {
				Message completeMsg = uploadHandler.obtainMessage(MSG_UPLOAD_COMPLETE);
				uploadHandler.sendMessage(completeMsg);
			}
			lock.unlock();
                        DxtWiFi.sdCard.writeDataStop();
			return;
                }
		else{
                    // The card refused to start a write session, so nothing is sent and the busy
                    // dialog is shown.
                    DXTdebug.debug_write("KTC: writeTest,calling KTCWiFiSD.sdCard.writeDataStart() return false");
                    if (uploadHandler != null) {
                        Message msgFailed = uploadHandler.obtainMessage(MSG_UPLOAD_FAILED_BUSY, loadingIndex, 0);
                        uploadHandler.sendMessage(msgFailed);
                    }
                }
	}

	/**
	 * Asks before cancelling; confirming only sets the flag, and the upload thread stops at its
	 * next block and then closes the dialog through uploadComplete.
	 */
	private void promptCancelFiles() {
		AlertDialog cancelDialog = new AlertDialog.Builder(context).setTitle(R.string.cancelUploadTitle).setMessage(R.string.cancelUploadFile)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						canceled = true;
						Button btn = (Button) findViewById(R.id.buttonDismiss);
						// Disabling the button stops a second press; uploadComplete then closes
						// the dialog while canceled is set.
						btn.setEnabled(false);
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();
		cancelDialog.setCanceledOnTouchOutside(true);
		cancelDialog.show();

	}

	/**
	 * Forwards the card's write acknowledgement or write error, for the block the upload thread is
	 * awaiting, to the current dialog.
	 */
	static class DirectoryEventHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DxtWiFi.DIRECTORY_MSG_WRITE_FILE_DONE: // Data chunk transfer was completed
				workingDialog.writeFileDataDone((FsFile) msg.obj);
				break;
			case DxtWiFi.DIRECTORY_MSG_WRITE_FILE_ERROR: // Error occurred during data transfer
				workingDialog.writeFileError(msg.arg1, (String) msg.obj);
				break;
			}
		}
	}

	/**
	 * Runs on the thread that built the dialog and turns upload-thread messages into view updates
	 * and failure dialogs.
	 */
	static class UploadEventHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPLOADING_FILE:
				workingDialog.uploadingFile(msg.arg1);
				break;
			case MSG_UPLOADING_PROGRESS:
				ProgressBar pb = (ProgressBar) workingDialog.findViewById(R.id.total_progressing);

				// Passes the overall byte position; MAXPROGRESS fills the unread fileLength
				// parameter, and progressIndicator scales by totalLength itself.
				workingDialog.progressIndicator(workingDialog.accumulativeData + msg.arg1, workingDialog.MAXPROGRESS, 0);
				break;
			case MSG_UPLOAD_COMPLETE:
				workingDialog.uploadComplete();
				break;
			case MSG_UPLOAD_FAILED_NOT_WRITTEN:
				workingDialog.showUploadFailedMessage();
				break;
			case MSG_UPLOAD_FAILED_DISC_FULL:
                            workingDialog.showDiscFullMessage();
                            break;
                        case MSG_UPLOAD_FAILED_BUSY:
                            workingDialog.showWriteBusyMessage();
                            break;
			}
		}
	}

       /**
        * Each of the three failure dialogs closes the upload dialog and the picker when confirmed.
        */
       private void showUploadFailedMessage(){
                AlertDialog uploadFailedDialog = new AlertDialog.Builder(context).setTitle(R.string.upload_failed).setMessage(context.getString(R.string.upload_failed_maxretry)).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                                workingDialog.dismiss();
                                dismissPicker();
                        }
                }).create();
                uploadFailedDialog.setCanceledOnTouchOutside(true);
                uploadFailedDialog.show();
        }

        private void showDiscFullMessage(){
            AlertDialog discFullDialog= new AlertDialog.Builder(context).setTitle(R.string.upload_failed)
                    .setMessage(context.getString(R.string.upload_failed_discfull))
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				workingDialog.dismiss();
				dismissPicker();
			}
		}).create();
		discFullDialog.setCanceledOnTouchOutside(true);
		discFullDialog.show();        
        }

        private void showWriteBusyMessage(){
            AlertDialog writeBusyDialog= new AlertDialog.Builder(context).setTitle(R.string.upload_failed)
                    .setMessage(context.getString(R.string.write_busy))
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				workingDialog.dismiss();
				dismissPicker();
			}
		}).create();
		writeBusyDialog.setCanceledOnTouchOutside(true);
		writeBusyDialog.show();        
        }
	/**
	 * Shows the current file's name, its position and a thumbnail: an embedded thumbnail for .jpg
	 * files, otherwise an icon picked by file type.
	 */
	private void uploadingFile(int fileIndex) {
		String file = files.get(fileIndex);
		int pos = file.lastIndexOf("/");
		String filename = file.substring(pos + 1);
		File inpuFile = new File(file);

		ImageView thumb = (ImageView) findViewById(R.id.thumb);
		int width = context.getResources().getInteger(R.integer.thumb_width);
		int height = context.getResources().getInteger(R.integer.thumb_height);
		DXTdebug.debug_newdataIn("width:" + width + ", height:" + height);
		if (DxtWiFi.isSupportedImageType(filename)) {
			boolean isJpegFile = false;
			pos = filename.lastIndexOf(".");
			// pos > 0 means a name that begins with its only dot, such as ".jpg", has no
			// extension.
			if (pos > 0) {
				String extensionFileName = filename.substring(pos + 1);
				// Only the exact extension "jpg", ignoring case, counts; other supported image
				// types get the generic image icon.
				if (extensionFileName.equalsIgnoreCase("jpg"))
					isJpegFile = true;
			}
			if (isJpegFile == true) 
			{
				// 只抓第一個 block 來做 exif 的分析, 少於 bufSize 就直接抓檔案大小即可.
				int bufSize = Math.min( 524288, (int)inpuFile.length());
				// The thumbnail must lie inside this first block of at most 524288 bytes, or
				// buildThumbImage returns null.
				byte[] buffer = new byte[bufSize];
				try {
					FileInputStream fin = new FileInputStream(inpuFile);
					fin.read(buffer);
					Bitmap bitmap = buildThumbImage(inpuFile, buffer, width, height);
					if (bitmap != null)
						thumb.setImageBitmap(bitmap);
					else
						thumb.setImageResource(R.drawable.browse_btn4);
					fin.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
	
			} 
			else if (DxtWiFi.isSupportedRAWType(filename)){
				thumb.setImageResource(R.drawable.browse_btn_raw);
				
			} else {
				thumb.setImageResource(R.drawable.browse_btn4);
			}
		} else if (DxtWiFi.isSupportedMusicType(filename)) {
			thumb.setImageResource(R.drawable.browse_btn2);
		} else if (DxtWiFi.isSupportedVideoType(filename)) {
			thumb.setImageResource(R.drawable.browse_btn3);
		} else {
			thumb.setImageResource(R.drawable.browse_btn5);
		}

		TextView textLoadingFile = (TextView) findViewById(R.id.textLoadingFile);
		
		textLoadingFile.setText(filename + " (" + (fileIndex + 1) + "/" + files.size() + ")");
	}

	/**
	 * Example: totalLength 4,000,000 and position 2,000,000 give progress 500 and the text "50%".
	 * position is the total so far; fileLength and percentage play no part.
	 */
	private void progressIndicator(long position, int fileLength, int percentage) {
		TextView textIndicator = (TextView) findViewById(R.id.textLoadingIndicator);
		String strIndicator;
		// With totalLength 0 the float division gives NaN, cast to 0, or Infinity, cast to
		// Integer.MAX_VALUE and then clamped to 1000.
		int progress = (int) ((float) position / totalLength * MAXPROGRESS);
		if (progress > MAXPROGRESS) {
			DXTdebug.debug_write("KTC: progressIndicator too large:" + progress);
			progress = MAXPROGRESS;
		}
		ProgressBar progressBar = (ProgressBar) workingDialog.findViewById(R.id.total_progressing);

		progressBar.setProgress(progress);
		strIndicator = progress / PROGRESS_MULTIPLE + "%";

		textIndicator.setText(strIndicator);
	}

	/**
	 * Records success under the lock and wakes the waiting upload thread.
	 */
	private void writeFileDataDone(FsFile file) {
		DXTdebug.debug_write("KTC: writeFileDataDone");
		lock.lock();
		isWritten = true;
		addFileCondition.signal();
		lock.unlock();
	}

	/**
	 * Stores the code and wakes the uploader without setting isWritten, so the block counts as
	 * failed.
	 */
	private void writeFileError(int errorCode,String errorMsg) {
		DXTdebug.debug_write("KTC: writeFileDataError, errorCode=" + errorCode + ",errorMsg=" + errorMsg);
		lock.lock();
                this.errorCode = errorCode;
		addFileCondition.signal();
		lock.unlock();
	}

	/**
	 * If not cancelled, it leaves the dialog open with a confirm button; if cancelled, it closes
	 * the dialog and the picker.
	 */
	private void uploadComplete() {
		if (!canceled) {
			TextView textLoadingFile = (TextView) findViewById(R.id.textLoadingFile);
			textLoadingFile.setText(R.string.upload_complete);

			Button btn = (Button) findViewById(R.id.buttonDismiss);
			btn.setText(R.string.confirm);
			btn.setEnabled(true);
		} else {
			uploadHandler = null;
			dismiss();
			dismissPicker();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (completed == false) {
			this.completed = true;
		}
		DxtWiFi.sdCard.removeDirectoryHandler(directoryHandler);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Sets up the progress bar and button, then starts the upload thread.
	 */
	private void setTotalLength(long totalLength) {
		ProgressBar progressBar1 = (ProgressBar) findViewById(R.id.total_progressing);
		progressBar1.setMax(MAXPROGRESS);
		progressBar1.setProgress(0);
		Button btn = (Button) findViewById(R.id.buttonDismiss);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The same button cancels while uploading and closes the dialog once finished.
				if (completed == false)
					canceled = true;
				else {
					uploadHandler = null;
					dismiss();
					dismissPicker();
				}
			}
		});
		
		Thread uploadThread = new Thread() {

			@Override
			public void run() {
				uploadFiles();
			}
		};

		uploadThread.start();
	}


	/**
	 * Pulls a displayable thumbnail out of the first block of a JPEG. It returns null when the
	 * block does not start with the JPEG start marker or no usable thumbnail lies inside the
	 * block. A JFIF file small enough to fit is decoded whole; an Exif file is searched for the
	 * thumbnail offset and length tags in its second IFD.
	 */
	private Bitmap buildThumbImage(File pInputFile, byte[] pBuf, int maxWidth, int maxHeight) throws IOException {
		Bitmap bitmap;
		// 檢查前面兩byte 是否等於 FFD8.
		if (ImageHelper.searchFFD8(pBuf, 2) < 0) {
			DXTdebug.debug_write("KTC: ThumbnailImageReceiver:ImageHelper.searchFFD8( thumbBuffer, 2) < 0 ");
			bitmap = null;
		} else {
			// 找到 exif 的位置 並 檢查 exif 的結構是否正確
			int imageBufIdx = pBuf.length;
			// Example: a 300,000-byte file spans ceil(585.9) = 586 sectors of 512 bytes.
			int totalSectors = (int) Math.ceil(pInputFile.length() / 512d);
			int thumbnailStart = 0; // 縮圖的起點
			int thumbnailLength = 0; // 縮圖的 byte 長度
			int exifAddr = 0;
			int offset2ndIFD = 0;
			int fp0 = 0, fp1 = 0, fp2 = 0, fp3 = 0;

			// search JFIF first: 無縮圖
			exifAddr = ImageHelper.searchJFIF(pBuf);
			if (exifAddr > 0) {
				// 沒有 exif 有標準 jfif
				if ((totalSectors - 1) * 512 > 524288) {
					DXTdebug.debug_write("KTC: JFIF 無縮圖");
					return null;
				}
				thumbnailStart = 0;
				exifAddr = (totalSectors - 1) * 512;
				// The end-marker index plus 2 becomes the length from offset 0, so the whole image
				// is decoded as the thumbnail; with no marker, the length stays 0 for the code
				// below.
				thumbnailLength = ImageHelper.searchFFD9(pBuf, exifAddr, pBuf.length);
				if (thumbnailLength > 0)
					thumbnailLength = (thumbnailLength - thumbnailStart) + 2;
				else
					thumbnailLength = 0;
				if (thumbnailLength != 0) {
					// return buffer of a thumbnail
					ByteArrayOutputStream b = new ByteArrayOutputStream();
					b.write(pBuf, thumbnailStart, thumbnailLength);
					return BitmapFactory.decodeByteArray(b.toByteArray(), 0, b.size());
				}
			} else {
				// search Exif
				exifAddr = ImageHelper.searchExif(pBuf, imageBufIdx);
				if (exifAddr > 0) {
					// 檢查 TIFF header
					int tiffOffset = ImageHelper.searchTIFF(pBuf, imageBufIdx, exifAddr);

					if (tiffOffset > 0) {
						// 有找到 TIFF header: 檢查 0th IFD
						int addroff = 0;
						// Little-endian TIFF: the 0th IFD offset is read from bytes 4 and 5.
						// Example: tiffOffset 12 with bytes 08 00 gives zeroIFDStart 20.
						fp0 = pBuf[tiffOffset + 4 + addroff] & 0xFF;
						fp1 = pBuf[tiffOffset + 4 + addroff + 1] & 0xFF;
						int zeroIFDStart = (fp0 | (fp1 << 8)) + tiffOffset;
						fp0 = pBuf[zeroIFDStart + 0] & 0xFF;
						fp1 = pBuf[zeroIFDStart + 1] & 0xFF;
						int zeroIFDCnt = (fp0 | (fp1 << 8));
						int zeroIFDLen = zeroIFDCnt * 12;
						zeroIFDLen += (zeroIFDStart + 2);

						// After the 2-byte count and 12-byte entries comes the 4-byte offset of
						// the next IFD; a count of 10 at 20 puts it at 20 + 2 + 120 = 142.
						fp0 = pBuf[zeroIFDLen + 0] & 0xFF;
						fp1 = pBuf[zeroIFDLen + 1] & 0xFF;
						fp2 = pBuf[zeroIFDLen + 2] & 0xFF;
						fp3 = pBuf[zeroIFDLen + 3] & 0xFF;
						offset2ndIFD = (fp0 | (fp1 << 8) | (fp2 << 16) | (fp3 << 24));
						if (offset2ndIFD == 0) {
							return null;
						}
						// IFD offsets are relative to the TIFF header, so a stored 512 with
						// tiffOffset 12 points to 524.
						offset2ndIFD += tiffOffset;
						// search entry 1 at 1st IFD: 檢查有無 tag0x0201(jpeg)
						// 先找到第一個IFD Block(縮圖的IFD)的Entry數目
						fp0 = pBuf[offset2ndIFD + 0] & 0xFF;
						fp1 = pBuf[offset2ndIFD + 1] & 0xFF;
						int cntIFDTemp = 0;
						int firstIFDCnt = (fp0 | (fp1 << 8));
						int firstIFDLen = firstIFDCnt * 12 + 2;
						// Gives up if the thumbnail IFD's entries run past the block.
						if (firstIFDLen + offset2ndIFD > imageBufIdx) {
							return null;
						}
						// 開始讀取第一個IFD Block Entry了
						for (int i = offset2ndIFD + 2; i < imageBufIdx; i += 12) {
							// Tag 0x0201 holds the thumbnail's offset from the TIFF header in
							// bytes 8 to 11 of the entry.
							if (((pBuf[i + 0] & 0xFF) == 0x01) && ((pBuf[i + 1] & 0xFF) == 0x02)) {
								fp0 = pBuf[i + 8] & 0xFF;
								fp1 = pBuf[i + 9] & 0xFF;
								fp2 = pBuf[i + 10] & 0xFF;
								fp3 = pBuf[i + 11] & 0xFF;
								thumbnailStart = tiffOffset + (fp0 | (fp1 << 8) | (fp2 << 16) | (fp3 << 24));
							} else if (((pBuf[i + 0] & 0xFF) == 0x02) && ((pBuf[i + 1] & 0xFF) == 0x02)) {
								// Tag 0x0202 holds the thumbnail length; the loop stops here,
								// after the offset tag is expected to have been seen.
								fp0 = pBuf[i + 8] & 0xFF;
								fp1 = pBuf[i + 9] & 0xFF;
								fp2 = pBuf[i + 10] & 0xFF;
								fp3 = pBuf[i + 11] & 0xFF;
								thumbnailLength = (fp0 | (fp1 << 8) | (fp2 << 16) | (fp3 << 24));
								break;
							}
							cntIFDTemp++;
							if ((firstIFDCnt == cntIFDTemp)) {
								break;
							}
						}
					} else {
						tiffOffset = ImageHelper.searchTIFF_M(pBuf, imageBufIdx, exifAddr);
						if (tiffOffset > 0) {
							// 有找到 TIFF header (big-endian): 檢查 0th IFD
							int addroff = 0;
							// Big-endian TIFF: only the low two bytes (6 and 7) of the 4-byte 0th
							// IFD offset are read, high byte first.
							fp0 = pBuf[tiffOffset + 6 + addroff + 1] & 0xFF;
							fp1 = pBuf[tiffOffset + 6 + addroff + 0] & 0xFF;
							int zeroIFDStart = ((fp1 << 8) | fp0) + tiffOffset;
							fp0 = pBuf[zeroIFDStart + 1] & 0xFF;
							fp1 = pBuf[zeroIFDStart + 0] & 0xFF;
							int zeroIFDCnt = ((fp1 << 8) | fp0);
							int zeroIFDLen = zeroIFDCnt * 12;
							zeroIFDLen += (zeroIFDStart + 2);
							if (zeroIFDLen + 3 > imageBufIdx) {
								return null;
							}

							fp0 = pBuf[zeroIFDLen + 3] & 0xFF;
							fp1 = pBuf[zeroIFDLen + 2] & 0xFF;
							fp2 = pBuf[zeroIFDLen + 1] & 0xFF;
							fp3 = pBuf[zeroIFDLen + 0] & 0xFF;
							offset2ndIFD = (fp0 | (fp1 << 8) | (fp2 << 16) | (fp3 << 24));
							if (offset2ndIFD == 0) {
								return null;
							}
							offset2ndIFD += tiffOffset;
							if (offset2ndIFD + 1 > imageBufIdx) {
								return null;
							}
							// search entry 1 at 1st IFD: 檢查有無 tag0x0201(jpeg)
							// 先找到第一個IFD Block(縮圖的IFD)的Entry數目
							fp0 = pBuf[offset2ndIFD + 1] & 0xFF;
							fp1 = pBuf[offset2ndIFD + 0] & 0xFF;
							int cntIFDTemp = 0;
							int firstIFDCnt = ((fp1 << 8) | fp0);
							int firstIFDLen = firstIFDCnt * 12 + 2;
							if (firstIFDLen + offset2ndIFD > imageBufIdx) {
								return null;
							}
							// 開始讀取第一個IFD Block Entry了
							for (int i = offset2ndIFD + 2; i < imageBufIdx; i += 12) {
								if (((pBuf[i + 1] & 0xFF) == 0x01) && ((pBuf[i + 0] & 0xFF) == 0x02)) {
									fp0 = pBuf[i + 11] & 0xFF;
									fp1 = pBuf[i + 10] & 0xFF;
									fp2 = pBuf[i + 9] & 0xFF;
									fp3 = pBuf[i + 8] & 0xFF;
									thumbnailStart = tiffOffset + (fp0 | (fp1 << 8) | (fp2 << 16) | (fp3 << 24));
								} else if (((pBuf[i + 1] & 0xFF) == 0x02) && ((pBuf[i + 0] & 0xFF) == 0x02)) {
									fp0 = pBuf[i + 11] & 0xFF;
									fp1 = pBuf[i + 10] & 0xFF;
									fp2 = pBuf[i + 9] & 0xFF;
									fp3 = pBuf[i + 8] & 0xFF;
									thumbnailLength = (fp0 | (fp1 << 8) | (fp2 << 16) | (fp3 << 24));
									break;
								}
								cntIFDTemp++;
								if ((firstIFDCnt == cntIFDTemp)) {
									break;
								}

							}
						}
					}
				}
			}

			// return buffer of a exif thumbnail
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			// Rejects a thumbnail that ends past the block that was read.
			if ((thumbnailStart + thumbnailLength) > pBuf.length) {
				bitmap = null;
			} else {
				b.write(pBuf, thumbnailStart, thumbnailLength);
				bitmap = BitmapFactory.decodeByteArray(b.toByteArray(), 0, b.size());
			}
		}
		return bitmap;
	}

	/**
	 * Dumps the remaining bytes as hex to the trace log and restores the position so the buffer
	 * can still be read.
	 */
	public static void printData(ByteBuffer data) {
		byte[] rawData = new byte[data.remaining()];
		int position = data.position();
		data.get(rawData);
		data.position(position);
		DXTdebug.debug_trace("KTC: sprintData:" + bytesToHex(rawData));
	}

	final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();

	/**
	 * Each byte becomes two uppercase hex digits, high nibble first: 0x3C gives "3C", so the
	 * result is twice the array length.
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		int v;
		for (int j = 0; j < bytes.length; j++) {
			v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}
}
