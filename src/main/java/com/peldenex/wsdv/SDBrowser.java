/*
 * Lists the photo and video entries of the current folder on the card reached through
 * DxtWiFi.sdCard, and opens viewers or players for them. onCreate shows a loading dialog,
 * registers two static handlers with the card, and calls setupFirstPageToDCIM, whose background
 * thread loads DCIM and posts it back through UpdateViewHandler. updateFileList sorts the current
 * folder's entries into static category lists, and updateView copies the list for the current page
 * into currentEntries, which the list view shows. Folder taps, video taps and card scans are
 * answered later by DirectoryHandler and MediaEventHandler messages, which reach the screen
 * through workingActivity. Navigation state is static, so it outlives an instance until Back or
 * the menu clears it.
 */
package com.peldenex.wsdv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.ReadRAW;
import com.varma.android.aws.webserver.ProgressiveStreamHandler;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.FsFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This activity shows the photo and video files in the current folder of the
 * SD card.
 */
public class SDBrowser extends Activity implements View.OnClickListener,WiFiSDConfiguration{
    
	/**
	 * Request code for the LocalStorageBrowser pick started from the copy menu item;
	 * onActivityResult ignores results with any other code.
	 */
	private static final int IMAGE_PICKER_SELECT =200;
	/**
	 * Set to the newest instance in onCreate; the static handlers, changePhoto and the comparator
	 * built in updateFileList all reach the screen through it.
	 */
	public static SDBrowser workingActivity;
	
    /**
     * The category lists are rebuilt together by updateFileList, and every non-hidden folder is
     * added to each of them, so folders show on every page.
     */
    private static List<FsDirectoryEntry> photoEntries = new ArrayList<FsDirectoryEntry>();
    private static List<FsDirectoryEntry> musicEntries = new ArrayList<FsDirectoryEntry>();
    private static List<FsDirectoryEntry> videoEntries = new ArrayList<FsDirectoryEntry>();
    private static List<FsDirectoryEntry> miscEntries = new ArrayList<FsDirectoryEntry>();
    /**
     * Cleared and refilled in place by updateView and onClick rather than reassigned, because the
     * adapter is built on this list object in onCreate.
     */
    public static List<FsDirectoryEntry> currentEntries = new ArrayList<FsDirectoryEntry>();
    
    /**
     * Parent folders: DirectoryHandler pushes the current folder before entering a child and Back
     * pops it; empty means Back leaves the screen.
     */
    private static Stack<FsDirectory> directoryStack = new Stack<FsDirectory>();
    /**
     * Also written from the DCIM loading thread in setupFirstPageToDCIM, and replaced by newer
     * scanned copies through compareDirectory checks.
     */
    private static FsDirectory currentDirectory;
    /**
     * Folder last requested with getDirectory; DirectoryHandler accepts a ready directory only if
     * its name matches this one.
     */
    private static FsDirectoryEntry directoryEntry;
    private final boolean EN_PREVIEW_AVI = true;

    private static Handler directoryHandler;
    private static Handler mediaHandler;

    // newest entries first
    class FsDirectoryEntryComparator implements Comparator<FsDirectoryEntry> {
        /**
         * Orders by last-modified time, newest first: with times 200 and 100 for the first and
         * second entries the result is -1, so the first sorts ahead. If either time cannot be
         * read, the pair counts as equal.
         */
        public int compare(FsDirectoryEntry directoryEntry1, FsDirectoryEntry directoryEntry2) {
            int result = 0;
            try {
                 long last1 = directoryEntry1.getLastModified();
                 long last2 = directoryEntry2.getLastModified();
                 if (last1 > last2) {
                     result = -1;
                 }
                 else if (last1 < last2) {
                     result = 1;
                 }
             } catch (IOException e) {
                 e.printStackTrace();
             }
             return result;
        }
    }
    /**
     * The condition is signalled by addFileResult and writeFileDataDone when the card reports a
     * created file or finished write.
     */
    private final Lock lock = new ReentrantLock();
    private final Condition addFileCondition = lock.newCondition();
 
    /**
     * Kept so DirectoryHandler can store thumbnails and video times in it as they arrive.
     */
    private FileListViewAdapter adapter;
    /**
     * Dismissed and cleared when the card reports DIRECTORY_MSG_DIRECTORY_ADDED.
     */
    private AlertDialog addDialog;
    protected int musicIndex;
    /**
     * Page values passed to adapter.updatePage; they also pick photoEntries or videoEntries in the
     * item click and in updateView.
     */
    public static final int PAGE_EMPTY = 0;
    public static final int PAGE_PHOTO = 1;
    public static final int PAGE_VIDEO = 3;

    /**
     * Static, so the page survives a new instance; leaving through Back or the menu resets it to
     * the video page.
     */
    private static int page = PAGE_VIDEO;
    /**
     * Set when the AVI preview path is taken for a tapped video and cleared in onResume.
     */
    private boolean isVideoPlaying =false;
    /**
     * While true, photo taps, the menu and select items, and Back at the top folder only reshow
     * the loading dialog; FILE_MSG_FILE_SCAN or FILE_MSG_FILE_SCAN_DONE set it false.
     */
    private static boolean isDirectoryLoading = true;
    /**
     * A scanned copy of a folder that was not on screen when the scan arrived; onClick, Back and
     * DirectoryHandler swap it in once compareDirectory matches it against the folder shown.
     */
    private boolean chkNewFileFolder =false;
    private FsDirectory newFileDirectory;
    private AboutDialog directoryLoadingDialog;

