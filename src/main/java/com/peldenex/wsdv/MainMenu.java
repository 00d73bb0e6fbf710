/*
 * Drives the main screen of a WiFi camera/SD device: it shows live MJPEG frames, lets the user
 * record video, shoot stills and switch between the two modes, opens the setup and folder screens,
 * and shuts the whole app down on request, on going to the background, on screen-off or on WiFi
 * loss. onCreate either waits for the device (polling in scanWSD, then DevRdyHandler) or starts
 * live view at once; startLiveView registers handlers with DxtWiFi.sdCard and starts the frame
 * thread. Frames arrive through LiveViewHandler into bmpQueueTemp, and the showBMP thread passes
 * only the newest one on to MjpegView.bmpQueue. Button clicks send device commands and record them
 * in lastCommand, and DeviceParameterHandler updates the buttons when the device replies. The
 * static handler classes reach the activity only through the static mainMenu, so they depend on
 * onCreate having set it.
 */
package com.peldenex.wsdv;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.MjpegInfo;
import com.peldenex.wifi.protocol.ElemIdInfo;
import com.varma.android.aws.app.AppSettings;
import com.varma.android.aws.service.HTTPService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MainMenu extends Activity implements  WiFiSDConfiguration, ShutDownReceiver.ScreenOffEventListener{

	public static final int AUTO_CONNECT_TURN_ON_AP = 0;
	public static final int AUTO_CONNECT_TURN_ONWIFI = 1;
	public static final int AUTO_CONNECT_SCAN_WIFI = 2;
	public static final int AUTO_CONNECT_LINK_SSID = 3;
	public static final int AUTO_CONNECT_LINKWIFI_SHAREDISK = 4;

	/**
	 * Worked value: 100 * 1024 = 102400.
	 */
	public static final int DV_MAX_PROCESS_SIZE = (100 * 1024);
	
	/**
	 * Set in onCreate to the newest instance. The static handlers, exit(), getWifiConfiguration()
	 * and isApplicationBroughtToBackground() all go through it, so none of them may run before
	 * onCreate.
	 */
	public static MainMenu mainMenu;
	private BroadcastReceiver wifiEventReceiver = null;
	private IntentFilter filter = null;
	private WifiManager wifiManager;
	private boolean intentIsRegistered = false;
	/**
	 * Set in onCreate and onResume; showWiFiDisconnectedDialog builds its dialog on this activity.
	 */
	public static Activity runningActivity;
	/**
	 * onKeyDown checks it: when it is non-null, Back exits at once; when it is null, Back asks for
	 * confirmation first.
	 */
	private AlertDialog loggedOutDialog = null;
	/**
	 * Kept as a field so that the dialog's own button listener can reach it and dismiss it.
	 */
	private AlertDialog cardFullDialog = null;
    /**
     * loginResult stores this value under the "loginStatus" preference key.
     */
    private static final int LOGGED_AS_ADMINISTRATOR = 1;
    private SoundPool soundPool;
    /**
     * Sound id returned by soundPool.load in onCreate; each shot plays it.
     */
    private int alertId;
    
    public static final int WIFICONNECT_POLLING_MODE = 0;
    public static final int WIFICONNECT_CONNECT_TO_AP_ROUTER = 1;
    public static final int WIFICONNECT_SHOW_TEXT = 2;
    public static final int WIFICONNECT_DONE = 3;
    public static final int WIFICONNECT_FAIL = 4;
    public static final int WIFICONNECT_APROUTER_NOTFOUND = 5;
    
    public static final int WIFICONNECT_TOAST_IP = 0;
    
	/**
	 * Filled from the device in onCreate or by linkSetting; promptExiting compares it with the
	 * SSID of the current connection.
	 */
	public static String ssid = "";
	/**
	 * Dotted IPv4 text built by linkSetting from the WifiInfo integer.
	 */
	public static String ipStr = "";
	
	public static WifiConfiguration wifiAPConfiguration;
    public static WifiConfiguration wifiConfiguration;
    
    /**
     * onDestroy holds this lock while it waits on exitAppLock for at most one second.
     */
    private static final Lock lock = new ReentrantLock();
    private static final Condition exitAppLock = lock.newCondition();
    
    /**
     * Written by LiveViewHandler on the main thread and drained by the showBMP thread. Both
     * synchronize on the list itself.
     */
    static ArrayList<MjpegInfo> bmpQueueTemp = new ArrayList<MjpegInfo>();
    /**
     * Most recent frame received. stop_connection and showCardFull push it into MjpegView.bmpQueue
     * to wake the viewer.
     */
    static MjpegInfo mjpegInfo;
    /**
     * Set by every shutdown path. The next reply seen by DeviceParameterHandler then calls exit()
     * instead of updating the buttons.
     */
    private AtomicBoolean exitApp = new AtomicBoolean(false);
    private MjpegView mjpegView = null;
    /**
     * True for about two seconds after onCreate or onResume, until delay() clears it. While it is
     * true, clicks are ignored and hideProgressBar does nothing.
     */
    private boolean delaying;
    /**
     * False from a shot until the device's 0x0B reply. showBMP counts frameless ticks only while
     * it is true, and it starts out false.
     */
    private boolean bShootDone;
    /**
     * Number of consecutive 33 ms ticks in showBMP with no frame waiting. After more than 60 such
     * ticks (about 2 s), the progress bar is shown and live view is requested again.
     */
    private int noImage;
    private ProgressBar pb;
    /**
     * Set when showBMP shows the bar, so that the next arriving frame hides it exactly once.
     */
    private boolean bProgressBarShown;
    /**
     * Incremented once per frame by LiveViewHandler. runFPS takes the difference each second
     * against old_reveiveCnt, and does the same for lost frames against old_lost.
     */
    private static int reveiveCnt = 0;
    private static int old_reveiveCnt = 0;
    private static long old_lost = 0;
    /**
     * Set by a setup or folder click that stopped live view. LiveViewHandler message 1 consumes
     * the flag and opens the page.
     */
    private boolean runSetupActivity = false;
    private boolean runFolderActivity = false;
    /**
     * Cleared when setup or folder is opened and set again in onResume. showBMP counts missing
     * frames only while it is true.
     */
    private boolean runMenuActivity = true;
    /**
     * Set by a rec click and cleared by LiveViewHandler message 5 one second later. Rec clicks
     * within that second return early.
     */
    private boolean commandBusy = false;
    /**
     * Set when a click stops live view, so that the device's next mode report does not change the
     * rec button or currentMode.
     */
    boolean turnOffLiveView = false;
    /**
     * 1 while the device reports recording, 0 otherwise. It decides between start and stop on a
     * rec click, and blocks setup and folder while recording.
     */
    private int currentMode = 0;
    /**
     * Set in onPause. When onResume finds the live view still attached, it only asks the device to
     * restart live view.
     */
    private boolean activityRunPause = false;
    private Handler progressBarHandler = null;
    private RecStrobeThread recStrobeThread;
    private Handler cardCapacityFullHandler;
    private Handler batteryChangeFullHandler;
    private Handler recStrobeHandler;
    private Handler liveViewHandler;
    private Handler fpsHandler;
    /**
     * Starts at 0, which matches none of the command bits, so DeviceParameterHandler changes
     * nothing before the first command.
     */
    private int lastCommand = 0;
    private final int START_REC_OFFSET    = 0;
    private final int STOP_REC_OFFSET     = 1;
    private final int SHOOT_OFFSET        = 2;

    /**
     * Bit values are START_REC 1, STOP_REC 2 and SHOOT 4. lastCommand holds exactly one of
     * them, never a combination.
     */
    private final int START_REC           = 1 << START_REC_OFFSET;
    private final int STOP_REC            = 1 << STOP_REC_OFFSET;
    private final int SHOOT               = 1 << SHOOT_OFFSET;
    
    /**
     * True in still-photo mode. The rec button then shoots instead of recording, and its icon is
     * the camera.
     */
    private boolean shootMode = false;
    
    public DisplayMetrics displayMetrics;
    
    /**
     * Sleep in milliseconds between connection checks in scanWSD.
     */
    public final int SCAN_WSD_INTERVAL = 400;
    public final int SCAN_WSD_TIMEOUT = 5000;
    
    public final int scrollTextSpeed = 200; 
    Handler deviceParameterHandler;
    private static Handler devRdyHandler;
    private static Handler devHandler;
    public static boolean IS_WRITABLE_MODE = true;
    /**
     * Static so that it stays reachable from outside the instance. It is registered in onCreate
     * and unregistered in onDestroy.
     */
    public static ShutDownReceiver shutdownReceiver;
    protected boolean waitingAdmin;
    
    /**
     * Static together with the HTTPService.serviceRunning check, so that recreating this activity
     * does not start the service a second time.
     */
    private static Intent httpServerIntent = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while live view is shown; a screen-off event shuts the app down
        // through onScreenOffEventListener.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        DXTdebug.debug_Shun("onCreate!!");
        setContentView(R.layout.activity_dvform);
        activityRunPause = false;
        mainMenu = this;
        runningActivity = this;
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // The frame-rate line starts hidden; FpsHandler writes its text.
        TextView fpsText = (TextView)mainMenu.findViewById(R.id.fps_text);
        fpsText.setVisibility(View.GONE);
        // Must exist before delay() starts, because delay's thread posts message 3 to this handler
        // after two seconds.
        progressBarHandler = new ProgressBarHandler();
        pb = (ProgressBar) findViewById(R.id.progressBar1);
        pb.setVisibility(View.VISIBLE);
        // Starts the two-second guard during which clicks are ignored and the progress bar stays
        // visible.
        delaying = true;
        delay();
        noImage = 0;
        //if wifi on, register a intent to receive wifi event
        if(wifiManager.isWifiEnabled()){
        	registerWiFiReceive();
        }
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        //load the 5 image buttons and then add onClick event in each of them
        final int[] btnIds = new int[] {R.id.setup_imageButton, R.id.folder_imageButton,R.id.rec_imageButton,R.id.camera_imageButton,R.id.video_imageButton};
        // The bound 5 equals the length of btnIds. All five buttons share one listener, which
        // branches on the view id.
        for (int i = 0; i<5; i++) {
            ImageButton btn = (ImageButton)findViewById(btnIds[i]);
            btn.setOnClickListener(onClick);
        }
        //set image button un-clickable
        ((ImageButton) findViewById(R.id.rec_imageButton)).setEnabled(false);
        DXTdebug.debug_brian("recButton false");
        ((ImageButton) findViewById(R.id.setup_imageButton)).setEnabled(false);
        ((ImageButton) findViewById(R.id.camera_imageButton)).setEnabled(false);
        ((ImageButton) findViewById(R.id.video_imageButton)).setEnabled(false);
        //start the HTTPserver service
        if (httpServerIntent == null && HTTPService.serviceRunning == false) {
            httpServerIntent = new Intent(MainMenu.this, HTTPService.class);
            startService(httpServerIntent);
            AppSettings.setServiceStarted(this, true);
        }else if(HTTPService.serviceRunning == true){
        	DXTdebug.debug_trace("DXT: HTTPService.serviceRunning");
        }
        // With no device yet, DevRdyHandler starts live view when the device reports ready, and
        // scanWSD polls until the card connects.
        if(!DxtWiFi.sdCard.getDeviceFound()){
        	DXTdebug.debug_Shun("dvice not ready!! wait device ready!!");
        	devRdyHandler = new DevRdyHandler();
            DxtWiFi.sdCard.addDevRdyHandler(devRdyHandler);
            scanWSD();
        }else{
            ssid = DxtWiFi.sdCard.getSSID();
            // getCardStatus() returning false is treated as a full card.
            cardFull = !DxtWiFi.sdCard.getCardStatus() ;
            if(cardFull){
                showCardFull();
            }
            startLiveView();
        }
        toastIPAddress();
        // Temporary folder under the app's files directory; exit() deletes its files and then the
        // folder itself.
        String path = getApplicationContext().getFilesDir()+"/temp/";
        File file = new File(path); file.mkdirs();
        cardCapacityFullHandler = new CardCapacityFullHandler();
        DxtWiFi.sdCard.addCardStatusHandler(cardCapacityFullHandler); 
        batteryChangeFullHandler = new BatteryChangeHandler();
        DxtWiFi.sdCard.addBatteryStatusHandlers(batteryChangeFullHandler);
        
        //register a intent to receive screen-off events
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        shutdownReceiver = new ShutDownReceiver();
        shutdownReceiver.setScreenOffEventListener(this);
        registerReceiver(shutdownReceiver, filter);
        //camera click sound
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC,5);
        alertId = soundPool.load(this, R.raw.camera_click, 1);
    }
    
    /**
     * Uses mainMenu as the context, so it only works after onCreate. The list comes straight from
     * WifiManager.getConfiguredNetworks().
     */
    public static List<WifiConfiguration> getWifiConfiguration() {
        WifiManager wifiManager = (WifiManager)mainMenu.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConfiguredNetworks();
    }
	
    //Link WiFi SSID and IP when the client successfully connected to SD card
	private void linkSetting(){
		int ip;
    	WifiInfo wIF = wifiManager.getConnectionInfo();
        if(wIF != null){
        	List<WifiConfiguration> wifiConfiguration;
        	// if the reported SSID looks like a MAC address, take it from the current configured network
            ssid = wIF.getSSID();
            if(ssid.matches("..:..:..:..:..:.. ")) {

                wifiConfiguration = getWifiConfiguration();
                for (WifiConfiguration wifiConf : wifiConfiguration) {
                    if (wifiConf.status == WifiConfiguration.Status.CURRENT) {
                        // A quoted configured SSID has its first and last characters removed; an
                        // unquoted one is used as it is.
                        if (wifiConf.SSID.indexOf("\"") == 0) {
                            ssid = wifiConf.SSID.substring(1, wifiConf.SSID.length() - 1); //cut the "
                        } else {
                            ssid = wifiConf.SSID;
                        }
                    }
                }
            }
            //cut the " from both sides of the ssid name
            else if(ssid.substring(0,1).equals("\"") && ssid.substring(ssid.length()-1).equals("\""))
            	ssid = ssid.substring(1,ssid.length()-1);

            ip=wIF.getIpAddress();
            ipStr =  String.format("%d.%d.%d.%d",(ip & 0xff),(ip >> 8 & 0xff),(ip >> 16 & 0xff),(ip >> 24 & 0xff));
            DxtWiFi.sdCard.setDeviceFound(true);
            DxtWiFi.sdCard.setSSID(ssid);
            DxtWiFi.sdCard.setMyIp(ipStr);
        }
	}
	
	//register a intent to receive WiFi status change
	private void registerWiFiReceive(){
		// Unregisters any earlier receiver first, so at most one WiFi receiver is registered at a
		// time; the check below is then always true.
		if(intentIsRegistered){
			intentIsRegistered = false;
			unregisterReceiver(mainMenu.wifiEventReceiver);
		}
		
		if(!intentIsRegistered){
    		filter=new IntentFilter();
        	filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        	wifiEventReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                                NetworkInfo mNetworkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                         
                                // A disconnect matters only while the card is connected. The user
                                // is told and the device is closed, and the dialog's only button
                                // exits the app.
                                if (mNetworkInfo.getState() == NetworkInfo.State.DISCONNECTED
                                        && DxtWiFi.sdCard.isCardConnected()) {
                                    showWiFiDisconnectedDialog();
                                    DxtWiFi.sdCard.closeDevice();
                                }
                        }
                }};
                registerReceiver(wifiEventReceiver, filter);
                intentIsRegistered = true;
        	}
		}
	
	/**
	 * Shows "not found" when no device is known, and "found" plus the IP when there is one. It
	 * shows nothing when the device is found but its IP is empty.
	 */
	public void toastIPAddress(){
		if(!DxtWiFi.sdCard.getDeviceFound()){
        	String strMsg = mainMenu.getString(R.string.device_not_found);
			Toast.makeText(mainMenu, strMsg, Toast.LENGTH_LONG).show();
        }else{
        	if(!"".equals(DxtWiFi.sdCard.getIP())){
            	String strMsg = mainMenu.getString(R.string.device_found)+DxtWiFi.sdCard.getIP();
				Toast.makeText(mainMenu, strMsg, Toast.LENGTH_LONG).show();
            }
        }
	}
	

	/**
	 * Starts a thread that checks every SCAN_WSD_INTERVAL ms whether the card is connected, then
	 * calls linkSetting once. It has no time limit and stops only when the card connects.
	 */
	public void scanWSD(){
	        	DXTdebug.debug_Shun("scanWSD Start");
	        	Thread monitorThread = new Thread("Monitor") {

	        	@Override
	        	public void run() {
	        		do {
                		try {
                			Thread.sleep(SCAN_WSD_INTERVAL);
                		} catch (Exception e) {}
	        		} while (!DxtWiFi.sdCard.isCardConnected());
                    DXTdebug.debug_Shun("card Connected!!");
                    linkSetting();
	        	}};
	        	monitorThread.start();
	        }

	/**
	 * The display metrics must be set before startPlay so that the view can size frames; best-fit
	 * scaling is chosen after playback starts.
	 */
	private void start_connection(MjpegView mjpegView) {
		DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mjpegView.setDisplayMetrics(metrics);
		mjpegView.startPlay();
		mjpegView.setDisplayMode(MjpegView.SIZE_BEST_FIT);
	}

	private void stop_connection() {
		// Looked up again because mjpegView may already be null, for example after an earlier
		// onStop.
		mjpegView = (MjpegView) findViewById(R.id.surfaceView1);
		// After stopPlay(), the last received frame is queued and one waiting thread is woken, so
		// it sees the stop and ends. If no frame has arrived yet, mjpegInfo is still null and null
		// is queued.
		mjpegView.stopPlay();
		synchronized(MjpegView.bmpQueue) {
			MjpegView.bmpQueue.add(mjpegInfo);
			try {
				MjpegView.bmpQueue.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Cleared so that onResume takes its restart path (restartPlay plus a new live-view
		// request).
		mjpegView = null;
	}

	public boolean check_mjpegView() {
		return false;
    }
	
	/**
	 * Enables rec, camera and setup and disables video, which puts the screen in video mode.
	 * Handler registration, the showBMP thread, playback and the device request happen only when
	 * mjpegView is null; otherwise only the buttons change.
	 */
	public void startLiveView(){
		ImageButton recButton = (ImageButton) findViewById(R.id.rec_imageButton);
        recButton.setEnabled(true);
        DXTdebug.debug_brian("recButton true");
        ImageButton cameraButton = (ImageButton) findViewById(R.id.camera_imageButton);
        cameraButton.setEnabled(true);
        ImageButton videoButton = (ImageButton) findViewById(R.id.video_imageButton);
        videoButton.setEnabled(false);
        ImageButton setupButton = (ImageButton) findViewById(R.id.setup_imageButton);
        setupButton.setEnabled(true);
		if (mjpegView == null) {
            mjpegView = (MjpegView) findViewById(R.id.surfaceView1);
            deviceParameterHandler = new DeviceParameterHandler();
            DxtWiFi.sdCard.addDeviceParameterInfHandler(deviceParameterHandler);

            liveViewHandler = new LiveViewHandler();
            DxtWiFi.sdCard.setLiveViewHandler(liveViewHandler);

            // Starts the frame pump before playback so that frames from the device have a path to
            // the view.
            showBMP();
            
            start_connection(mjpegView);
            DXTdebug.debug_Shun("Start Live View");
            DxtWiFi.sdCard.startLiveView();
		}
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        DXTdebug.debug_Shun("onResume!!"+shootMode);
        runningActivity = this;
        runMenuActivity = true;
        if(DxtWiFi.sdCard.getDeviceFound()){
            // The bar stays visible for the two-second delay and is hidden by message 3 when
            // delay() finishes.
            pb.setVisibility(View.VISIBLE);
            delaying = true;
            delay();
            if(mjpegView == null){
                mjpegView = (MjpegView) findViewById(R.id.surfaceView1);
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                mjpegView.setDisplayMetrics(metrics);
                mjpegView.restartPlay();
                mjpegView.setDisplayMode(MjpegView.SIZE_BEST_FIT);
                DXTdebug.debug_Shun("Start Live View");
                DxtWiFi.sdCard.startLiveView();
            }else if (activityRunPause){
                DxtWiFi.sdCard.startLiveView();
            }
        }
    }
    
/**
 * Built on runningActivity. Its only button calls exit(), and touching outside does not dismiss
 * it.
 */
protected void showWiFiDisconnectedDialog() {
        
        AlertDialog disconnectedDialog = new AlertDialog.Builder(runningActivity)
        .setTitle(R.string.wifi_state)
        .setMessage(getString(R.string.wifi_disconnected) + "\n" + 
        			getString(R.string.alert_shutdown))
        .setPositiveButton(R.string.confirm_shutdown, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
           exit();
        }
        })
        .create();
        disconnectedDialog.setCanceledOnTouchOutside(false);
        disconnectedDialog.show();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Stores the login status, creates the folder named by the "localPath" preference (default
     * "WSDV") on external storage, and starts the device with the saved username and password.
     */
    private void loginResult(int result)
	{
		DXTdebug.debug_brian(result);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		String folder = pref.getString("localPath", "WSDV");
		SharedPreferences.Editor editor;
		
		editor = pref.edit();
		editor.putInt("loginStatus", LOGGED_AS_ADMINISTRATOR);
		// commit() writes synchronously, so the status is stored before the device is started
		// below.
		editor.commit();
	    
	    String dirString = Environment.getExternalStorageDirectory().toString();
	    File prefFolder = new File(dirString, folder);
	    prefFolder.mkdirs();
	    
	    // Read user info
	    String username = pref.getString("username", "");
		String password = pref.getString("password", "");

		DxtWiFi.sdCard.start(username, password, folder);

	}

    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        boolean handled = false;

        if (keycode == KeyEvent.KEYCODE_BACK) {
            if(loggedOutDialog != null){
                exit();
            }else{
                promptExiting();
            }
            handled = true;
        } 
        if (!handled) {
            handled = super.onKeyDown(keycode, event);
        }

        return handled;
    }
    
    /**
     * Static teardown reached from dialogs, handlers and timer threads. It stops the HTTP service,
     * deletes the temp folder, finishes each other screen that is still open, dismisses the
     * loading dialog, finishes this activity and ends the process.
     */
    public static void exit(){
    	if(HTTPService.serviceRunning){
            try{
                HTTPService.instance.stopSelf();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        for(String strFile : mainMenu.fileList())
            DXTdebug.debug_trace("KTC: before delete:" + strFile);
        // If the temp folder is missing, listFiles() returns null; the resulting exception is
        // caught and printed, and shutdown continues.
        try {
            String path = mainMenu.getApplicationContext().getFilesDir()+"/temp/";
            File tmpDirectory = new File(path);
            for (File file : tmpDirectory.listFiles())
                    file.delete();
            // File.delete removes a directory only when it is empty, so the files are deleted
            // first.
            tmpDirectory.delete();
        } catch (Exception e) {
                e.printStackTrace();
        }
        for(String strFile : mainMenu.fileList())
            DXTdebug.debug_trace("KTC: after delete:" + strFile);
        
        // Each screen is finished only if it exists and is not already finishing.
        if(FolderMenu.workingActivity != null && !FolderMenu.workingActivity.isFinishing())
        {
            DXTdebug.debug_Enter("FolderMenu finish");
            FolderMenu.workingActivity.finish();
        }

        if(SDBrowser.workingActivity != null && !SDBrowser.workingActivity.isFinishing())
        {
            DXTdebug.debug_Enter("SDBrowser finish");
            SDBrowser.workingActivity.finish();
        }
        
        if(LocalStorageBrowser.workingActivity != null && !LocalStorageBrowser.workingActivity.isFinishing())
            LocalStorageBrowser.workingActivity.finish();

        if(LoadingDialog.workingDialog != null)
        {
            DXTdebug.debug_Enter("LoadingDialog finish");
            LoadingDialog.workingDialog.dismiss();
        }
        
        if(Downloader.downloader != null && !Downloader.downloader.isFinishing())
        {
            DXTdebug.debug_Enter("Downloader finish");
            Downloader.downloader.finish();
        }

        if(Settings.settings != null && !Settings.settings.isFinishing()){
        	DXTdebug.debug_Enter("settings finish");
        	Settings.settings.finish();
        }
        
        mainMenu.finish();
        // Ending the process also resets every static field, so the next launch starts fresh.
        System.exit(0);
    }
    
    /**
     * On confirm: with the card disconnected or WiFi off, the app exits at once; when the SSID
     * differs from the device's, it exits as well. Otherwise it tells the device it is leaving and
     * waits for the reply.
     */
    private void promptExiting() {
        
        Dialog exitingRequest = new AlertDialog.Builder(this)
        .setTitle(R.string.exiting_title)
		.setIcon(R.drawable.icon_wsdv)
        .setMessage(R.string.prompt_exiting)
        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int whichButton) {
    		if(	!DxtWiFi.sdCard.isCardConnected() ||
    			!wifiManager.isWifiEnabled()){
    			exit();
    		}else{
            	WifiInfo wIF = wifiManager.getConnectionInfo();
        		if(wIF != null){
        			String ssid2 = wIF.getSSID();
                    // if the ssid name is wrapped in "" on both sides,
                    // we must cut it first, before we compare the ssid.
                    if(ssid2.substring(0,1).equals("\"") && ssid2.substring(ssid2.length()-1).equals("\""))
                    	ssid2 = ssid2.substring(1,ssid2.length()-1);
                    if(!ssid.equals(ssid2)){
                    	DXTdebug.debug_brian("ssid:"+ssid);
                    	DXTdebug.debug_brian("ssid2:"+ssid2);
                    	exit();
                    }
            	}
            	// DeviceParameterHandler sees this flag on the device's reply, clears
            	// deviceParameterHandler and calls exit().
            	exitApp.set(true);
                DxtWiFi.sdCard.setAppConnect(false);
                Thread thread = new Thread() {

     				public void run() {
     					try {
     						Thread.sleep(2000);
     					} catch (InterruptedException e) {
     						e.printStackTrace();
     					}
     					// After two seconds, exit is forced only if the reply path has not already
     					// cleared the handler and exited.
     					if(mainMenu.deviceParameterHandler != null){
     						exit();
     					}
     				}
                    };
                thread.start();
    		}
        }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
    	// Cancel only closes the dialog.
    	public void onClick(DialogInterface dialog, int whichButton) {
    	}
        })
        .create();
        exitingRequest.show();
    }
    
    /**
     * Static and goes through mainMenu. The flag is cleared first, so later calls do nothing.
     */
    public static void unregisterReeceive(){
    	if(mainMenu.intentIsRegistered){
    		mainMenu.intentIsRegistered = false;
    		mainMenu.unregisterReceiver(mainMenu.wifiEventReceiver);
    	 }
    }
        
    public void reScanWSD(){
        toastIPAddress();
		scanWSD();
	}

    @Override
    protected void onStop() {
        super.onStop();
        DXTdebug.debug_Enter("onStop!!");
        stop_connection();
        if(MainMenu.isApplicationBroughtToBackground()){
            DXTdebug.debug_Enter("Background!!");
            finish();
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        activityRunPause = true;
        DXTdebug.debug_Shun("onPause!!");
    }
    
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(shutdownReceiver);
    	DXTdebug.debug_JpegSize("onDestroy!!,  DxtWiFi.sdCard.isCardConnected(): " + DxtWiFi.sdCard.isCardConnected());
        if(DxtWiFi.sdCard.isCardConnected()){
        	deviceParameterHandler = new DeviceParameterHandler();
            DxtWiFi.sdCard.addDeviceParameterInfHandler(deviceParameterHandler);
            exitApp.set(true);
            DxtWiFi.sdCard.setAppConnect(false);
            lock.lock();
            try {
            	DXTdebug.debug_JpegSize("exit Lock Start");
            	// await returns when the condition is signalled or after one second, whichever
            	// comes first.
            	exitAppLock.await(1, TimeUnit.SECONDS);
            	DXTdebug.debug_JpegSize("exit Lock End");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            lock.unlock();
            DXTdebug.debug_Shun("App Exit");
        }
    }

    /**
     * Mode 1 means recording: it shows the stop icon, starts the blinking thread if it is not
     * already running, and enables rec, setup and folder while disabling camera. Any other mode
     * stops the blinking and shows the camera or rec icon according to shootMode.
     */
    public void displayImageForRecButton(int mode) {
    	ImageButton recButton = (ImageButton) findViewById(R.id.rec_imageButton);
        if (mode == 1){
            recButton.setImageResource(R.drawable.stop_72);
            // Guards against a second blinking thread when several mode-1 reports arrive.
            if(!startRecStrobeThread){
            	startRecStrobeThread = true;
            	recStrobeHandler = new RecStrobeHandler();
            	recStrobeThread = new RecStrobeThread();
            	// Cleared before start so that the new thread blinks from its first tick.
            	stopRec = false;
            	recStrobeThread.start();
            	ImageButton cameraButton = (ImageButton) findViewById(R.id.camera_imageButton);
                cameraButton.setEnabled(false);
                recButton.setEnabled(true);
                DXTdebug.debug_brian("recButton true");
                ImageButton setupButton = (ImageButton) mainMenu.findViewById(R.id.setup_imageButton);
                setupButton.setEnabled(true);
                ImageButton folderButton = (ImageButton) mainMenu.findViewById(R.id.folder_imageButton);
                folderButton.setEnabled(true);
            }else DXTdebug.debug_brian("startRecStrobeThread = true");
            
        } else {
        	// Pauses the blinking. The thread itself ends only when startRecStrobeThread is
        	// cleared, which happens in the video-mode branch below.
        	stopRec = true;
        	if (shootMode) {
        		DXTdebug.debug_Shun("shootMode");
                ImageButton cameraButton = (ImageButton) findViewById(R.id.camera_imageButton);
        		cameraButton.setEnabled(false);
                ImageButton videoButton = (ImageButton) findViewById(R.id.video_imageButton);
        		videoButton.setEnabled(true);
        		recButton.setEnabled(true);
        		DXTdebug.debug_brian("recButton true");
        		recButton.setImageResource(R.drawable.camera_icon);
        	} else {
        		recButton.setImageResource(R.drawable.rec_72);
                ImageButton cameraButton = (ImageButton) findViewById(R.id.camera_imageButton);
                cameraButton.setEnabled(true);
                ImageButton videoButton = (ImageButton) findViewById(R.id.video_imageButton);
                videoButton.setEnabled(false);
                recButton.setEnabled(true);
                DXTdebug.debug_brian("recButton true");
                startRecStrobeThread = false;
        	}
        }
    }
    
    /**
     * Called from LiveViewHandler once the device has confirmed that live view stopped.
     */
    public void runSetupPage(){
        Intent intent = new Intent(this, Settings.class);
        startActivity(intent);
    }
    
    public void runFolderPage(){
        Intent intent = new Intent(this, FolderMenu.class);
        startActivity(intent);
    }
    
    /**
     * Starts at most one counter thread. Each second it sends frames received and incomplete
     * frames since the previous tick. Example: reveiveCnt 130 against 100 gives fps 30.
     */
    public void runFPS(){
    	if(fpsHandler == null){
    		fpsHandler = new FpsHandler();
    		Thread thread = new Thread() {
                                
    		public void run() {
    			while(true){
    				try {
    					Thread.sleep(1000);
    					} catch (InterruptedException e) {
    					e.printStackTrace();
    					}
    				int fps = reveiveCnt - old_reveiveCnt;
			        old_reveiveCnt = reveiveCnt;
			        long lost = DxtWiFi.sdCard.getIncompleteJpegFrames();
		            int lost_ps = (int) (lost - old_lost);
		            old_lost = lost;
	    			Message msg = fpsHandler.obtainMessage(0,fps,lost_ps,null);
	    			fpsHandler.sendMessage(msg);
    			}
    		}
            };
    		thread.start();
    	}
    }
    
    /**
     * Shows the two counts as text, for example "fps 30 lost 2".
     */
    static class FpsHandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
		            	int fps = msg.arg1;
		    			String fps_str = "fps "+String.valueOf(fps); 
		    			int lost = msg.arg2;
		    			fps_str += " lost "+String.valueOf(lost);
		                TextView txtView =  (TextView) mainMenu.findViewById(R.id.fps_text);
		                txtView.setText(fps_str);
                        break;
            default:
                        break;
            }
        }
	};
    
    /**
     * Starts a thread that runs every 33 ms, about 30 times a second. When frames are waiting, it
     * hands only the newest to MjpegView.bmpQueue, wakes the viewer and drops the rest.
     */
    public void showBMP(){
            	Thread thread = new Thread() {
                                
                        public void run() {
                                while(true){
                                        try {
                                                Thread.sleep(33);
                                        synchronized(bmpQueueTemp) {
                                            if(bmpQueueTemp.size() >0){
                                            	noImage = 0;
                                            	if(bProgressBarShown){
                                            		bProgressBarShown=false;
                                                	Message msg = mainMenu.progressBarHandler.obtainMessage(3);
                                                	mainMenu.progressBarHandler.sendMessage(msg);
                                            	}
                            					// Lock order is bmpQueueTemp first, then
                            					// MjpegView.bmpQueue.
                            					synchronized(MjpegView.bmpQueue) {
                            						MjpegView.bmpQueue.add(bmpQueueTemp.get(bmpQueueTemp.size()-1));
                            						try {
                            							MjpegView.bmpQueue.notify();
                            						} catch (Exception e) {
                            							e.printStackTrace();
                            						}
                            					}
                            					bmpQueueTemp.clear();
                                            }else{
                                            	// Missing frames are counted only while this screen
                                            	// is in front and no shot is pending.
                                            	if(runMenuActivity && bShootDone){
                                            		noImage++;
                                            	}
                                            	// More than 60 empty ticks is about 61 × 33 = 2013
                                            	// ms without a frame. Message 2 shows the bar and
                                            	// asks the device for live view again.
                                            	if(noImage > 60){
                                            		noImage = 0;
                                            		bProgressBarShown = true;
                                                	Message msg = mainMenu.progressBarHandler.obtainMessage(2);
                                                	mainMenu.progressBarHandler.sendMessage(msg);
                                            	}
                                            }
                                        }
                                        } catch (InterruptedException e) {
                                                e.printStackTrace();
                                        }
                                }
                        }
                };
                thread.start();
	}
    
    /**
     * stopRec pauses the blinking without ending the thread; startRecStrobeThread keeps the
     * thread's loop running and blocks a second thread.
     */
    private boolean stopRec = false;
    private boolean startRecStrobeThread = false;
    /**
     * Set and cleared by CardCapacityFullHandler and set from the card status in onCreate. A full
     * card blocks shots, and blocks recording when cycle recording is off.
     */
    private boolean cardFull = false;
    /**
     * Every 800 ms, unless paused, it alternates messages 1 and 0, so the rec button switches
     * between two icons. The first message is 1 because strobe starts false.
     */
    public class RecStrobeThread extends Thread{    
    	boolean strobe = false;
            
    	@Override               
        public void run() {
    		while(startRecStrobeThread){
    			try {
                    Thread.sleep(800);
                    } catch (InterruptedException e) {
                    e.printStackTrace();
                    }
    			if(!stopRec){
    				Message msg;
    				if(strobe)
    					msg = recStrobeHandler.obtainMessage(0);
	    			else
	        			msg = recStrobeHandler.obtainMessage(1);
	    			recStrobeHandler.sendMessage(msg);
	    			strobe = !strobe;
    			}
    		}
    	}
	};
    	
    /**
     * Message 0 sets the stop icon and message 1 sets the rec1 icon; other codes leave the icon
     * unchanged.
     */
    static class RecStrobeHandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                    ImageButton recButton = (ImageButton) mainMenu.findViewById(R.id.rec_imageButton);
                    recButton.setImageResource(R.drawable.stop_72);
                    break;
            
            case 1:     
                    recButton = (ImageButton) mainMenu.findViewById(R.id.rec_imageButton);
                    recButton.setImageResource(R.drawable.rec1_72);
                    break;
          }
        }
	};

    /**
     * Message 0 marks the card full and may show the dialog; message 1 marks it as having space
     * again.
     */
    static class CardCapacityFullHandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                    DXTdebug.debug_Shun("Card Full");
                    mainMenu.showCardFull();
                    mainMenu.cardFull = true;
                    break;
                    
            case 1:
                    DXTdebug.debug_Shun("Card empty");
                    mainMenu.cardFull = false;
                    break;
            
            }
        }
	};	
    
	/**
	 * setCanceledOnTouchOutside(true), so a touch outside dismisses the dialog as well as the
	 * button.
	 */
	private void showCardFullDialog() {
		cardFullDialog = new AlertDialog.Builder(this)
        .setTitle(R.string.card_capacity_full_title)
        .setMessage(getString(R.string.card_capacity_full))
        .setPositiveButton(R.string.setting_confirmToSetting, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {

               cardFullDialog.dismiss();
           }
        })
        .create();
        cardFullDialog.setCanceledOnTouchOutside(true);  
        cardFullDialog.show();
	}

	/**
	 * With a positive cycle-record value in video mode, the method does nothing. Otherwise it
	 * returns the buttons to a usable state and shows the card-full dialog.
	 */
	public void showCardFull() {
        DXTdebug.debug_brian("showCardFull");
        int cycleRec = 0;
    	
    	// parameter id 113 holds the cycle recording setting
    	ArrayList<ElemIdInfo> elemidInf = DxtWiFi.sdCard.getWcvrParameterInfo();
        for(ElemIdInfo idinf : elemidInf){
        	if(idinf.getId() == ID_CYCLE_REC){
        		cycleRec = idinf.getLoValue();
        		break;
        	}
        }
		// Example: in video mode with cycleRec 0, the blinking stops, camera is enabled and the
		// last frame is pushed to the viewer; in shoot mode, the video button is enabled instead.
		if ( shootMode || cycleRec <= 0) {
			if ( !shootMode) {
	   			stopRec = true;
				ImageButton cameraButton = (ImageButton) findViewById(R.id.camera_imageButton);
	            cameraButton.setEnabled(true);
	            synchronized(MjpegView.bmpQueue) {
					MjpegView.bmpQueue.add(mjpegInfo);
					try {
						MjpegView.bmpQueue.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				ImageButton videoButton = (ImageButton) findViewById(R.id.video_imageButton);
				videoButton.setEnabled(true);
			}
			ImageButton setupButton = (ImageButton) mainMenu.findViewById(R.id.setup_imageButton);
			setupButton.setEnabled(true);
			ImageButton folderButton = (ImageButton) mainMenu.findViewById(R.id.folder_imageButton);
			folderButton.setEnabled(true);
			ImageButton recButton = (ImageButton) findViewById(R.id.rec_imageButton);
			recButton.setEnabled(true);
			
			showCardFullDialog();
		}
	}
	
    /**
     * Without a connection, every button except folder only shows the device toast. Clicks during
     * the two-second delay are ignored. Rec clicks are serialised by commandBusy.
     */
    private View.OnClickListener onClick = new View.OnClickListener() {
        	public void onClick(View view) {
                    if(view.getId()!= R.id.folder_imageButton && !DxtWiFi.sdCard.isCardConnected()){
                        toastIPAddress();
                    }else{
                        if(!delaying){
                        	ImageButton recButton;
                            if (view.getId() == R.id.rec_imageButton) {
                            	if(commandBusy){
            				     	return;
                            	}
            				    commandBusy = true;
	                        	DXTdebug.debug_brian("rec_imageButton");
	                            recButton = (ImageButton) findViewById(R.id.rec_imageButton);
	                            // Rec, setup and folder stay disabled until a device reply, or
	                            // showCardFull, enables them again.
	                            recButton.setEnabled(false);
	                            DXTdebug.debug_brian("recButton false");
	                            ImageButton setupButton = (ImageButton) mainMenu.findViewById(R.id.setup_imageButton);
	                            setupButton.setEnabled(false);
	                            ImageButton folderButton = (ImageButton) mainMenu.findViewById(R.id.folder_imageButton);
	                            folderButton.setEnabled(false);
	                            if(!shootMode){
	                                if (currentMode != 1){
                                        int cycleRec = 0;
                                    	ArrayList<ElemIdInfo> elemidInf = DxtWiFi.sdCard.getWcvrParameterInfo();
                                        for(ElemIdInfo idinf : elemidInf){
                                        	if(idinf.getId() == ID_CYCLE_REC){
                                        		cycleRec = idinf.getLoValue();
                                        		break;
                                        	}
                                        }
                                		// A full card blocks recording only when cycle recording
                                		// is off; showCardFull then re-enables the buttons and
                                		// shows the dialog.
                                		if ( cardFull && cycleRec <= 0) {
											showCardFull();
                                		} else {
                    	                    DXTdebug.debug_brian("rec!!");
                    	                    lastCommand = START_REC;
                    	                    DxtWiFi.sdCard.startRecMode();
                                		}
                                	} else {
                                		DXTdebug.debug_brian("live View!!");
                                		lastCommand = STOP_REC;
            	                        DxtWiFi.sdCard.stopRecMode();
            	                        DXTdebug.debug_brian("recButton false");
            	                        // After a stop request, setup and folder are enabled at
            	                        // once; rec waits for the device's reply.
            	                        setupButton.setEnabled(true);
            	        				folderButton.setEnabled(true);
                                	}
	                            	
	                            }else{
                                	if(!cardFull){
                                        ImageButton videoButton = (ImageButton) mainMenu.findViewById(R.id.video_imageButton);
                                         videoButton.setEnabled(false);
                                		DXTdebug.debug_brian("shoot!!");
                                		soundPool.play(alertId, 1, 1, 0, 0, 1);
                    					lastCommand = SHOOT;
                    					DxtWiFi.sdCard.shoot();
                                        
                                        // Message 4 shows the progress bar without asking again
                                        // for live view. The bar stays until the 0x0B shot reply.
                                        Message msg = mainMenu.progressBarHandler.obtainMessage(4);
                                        mainMenu.progressBarHandler.sendMessage(msg);
                                        
                                        bShootDone = false;
                                	}else{
                                		showCardFull();
                                	}
	                            }
	                        	// Sent after every rec click, including the card-full path, so
	                        	// commandBusy clears after one second in all cases.
	                        	liveViewHandler.sendEmptyMessageDelayed(5, 1000);
                            }
                            // Switching to shoot mode is allowed only in video mode and while not
                            // recording (currentMode 0).
                            if (view.getId() == R.id.camera_imageButton && !shootMode && currentMode == 0) {
                            	recButton = (ImageButton) findViewById(R.id.camera_imageButton);
                                recButton.setEnabled(false);
                                ImageButton videoButton = (ImageButton) findViewById(R.id.video_imageButton);
                        		videoButton.setEnabled(true);
                                recButton = (ImageButton) findViewById(R.id.rec_imageButton);
                                recButton.setEnabled(true);
                                DXTdebug.debug_brian("recButton true");
                                recButton.setImageResource(R.drawable.camera_icon);
                                shootMode = true;
                            }
                            if (view.getId() == R.id.video_imageButton && shootMode) {
                            	ImageButton videoButton = (ImageButton) findViewById(R.id.video_imageButton);
                                videoButton.setEnabled(false);
                            	recButton = (ImageButton) findViewById(R.id.camera_imageButton);
                                recButton.setEnabled(true);
                                recButton = (ImageButton) findViewById(R.id.rec_imageButton);
                                recButton.setEnabled(true);
                                DXTdebug.debug_brian("recButton true");
                                recButton.setImageResource(R.drawable.rec_72);
                                shootMode = false;
                            }
                            
                            // Ignored while recording. With live view running, it is stopped and
                            // Settings opens only when LiveViewHandler gets the next status
                            // message.
                            if(view.getId() == R.id.setup_imageButton) {
                            	if (currentMode == 1)
                            		return;
                            	
                            	runMenuActivity = false;
                            	runSetupActivity = true;
                        		ImageButton setupButton = (ImageButton) findViewById(R.id.setup_imageButton);
                        		setupButton.setEnabled(false);
                            	if(mjpegView != null){
                					DxtWiFi.sdCard.stopLiveView();
                        			turnOffLiveView = true;
                            	}
                            }
                            // Same as setup, except that with no live view the folder page opens
                            // at once and the pending flag is cleared.
                            if(view.getId() == R.id.folder_imageButton){
                            	if (currentMode == 1)
                            		return;
                            	runMenuActivity = false;
                            	runFolderActivity = true;
                            	ImageButton folderButton = (ImageButton) findViewById(R.id.folder_imageButton);
                            	folderButton.setEnabled(false);
                            	if(mjpegView != null){
                					DxtWiFi.sdCard.stopLiveView();
                        			turnOffLiveView = true;
                            	}else{
                            		runFolderActivity = false;
                            		folderButton.setEnabled(true);
                            		Intent intent = new Intent(MainMenu.this, FolderMenu.class);
                                    startActivity(intent);
                            	}
                            }
                        }
                    }
                }
        };
        
    
	/**
	 * Returns true, and schedules exit() after 500 ms, when another package's activity is on top.
	 * It returns false when sdCard is null, when the task list is empty, or when this package is
	 * on top.
	 */
	public static boolean isApplicationBroughtToBackground() { 
        if(DxtWiFi.sdCard == null) return false;
		ActivityManager am = (ActivityManager) mainMenu.getSystemService(Context.ACTIVITY_SERVICE); 
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1); 
		// Only the topmost task is requested and checked.
		if (!tasks.isEmpty()) { 
			ComponentName topActivity = tasks.get(0).topActivity; 
			if (!topActivity.getPackageName().equals(mainMenu.getPackageName())) { 
				if(DxtWiFi.sdCard.isCardConnected()){
					DxtWiFi.sdCard.setAppConnect(false);
				} 
				mainMenu.exitApp.set(true);
				Thread thread = new Thread() {

						public void run() {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							DXTdebug.debug_Enter("exit");
							MainMenu.exit();
						}
				};
				thread.start();
				return true; 
			} 
		}
		return false; 
	}
	@Override
	public void onScreenOffEventListener(int event){
		DxtWiFi.sdCard.setAppConnect(false);
		exitApp.set(true);
		Thread thread = new Thread() {

				public void run() {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					DXTdebug.debug_Enter("exit");
					MainMenu.exit();
				}
		};
		thread.start();
	}
	/**
	 * 2 shows the bar and asks for live view again, 3 hides it (unless delaying), 4 shows it
	 * without a request; other codes are ignored.
	 */
	static class ProgressBarHandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 2:
    		    mainMenu.showProgressBar(true);
            	break;
            case 3:
            	mainMenu.hideProgressBar();
                break;
            case 4:
                mainMenu.showProgressBar(false);
                break;
            default:
            	break;
            }
        }
	};	
	
	/**
	 * Each call starts its own two-second thread, so calls from both onCreate and onResume each
	 * clear delaying when their own timer ends.
	 */
	public void delay(){
		Thread thread = new Thread() {

         	public void run() {
         		try {
         			Thread.sleep(2000);
         			// delaying must be cleared before message 3, because hideProgressBar() hides the
         			// bar only when delaying is false.
         			delaying = false;
                		Message msg = mainMenu.progressBarHandler.obtainMessage(3);
                		mainMenu.progressBarHandler.sendMessage(msg);
         		} catch (InterruptedException e) {
         			e.printStackTrace();
         		}
         	}
         };
         thread.start();
	}
	
	/**
	 * 0 carries a frame in obj, which is counted and queued; 1 is a status report with the mode in
	 * arg2; 5 clears commandBusy after a rec click.
	 */
	static class LiveViewHandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:		
					{
			        	reveiveCnt++;
					mjpegInfo = (MjpegInfo)msg.obj;
					synchronized(bmpQueueTemp) {
									bmpQueueTemp.add(mjpegInfo);
					}
					}
					break;
            case 1:		
            				DXTdebug.debug_JpegSize("live View Status:"+msg.obj);
                            int mode = msg.arg2;
                			// The first report after a click that stopped live view is used only
                			// to open the pending page; the button and mode stay as they were.
                			if(mainMenu.turnOffLiveView){
                				mainMenu.turnOffLiveView = false;
                			}else{
                                mainMenu.displayImageForRecButton(mode);
                                mainMenu.currentMode = mode;
                			}
                			
    						// The page is opened here, after the device has answered the stop
    						// request, and not in the click itself.
    						if(mainMenu.runSetupActivity){
                				mainMenu.runSetupActivity = false;
        						ImageButton setupButton = (ImageButton) mainMenu.findViewById(R.id.setup_imageButton);
        						setupButton.setEnabled(true);
        						mainMenu.runSetupPage();
                			}   
    						if(mainMenu.runFolderActivity){
                				mainMenu.runFolderActivity = false;
                				ImageButton folderButton = (ImageButton) mainMenu.findViewById(R.id.folder_imageButton);
        						folderButton.setEnabled(true);
        						mainMenu.runFolderPage();
                			}          			
                    break;
            case 5:
            	DXTdebug.debug_brian("commandBusy false");
				mainMenu.commandBusy = false;
                break;
            default:
				break;
            }
        }
	};
	
	/**
	 * Message 0 means the device is ready: it shows the IP toast, unregisters itself so that later
	 * ready events are not handled twice, and starts live view.
	 */
	static class DevRdyHandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
        		    mainMenu.toastIPAddress();
                    DXTdebug.debug_brian("device ready start LiveView");
    		        DxtWiFi.sdCard.removeDevRdyHandler(devRdyHandler);
    		        devRdyHandler = null;
                    mainMenu.startLiveView();
                    break;
            default:
				break;
            }
        }
	};	
	
	/**
	 * Message 0 means disconnect: the handler removes itself, and the dialog appears only while
	 * the card still reports a connection.
	 */
	static class devEventHandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                    DXTdebug.debug_autoConnect("DEVICE Disconnect!!!");
    		        DxtWiFi.sdCard.removeDevHandler(devHandler);
    		        devHandler = null;
    		        if(DxtWiFi.sdCard.isCardConnected()){
    		            mainMenu.showWiFiDisconnectedDialog();
    		        }
                    break;
            default:
				break;
            }
        }
	};	
	
	/**
	 * Only message 1 is handled. With exitApp set, it clears deviceParameterHandler so that
	 * promptExiting's delayed thread does not call exit() a second time, then exits.
	 */
	static class DeviceParameterHandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:		
                if(mainMenu.exitApp.get()){
                	mainMenu.deviceParameterHandler = null;
                    exit();
                }else{
                    // lastCommand holds the last command sent from onClick and is not reset
                    // by a reply. Every later reply repeats the branch for that command.
                    if(mainMenu.lastCommand == mainMenu.START_REC){
                            DXTdebug.debug_brian("START_REC");
                            mainMenu.displayImageForRecButton(1);
                            mainMenu.currentMode = 1;
                            mainMenu.shootMode = false;
                    } else if(mainMenu.lastCommand ==  mainMenu.STOP_REC){
                            DXTdebug.debug_brian("STOP_REC");
                            mainMenu.displayImageForRecButton(0);
                            mainMenu.currentMode = 0;
                            mainMenu.shootMode = false;
                    }else if(mainMenu.lastCommand ==  mainMenu.SHOOT){
                            DXTdebug.debug_brian("SHOOT");
                            // For a shot, only arg2 0x0B completes it; any other value is logged
                            // and the buttons stay disabled.
                            if(msg.arg2 == 0x0B){
                            	// Setting bShootDone lets showBMP count missing frames again.
                            	mainMenu.bShootDone = true;
                            	mainMenu.hideProgressBar();
                                ImageButton recButton = (ImageButton) mainMenu.findViewById(R.id.rec_imageButton);
                                recButton.setEnabled(true);
                                DXTdebug.debug_brian("recButton true");
                                ImageButton setupButton = (ImageButton) mainMenu.findViewById(R.id.setup_imageButton);
                                setupButton.setEnabled(true);
                                ImageButton folderButton = (ImageButton) mainMenu.findViewById(R.id.folder_imageButton);
                                folderButton.setEnabled(true);
                                ImageButton videoButton = (ImageButton) mainMenu.findViewById(R.id.video_imageButton);
                                videoButton.setEnabled(true);
                                DXTdebug.debug_Shun("shoot done!! to LiveView");
                            
                            }else{
                            	DXTdebug.debug_Shun("shoot done!!, func:"+msg.arg2);
                            }
                            
                    }
                }
                break;
            default:
				break;
            }
        }
	};
	
    /**
     * With send true, it also asks the device to restart live view, as showBMP does after frames
     * stop arriving.
     */
    private void showProgressBar(boolean send){
        pb.setVisibility(View.VISIBLE);
        if(send)
			DxtWiFi.sdCard.startLiveView();
    }
	
    /**
     * While the two-second delay runs, the bar is kept visible.
     */
    private void hideProgressBar(){
    	if(!delaying){
        	pb.setVisibility(View.INVISIBLE);
        }
    }
	
	/**
	 * Each code 0 to 4 selects its own battery drawable, with 4 selecting charge_battery. Other
	 * codes leave the icon unchanged.
	 */
	static class BatteryChangeHandler extends Handler {
        public void handleMessage(Message msg) {
        	ImageButton batteryButton = (ImageButton) mainMenu.findViewById(R.id.battery_imageButton);
            switch (msg.what) {
            case 0:
                    batteryButton.setImageResource(R.drawable.battery_e);
                    break;
            
            case 1:
                    batteryButton.setImageResource(R.drawable.battery_l);
                    break;
            case 2:
                    batteryButton.setImageResource(R.drawable.battery_m);
                    break;
            case 3:
                	batteryButton.setImageResource(R.drawable.battery_f);
                	break;
            case 4:
                batteryButton.setImageResource(R.drawable.charge_battery);
                break;
            }
        }
	};	
}
