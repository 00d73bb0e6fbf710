/*
 * Lists the entries of SDBrowser.currentEntries with checkboxes, lets the user tick files, and
 * passes the ticked entries to a LoadingDialog for download. The activity stores itself in a
 * static field. That lets the nested ThumbnailHandler, which is registered with the shared sdCard
 * in onCreate and removed in onDestroy, reach the list and adapter when a thumbnail message
 * arrives. Selection lives in the adapter's checked array, indexed in step with
 * SDBrowser.currentEntries. Select-all and clear also set the checkboxes of rows on screen
 * directly, since no adapter refresh is requested.
 */
package com.peldenex.wsdv;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.ReadRAW;

import de.waldheinz.fs.FsDirectoryEntry;

import java.util.ArrayList;
import java.util.HashMap;

public class Downloader extends Activity implements View.OnClickListener{
	/**
	 * Emptied and refilled on each download press; LoadingDialog receives this same list object.
	 */
	private ArrayList<FsDirectoryEntry> selected = new ArrayList<FsDirectoryEntry>();
	private FileListViewAdapter adapter;
	 /**
	  * Holds the most recently created instance, which is where ThumbnailHandler sends every
	  * thumbnail.
	  */
	 public static Downloader downloader;
	
	private Handler thumbnailHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_downloader);
	     downloader = this;
	     MainMenu.runningActivity = this;
	     // The "page" extra picks the adapter's thumbnail mode and is 0 when absent; in the
	     // adapter only 1 and 3 load pictures.
	     int page = getIntent().getIntExtra("page", 0);
    
	    ImageButton download = (ImageButton) findViewById(R.id.button_download);	    
	    download.setOnClickListener(this);
	    ImageButton button_back = (ImageButton) findViewById(R.id.button_back);	    
	    button_back.setOnClickListener(this);
		ListView list = (ListView) findViewById(R.id.fileListView1);
		// The adapter works on SDBrowser.currentEntries itself, so a row position equals the index
		// used in onClick.
		adapter = new FileListViewAdapter(this, SDBrowser.currentEntries , true);
		adapter.updatePage(page);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {		  
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
			}
		});
		thumbnailHandler = new ThumbnailHandler();
		// Registering with the shared sdCard is how thumbnail results reach this list; onDestroy
		// unregisters it.
		DxtWiFi.sdCard.addDirectoryHandler(thumbnailHandler);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.downloader, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {	
		boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_menu:
				finish();
                break;
            case R.id.action_select_all:
                // checkAll marks only file entries in the model, and the loop below ticks only
                // visible checkboxes, which directory rows hide.
                adapter.checkAll();
                ListView list = (ListView) findViewById(R.id.fileListView1);
                for(int i=0; i<list.getChildCount(); i++){
                	View rows = list.getChildAt(i);
                	CheckBox checker = (CheckBox) rows.findViewById(R.id.file_selected);
                	if (checker.getVisibility() == View.VISIBLE){            		
                		checker.setChecked(true);
                	}
                }
                break;
            case R.id.action_about:

    			AboutDialog about = new AboutDialog(Downloader.this);							
    			about.show();
                break;


            default:
                handled = super.onOptionsItemSelected(item);
        }

		return handled;

	}
	 @Override
	 public void onConfigurationChanged(Configuration newConfig) {
	     super.onConfigurationChanged(newConfig);
	 }

	 @Override
	 protected void onStop(){
	    super.onStop();
	    DXTdebug.debug_Enter("onStop!!");
	    // Finishes only when the whole application goes to the background, not when another of its
	    // activities takes over.
	    if ( MainMenu.isApplicationBroughtToBackground() ) {
	    	DXTdebug.debug_Enter("Background!!");
	    	finish();
	    }
	 }

	@Override
	public void onDestroy() {		
		// Guards against destruction before onCreate assigned the handler.
		if ( thumbnailHandler != null ) 
			DxtWiFi.sdCard.removeDirectoryHandler(thumbnailHandler);
		super.onDestroy();
    }
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {		
		case R.id.button_download:					
			selected.clear();
			// Index i of checked matches index i of SDBrowser.currentEntries, e.g. checked =
			// {false, true, true} selects entries 1 and 2.
			for (int i=0; i<adapter.checked.length; i++) {
				if (adapter.checked[i]) {
					FsDirectoryEntry entry = SDBrowser.currentEntries.get(i);					
					selected.add(entry);				
				}
			}
			// With nothing ticked, only a toast prompt appears and no dialog opens.
			if(selected.size()>0){
				DXTdebug.debug_read("KTC: start download " + selected.size() + " files");
				LoadingDialog dialog = new LoadingDialog(this, selected);			
				dialog.show();
			}
			else{
	    		Toast.makeText(this, this.getString(R.string.prompt_select), Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.button_back:
			 selected.clear();
			// Clears the model flags and the on-screen checkboxes; rows built later read the
			// cleared flags in getView.
			for (int i=0; i<adapter.checked.length; i++) {					
					adapter.checked[i] = false;
			 }
            ListView list = (ListView) findViewById(R.id.fileListView1);
            for(int i=0; i<list.getChildCount(); i++){
            	View rows = list.getChildAt(i);
				CheckBox checker = (CheckBox) rows.findViewById(R.id.file_selected);
		        checker.setChecked(false);
            	
            }
			break;
		}
	}	
	/**
	 * Declared static so it holds no implicit activity reference and reaches the screen through
	 * the static downloader field. It expects msg.obj to be a HashMap with a "file" entry and an
	 * "image" entry.
	 */
	static class ThumbnailHandler extends Handler {
		public void handleMessage(Message msg) {
            switch (msg.what) {
            case DxtWiFi.DIRECTORY_MSG_THUMBNAIL: {
            	FsDirectoryEntry file = (FsDirectoryEntry) ((HashMap) msg.obj).get("file");
            	Bitmap image = (Bitmap) ((HashMap) msg.obj).get("image");            
            	
            	ListView list = (ListView) downloader.findViewById(R.id.fileListView1);
            	// getView tags each row's ImageView with its entry, so only rows currently built
            	// are found. A null result drops the thumbnail.
            	ImageView imageView = (ImageView) list.findViewWithTag(file);
            	if (imageView != null) {
					DXTdebug.debug_brian("Brian: file.getName:" + file.getName() );
						
					// RAW files get a fixed icon whatever image arrives.
					if ( ReadRAW.isSupportedRAWType(file.getName()) ) {
						imageView.setImageResource(R.drawable.browse_btn_raw);
					} else {
		            	if (image != null) {
		            		// The unscaled bitmap is cached in the adapter, and a copy scaled to
		            		// the thumb_width by thumb_height resources is displayed.
		            		downloader.adapter.putBitmap(file, image);
		            		int width = downloader.getResources().getInteger(R.integer.thumb_width);
		            		int height = downloader.getResources().getInteger(R.integer.thumb_height);
		            		imageView.setImageBitmap(Bitmap.createScaledBitmap(image, width, height, false));
		            	}
						else
							imageView.setImageResource(R.drawable.browse_btn4);         		
					}
            	}
                break;
            }
            }
		}
	}
}