    /*
     * Names of the folders entered, used to build the title
     */
    private static Stack<String> pathStack = new Stack<String>();

    /**
     * Order matters: workingActivity and updateViewHandler must exist before setupFirstPageToDCIM,
     * since updateFileList builds its comparator from workingActivity and the DCIM thread posts to
     * updateViewHandler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse);
        
        //setup and display the waiting directory loading dialog
        isDirectoryLoading = true;
        // The dialog stays up until a scan message from the card dismisses it; later taps during
        // loading show it again.
        directoryLoadingDialog = new AboutDialog(this);
        directoryLoadingDialog.show();
        directoryLoadingDialog.changeText("");
        directoryLoadingDialog.changeTitle(getString(R.string.browse_loading));
        
        // MainMenu.runningActivity is also set again in onResume.
        workingActivity = this;
        MainMenu.runningActivity = this;
        
        ImageButton btnVideo = (ImageButton) findViewById(R.id.button_video);
        btnVideo.setOnClickListener(this);
        
        ImageButton btnPhoto = (ImageButton) findViewById(R.id.button_photo);
        btnPhoto.setOnClickListener(this);
               
        // Cleared by runUpdateView after the first DCIM result, which stops rootDirectoryReady
        // from starting another DCIM load.
        updateViewHandler= new UpdateViewHandler();
        
        // The handlers are registered before the DCIM scan starts, or its result may come while
        // none is registered. They are static and reach the screen through workingActivity, so
        // the newest instance receives all card events; their messages run once onCreate is done.
        directoryHandler = new DirectoryHandler();
        DxtWiFi.sdCard.addDirectoryHandler(directoryHandler);
        
        mediaHandler = new MediaEventHandler();
        DxtWiFi.sdCard.addFileHandler(mediaHandler);
        
        // May already show root or a folder kept from an earlier instance before the adapter
        // exists; the list is filled again by updateView below.
        setupFirstPageToDCIM();
        
        ListView lvFiles = (ListView) findViewById(R.id.fileListView);
        // Built on currentEntries, so updateView and onClick refill that list and then call
        // notifyDataSetChanged.
        adapter = new FileListViewAdapter(this, currentEntries, false);
        lvFiles.setAdapter(adapter);
        lvFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int index,
                    long id) {
                // The row index is used on photoEntries or videoEntries directly; this works
                // because currentEntries is a full copy of the page's list, in the same order.
                FsDirectoryEntry entry;
                if (page == PAGE_PHOTO)
                    entry = photoEntries.get(index);
                else 
                    entry = videoEntries.get(index);
                if (entry.isDirectory()) {
                    try {
                        // Comparing references skips a repeat tap on a folder whose request is
                        // pending; Back, select and the menu reset directoryEntry to null so it
                        // can be asked for again.
                        if (directoryEntry != entry) {
                            directoryEntry = entry;
                            // Asynchronous: the folder is entered only when DirectoryHandler
                            // receives DIRECTORY_MSG_READY for an entry with the same name.
                            DxtWiFi.sdCard.getDirectory(directoryEntry);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (entry.isFile()) {
                    if (page == PAGE_PHOTO){
                    	
                        if(isDirectoryLoading){
                    		if(directoryLoadingDialog!=null){
                    			directoryLoadingDialog.show();
                    		}
                        	return;
                        }
                        	
                        Intent intent = new Intent();
                        intent.putExtra("type", 0);
                        intent.putExtra("filename", entry.getName());
                        // PhotoViewer reads the tapped entry and the handler from these static
                        // fields; photoIndex lets changePhotoHandler step to the previous or next
                        // entry in photoEntries.
                        PhotoViewer.processingFile = entry;
                        PhotoViewer.changePhotoHandler = changePhotoHandler;
                        photoIndex =index;
                        isChangePhoto =false;
                     
                    	try {
							// The index extra points at the file just appended to DxtWiFi.images;
							// if getFile throws, the viewer starts without an index extra.
							DxtWiFi.images.add(entry.getFile());
							 intent.putExtra("index", DxtWiFi.images.size()-1);
                       
						} catch (IOException e) {
							e.printStackTrace();
						}
                    	
                    	
                        intent.setClass(SDBrowser.this, PhotoViewer.class);
                        startActivity(intent);
                    } else if (page == PAGE_VIDEO) {
                    	// Playback starts later, when MediaEventHandler gets message 4.
                    	if (DxtWiFi.isSupportAVIFile(entry.getName()) && EN_PREVIEW_AVI){                        		
                    		// The card's answer comes back as FILE_MSG_VIDEO_STREAMING_CAPABILITY,
                    		// which chooses the MJPEG player, the streaming player or the download
                    		// path.
                    		DxtWiFi.sdCard.checkAviStreamability(entry);        
                    		isVideoPlaying = true;
                        	} else
                        		DxtWiFi.sdCard.checkVideoStreamability(entry);
                    }
                }
            }
        });
    
        // The listener only forwards to the base class, so call-state changes have no effect on
        // this screen.
        PhoneStateListener phoneStateListener = new PhoneStateListener() {
            public void onCallStateChanged(int state, String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);
            }
        };
        // register phone listener
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        manager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        
       // True when root or a folder kept from an earlier instance is already set, so the list and
       // title are shown at once without the progress indicator.
       if(currentDirectory!=null){
    	   updateView();
    	   ProgressBar pro=(ProgressBar)findViewById(R.id.progressBar1);
    	   pro.setVisibility(View.INVISIBLE);
    	   
    	   TextView text=(TextView)findViewById(R.id.textProgressIndicator);
    	   text.setVisibility(View.INVISIBLE);
       }
       // Created last, and handed to PhotoViewer only when a photo is tapped, so it exists by
       // then.
       changePhotoHandler = new changePhotoHandler();
    }
    
    @Override
    protected void onResume()
    {
        // Makes this screen the running activity again after a viewer or player it started
        // returns.
        super.onResume();
        DXTdebug.debug_Enter("onResume");
        
        MainMenu.runningActivity = this;
        
        if (isVideoPlaying) {
			isVideoPlaying = false;
		}   
    }
    
    @Override
    protected void onStop()
    {
      super.onStop();
      DXTdebug.debug_Enter("onStop!!");
      // Only logs; no state changes when the app goes to the background.
      if(MainMenu.isApplicationBroughtToBackground()){
      	DXTdebug.debug_Enter("Background!!");
      }
    }

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.browse, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
     
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        Intent intent;
        switch (item.getItemId()) {
	        // Leaves the browser, but not while the card is still loading; it tears down as Back
	        // does at the top folder, without removeAviJpg.
	        case R.id.action_menu:
	        	if(isDirectoryLoading){	
	        		if(directoryLoadingDialog!=null){
	        			directoryLoadingDialog.show();
	        		}
                	return true;
                }
	        	// The navigation fields are static and would otherwise reopen the old folder in
	        	// the next instance, since onCreate shows any currentDirectory it finds.
	        	pathStack.clear();
                directoryStack.clear();
                directoryEntry = null;
                currentDirectory = null;
                
                // Unregistering stops card events reaching this instance after finish;
                // directoryHandler is nulled, mediaHandler keeps its reference.
                DxtWiFi.sdCard.removeFileHandler(SDBrowser.mediaHandler);
                DxtWiFi.sdCard.removeDirectoryHandler(SDBrowser.directoryHandler);
                SDBrowser.directoryHandler = null;
            
	            page = PAGE_VIDEO;
		        	
		    	ListView lvFiles = (ListView)findViewById(R.id.fileListView);
	            FileListViewAdapter adapter = (FileListViewAdapter) lvFiles.getAdapter();
	        	adapter.setStop();
		        
	            finish();
	            
	            result = true;
	            break;
	        // Opens Downloader for the current page; blocked while loading like the menu item.
	        case R.id.action_select:
	        	if(isDirectoryLoading){	
	        		if(directoryLoadingDialog!=null){
	        			directoryLoadingDialog.show();
	        		}
                	return true;
                }
	            // Cleared so that tapping the same folder after returning sends a new request.
	            directoryEntry = null;
	            
	            intent = new Intent();
	            intent.putExtra("page", page);
	            intent.setClass(this, Downloader.class);
	            startActivity(intent);
	            
	            result = true;
	            break;
	        case R.id.action_copy:
	            intent = new Intent(this, LocalStorageBrowser.class);
	            intent.putExtra("selectable", true);
	            // The start folder is the localPath preference under external storage, default
	            // "WSDV"; the selected paths come back in onActivityResult.
	            intent.putExtra("directory", Environment.getExternalStorageDirectory() + "/"
	                    + PreferenceManager.getDefaultSharedPreferences(this).getString("localPath", "WSDV"));
	            startActivityForResult(intent, IMAGE_PICKER_SELECT);
	            result = true;
	            break;
	        case R.id.action_about:
	            AboutDialog About = new AboutDialog(this);
	            About.show();
	            
	            result = true;
	            break;
	        default:
	            result = super.onOptionsItemSelected(item);
	            break;
        }
        return result;
    }
    
    /**
     * handle the screen rotation. Do nothing in this function.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    // switch between the video and photo pages
    @Override
    public void onClick(View v) {
    	DXTdebug.debug_JpegSize("onClick!!");
        ImageButton iv;
        iv = (ImageButton) findViewById(R.id.button_video);
        if(v == iv)
        	iv.setImageResource(R.drawable.browse_video1);
        else{
        	iv.setImageResource(R.drawable.browse_video2);
            
        }
        
        iv = (ImageButton) findViewById(R.id.button_photo);
        if(v == iv)
            iv.setImageResource(R.drawable.browse_photo1);
        else
        	iv.setImageResource(R.drawable.browse_photo2);
        
        // Cleared first, so a view other than the two buttons leaves the list empty until the next
        // refill.
        currentEntries.clear();
        String strTitle = getString(R.string.browse_caption);
        
    	
        if(currentDirectory!=null){
        	// A pending scanned folder matching the shown one replaces it here, and the lists are
        	// rebuilt before the page is filled.
        	if(chkNewFileFolder){
        		if(DxtWiFi.sdCard.compareDirectory(newFileDirectory, currentDirectory)){
        			currentDirectory = newFileDirectory;
        			chkNewFileFolder = false;
        			updateFileList();
        		}
        	}
        	
        	if(pathStack.size()==0){
        		strTitle += " /";
        	}
        	else{
		        for(String path : pathStack){
		        	strTitle += " /" + path;
		        }
        	}
        }
        
        switch (v.getId()) {
            case R.id.button_video:
                currentEntries.addAll(videoEntries);
                strTitle += " ["+ getString(R.string.browse_video) +"]";
                page = PAGE_VIDEO;
                break;
            case R.id.button_photo:
            	currentEntries.addAll(photoEntries);
                strTitle += " ["+ getString(R.string.browse_photo) +"]";
                page = PAGE_PHOTO;
                break;
            default:
                break;
        }
        setTitle(strTitle);
        
        ListView lvFiles = (ListView)findViewById(R.id.fileListView);
        FileListViewAdapter adapter = (FileListViewAdapter) lvFiles.getAdapter();
        // The adapter is told the page before notifyDataSetChanged so rows are drawn for that
        // page.
        adapter.updatePage(page);
        adapter.notifyDataSetChanged();    
    }
    
    /**
     * Called on DIRECTORY_MSG_ROOT_READY; in writable mode it first resets receiveNewData and
     * looks up the shared folder, named by a string resource, in the root; the entry returned is
     * not kept.
     */
    void rootDirectoryReady(FsDirectory root) {
		
    	if (MainMenu.IS_WRITABLE_MODE) {
        try {
			String upFolder=getString(R.string.shared_folder);
			DxtWiFi.sdCard.receiveNewData =false;
			root.getEntry(upFolder);
		} catch (IOException e) {
			e.printStackTrace();
		}
    	}
        
		// The first page is set up once a screen: runUpdateView clears the handler after the DCIM
		// load, and a DCIM load without it could not show its result.
		if (updateViewHandler != null)
			setupFirstPageToDCIM();
    }
    
