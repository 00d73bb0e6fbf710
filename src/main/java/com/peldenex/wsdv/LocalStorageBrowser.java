/*
 * Lists the photos, videos and subfolders of a folder on external storage and lets the user
 * browse, open or pick them. In browse mode the folder starts at the localPath preference under
 * external storage, and the photo and video buttons switch which list is shown. A menu item
 * relaunches this same activity in selection mode for the current folder, where checked entries
 * can be deleted or returned to the caller as paths. updateFileList fills the per-type lists from
 * disk, updateTitleAndButtons copies the active type into currentEntries, and updateView tells the
 * adapter to redraw, an order kept whenever the folder or page changes. Folder, page and several
 * lists are static, so a selection-mode instance shares them with the browser that launched it,
 * and photo stepping in the viewer comes back through changePhotoHandler.
 */
package com.peldenex.wsdv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;

import com.peldenex.wifi.api.DXTdebug;

import de.waldheinz.fs.FsDirectory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class LocalStorageBrowser extends Activity implements
		View.OnClickListener, WiFiSDConfiguration {

	/**
	 * Set in onCreate and used by updateFileList to build the inner FileComparator, so it must be
	 * assigned before the first list refresh.
	 */
	public static LocalStorageBrowser workingActivity = null;

	public FsDirectory sd_directory;
	/**
	 * Folder currently shown; static, so a selection-mode instance overwrites the value its
	 * launching browser reads, with the path it was given.
	 */
	private static File directory = null;
	private static final int PAGE_VIDEO = 0;
	private static final int PAGE_PHOTO = 1;
	/**
	 * Which list currentEntries mirrors. Only browse mode resets it to video in onCreate, so
	 * selection mode inherits the caller's page and lists the same kind of entries.
	 */
	private static int page = PAGE_VIDEO;

	private static Handler handler = null;
	private static Handler changePhotoHandler = null;
	private static List<File> photoEntries = new ArrayList<File>();
	private List<File> videoEntries = new ArrayList<File>();
	/**
	 * The list handed to the adapter; it is cleared and refilled in place, so row positions and
	 * adapter.checked indexes line up with it.
	 */
	private static List<File> currentEntries = new ArrayList<File>();

	private LocalFileListViewAdapter adapter;

	boolean isSelectable = false;
	/**
	 * Set when a video player is launched so onStop skips its background check; onResume clears
	 * it.
	 */
	private AtomicBoolean playVedio = new AtomicBoolean(false);
	static boolean isChangePhoto;
	/**
	 * Position in photoEntries of the photo the viewer is showing.
	 */
	private static int photoIndex;

	private static final int IMAGE_PICKER_SELECT = 200;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DXTdebug.debug_Enter("onCreate");
		setContentView(R.layout.activity_local_storage);

		Intent intent = getIntent();
		this.isSelectable = intent.getBooleanExtra("selectable", false);

		if (this.isSelectable) {

			// The selection layout replaces the one just set; it carries the delete and cancel
			// buttons instead of the photo and video buttons.
			setContentView(R.layout.activity_local_storage_delete);
		}else{
			page = PAGE_VIDEO;
		}
		
		workingActivity = this;
		MainMenu.runningActivity = this;

		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					// delete every checked entry, then close the selection screen
					for (int i = 0; i < adapter.checked.length; i++) {
						if (adapter.checked[i]){
							// Index i of adapter.checked matches position i in currentEntries.
							// File.delete returns false rather than throwing when removal fails,
							// for instance on a non-empty folder, and the loop goes on.
							currentEntries.get(i).delete();
						}
					}

					// Finishing returns to the browser, whose onResume rereads the folder so
					// deleted entries disappear.
					LocalStorageBrowser.this.finish();

					break;
				}

			}
		};


		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		String localPath = preferences.getString("localPath",
				"WSDV");
		
		if (!isSelectable) {

			// With localPath unset this gives the WSDV folder at the external storage root; mkdirs
			// creates it on first use and does nothing when it exists.
			String path = Environment.getExternalStorageDirectory().toString()
					+ "/" + localPath;
			directory = new File(path);

			directory.mkdirs();

			ImageButton img = (ImageButton) findViewById(R.id.button_photo);
			img.setOnClickListener(this);

			img = (ImageButton) findViewById(R.id.button_video);
			img.setOnClickListener(this);
			
		}else{
			
			// The selection screen lists the folder its caller names.
			directory = new File(intent.getStringExtra("directory"));
			Button btnDelete = (Button)findViewById(R.id.delete_button);  
			btnDelete.setOnClickListener(this);
		    Button btnCancel =(Button)findViewById(R.id.cancel_select);  
		    btnCancel.setOnClickListener(this);  
		}
		
		// Fills only the per-type lists; currentEntries is filled later by updateTitleAndButtons,
		// after which updatedLength sizes the adapter.
		updateFileList();

		ListView listView = (ListView) findViewById(R.id.local_fileListView);
		adapter = new LocalFileListViewAdapter(this, currentEntries, this.isSelectable);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position,
					long id) {
				// position indexes the page's own list, which currentEntries copies one-for-one,
				// so it names the tapped row.
				if (page == PAGE_PHOTO) {

					File entry = photoEntries.get(position);

					if (entry.isDirectory()) {
						directory = entry;
						updateFileList();
						updateView();
					} else if (entry.isFile()) {

						Intent intent = new Intent();
						intent.putExtra("type", 1);
						intent.putExtra("filename", entry.getPath());
						isChangePhoto = false;
						// Remembered so previous/next messages from the viewer step relative to
						// this photo; the guard is reset so a change still marked in progress
						// cannot block stepping.
						photoIndex = position;
						PhotoViewer.changePhotoHandler = changePhotoHandler;
						intent.setClass(LocalStorageBrowser.this,
								PhotoViewer.class);

						startActivity(intent);
					}

				} else if (page == PAGE_VIDEO) {

					File entry = videoEntries.get(position);
					if (entry.isDirectory()) {
						directory = entry;
						updateFileList();
						updateView();
					} else if (entry.isFile()) {

						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(entry), "video/*");
						startActivity(intent);
						playVedio.set(true);
					}

				}
			}
		});

		updateTitleAndButtons();
		adapter.updatedLength(currentEntries.size());

		// The name resolves to the nested handler class; each new instance replaces the static
		// handler an earlier one installed.
		changePhotoHandler = new changePhotoHandler();
	}

	@Override
	protected void onResume() {
		super.onResume();
		playVedio.set(false);
		MainMenu.runningActivity = this;

		// Rereads the folder each time the screen returns, so files added or removed meanwhile,
		// for example by the selection screen, show up.
		updateFileList();
		updateView();
	}

	@Override
	protected void onStop() {
		super.onStop();
		DXTdebug.debug_Enter("onStop!!");
		
		// Only when no video player was launched does it check whether the whole app went to the
		// background, and that case only logs.
		if (playVedio.get()){
			//do nothing
			
		}else{
			if (MainMenu.isApplicationBroughtToBackground()){
				
				DXTdebug.debug_Enter("Background!!");
				
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(isSelectable ? R.menu.local_storage_copy : R.menu.local_storage_delete, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean ret = false;
		Intent intent;
		switch (item.getItemId()) {

		case R.id.action_select_all:
			// Sets every adapter flag, then ticks the checkboxes of rows already on screen, since
			// those views were bound before the flags changed; rows whose box is not visible are
			// left alone.
			this.adapter.checkAll();
			ListView listView = (ListView) findViewById(R.id.local_fileListView);  
			 for (int i=0;i<listView.getChildCount();i++) { 
				 View myView = listView.getChildAt(i); 
				 CheckBox checkBox = (CheckBox)(myView.findViewById(R.id.file_selected));
	              if (checkBox.getVisibility()  == View.VISIBLE ){  
	            	  checkBox.setChecked(true);  
	              } 
			 }
			// ret stays false here, so the superclass also receives this item.
			break;
		case R.id.action_delete:
			intent = new Intent(this, LocalStorageBrowser.class);
			intent.putExtra("selectable", true);
			// The selection screen opens on the folder being browsed; its deletions show up
			// through this screen's onResume.
			intent.putExtra("directory", this.directory.getAbsolutePath());
			startActivityForResult(intent, IMAGE_PICKER_SELECT);
			ret = true;
			break;
		case R.id.action_copy:
			ArrayList<String> paths = new ArrayList<String>();
			for (int i = 0; i < adapter.checked.length; i++) {
				if (adapter.checked[i])
					paths.add(currentEntries.get(i).getAbsolutePath());
			}
			// Checked paths go back as a String array under all_path; with nothing checked the
			// array is empty.
			setResult(RESULT_OK, new Intent().putExtra("all_path", paths.toArray(new String[0])));
			finish();
			ret = true;
			break;
		case R.id.action_menu:
			directory = null;
			finish();
			ret = true;
			break;

		case R.id.action_about: {

			AboutDialog d = new AboutDialog(this);
			d.show();

			ret = true;
		}
			break;

		}

		if (ret)
			return ret;

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
		switch (keycode) {
		case KeyEvent.KEYCODE_BACK:

			// Selection mode never navigates; back closes it without setting a result.
			if (this.isSelectable) {

				finish();
			} else {

				if (directory == null) {

					finish();
				} else if  (directory.getName().equalsIgnoreCase("WSDV")
						|| directory.equals(new File(Environment.getExternalStorageDirectory(), PreferenceManager
								.getDefaultSharedPreferences(this).getString("localPath", "WSDV")))){
					// Back stops at the root: any folder named WSDV in any letter case, or the
					// folder built from localPath the same way onCreate builds it.
					finish();
				} else {

					// Otherwise climb one level, e.g. from WSDV/trip to WSDV, and redraw; the next
					// back press there finishes.
					directory = directory.getParentFile();

					// getParentFile gives null above the filesystem root, so back then closes the
					// screen.
					if (directory == null) {
						finish();
					} else {
						updateFileList();

						updateView();
					}

				}
			}

			return true;
		}

		return super.onKeyDown(keycode, e);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only logs; the refreshed listing comes from onResume rather than from the result.
		DXTdebug.debug_trace("KTC: onActivityResult:requestCode="+requestCode+",resultCode="+resultCode);
	}

	private void updateFileList() {
		videoEntries.clear();
		photoEntries.clear();
		// listFiles returns null when the folder is missing or unreadable; both lists then stay
		// empty.
		File[] files = directory.listFiles();
		if (files != null) {

			for (File file : files) {
				// Subfolders are added first and to both lists, so they can be opened from either
				// page; names starting with a dot are skipped.
				if (file.isDirectory()) {
					if (file.getName().startsWith(".")) {
					} else {

						videoEntries.add(file);
						photoEntries.add(file);
					}
				}

			}

			for (File file : files) {

				if (file.isFile()) {
					if (file.getName().startsWith(".")) {
					} else {

						// A file goes into each list whose type check accepts its name.
						if (DxtWiFi.isSupportedImageType(file.getName())) {
							photoEntries.add(file);
						}

						if (DxtWiFi.isSupportedVideoType(file.getName())
								) {
							videoEntries.add(file);
						}

					}
				}

			}

			// Only the video list is sorted, newest first with folders mixed in by date; the photo
			// list keeps folders first, then files in listFiles order, which is the order
			// changePhoto steps through.
			Comparator<File> comp = workingActivity.new FileComparator();
			Collections.sort(videoEntries, comp);
		}
	}

	private void updateView() {
		updateTitleAndButtons();
		ListView listView = (ListView) findViewById(R.id.local_fileListView);
		LocalFileListViewAdapter adapter = (LocalFileListViewAdapter) listView
				.getAdapter();
		adapter.notifyDataSetChanged();
		adapter.updatedLength(currentEntries.size());
	}

	private void updateTitleAndButtons() {

		String strTitle = getString(R.string.title_activity_local_storage);

		if (directory != null) {
			strTitle += " " + directory.getPath();
		}

		// Rebuilt from the per-type list on every call, so it never keeps rows from a previous
		// folder or page.
		currentEntries.clear();
		switch (page) {

		case PAGE_VIDEO:
			currentEntries.addAll(videoEntries);

			strTitle += " [" + getString(R.string.browse_video) + "]";
			// The empty tag checks the raw folder listing, so a folder holding only hidden or
			// unsupported files is not tagged empty even though its list shows no rows.
			if (directory.listFiles() == null
					|| directory.listFiles().length == 0) {
				strTitle += " [" + getString(R.string.browse_empty) + "]";
			}
			;
			break;
		case PAGE_PHOTO:
			currentEntries.addAll(photoEntries);

			strTitle += " [" + getString(R.string.browse_photo) + "]";
			if (directory.listFiles() == null
					|| directory.listFiles().length == 0) {
				strTitle += " [" + getString(R.string.browse_empty) + "]";
			}
			;
			break;

		}

		setTitle(strTitle);
	}


	public void dismissMe() {
		finish();
	}


	public void onClick(final View v) {
		
		if (this.isSelectable){
			switch (v.getId()) {
			case R.id.delete_button:{
					
					int numFiles = 0;

					for (int i = 0; i < adapter.checked.length; i++) {
						if (adapter.checked[i])
						numFiles ++;
					}

					if (numFiles > 0){
						// arg1 carries the count, though the handler does not read it. With
						// nothing checked no message is sent and the screen stays open.
						Message msg = handler.obtainMessage(0, numFiles, 0, null);
						handler.sendMessage(msg);
					}

				}
				break;
				
			case R.id.cancel_select:
				// Clears the adapter flags and unticks the rows on screen; unlike select-all it
				// does not test checkbox visibility.
				for (int i = 0; i < adapter.checked.length; i++) {
					adapter.checked[i] = false;
				}
				ListView listView = (ListView) findViewById(R.id.local_fileListView);  
				 for (int i=0;i<listView.getChildCount();i++) { 
					 View myView = listView.getChildAt(i); 
					 CheckBox checkBox = (CheckBox)(myView.findViewById(R.id.file_selected));
			              
		            	  checkBox.setChecked(false);  
				 }
				break;
			default:
				break;			
			}
		} else {
			ImageButton img = (ImageButton) findViewById(R.id.button_video);

			// The tapped button gets image 1 and the other image 2, e.g. tapping photo shows
			// browse_photo1 and browse_video2.
			if (v == img) {
				img.setImageResource(R.drawable.browse_video1);
				img = (ImageButton) findViewById(R.id.button_photo);
				img.setImageResource(R.drawable.browse_photo2);
			} else {
				img.setImageResource(R.drawable.browse_video2);
				img = (ImageButton) findViewById(R.id.button_photo);
				img.setImageResource(R.drawable.browse_photo1);
			}

			// Rebuilds the title itself and, unlike updateTitleAndButtons, adds no empty tag; the
			// current lists are reused without rereading the folder.
			currentEntries.clear();
			String strTitle = getString(R.string.title_activity_local_storage);

			if (directory != null) {
				strTitle += " " + directory.getPath();
			}

			switch (v.getId()) {

			case R.id.button_video:
				currentEntries.addAll(videoEntries);
				strTitle += " [" + getString(R.string.browse_video) + "]";
				page = PAGE_VIDEO;
				break;
			case R.id.button_photo:
				currentEntries.addAll(photoEntries);
				strTitle += " [" + getString(R.string.browse_photo) + "]";
				page = PAGE_PHOTO;
				break;
			}
			setTitle(strTitle);

			ListView listView = (ListView) findViewById(R.id.local_fileListView);
			LocalFileListViewAdapter adapter = (LocalFileListViewAdapter) listView
					.getAdapter();
			adapter.notifyDataSetChanged();
			adapter.updatedLength(currentEntries.size());
		}

	}

	private void showNoDeviceFoundDialog(){
		int title = R.string.shared_disc_connection_title;
		int msgID = R.string.no_shared_disc;
		String msg = getString(msgID);
		// One-button notice; the confirm handler does nothing beyond the dialog closing.
		Dialog dialog = new AlertDialog.Builder(this).setTitle(title)
				.setMessage(msg)
				.setPositiveButton(R.string.confirm, 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).create();
		dialog.show();
	}
	
	private void showBusyDialog(){
		int title = R.string.shared_disc_connection_title;
		int msgID = R.string.write_busy;
		String msg = getString(msgID);
		Dialog dialog = new AlertDialog.Builder(this).setTitle(title)
				.setMessage(msg)
				.setPositiveButton(R.string.confirm, 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).create();
		dialog.show();
	}
 
	// orders files newest first
	class FileComparator implements Comparator<File> {


		/**
		 * Explicit comparisons avoid the overflow that casting a difference of two long timestamps
		 * to int could cause; a file modified at 2000 ms sorts before one at 1000 ms because this
		 * returns -1. Equal times keep their relative order, since Collections.sort is stable.
		 */
		public int compare(File object1, File object2) {
			long o1Modified = object1.lastModified();
			long o2Modified = object2.lastModified();
			if (o1Modified > o2Modified) return -1;
		    if (o1Modified < o2Modified) return 1;
		    return 0;
		}
	}
	
	/**
	 * Static nested class, so it holds no activity reference and works only through the static
	 * photo fields.
	 */
	static class changePhotoHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 1: // previous
				changePhoto(photoIndex - 1);
				break;
			case 2: // next
				changePhoto(photoIndex + 1);
				break;

			case 3: // photo change finished
				// Besides opening a photo from the list, this is the only reset of the guard.
				isChangePhoto = false;
				break;

			}
		}

	}

	private static void changePhoto(int location) {
		// Steps past either end, and onto a folder, are ignored. While a change is in progress,
		// further steps are dropped until message 3 arrives.
		if (location >= 0 && location < photoEntries.size()
				&& !isChangePhoto) {
			// Folders precede files in photoEntries, so with subfolders at 0 and 1 and the first
			// photo at 2, previous asks for 1 and nothing changes; photoIndex stays 2.
			File entry = photoEntries.get(location);
			if (entry.isFile()) {
				// The guard is set before the viewer is asked to load, so a step arriving
				// meanwhile is dropped.
				isChangePhoto = true;
				photoIndex = location;
				PhotoViewer.ChangePhoto(entry
						.getPath());
			}
		}

	}
}
