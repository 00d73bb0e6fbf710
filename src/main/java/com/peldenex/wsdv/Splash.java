/*
 * Shows a logo that fades in over five seconds, then either reads the current Wi-Fi link and
 * starts the card session or opens AutoConnectWiFiDialog so the user can connect. Two Handlers
 * registered with DxtWiFi.sdCard in onCreate receive card events. A device-ready message on
 * DevRdyHandler calls exitSplash, which unregisters both handlers and moves to MainMenu. The
 * static field splash holds the running instance, and every static helper reaches the WifiManager
 * through it, so onCreate must have run before any of them is called. The statics ssid, ipStr,
 * scanDone and scanResultsBySetting hand results to other classes.
 */
package com.peldenex.wsdv;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.Toast;

import com.peldenex.wifi.api.DXTdebug;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * autoConnectForm registers this activity as the dialog's listener, so dialog results arrive in
 * onAutoConnectEventListener.
 */
public class Splash extends Activity implements WiFiSDConfiguration, AutoConnectWiFiDialog.AutoConnectEventListener {
	private static final int LOGGED_AS_ADMINISTRATOR	= 1;
	private static final int LOGGED_AS_GUEST			= 2;
	private static final int NOT_LOGIN					= 0;
	
	private boolean autoLogin=false;
	private boolean logging = false;
	/**
	 * loginResult sets this to the same administrator value before storing it under the preference
	 * key "loginStatus".
	 */
	private int loginStatus=LOGGED_AS_ADMINISTRATOR; // 0: not login,  1: logged as admin
	/**
	 * Assigned in onCreate and not cleared in this class; the static helpers dereference it, so
	 * they throw NullPointerException if called before the first onCreate.
	 */
	public static Splash splash;
	public static String ssid="";
	public static String ipStr="";
	/**
	 * Set to true by the scan receiver once results are copied; nothing in this class sets it back
	 * to false, so a caller waiting on a new scan must clear it first.
	 */
	public static boolean scanDone=false;
	/**
	 * Filled from WifiManager.getScanResults by the receiver built in scanWiFibySettingSSID; it
	 * stays null until the first scan completes.
	 */
	public static ArrayList<ScanResult> scanResultsBySetting;
	private WifiManager wifiManager;
	/**
	 * Null until turnOnAutoConnectHandler creates it, so senders need that call first; only
	 * message what 1 has an effect, showing the wifiConnectFail toast.
	 */
	public static Handler autoConnectHandler;
	private IntentFilter scanWiFiFilter;
	private BroadcastReceiver scanWiFiReceiver;
	/**
	 * Tracks whether scanWiFiReceiver is registered, because unregisterReceiver throws
	 * IllegalArgumentException for a receiver that is not registered.
	 */
	private boolean wifiScanIsRegistered=false;
	private Handler devRdyHandler;
	private Handler cardCapacityFullHandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_splash);
		ImageView imagelogo = (ImageView) findViewById(R.id.imageView31);
		splash = this;
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		wifiManager = (WifiManager) getSystemService( Context.WIFI_SERVICE );
		
		// The end callback below is what moves the app on, so the splash always lasts the full
		// 5000 ms fade from transparent to opaque.
		final AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f); 
		animation.setDuration(5000);
		
		animation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
		           
		        }
		        public void onAnimationRepeat(Animation animation) {       
		                   
		        }
		        // Only the case of Wi-Fi on with the card already connected reads the link and
		        // starts the session directly; Wi-Fi off or a card not yet connected both open the
		        // dialog.
		        public void onAnimationEnd(Animation animation) {
		        	 //Wifi is enabled
            		if (wifiManager.isWifiEnabled() ){ 
            			//SD card not connected yet
            			if(DxtWiFi.sdCard.isCardConnected() == false) {
		        			//Set and connect the default Wifi
		        			autoConnectForm();	        			
		        		}
		        		else {
		        			linkSetting(); 
			     			autoLogin = true;
			     			loginResult(0);
			        	 } 
            		}
            		else {
            			//Wifi is disabled
            			autoConnectForm();   	        			
            		}
		        }
		    });  
		
		imagelogo.setAnimation(animation);
		
		setOverflowShowingAlways();
		
		// The two handlers added here are removed again in exitSplash and in dialog event 0 before
		// this activity finishes, and in onDestroy when it ends any other way.
		DxtWiFi.startSDCard(getApplicationContext());	
		devRdyHandler = new DevRdyHandler();	
		DxtWiFi.sdCard.addDevRdyHandler(devRdyHandler);
		
		cardCapacityFullHandler = new CardCapacityFullHandler();
		DxtWiFi.sdCard.addCardStatusHandler(cardCapacityFullHandler);
		// Cleared so that only linkSetting, which sets it true after storing the IP and SSID,
		// marks the device as found.
		DxtWiFi.sdCard.setDeviceFound(false);
	}
	
	/**
	 * Uses reflection to force the private ViewConfiguration field sHasPermanentMenuKey to false,
	 * so a device with a hardware menu key still shows the overflow button; any failure, such as
	 * the field being absent, is swallowed and the menu behaviour is left unchanged.
	 */
	private void setOverflowShowingAlways() {
	    try {
	        ViewConfiguration config = ViewConfiguration.get(this);
	        Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
	        menuKeyField.setAccessible(true);
	        menuKeyField.setBoolean(config, false);
	    } catch (Exception ex) {
	    	
	    }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.splash, menu);
		return true;
	}
	
	/**
	 * Sets or clears only the FLAG_FULLSCREEN bit, leaving the other window flags as they are, and
	 * reapplies the attributes so the change takes effect.
	 */
	private void setFullscreen(boolean on) {
	    Window  win = getWindow();
	    WindowManager.LayoutParams winParams = win.getAttributes();
	    final int bits = WindowManager.LayoutParams.FLAG_FULLSCREEN;
	    if (on) {
	        winParams.flags |= bits;
	    } else {
	        winParams.flags &= ~bits;
	    }
	    win.setAttributes(winParams);
	}
	 
	/**
	 * Stores the connected network's name and IPv4 address in the statics ssid and ipStr and
	 * passes both to DxtWiFi.sdCard, marking the device found; if getConnectionInfo returns null
	 * nothing changes and the found flag stays false.
	 */
	private void linkSetting(){
		WifiInfo wifiInfo=wifiManager.getConnectionInfo();
		if(wifiInfo!=null){
			ssid = wifiInfo.getSSID();
			// A value shaped like six colon-separated pairs followed by a space is not used as the
			// name; instead a configured network with status 0 (WifiConfiguration.Status.CURRENT)
			// supplies it with its quotes removed, and if several match, the last one in the list
			// wins.
			if(ssid.matches("..:..:..:..:..:.. ")){
				List<WifiConfiguration> wifiConfiguration=getWifiConfiguration();
				
				for(WifiConfiguration wc:wifiConfiguration){
					if(wc.status==0) {
						if(wc.SSID.indexOf("\"")==0){
							ssid=wc.SSID.substring(1, wc.SSID.length()-1);
						}
						else 
							ssid=wc.SSID;
					}
				}
			}else{
				// Strips the quotes Android puts around UTF-8 SSIDs, so "\"Cam\"" becomes Cam.
				if(ssid.substring(0,1).equals("\"") && ssid.substring(ssid.length()-1).equals("\"")){
					ssid=ssid.substring(1, ssid.length()-1);
				}
			}
			
			int ip = wifiInfo.getIpAddress();		
	         
			// getIpAddress keeps the first octet in the low byte, so the bytes are read from low
			// to high: 0x0101A8C0 gives 192.168.1.1.
			ipStr = String.format("%d.%d.%d.%d", ip & 0xff, (ip >> 8 ) & 0xff, (ip >> 16 ) & 0xff, (ip >> 24 ) & 0xff);
			
			DxtWiFi.sdCard.setMyIp(ipStr);
			
			//Set wifi status to found
			DxtWiFi.sdCard.setDeviceFound(true);
			DxtWiFi.sdCard.setSSID(ssid);
		}
	}
	
	/**
	 * Reaches the system service through splash, so static callers can use it once onCreate has
	 * run.
	 */
	public static List<WifiConfiguration> getWifiConfiguration() {
		WifiManager wifiManager = (WifiManager) splash.getSystemService( Context.WIFI_SERVICE );
        return wifiManager.getConfiguredNetworks();
	}
	
	/**
	 * The result argument is only logged. The method commits the status synchronously to default
	 * preferences and creates the local download folder under external storage (mkdirs leaves an
	 * existing folder alone). It then starts the card session with the stored username and
	 * password, each of which defaults to an empty string if never saved.
	 */
	private void loginResult(int result){
		DXTdebug.debug_brian(result);
		logging = false;
		loginStatus = LOGGED_AS_ADMINISTRATOR;
	
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		String folder = pref.getString(PREF_LOCAL_PATH, DEFAULT_LOCAL_PATH);
		SharedPreferences.Editor editor = pref.edit();
		
		editor.putInt("loginStatus", loginStatus);
		editor.commit();
		
		String dirString = Environment.getExternalStorageDirectory().toString();
		File prefFolder = new File(dirString, folder);
		
		prefFolder.mkdirs();
		
		if (loginStatus != NOT_LOGIN) {
         	String username = pref.getString(PREF_USERNAME, "");
         	String password = pref.getString(PREF_PASSWORD, "");
         	
         	DxtWiFi.sdCard.start(username, password, folder);
		}
	}
	
	/**
	 * Passes the current Wi-Fi state so the dialog can offer to turn it on; the outcome comes back
	 * through onAutoConnectEventListener.
	 */
	public void autoConnectForm(){
		AutoConnectWiFiDialog autoConnectWifiDialog = new AutoConnectWiFiDialog(this, wifiManager.isWifiEnabled());
		autoConnectWifiDialog.setAutoConnectEventListener(this);
		autoConnectWifiDialog.show();
	}
	
	@Override
	public void onAutoConnectEventListener(int event) {
		// Event 0 removes both card handlers and goes to MainMenu exactly as exitSplash does.
		// Event 1 takes the same link-and-login path as the animation end. Events 2 and 3, and any
		// other value, do nothing.
		switch( event ){
		case 0:
			DxtWiFi.sdCard.removeDevRdyHandler(devRdyHandler);
			devRdyHandler = null;
			DxtWiFi.sdCard.removeCardStatusHandler(cardCapacityFullHandler);
			cardCapacityFullHandler = null;
        	Intent intent = new Intent();
			intent.setClass(this, MainMenu.class);
			startActivity(intent);
			finish();
			break;
		case 1: //AUTO_CONNECT_OK
			linkSetting();
			autoLogin = true;
			loginResult(0);
			break;
		case 2:
			break;
		case 3:
			break;
		}
	}
	
	/**
	 * Called by DevRdyHandler once the card is ready; the handlers are removed before finish so
	 * that no further card messages reach this activity.
	 */
	public void exitSplash(){
		DxtWiFi.sdCard.removeDevRdyHandler(devRdyHandler);
		devRdyHandler = null;
		DxtWiFi.sdCard.removeCardStatusHandler(cardCapacityFullHandler);
		cardCapacityFullHandler = null;
		Intent intent = new Intent();
		intent.setClass(this, MainMenu.class);
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Covers exits that bypass exitSplash and event 0; after those two paths the fields are
		// already null.
		DxtWiFi.sdCard.removeDevRdyHandler(devRdyHandler);
		DxtWiFi.sdCard.removeCardStatusHandler(cardCapacityFullHandler);
	}
	
	/**
	 * Polls every 200 ms on a new thread, asking WifiManager to enable Wi-Fi on each round until
	 * isWifiEnabled reports true, and the caller returns without waiting. An interrupt is printed
	 * and the loop carries on, so the thread ends only when Wi-Fi is on.
	 */
	public static void enableLocalWiFi() {
		Thread waitWifiEnableThread = new Thread() {
			@Override
			public void run() {
				while(true) {
					try {
						Thread.sleep(200);
						if(splash.wifiManager.isWifiEnabled())
							break;
						splash.wifiManager.setWifiEnabled(true);					
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
				}
			}
		};
		waitWifiEnableThread.start();
	}
	
	public static void disableLocalWiFi() {
		if(splash.wifiManager.isWifiEnabled()) {
			 splash.wifiManager.setWifiEnabled(false);		
		}
	}
	
	/**
	 * Matches a saved configuration against a scan result's capabilities string by security type,
	 * and WPA is tested before WEP. For example, "[WPA2-PSK-CCMP][ESS]" needs WPA_PSK without NONE
	 * and a preSharedKey of "*". WEP needs NONE only and a first WEP key of "*". Anything else,
	 * such as "[ESS]", needs NONE only with both keys present and neither equal to "*".
	 */
	public static boolean isSameConfig(WifiConfiguration wc, String capabilities){
		boolean isEqual = false;
		if (capabilities.indexOf("WPA")>=0)
    	{
    		if(wc.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK) 
    				&& !wc.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)
    				&& wc.preSharedKey!=null 
    				&& wc.preSharedKey.equals("*") )
    		{
    			isEqual = true;
    		}
    	} 
    	else if(capabilities.indexOf("WEP") >= 0)
    	{
    		if(!wc.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)
    				&& wc.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)
    				&& wc.wepKeys[0]!=null 
    				&& wc.wepKeys[0].equals("*") 
    				)
    		{
    			isEqual = true;    			
    		}
    	}
    	else
    	{

    		if(!wc.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)
    				&& wc.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)
    				&& wc.wepKeys[0]!=null 
    				&& wc.preSharedKey!=null  
    				&& !wc.wepKeys[0].equals("*")
    				&& !wc.preSharedKey.equals("*")  
    				)    		
    		{
    			isEqual = true;
    		}
    	}		
		return isEqual;
	}
	
	/**
	 * Removes the network by id and saves the list; both results are only logged, so the caller is
	 * not told of a failure.
	 */
	public static void deleteWifiConfig(WifiConfiguration wc){			
	    boolean res = splash.wifiManager.removeNetwork(wc.networkId);
	    DXTdebug.debug_autoConnect("res:"+res);

	    boolean save = splash.wifiManager.saveConfiguration();
	    DXTdebug.debug_autoConnect("save:"+save);
	}
	
	/**
	 * newNetwork selects addNetwork, which assigns a fresh id, or updateNetwork, which needs
	 * wc.networkId to name an existing entry; the returned id is -1 on failure, and the list is
	 * saved either way.
	 */
	public static int addWifiConfig(boolean newNetwork, WifiConfiguration wc){
		int id;
		if(newNetwork){
			id=splash.wifiManager.addNetwork(wc);
		}else{
			id=splash.wifiManager.updateNetwork(wc);
		}
		DXTdebug.debug_autoConnect("Add Config : ID is " + id);
		splash.wifiManager.saveConfiguration();
		return id;
		
	}
	
	public static void connectWifi(WifiConfiguration wc){
		DXTdebug.debug_autoConnect("config.networkId : " + wc.networkId);
		WifiManager wifiManager = (WifiManager) splash.getSystemService( Context.WIFI_SERVICE );
		// Passing true also disables the other saved networks, so the device tries to join this
		// one; the status is only logged.
		boolean sts = wifiManager.enableNetwork(wc.networkId, true);
		DXTdebug.debug_autoConnect("enable Network Sts : " + sts);
		
	}
	
	public static WifiInfo getWifiInfo(){
		WifiManager wifiManager = (WifiManager) splash.getSystemService( Context.WIFI_SERVICE );
		return wifiManager.getConnectionInfo();
	}
	
	public static boolean isLocalWiFiEnabled() {
		return splash.wifiManager.isWifiEnabled();
	}
	
	/**
	 * Builds a one-shot receiver for SCAN_RESULTS_AVAILABLE_ACTION, registers it and starts a
	 * scan. When results arrive, the receiver copies them to scanResultsBySetting, sets scanDone
	 * and unregisters itself, so callers poll scanDone and then read the list.
	 */
	public static void scanWiFibySettingSSID(){
		splash.scanWiFiFilter = new IntentFilter();
		splash.scanWiFiFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		splash.scanWiFiReceiver = new BroadcastReceiver(){

			@Override
			public void onReceive(Context context, Intent intent) {
				scanResultsBySetting = (ArrayList<ScanResult>) splash.wifiManager.getScanResults();
				ConnectivityManager connManager = (ConnectivityManager)splash.getSystemService(Context.CONNECTIVITY_SERVICE);
				scanDone = true;
				
				splash.unRegisterScanRecevie();
			}
		};
		splash.registerScanReceiver();
		DXTdebug.debug_autoConnect("Scan Start");
		splash.wifiManager.startScan();
		
	}
	
	
	public void registerScanReceiver(){
		DXTdebug.debug_autoConnect("Running");
		// A second call while a receiver is registered does nothing.
		if(!wifiScanIsRegistered){
			registerReceiver(scanWiFiReceiver,scanWiFiFilter);
			DXTdebug.debug_autoConnect("WifiScan receive Start");
			wifiScanIsRegistered=true;
		}
	}
	
	private void unRegisterScanRecevie(){
		DXTdebug.debug_autoConnect("Running");
		if(wifiScanIsRegistered){
			unregisterReceiver(scanWiFiReceiver);
			DXTdebug.debug_autoConnect("WifiScan receive Stop");
			wifiScanIsRegistered=false;
		}
	}
	
	public static void unregisterScanReceiver(){
		splash.unRegisterScanRecevie();
	}
	
	public static void turnOnAutoConnectHandler(){
		// Replaces any earlier handler and binds to the calling thread's Looper, so this must be
		// called on a thread that has one, such as the main thread.
		autoConnectHandler = new Handler(){
			public void handleMessage(Message msg){
				switch(msg.what) {
        		case 1:
        			String strMsg = splash.getString(R.string.wifiConnectFail);
        	        Toast.makeText(splash, strMsg, Toast.LENGTH_LONG).show();
        			break;
				}
			}
		};
	}
	

	public void setCardStatus(boolean status) {
		DxtWiFi.sdCard.setCardStatus(status);
	}
	
	/**
	 * Being a static nested class, it reaches the activity through splash: what 0 (card full) sets
	 * the card status false, what 1 sets it true, and any other value is ignored.
	 */
	static class CardCapacityFullHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 0:
				// Card Full
				DXTdebug.debug_Shun("Card FULL");
				splash.setCardStatus(false);
				break;
			case 1:
				// Card empty
				DXTdebug.debug_Shun("Card empty");
				splash.setCardStatus(true);
				break;
			}
		}
	}	
	
	static class DevRdyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
		    // Only what 0 is acted on, and it ends the splash through exitSplash.
		    switch( msg.what ){
		    case 0:
		    	DXTdebug.debug_Shun("device ready exit splash");
		    	splash.exitSplash();
		        break;
		    }
		}
	}	
}