    /**
     * Runs on the UI thread with the DCIM entry the loading thread posted; its name starts the
     * title path, though no parent folder goes on directoryStack, so Back there leaves the screen.
     */
    private void runUpdateView(FsDirectoryEntry directoryEntry){
        pathStack.push(directoryEntry.getName());
        ProgressBar pro=(ProgressBar)findViewById(R.id.progressBar1);
 	   pro.setVisibility(View.INVISIBLE);
 	   
 	   TextView text=(TextView)findViewById(R.id.textProgressIndicator);
 	   text.setVisibility(View.INVISIBLE);
    	updateFileList();
        updateView();
    	
        updateViewHandler = null;
    }
    
    private Handler updateViewHandler;
    
	/**
	 * Static, so it holds no instance reference; the message lands on whichever instance
	 * workingActivity names when it runs.
	 */
	static class UpdateViewHandler extends Handler {
   		@Override
   		public void handleMessage(Message msg) {
   			FsDirectoryEntry directoryEntry = (FsDirectoryEntry)msg.obj;
    		workingActivity.runUpdateView(directoryEntry);
   		}
    }
    
    /**
     * Scans root entries in iteration order; the name test ignores case, so "dcim" or "Dcim" also
     * start the load.
     */
    void setupFirstPageToDCIM(){

        FsDirectory root = DxtWiFi.sdCard.getRootDirectory();
        
        if(root!=null){
            // Only DCIM is loaded, off the UI thread, and the loop stops there. Any other
            // directory seen before it sets currentDirectory to root, so root is listed at once until
            // the DCIM load replaces it.
            for(final FsDirectoryEntry digitalCamera : root){
            	if(digitalCamera.isDirectory()){
            		
            		DXTdebug.debug_brian("Alex: directory Name:"+ digitalCamera.getName());
	            	if(digitalCamera.getName().equalsIgnoreCase("DCIM")){
	                		Thread thread = new Thread() {
	                			@Override
	                			public void run() {
	                				try {
	                					DXTdebug.debug_brian("Running");
	                					// Runs off the UI thread and writes the shared static
	                					// currentDirectory before getNewDirectory is asked of the
	                					// card.
	                					currentDirectory =digitalCamera.getDirectory();
	                					DxtWiFi.sdCard.getNewDirectory();
	    								// The message code 0 is not checked by UpdateViewHandler;
	    								// only the entry in obj is used.
	    								Message msg =updateViewHandler.obtainMessage(0,digitalCamera); 
	    								updateViewHandler.sendMessage(msg);
	                				} catch (IOException e) {
	                					e.printStackTrace();
	                				}
	                			}
	                		};
	                		thread.start(); 
	            		// Stops the loop so later root folders cannot reset currentDirectory to
	            		// root while DCIM is loading.
	            		break;
	            	}
	            	else{
	            		DXTdebug.debug_brian("Alex: directory == null");
	            		currentDirectory =root;
	            	}
            	}
            }
        }

        // This shows whatever currentDirectory holds now: root, or a folder kept in static state from an
        // earlier instance. It does not wait for the DCIM thread. If root is null or has no
        // directories, currentDirectory is left unchanged.
        if(currentDirectory!=null){
    	   ProgressBar pro=(ProgressBar)findViewById(R.id.progressBar1);
    	   pro.setVisibility(View.INVISIBLE);
    	   
    	   TextView text=(TextView)findViewById(R.id.textProgressIndicator);
    	   text.setVisibility(View.INVISIBLE);
    	   updateFileList();
       }
    }
    
