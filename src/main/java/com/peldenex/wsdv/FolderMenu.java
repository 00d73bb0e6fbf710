/*
 * Offers two buttons: one opens SDBrowser for the Wi-Fi card, the other opens LocalStorageBrowser.
 * On create, if the card is connected but its file system is not ready, it requests the file
 * system and registers a DevRdyHandler. devReady stays false until that handler gets message 1.
 * While devReady is false the card button and the Back key do nothing. The static devReady,
 * devRdyHandler and busyHandler fields are shared with the static handler, which hides the
 * progress bar through busyHandler.
 */
package com.peldenex.wsdv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.peldenex.wifi.api.DXTdebug;

import de.waldheinz.fs.FsDirectory;

public class FolderMenu extends Activity implements WiFiSDConfiguration {
	
	/**
	 * Holds the most recently created instance.
	 */
	public static FolderMenu workingActivity;
	
	private static boolean devReady;
	private static Handler devRdyHandler;
	private static Handler busyHandler;
	
    private View.OnClickListener onClick = new View.OnClickListener() {

		public void onClick(View v) {		
			
			// The card button first needs a connected card, otherwise a dialog explains that none
			// was found.
			if ( v.getId() == R.id.wcvrFileButton ) {
				if ( !DxtWiFi.sdCard.isCardConnected() ) {				
					showNoDeviceFoundDialog();
					return;
				}
			}

			// Clicks from any other view id are ignored.
			if ( v.getId() != R.id.wcvrFileButton && v.getId() != R.id.localFileButton )
                return;

			// activities[i] pairs with btnIds[i]: index 0 is the card browser, index 1 the local
			// browser.
			Class<?>[] activities = {
				SDBrowser.class,
				LocalStorageBrowser.class
                };

			int[] btnIds = { R.id.wcvrFileButton,  R.id.localFileButton };

			for(int i=0;i<btnIds.length;i++){
				if(btnIds[i] == v.getId()){
					Intent intent = new Intent(FolderMenu.this, activities[i]);

					// Local browsing clears PhotoViewer.processingFile and passes type 1.
					if ( i == 1 ) {
						PhotoViewer.processingFile = null;
						intent.putExtra("type", 1);
					} else if ( i == 0 ) {

						// Card browsing also needs a ready file system and a root directory;
						// otherwise the click is dropped after a debug log.
						if ( !devReady ) {
							DXTdebug.debug_brian("Brian: !devReady");
							return;						
						}

						FsDirectory rootdir = DxtWiFi.sdCard.getRootDirectory();
						if ( rootdir == null ) {
							DXTdebug.debug_brian("Brian: rootDirectory == null");
							return;
						}
					}

					startActivity(intent);
					return;
				}
			}
		}

    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_folder_menu);
		
		workingActivity = this;
        MainMenu.runningActivity =  this;
        int[] btnIds = { 
			R.id.wcvrFileButton, R.id.localFileButton
        };
		ImageButton btn;
		for (int i = 0; i < btnIds.length; i++) {
			btn = (ImageButton) findViewById(btnIds[i]);
			btn.setOnClickListener(onClick);
		}


		// Closes at once without a card object, and the return keeps the steps below from using
		// it.
		if ( DxtWiFi.sdCard == null ) {
			finish();
			return;
		}

		devRdyHandler = new DevRdyHandler();
		// devReady stays true unless a connected card's file system is not yet ready.
		devReady = true;
		if ( DxtWiFi.sdCard.isCardConnected() ){
			if (!DxtWiFi.sdCard.isFileSystemReady()) {
				devReady = false;
				DxtWiFi.sdCard.getFileSystem();
				DxtWiFi.sdCard.addDevRdyHandler(devRdyHandler);
			} else {
				ProgressBar progBar = (ProgressBar) findViewById(R.id.progressBar2);
				progBar.setVisibility(View.INVISIBLE); 			
			}
		}

		// busyHandler is created only when no root directory exists yet; DevRdyHandler later
		// messages it to hide the progress bar.
		FsDirectory rootdir = DxtWiFi.sdCard.getRootDirectory();
		
		if ( rootdir == null ) {
			busyHandler = new Handler() {

				public void handleMessage(Message msg) {
					ProgressBar progBar = (ProgressBar) findViewById(R.id.progressBar2);
					progBar.setVisibility(View.INVISIBLE); 			
				}
			};		
		}

	}
	private void showNoDeviceFoundDialog(){
		String msg = getString(R.string.no_shared_disc);

		Dialog alertDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.shared_disc_connection_title)
				.setMessage(msg)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
				}
		}).create();

		alertDialog.show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// Back is consumed either way but finishes only when devReady, so the screen cannot be
		// left while the file system loads.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if ( devReady )
				finish();
			return handled;
		}
		return super.onKeyDown(keyCode, event);

	}

	 @Override
	 protected void onStop(){
	    super.onStop();
	    DXTdebug.debug_Enter("onStop!!");
	    // Finishes only when the whole application moves to the background.
	    if ( MainMenu.isApplicationBroughtToBackground() ) {
	    	DXTdebug.debug_Enter("Background!!");
	    	finish();
	    }
	 }

	 @Override
	 protected void onPause(){
	    super.onPause();
	    DXTdebug.debug_Enter("onPause!!");
	 }

	
	/**
	 * Message 1 marks the card ready. It unregisters and clears this handler, sets devReady, and
	 * asks busyHandler to hide the progress bar.
	 */
	static class DevRdyHandler extends Handler {
		public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
				DXTdebug.debug_brian("device ready start LiveView");
				DxtWiFi.sdCard.removeDevRdyHandler(devRdyHandler);
				devRdyHandler = null;
				devReady = true;
				busyHandler.sendEmptyMessage(0);
                break;
            }
		}
	}
}