    /**
     * Back in a subfolder returns to the parent; at the top folder it leaves the screen, unless
     * the card is still loading.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
    	boolean result;
    	
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (directoryStack.isEmpty()) {
                DXTdebug.debug_trace("isEmpty");
                if(isDirectoryLoading){	
	        		if(directoryLoadingDialog!=null){
	        			directoryLoadingDialog.show();
	        		}
                	return true;
                }
                
                pathStack.clear();
                directoryStack.clear();
                directoryEntry = null;
                currentDirectory = null;
                
                // Same teardown as the menu item, plus removeAviJpg on the card before finishing.
                DxtWiFi.sdCard.removeFileHandler(SDBrowser.mediaHandler);
                DxtWiFi.sdCard.removeDirectoryHandler(SDBrowser.directoryHandler);
                SDBrowser.directoryHandler = null;
                
                page = PAGE_VIDEO;
                ListView lvFiles = (ListView)findViewById(R.id.fileListView);
                FileListViewAdapter adapter = (FileListViewAdapter) lvFiles.getAdapter();
                adapter.setStop();
                DxtWiFi.sdCard.removeAviJpg();
                finish();
            } else {
                // Returns to the parent saved when the child was entered, then swaps in a pending
                // scanned copy if it is that folder.
                currentDirectory = directoryStack.pop();
                if(chkNewFileFolder){
	        		if(DxtWiFi.sdCard.compareDirectory(newFileDirectory, currentDirectory)){
	        			currentDirectory = newFileDirectory;
	        			chkNewFileFolder = false;
	        		}
                }
                directoryEntry = null;
                // Pops the name pushed with the directory in DirectoryHandler, keeping the title
                // in step with the folder shown.
                pathStack.pop();
                updateFileList();
                updateView();
            }            
            result = true;
        } else {            
        	result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
    
   /**
    * This works on the static lists and reads currentDirectory, which must be non-null. It needs
    * workingActivity to build the inner comparator.
    */
   private static void updateFileList() {
	   
	   // Two passes over currentDirectory put folders ahead of files before sorting; names
	   // starting with "." are skipped, so ".thumbnails" is never listed.
	   DXTdebug.debug_trace("KTC: updateFileList");
       photoEntries.clear();
       musicEntries.clear();
       videoEntries.clear();
       miscEntries.clear();
       
       // Add directories first
       for (final FsDirectoryEntry directoryEntry : currentDirectory) {
           if (directoryEntry.isDirectory()) {
        	   String name = directoryEntry.getName();
        	   DXTdebug.debug_trace("===0===  "+name);
                	//skip . directory like .thumbnails
             	   if(name.startsWith(".")){                		
                		   continue;
                	   }

                photoEntries.add(directoryEntry);
                musicEntries.add(directoryEntry);
                 videoEntries.add(directoryEntry);
                 miscEntries.add(directoryEntry);
             }
        }

        for (final FsDirectoryEntry directoryEntry : currentDirectory) {
            if (directoryEntry.isFile()) {
            	DXTdebug.debug_trace("===1===  "+directoryEntry.getName());
            	
                      if(directoryEntry.getName().startsWith(".")){
                    	  continue;
                      }
                // A file goes only to the first category whose test passes, tried as image, music,
                // video, else misc.
                if (DxtWiFi.isSupportedImageType(directoryEntry.getName())) {
                    photoEntries.add(directoryEntry);
                    continue;
                }

                if (DxtWiFi.isSupportedMusicType(directoryEntry.getName())) {
                    musicEntries.add(directoryEntry);
                    continue;
                }

                if (DxtWiFi.isSupportedVideoType(directoryEntry.getName())) {
                    videoEntries.add(directoryEntry);
                    continue;
                }
                miscEntries.add(directoryEntry);
            }
        }
        // Qualified creation of an inner class needs an enclosing instance, so workingActivity
        // must be non-null here.
        Comparator<FsDirectoryEntry> comparator = workingActivity.new FsDirectoryEntryComparator();
        // Folders are sorted with the files by last-modified time, newest first; Collections.sort
        // is stable, so entries whose times are equal or unreadable keep the folders-first order
        // from the passes above. Music and misc keep insertion order.
        Collections.sort(videoEntries, comparator);
        Collections.sort(photoEntries, comparator);
    }
    
    /**
     * Returns false at the first file or non-hidden folder; a folder holding only ".thumbnails"
     * counts as empty.
     */
    private boolean isEmpty(FsDirectory currentDirectory) {
        boolean result = true;
        
        Iterator<FsDirectoryEntry> it = currentDirectory.iterator();
        while (it.hasNext()) {
            FsDirectoryEntry entry = it.next();
            if (entry.isDirectory()) {            
                    // skip the directory start with "."
                    if (entry.getName().startsWith(".")) {
                        continue;
                    }
            }
            result = false;
            break;
        }  
        return result;
    }

    // here we have already scanned all the file. Just pick right category to
    // show
    private void updateView() {
    	
    	// Shows the page's list from the lists updateFileList last built; it does not read the
    	// card itself.
    	DXTdebug.debug_trace("KTC: updateView");
        String strTitle = getString(R.string.browse_caption);
        
        if(currentDirectory!=null){
	        if(pathStack.size()==0){
	        	strTitle += " /";
	        }
	        else{
		        for(String path : pathStack){
		        	strTitle += " /" + path;
		        }
	        }
        }
        currentEntries.clear();
        switch (page) {
            case PAGE_PHOTO:
            	currentEntries.addAll(photoEntries);
                strTitle += " ["+ getString(R.string.browse_photo) +"]";            
                // Flags empty only when the folder has no entries at all, hidden ones included, so
                // a folder holding only hidden entries lists nothing without the empty mark.
                if (currentDirectory != null && currentDirectory.iterator().hasNext() == false){
                	strTitle += " [" + getString(R.string.browse_empty) + "]";
                	Toast.makeText(this, getString(R.string.empty_folder), Toast.LENGTH_LONG).show();
                }
                break;
            case PAGE_VIDEO:
            	currentEntries.addAll(videoEntries);
            	strTitle += " ["+ getString(R.string.browse_video) +"]";
            	if (currentDirectory != null && currentDirectory.iterator().hasNext() == false){       
            		strTitle += " [" + getString(R.string.browse_empty) + "]";
            		Toast.makeText(this, getString(R.string.empty_folder), Toast.LENGTH_LONG).show();
            	}
                break;
            default:
                break;
        }
        
        DXTdebug.debug_JpegSize("strTitle:"+strTitle);
        
        setTitle(strTitle);
        
        ListView lvFiles = (ListView) findViewById(R.id.fileListView);
        FileListViewAdapter adapter = (FileListViewAdapter) lvFiles.getAdapter();
        adapter.updatePage(page);
        adapter.notifyDataSetChanged();
    }
    
    /**
     * Cancels any file loading, leaves the file and mediaHandler in ProgressiveStreamHandler's
     * static fields, then asks any video viewer to open the URL on port 8080 of this device;
     * loading complete or error messages later set that class's complete flag.
     */
    void playVideo(FsDirectoryEntry video) {
        DxtWiFi.sdCard.cancelFileLoading(null);
        String videoName = video.getName();
        ProgressiveStreamHandler.processingFile = video;
        ProgressiveStreamHandler.processingHandler = mediaHandler;
        
        String videoClip = "http://localhost:8080/" + videoName;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(videoClip), "video/*");
        startActivity(intent);
    }

    
    /**
     * Only a successful result of the copy pick is handled; the chosen paths and currentDirectory
     * are passed to UploadingDialog to upload.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DXTdebug.debug_trace("KTC: onActivityResult:requestCode="+requestCode+",resultCode="+resultCode);
        if (requestCode != IMAGE_PICKER_SELECT) {
            return;
        }
        if (resultCode != RESULT_OK) 
            return; 

    	String[] all_path = data.getStringArrayExtra("all_path");
    	UploadingDialog dialog= new UploadingDialog(this, all_path, currentDirectory);
        dialog.show();
    }
    
    /**
     * Reached when the card reports a video cannot be streamed. Only when it is the same entry
     * VideoPlayer last handled is a local copy under the localPath folder tried: equal lengths
     * play it, a different length, e.g. 1000 local bytes against 2000 on the card, deletes the
     * copy. Otherwise a download is offered.
     */
    private void prepareVideoFileForPlay(FsDirectoryEntry video) {
        if (video == VideoPlayer.processingFile) {
            // already loaded
            boolean playing = false;
            String localPath = "";
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            localPath = preferences.getString("localPath","WSDV");
            localPath = Environment.getExternalStorageDirectory().toString() + "/"+ localPath ;
            File file = new File(localPath + "/" + video.getName());
            try {
                if (file.exists()) {
                    if (file.length() == video.getFile().getLength()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW); 
                        intent.setDataAndType(Uri.fromFile(file), "video/*");
                        startActivityForResult(intent, 0);
                        playing = true;              
                    }else {
                    	file.delete();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(playing)
            {
                return;
            }
        }
        // ask if want to download
        promptDownload(video);
    }

    /**
     * Download opens VideoPlayer with the entry in its static field; cancel closes the dialog
     * without action.
     */
    private void promptDownload(final FsDirectoryEntry video) {
        String msg = getString(R.string.prompt_download);
        AlertDialog dialog = new AlertDialog.Builder(SDBrowser.this)
                                .setTitle(R.string.title_activity_video_player)
                                .setMessage(msg)
                                .setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Intent intent = new Intent();
                                        intent.putExtra("type", 0);
                                        intent.putExtra("filename", video.getName());
                                        VideoPlayer.processingFile = video;
                                        intent.setClass(SDBrowser.this, VideoPlayer.class);
                                        startActivity(intent);
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                                .create();
        dialog.show();
    }
    
    private void showNewDatain(){
    }
    
    /**
     * Wakes one thread waiting on addFileCondition, taking the lock as Condition.signal requires.
     */
    private void addFileResult(FsDirectoryEntry fileCreated) {
    	DXTdebug.debug_trace("KTC: addFileResult, fileCreated="+fileCreated);
    	lock.lock();
        addFileCondition.signal();
        lock.unlock();
    }
    
    private void writeFileDataDone(FsFile fileWritten) {
    	DXTdebug.debug_trace("KTC: writeFileDataDone");
    	lock.lock();
        addFileCondition.signal();
        lock.unlock();
    }
    
    /**
     * Static, and acts on the screen through workingActivity; it handles folder results,
     * thumbnails, root readiness and upload events from the card.
     */
    static class DirectoryHandler extends Handler {
        @Override
    	public void handleMessage(Message msg) {
            switch (msg.what) {
        	case DxtWiFi.DIRECTORY_MSG_READY: {
        		try {
        			FsDirectoryEntry msgFile = (FsDirectoryEntry)msg.obj;
        			DXTdebug.debug_GetDir("msgFile:"+msgFile.getName()+", directoryEntry :"+ directoryEntry.getName());
        			DXTdebug.debug_GetDir("msgFile.isDirectory:"+msgFile.isDirectory()+", directoryEntry :"+ directoryEntry);
            		// Only a result whose name matches the requested folder is entered, so a late
            		// result for another folder is dropped.
            		if (msgFile.isDirectory() && directoryEntry !=null && directoryEntry.getName().equals(msgFile.getName())) {
                		// The parent and the name are pushed together so Back can pop both in
                		// step.
                		directoryStack.push(currentDirectory);
                		pathStack.push(directoryEntry.getName());
                		currentDirectory =msgFile.getDirectory();
                		
                		if(workingActivity.chkNewFileFolder){
                			if(DxtWiFi.sdCard.compareDirectory(workingActivity.newFileDirectory, currentDirectory)){
                				currentDirectory = workingActivity.newFileDirectory;
                				workingActivity.chkNewFileFolder = false;
                			}
                		}
                		updateFileList();
                        workingActivity.updateView();
            		} 
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
            	break;
            }      	
            	
            // Row views are found by tag: the image by the entry, the text by its name. If the row
            // is not on screen nothing is drawn or cached.
            case DxtWiFi.DIRECTORY_MSG_THUMBNAIL: {
            	@SuppressWarnings("unchecked")
				HashMap<String,Object> map =(HashMap<String,Object>)msg.obj;
            	FsDirectoryEntry file = (FsDirectoryEntry)map.get("file");
            	Bitmap image = (Bitmap)map.get("image");
                ListView lvFiles = (ListView) workingActivity.findViewById(R.id.fileListView);
                ImageView iv = (ImageView) lvFiles.findViewWithTag(file);
                TextView tv = (TextView) lvFiles.findViewWithTag(file.getName());
                if (iv == null){
                	break;
                }
                // RAW files get a fixed icon whatever image arrived.
                if (ReadRAW.isSupportedRAWType(file.getName())){
                	iv.setImageResource(R.drawable.browse_btn_raw);
                }
                else{
                	if(image !=null){
	                	workingActivity.adapter.putBitmap(file, image);
	                	if (page == PAGE_PHOTO) {                    
	                    	// Photos are scaled to the thumb_width and thumb_height resources
	                    	// without filtering.
	                    	int width = workingActivity.getResources().getInteger(R.integer.thumb_width);
	                    	int height = workingActivity.getResources().getInteger(R.integer.thumb_height);
	                    	iv.setImageBitmap(Bitmap.createScaledBitmap(image, width, height, false));                
	                    } else if (page == PAGE_VIDEO) {
	                        iv.setImageBitmap(image);
	                        int sec = file.getVideoTime();
	                        // Duration in seconds becomes mm:ss, e.g. 125 gives "02:05"; it is
	                        // cached in the adapter for rows drawn later.
	                        String strSec =String.format("%02d", sec/60) +":"+ String.format("%02d", sec%60);
	                        workingActivity.adapter.putVideoTime(file, strSec);
	                        if(tv !=null)
	                        	tv.setText(strSec);
	                    }
                	}
	                else{ //no frame in video or corrupted photo
		                iv.setImageResource(R.drawable.browse_btn4);
	                }
                }
                break;
            }
            case DxtWiFi.DIRECTORY_MSG_ROOT_READY: {
            	DXTdebug.debug_JpegSize("DIRECTORY_MSG_ROOT_READY");
            	FsDirectory root = (FsDirectory)msg.obj;
            	// Root readiness may start the DCIM load; the view is refreshed at once with
            	// whatever folder is current.
            	workingActivity.rootDirectoryReady(root);
            	workingActivity.updateView();
        		break;
            }
            case DxtWiFi.DIRECTORY_MSG_ADDFILE_RESULT:  {
            	FsDirectoryEntry fileCreated = (FsDirectoryEntry)msg.obj;
            	workingActivity.addFileResult(fileCreated);
                break;
            }
            case DxtWiFi.DIRECTORY_MSG_WRITE_FILE_DONE:  {
            	FsFile fileWritten = (FsFile)msg.obj;
            	workingActivity.writeFileDataDone(fileWritten);
                break;
            }
            // A new folder was made on the card, so the lists are rebuilt and the add dialog
            // closed.
            case DxtWiFi.DIRECTORY_MSG_DIRECTORY_ADDED: {
                updateFileList();
                workingActivity.updateView();
                if (workingActivity.addDialog != null) {
                	workingActivity.addDialog.dismiss();
                	workingActivity.addDialog = null;
                }
                break;
            }
            case DxtWiFi.DIRECTORY_MSG_FILE_UPLOADED:{
            	updateFileList();
                workingActivity.updateView();

                break;
            }
            default:
                break;
        }
    }
  }
    
    /**
     * Handles loading progress, streaming answers and scan results for the file side of the card,
     * through workingActivity.
     */
    static class MediaEventHandler extends Handler {
      @Override
    	public void handleMessage(Message msg) {
          switch (msg.what) {
          // Both completion and error set complete, so ProgressiveStreamHandler stops waiting
          // either way.
          case DxtWiFi.FILE_MSG_LOADING_COMPLETE:
               ProgressiveStreamHandler.complete = true;
            break;
          case DxtWiFi.FILE_MSG_DATA_UPDATED: {
        	  DXTdebug.debug_newdataIn("FILE_MSG_DATA_UPDATED");
             	DxtWiFi.sdCard.showNewFileToast();
              break;
          }
          case DxtWiFi.FILE_MSG_LOADING_ERROR:
      		DXTdebug.debug_trace("KTC: error,code="+msg.arg1);
               ProgressiveStreamHandler.complete = true;
              break; 
          case DxtWiFi.FILE_MSG_VIDEO_STREAMING_CAPABILITY:
        	  		FsDirectoryEntry video = (FsDirectoryEntry)msg.obj;
        	  		// arg1 0 means not streamable, giving the local copy or download path;
        	  		// otherwise AVI names go to the MJPEG player and the rest are streamed.
        	  		if(msg.arg1 == 0)
        	  		workingActivity.prepareVideoFileForPlay(video);
        	  		else if(DxtWiFi.isSupportAVIFile(video.getName()))
        	  		workingActivity.playMjpgVideo(video);
        	  		else
        	  		workingActivity.playVideo(video);
              break;
          case DxtWiFi.FILE_MSG_FILE_SCAN:{
        	DXTdebug.debug_newdataIn("FILE_MSG_FILE_SCAN");
           	FsDirectory dir = (FsDirectory)msg.obj;
            	
           	DXTdebug.debug_newdataIn("dir : "+dir);
        	DXTdebug.debug_newdataIn("directory : "+currentDirectory);
            	
           	if(dir !=null){
           		DxtWiFi.sdCard.showNewFileToast();
           		// A scanned copy of the folder on screen replaces it now; a copy of another folder
           		// waits in newFileDirectory until that folder is reached.
           		if(DxtWiFi.sdCard.compareDirectory(dir, currentDirectory)){
               		DXTdebug.debug_newdataIn("Update Now");
           			currentDirectory = dir;
           			workingActivity.chkNewFileFolder = false;
           			updateFileList();
           			workingActivity.updateView();
           		}
           		else{
               		DXTdebug.debug_newdataIn("Update Later");
           			workingActivity.newFileDirectory =dir;
           			workingActivity.chkNewFileFolder = true;
           		}
           	}
           	// a scan also ends the directory loading
        	  isDirectoryLoading	= false;
        	  DXTdebug.debug_brian("isDirectoryLoading false");
        	  if(workingActivity.directoryLoadingDialog!=null){
        		  if(workingActivity.directoryLoadingDialog.isShowing())
        			  workingActivity.directoryLoadingDialog.dismiss();
        	  }
           	break;
           }
          case DxtWiFi.FILE_MSG_LOADING_THUMB:
        	   String strMsg = workingActivity.getString(R.string.browse_loading);
        	   Toast.makeText(workingActivity, strMsg, Toast.LENGTH_SHORT).show();
        	   break;
          case DxtWiFi.FILE_MSG_FILE_SCAN_DONE:  // directory loading finished
        	  isDirectoryLoading	= false;
        	  DXTdebug.debug_brian("isDirectoryLoading false");
        	  if(workingActivity.directoryLoadingDialog!=null){
        		  if(workingActivity.directoryLoadingDialog.isShowing())
        			  workingActivity.directoryLoadingDialog.dismiss();
        	  }          	 
              break;        
          default:
              break;
           }
         }
      }
    
    /**
     * MjpegPlayer reads the file from its static field; the extras carry its name.
     */
    private void playMjpgVideo(FsDirectoryEntry video){
    			Intent intent = new Intent();
    			intent.putExtra("type", 0);
    			intent.putExtra("filename", video.getName());
    			MjpegPlayer.playFile = video;
    			intent.setClass(SDBrowser.this, MjpegPlayer.class);
    			startActivity(intent);
    }

    /**
     * Position in photoEntries of the photo on screen, set by a tap and moved by changePhoto.
     */
    private static int photoIndex;
    /**
     * True while PhotoViewer switches photos; further previous or next messages are ignored until
     * message 3 clears it.
     */
    static boolean isChangePhoto =false;
    private static Handler changePhotoHandler;

    /**
     * PhotoViewer sends 1 for the previous photo, 2 for the next and 3 when a change has finished.
     */
    static class changePhotoHandler extends Handler {
        @Override
    	public void handleMessage(Message msg) {
            switch (msg.what) {
            	case 1:       	
            		changePhoto(photoIndex-1);
                    break;
            	case 2:
            		changePhoto(photoIndex+1);
            		break;
            	case 3:
            		isChangePhoto =false;
                    break;
            	default:
        			break;
            }
            
        }
    }
    
    /**
     * Ignores an index outside photoEntries, e.g. -1 from the first entry, or any request while a
     * change is running. Folders share photoEntries, so landing on one does nothing and leaves
     * photoIndex unchanged.
     */
    private static void changePhoto(int nextPhotoIndex) {
    	
    	if(nextPhotoIndex >=0 && nextPhotoIndex < photoEntries.size()&&!isChangePhoto){
    		
    		FsDirectoryEntry entry = photoEntries.get(nextPhotoIndex);
    		if(!entry.isDirectory()){
	            if (entry.isFile()) {
	            	isChangePhoto =true;
	            	photoIndex = nextPhotoIndex;
                    PhotoViewer.processingFile = entry;
                    
                	try {
						DxtWiFi.images.add(entry.getFile());                       
					} catch (IOException e) {
						e.printStackTrace();
					}	
                	
                	PhotoViewer.ChangePhoto(entry.getName());
	            }
    		}
    	}
        return;
    }  
}
