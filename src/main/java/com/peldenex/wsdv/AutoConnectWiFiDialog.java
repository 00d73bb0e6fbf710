/*
 * Shows a dialog that lists nearby Wi-Fi access points, lets the user switch Wi-Fi on or off, and
 * connects to, forgets or re-keys a chosen network. A background scan thread asks Splash to scan
 * and posts start and done messages to wifiStatusHandler. That handler rebuilds scanSSIDs and
 * copies it into newScanSSIDs, the list behind the ListView adapter. Tapping an entry pauses
 * scanning and runs connectNetwork, then connectDialog, then either showPasswordForm or linkSSID;
 * linkSSID starts a thread that polls the supplicant and reports the outcome to
 * Splash.autoConnectHandler, and on failure to wifiStatusHandler. The flags stopScanThread,
 * pauseScan, baseView and linking are shared between the UI thread and these worker threads and
 * decide when scanning runs and whether Back closes the dialog.
 */
package com.peldenex.wsdv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.peldenex.wifi.api.DXTdebug;

import java.util.ArrayList;
import java.util.List;

public class AutoConnectWiFiDialog extends Dialog{

	private Handler loginHandler;
	/**
	 * Set in the constructor to the newest instance. The static handler classes below have no
	 * outer reference and reach the dialog's views and fields only through it, so if two dialogs
	 * are built, their messages act on the later one.
	 */
	private static AutoConnectWiFiDialog autoConnect;
	private boolean isWifiEnabled;
	private Context context;
	
	private View autoConnectLayout;
	private SSIDListViewAdapter adapter;
	/**
	 * Rebuilt by showScanResults and updateLinkView. It is never shown directly but is copied into
	 * newScanSSIDs by updateView.
	 */
	private ArrayList<SSIDInfo> scanSSIDs = new ArrayList<SSIDInfo>();
	/**
	 * The list the adapter was built on, and the one that item clicks index by position. This
	 * class changes it only in updateView, right before notifyDataSetChanged.
	 */
	private ArrayList<SSIDInfo> newScanSSIDs = new ArrayList<SSIDInfo>();
	private ArrayList<SSIDInfo> connectFailSSIDs = new ArrayList<SSIDInfo>();
	/**
	 * Pairs a ScanResult with one of the AP_IS_* states. showScanResults uses CONNECTED and
	 * DISCONNECT; updateLinkView uses CONNECTING and DISCONNECT.
	 */
	public class SSIDInfo {
		final static int AP_IS_CONNECTED = 1;
		final static int AP_IS_DISCONNECT = 2;
		final static int AP_IS_CONNECTING = 3;
		ScanResult scanResult;
		int status;
		public SSIDInfo(ScanResult scanResult, int status) {
			this.scanResult = scanResult;
			this.status = status;
		}
		public SSIDInfo() {
		}
		public ScanResult getScanResult() {
			return scanResult;
		}
		public int getStatus() {
			return status;
		}
	}
	public class RouterInfo {
		public String SSID = "";
		public String KEY = "";
	}
	private String title;
	/**
	 * Message codes for wifiStatusHandler. The scan thread posts SCAN_START and SCAN_DONE, the
	 * link-wait thread posts CONNECT_FAIL, and waitWiFiOff posts DISABLE_DONE.
	 */
	private static final int WIFI_STS_SCAN_DONE = 0;
	private static final int WIFI_STS_SCAN_START = 1; 
	private static final int WIFI_STS_CONNECT_FAIL = 2; 
	private static final int WIFI_STS_DISABLE_DONE = 3;
	/**
	 * Set to null when Cancel, Back or DEVICE_FOUND closes the dialog. waitWiFiOff and the
	 * link-wait thread check it for null before posting.
	 */
	private Handler wifiStatusHandler;
	/**
	 * The scan thread reads this between the steps of its loop and leaves at the next check once
	 * it is true. scanWiFi sets it back to false before starting a new thread.
	 */
	private boolean stopScanThread;
	/**
	 * Menu action codes. Each equals the menu position when the Connect entry is present, and the
	 * long-click handler relies on that.
	 */
	private final int CONNECT = 0;
	private final int FORGET = 1;
	private final int EDIT = 2;
	/**
	 * connectSSID and connectSecurity are set from the chosen ScanResult by the click handlers.
	 * showPasswordForm, linkSSID and the link-wait thread read them later; connectKey is filled in
	 * from the password dialog.
	 */
	private String connectSSID;
	private String connectSecurity;
	private String connectKey;
	private String connectBSSID;
	/**
	 * False while an item menu or password step is open. Back then only returns to the list
	 * instead of closing the dialog.
	 */
	private boolean baseView = true;
	private boolean isScanThreadRunnging = false;
	/**
	 * While this is true, the scan thread neither posts SCAN_START nor starts a scan, and
	 * showScanResults returns early, so the list stays fixed under the user's selection.
	 */
	private boolean pauseScan = false;
	private boolean linking = false;
	
	AutoConnectEventListener autoConnectEventListener = null;
	/**
	 * context must be an Activity, because onCreate casts it. Storing this in autoConnect makes it
	 * the dialog that the static handlers act on.
	 */
	public AutoConnectWiFiDialog(Context context, Boolean isWifiEnabled) {
		super(context);
		this.context = context;
		this.isWifiEnabled = isWifiEnabled;
		autoConnect = this;
	}

	public void setAutoConnectEventListener(AutoConnectEventListener listener) {
		this.autoConnectEventListener = listener;
	}
	
	/**
	 * Receives 0 when the user closes the dialog by Cancel or Back, and 1 when a DEVICE_FOUND
	 * login message closes it.
	 */
	public interface AutoConnectEventListener {
		public void onAutoConnectEventListener(int event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Activity act = (Activity) context;
        autoConnectLayout = act.getLayoutInflater().inflate(
                R.layout.dialog_autowifi, null);
        setContentView(autoConnectLayout);
        setTitle(context.getString(R.string.wifiIsSelect));
        
        Button btnCancel = (Button)findViewById(R.id.autoWiFi_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener(){
             @Override
             public void onClick(View view) {
            	 // Stops the scan thread at its next check and drops wifiStatusHandler so that
            	 // waiting threads stop posting. The listener is cleared after this one call, so
            	 // later close paths that check it for null do not notify it again.
            	 stopScanThread = true;
            	 baseView = true;
            	 wifiStatusHandler = null;
            	 if (autoConnectEventListener != null)
            		 autoConnectEventListener.onAutoConnectEventListener(0);            	
            	 autoConnectEventListener = null;
            	 dismiss();
             }           
        });
        
        ToggleButton wifiToggleButton =(ToggleButton)findViewById(R.id.wifiToggleButton);
        final TextView textView_WifiOff = (TextView)findViewById(R.id.textView_WifiOff);
        // Reflects the Wi-Fi state passed in. With Wi-Fi off, the off text is shown and no scan is
        // started below.
        if (isWifiEnabled) {
        	wifiToggleButton.setChecked(true);
        	textView_WifiOff.setVisibility(View.INVISIBLE);
        }
        else {
        	wifiToggleButton.setChecked(false);
        	textView_WifiOff.setVisibility(View.VISIBLE);
        	final ProgressBar progressBar = (ProgressBar)findViewById(R.id.autoConnectProgressBar);
    		progressBar.setVisibility(View.INVISIBLE);        	
    	}

        wifiToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked) {
					// Turning on. The thread from scanWiFi waits in 100 ms steps until
					// Splash.isLocalWiFiEnabled() is true, so it can be started before Wi-Fi is
					// up.
					Splash.enableLocalWiFi();
					textView_WifiOff.setText(context.getString(R.string.autoWifi_TurnOning));
					final ProgressBar progressBar = (ProgressBar)findViewById(R.id.autoConnectProgressBar);
		    		progressBar.setVisibility(View.INVISIBLE);			
					scanWiFi();
				}
				else {
					// Turning off. Scanning stops, waitWiFiOff updates the text once Wi-Fi is
					// really off, and updateView empties the shown list at once.
					textView_WifiOff.setVisibility(View.VISIBLE);
					textView_WifiOff.setText(context.getString(R.string.autoWifi_TurnOffing));
					Splash.disableLocalWiFi();
					final ProgressBar progressBar = (ProgressBar)findViewById(R.id.autoConnectProgressBar);
		    		progressBar.setVisibility(View.INVISIBLE);
		    		stopScanThread = true;
		    		waitWiFiOff();
		    		scanSSIDs.clear();
		    		updateView(false);
				}
			}
		});
 
        // Created before scanWiFi starts, because the scan thread posts to it without checking. It
        // is made here on the UI thread, so its messages are handled there after onCreate returns,
        // by which time the adapter below exists.
        wifiStatusHandler = new wifiStatusHandlers();
        if (isWifiEnabled)
        	scanWiFi();
        
        ListView listView = (ListView) findViewById(R.id.ssidListView);

        // The adapter holds newScanSSIDs itself, so updateView refreshes it by refilling that list
        // in place rather than setting a new adapter.
        adapter = new SSIDListViewAdapter(context, newScanSSIDs);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// With pauseScan set, showScanResults leaves the list alone, so the position
				// passed on still names the same entry.
				pauseScan = true;
				baseView = false;
				DXTdebug.debug_autoConnect("Try to Connect ssid:" + newScanSSIDs.get(position).getScanResult().SSID);
				connectNetwork(position);
			}
		});
        
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				pauseScan = true;
				baseView = false;
				
				// Looks up a saved configuration for this SSID the same way connectNetwork does,
				// in order to choose which menu entries to offer.
				connectSSID = newScanSSIDs.get(position).getScanResult().SSID;
				connectSecurity = newScanSSIDs.get(position).getScanResult().capabilities;
				
				List<WifiConfiguration> wifiConfiguration = Splash.getWifiConfiguration();
				WifiConfiguration WifiConfig = new WifiConfiguration();
				boolean findInConfig = false;
				for (int idx = 0; idx < wifiConfiguration.size(); idx++) {
					// A saved SSID that contains a quote is compared with the scan SSID wrapped in
					// quotes; any other saved SSID is compared with it bare. For scan SSID Home,
					// both a saved "Home" (quotes included) and a saved Home match, provided
					// Splash.isSameConfig also accepts the capabilities string.
					if (wifiConfiguration.get(idx).SSID.indexOf("\"") >= 0) {
						if(wifiConfiguration.get(idx).SSID.equals("\"" + connectSSID + "\"") &&
						   Splash.isSameConfig(wifiConfiguration.get(idx), connectSecurity)) {
							findInConfig = true;
							WifiConfig = wifiConfiguration.get(idx);
							break;
						}
					}
					else {
						if(wifiConfiguration.get(idx).SSID.equals(connectSSID) &&
						   Splash.isSameConfig(wifiConfiguration.get(idx), connectSecurity)) {
							WifiConfig = wifiConfiguration.get(idx);						
							findInConfig = true;
							break;
						}						
					}
				}
				ArrayList<String> itemList = new ArrayList<String>();
				// mode 0 means a saved network that is already connected (menu: clear, modify).
				// mode 1 means a saved network that is not connected (connect, clear, modify).
				// mode 2 means an unsaved network (connect only).
				int mode = 0;
				if (findInConfig) {
					if (newScanSSIDs.get(position).getStatus() != SSIDInfo.AP_IS_CONNECTED) {
						itemList.add(context.getString(R.string.ssid_Connect));
						mode = 1;
					}
					itemList.add(context.getString(R.string.ssid_ClrPassword));
					itemList.add(context.getString(R.string.ssid_ModifyPasseord));
				}
				else {
					itemList.add(context.getString(R.string.ssid_Connect));
					mode = 2;
				}
        		final int pos = position;
        		final int listMode = mode;
        		ListAdapter itemList1 = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, itemList);
        		final AlertDialog itemSelect = new AlertDialog.Builder(context)
        			.setAdapter(itemList1, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// In modes 1 and 2 the tapped position already equals CONNECT, FORGET or
						// EDIT; in mode 1, for example, which 2 is EDIT. In mode 0, which 0
						// becomes FORGET and which 1 becomes EDIT.
						int action = which;
						// Without the connect entry the remaining entries start at "clear password"
						if (listMode == 0) {
							if (which == 0)
								action = FORGET;
							else
								action = EDIT;
						}
						if (action == CONNECT)
							connectNetwork(pos);
						else if (action == FORGET) {
							editNetWork(true, pos);
							// Forgetting resumes scanning at once. Connect and Edit leave
							// pauseScan as it is.
							pauseScan  = false;
						}
						else if (action == EDIT)
							editNetWork(false, pos);
						DXTdebug.debug_autoConnect("pos:" + pos + ", which:" + which); 
					}
				})
				.create();
        		itemSelect.show();				
				return false;
			}
		});
        // Registered so that a DEVICE_FOUND message from DxtWiFi.sdCard closes the dialog; see
        // LoginResultHandler.
        loginHandler = new LoginResultHandler();
        DxtWiFi.sdCard.addLoginHandler(loginHandler);
    }

	/**
	 * Finds the first saved configuration that matches the tapped entry's SSID and security, then
	 * hands over to connectDialog. A match connects directly with that configuration; no match
	 * asks for a password first. Also stores connectSSID and connectSecurity for those later
	 * steps.
	 */
	private void connectNetwork(int idx) {
		connectSSID = newScanSSIDs.get(idx).getScanResult().SSID;
		connectSecurity = newScanSSIDs.get(idx).getScanResult().capabilities;
		
		List<WifiConfiguration> wifiConfiguration = Splash.getWifiConfiguration();
		WifiConfiguration wc1 = new WifiConfiguration();
		boolean findInConfig = false;
		for (int idx1 = 0; idx1 < wifiConfiguration.size(); idx1++) {
			DXTdebug.debug_autoConnect("wifiConfiguration.get(" + idx1 + ").SSID: " + wifiConfiguration.get(idx1).SSID);
			if (wifiConfiguration.get(idx1).SSID.indexOf("\"") >= 0) {
				if(wifiConfiguration.get(idx1).SSID.equals("\"" + connectSSID + "\"") &&
				   Splash.isSameConfig(wifiConfiguration.get(idx1), connectSecurity)) {
					wc1 = wifiConfiguration.get(idx1);
					findInConfig = true;
					break;
				}
			}
			else {
				if(wifiConfiguration.get(idx1).SSID.equals(connectSSID) &&
				   Splash.isSameConfig(wifiConfiguration.get(idx1), connectSecurity)) {
					wc1 = wifiConfiguration.get(idx1);
					findInConfig = true;
					break;
				}
				
			}
		}
		if (!findInConfig) {
			DXTdebug.debug_autoConnect("not find in config");  
			connectDialog(false, null);
		}
		else {
			DXTdebug.debug_autoConnect("find in config");  
			connectDialog(true, wc1);
		}			
	}
	
	/**
	 * Finds the saved entry the same way connectNetwork does. clr deletes it; otherwise the
	 * password form edits it in place. If nothing matches, wc1 stays a new WifiConfiguration, and
	 * that is what gets passed on.
	 */
	private void editNetWork(boolean clr, int pos) {
		connectSSID = newScanSSIDs.get(pos).getScanResult().SSID;
		connectSecurity = newScanSSIDs.get(pos).getScanResult().capabilities;
		List<WifiConfiguration> wifiConfiguration = Splash.getWifiConfiguration();
		WifiConfiguration wc1 = new WifiConfiguration();
		for (int idx1 = 0; idx1 < wifiConfiguration.size(); idx1++) 
			if (wifiConfiguration.get(idx1).SSID.indexOf("\"") >= 0) {
				if(wifiConfiguration.get(idx1).SSID.equals("\"" + connectSSID + "\"") &&
				   Splash.isSameConfig(wifiConfiguration.get(idx1), connectSecurity)) {
					wc1 = wifiConfiguration.get(idx1);
					break;
				}
			}
			else {
				if(wifiConfiguration.get(idx1).SSID.equals(connectSSID) &&
				   Splash.isSameConfig(wifiConfiguration.get(idx1), connectSecurity)) {
					wc1 = wifiConfiguration.get(idx1);
					break;
				}
				
			}
		if (clr) 
			Splash.deleteWifiConfig(wc1);
		else {
			showPasswordForm(false, wc1);			
		}
	}
		
	/**
	 * When link is true, the entered key goes to linkSSID, which builds and saves a new
	 * configuration itself. When link is false, config is updated in place with the key and saved
	 * through Splash.addWifiConfig(false, ...). The minimum key length comes from connectSecurity:
	 * if it contains WPA the minimum is 8, else if it contains WEP it is 10, else 0. For
	 * capabilities [WPA2-PSK-CCMP][ESS] the minimum is 8.
	 */
	private void showPasswordForm(final boolean link, final WifiConfiguration config) {
	    LayoutInflater factory = LayoutInflater.from(context);
	    final View textEntryView = factory.inflate(R.layout.dialog_new_password, null);
	    final EditText editText = (EditText)textEntryView.findViewById(R.id.ssid_key_for_Scan_edit);
	    
	    int minLength = 0;
		DXTdebug.debug_autoConnect("connectSecurity :" + connectSecurity);
		if (connectSecurity.indexOf("WPA") >= 0) 
			minLength = 8;			
		else if (connectSecurity.indexOf("WEP") >= 0)
			minLength = 10;			
		
		// A minimum of 0 means connectSecurity holds neither WPA nor WEP. No key is asked for, and
		// the link or save step runs at once.
		if (minLength == 0) { 
			if (link) {
				DXTdebug.debug_autoConnect("Link to SSID"); 
				linkSSID(true, null);
			}
			else  { 
				DXTdebug.debug_autoConnect("Add config"); 
				// updateConfig is the same object as config, so the key settings land in the
				// configuration that is then saved.
				final WifiConfiguration updateConfig = config;
				if (connectSecurity.indexOf("WPA") >= 0) { 
					updateConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
					updateConfig.preSharedKey = "\"" + connectKey + "\"";
				}
				else if (connectSecurity.indexOf("WEP") >= 0) {
					updateConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
					updateConfig.wepKeys[0] = "\"" + connectKey + "\"";
					updateConfig.wepTxKeyIndex = 0;
				} 
				else {
					updateConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				}
				Splash.addWifiConfig(false, config);
			}
		}
		else {
		    final int minLen = minLength;
		    
		    final AlertDialog addNewPasswordDialog = new AlertDialog.Builder(context)
			    .setTitle(connectSSID)
			    .setView(textEntryView)
			    .setPositiveButton(R.string.confirm, 
				    new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog,
				        int which) {
					    EditText edit_key = (EditText) textEntryView
					            .findViewById(R.id.ssid_key_for_Scan_edit);
					    // connectKey is read here, when the user confirms, and stored in the field
					    // that linkSSID and the update branch read.
					    connectKey = edit_key.getText().toString();
					    if (link) { 
					    	linkSSID(true, null);			    	
					    }					    	
					    else  {	
							final WifiConfiguration updateConfig = config;
							if (connectSecurity.indexOf("WPA") >= 0) { 
								updateConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
								updateConfig.preSharedKey = "\"" + connectKey + "\"";
							}
							else if (connectSecurity.indexOf("WEP") >= 0) {
								updateConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
								updateConfig.wepKeys[0] = "\"" + connectKey + "\"";
								updateConfig.wepTxKeyIndex = 0;
							} 
							else {
								updateConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
							}
							Splash.addWifiConfig(false, config);
					    }
    				}
	    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int which) {
	    		// Cancel resumes scanning; nothing is saved or connected.
	    		pauseScan = false;  	        				
	    	}
	    }).create();
		    
		    editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

 			@Override
 			public void beforeTextChanged(CharSequence s, int start,
 			        int count, int after) {
 			}

 			@Override
 			public void onTextChanged(CharSequence s, int start, int before,
 			        int count) {
	 			// Enables Confirm only once the minimum length is reached. With WPA, 7 characters
	 			// keep it disabled and the 8th enables it.
	 			if (editText.getText().length() >= minLen) 
	 				addNewPasswordDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
	 			else
	 				addNewPasswordDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
 			}});
		    addNewPasswordDialog.show();
		    // The positive button exists only once the dialog is shown, so it is disabled after
		    // show(). The field starts empty, which is below any non-zero minimum.
		    addNewPasswordDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);	     	    
		}    
	}
	    
	private void connectDialog(boolean isSaveInconfig, WifiConfiguration config) {
		if (!isSaveInconfig) {
			DXTdebug.debug_autoConnect("check password"); 
			showPasswordForm(true, config);
		}
		else {
			DXTdebug.debug_autoConnect("direct Link ");
			linkSSID(false, config);
		}
	  }

	@Override
	public 	boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back on a menu or password step returns to list mode and resumes scanning. Back from the
		// list closes the dialog like Cancel, unless a link is in progress. super.onKeyDown runs
		// in every case.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!baseView) {
				baseView = true;
				pauseScan = false;
			}
			else if (!linking) {				
				  stopScanThread = true;
            	  wifiStatusHandler = null;
            	  if (autoConnectEventListener != null)
            		 autoConnectEventListener.onAutoConnectEventListener(0); 
            	  dismiss();
			}
			
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * When saveSsidToConfig is true, a new configuration is built from connectSSID,
	 * connectSecurity and connectKey, then saved and connected. When it is false, config is
	 * connected as given. Either way the list is redrawn with the target marked as connecting, and
	 * then a thread waits for the outcome.
	 */
	private void linkSSID(boolean saveSsidToConfig, WifiConfiguration config) {
		// Once this is set, Back no longer closes the dialog from the list view, until connectFail
		// sets it back to false.
		linking = true;
		WifiConfiguration newConfig = new WifiConfiguration();
		
		if (saveSsidToConfig) { 
			DXTdebug.debug_autoConnect("save config before Link"); 
			newConfig.allowedKeyManagement.clear();
			newConfig.allowedAuthAlgorithms.clear();
			newConfig.allowedGroupCiphers.clear();
			newConfig.allowedPairwiseCiphers.clear();
			newConfig.allowedProtocols.clear();
			// The key is stored in quotes: key mypass12 becomes "mypass12" with the quotes, as
			// preSharedKey for WPA or as wepKeys[0] with key index 0 for WEP. Other networks get
			// key management NONE and no key.
			if (connectSecurity.indexOf("WPA") >= 0) { 
				newConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
				newConfig.preSharedKey = "\"" + connectKey + "\"";
			}
			else if (connectSecurity.indexOf("WEP") >= 0) {
				newConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				newConfig.wepKeys[0] = "\"" + connectKey + "\"";
				newConfig.wepTxKeyIndex = 0;
			} 
			else {
				newConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			}
		
			// Every listed group cipher, pairwise cipher and protocol is allowed at once, rather
			// than one being picked from connectSecurity.
			newConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			newConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
			newConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			newConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			newConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			newConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
			newConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			newConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			newConfig.allowedPairwiseCiphers.set(3);
			// Quoted, like the saved SSIDs that the lookups compare against in their quoted
			// branch.
			newConfig.SSID = "\"" + connectSSID + "\"";

			int id = Splash.addWifiConfig(true, newConfig);		
			
			// The saved list is read again after adding. The entry with the id just added is the
			// one connected, not an older one of the same name.
			List<WifiConfiguration> wifiConfiguration = Splash.getWifiConfiguration();
			int idx = 0;
			for (idx = 0; idx < wifiConfiguration.size(); idx++) {
				if (wifiConfiguration.get(idx).networkId == id) {
					break;
				}
			}
			// idx equals the size only when the loop found no entry with that networkId.
			if (idx == wifiConfiguration.size()) {
				// Adding failed (id -1): reported like a failed connection, and scanning resumes.
				baseView = true;
				Toast.makeText(context, context.getString(R.string.wifiConnectFail), Toast.LENGTH_LONG).show();
				connectFail();
				return;
			}
			WifiConfiguration newConfig1 = wifiConfiguration.get(idx);
			Splash.connectWifi(newConfig1);		
			updateLinkView(newConfig1);
		}         	  
		else {
			// Logs the saved configuration before connecting. Each BitSet is printed as get(0,
			// length()), which holds its set bits.
			DXTdebug.debug_autoConnect("config.SSID :" + config.SSID);
			DXTdebug.debug_autoConnect("config.allowedAuthAlgorithms :" + config.allowedAuthAlgorithms.get(0, config.allowedAuthAlgorithms.length()));
			DXTdebug.debug_autoConnect("config.allowedGroupCiphers :" + config.allowedGroupCiphers.get(0, config.allowedGroupCiphers.length()));
			DXTdebug.debug_autoConnect("config.allowedKeyManagement :" + config.allowedKeyManagement.get(0, config.allowedKeyManagement.length()));
			DXTdebug.debug_autoConnect("config.allowedPairwiseCiphers :" + config.allowedPairwiseCiphers.get(0, config.allowedPairwiseCiphers.length()));
			DXTdebug.debug_autoConnect("config.allowedProtocols :" + config.allowedProtocols.get(0, config.allowedProtocols.length()));
			DXTdebug.debug_autoConnect("config.BSSID :" + config.BSSID);
			DXTdebug.debug_autoConnect("config.networkId :" + config.networkId);
			DXTdebug.debug_autoConnect("config.priority :" + config.priority);		
			DXTdebug.debug_autoConnect("config.status :" + config.status);
			DXTdebug.debug_autoConnect("config.hiddenSSID :" + config.hiddenSSID);
			Splash.connectWifi(config);	
			updateLinkView(config);
		}
				
		// Back to list mode, but pauseScan stays true; on failure, connectFail clears it.
		baseView = true;
		// Called before the wait thread starts. That thread posts its result to
		// Splash.autoConnectHandler: what 0 on success, what 1 on failure.
		Splash.turnOnAutoConnectHandler();
		// Start time for the 30 s limit. elapsedRealtime keeps counting during deep sleep and is
		// not affected by wall-clock changes.
		final long linkStart = SystemClock.elapsedRealtime();
		Thread wiatConnectThread = new Thread("waitConnect") {
			@Override
			public void run() {
				// Polls every 20 ms. The loop ends when the supplicant reports COMPLETED or
				// DISCONNECTED for connectSSID; after 30 s without either the attempt has failed.
				while(true) {
					try {
						Thread.sleep(20);
						} 
					catch (InterruptedException e) {
						e.printStackTrace();
					}
					WifiInfo wifiInfo = Splash.getWifiInfo();
					if (wifiInfo.getSSID() != null) {
						String ssid = wifiInfo.getSSID();
						// The reported SSID may be wrapped in quotes: "Home" with quotes becomes
						// Home before it is compared with connectSSID.
						if (ssid.substring(0,1).equals("\"") && 
							ssid.substring(ssid.length()-1).equals("\"")) {
							ssid = ssid.substring(1, ssid.length()-1);
						}
						// On success, Splash is told and the dialog closes without notifying the
						// AutoConnectEventListener.
						if ( (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) &&
						   ssid.equals(connectSSID)) {
							DXTdebug.debug_autoConnect("wifiInfo.getSSID() is " + wifiInfo.getSSID());
							Message msg = Splash.autoConnectHandler.obtainMessage(0);
							Splash.autoConnectHandler.sendMessage(msg);
							dismiss();
							break;
						}
						else if (((wifiInfo.getSupplicantState() == SupplicantState.DISCONNECTED) && 
								 ssid.equals(connectSSID)) || SystemClock.elapsedRealtime() - linkStart > 30000) {
							Message msg = Splash.autoConnectHandler.obtainMessage(1);
							Splash.autoConnectHandler.sendMessage(msg);
							DXTdebug.debug_autoConnect("Get connect fail");
							// The handler is null once Cancel, Back or a login result closed the dialog.
							Handler handler = wifiStatusHandler;
							if (handler != null) {
								Message msg1 = handler.obtainMessage(WIFI_STS_CONNECT_FAIL);
								handler.sendMessage(msg1);
							}
							break;
						}
					}
				}
			}
		};
		wiatConnectThread.start();
	}
		
	/**
	 * Ends the link state, so scanning resumes and Back may close the dialog again. It is reached
	 * from the link-wait thread through WIFI_STS_CONNECT_FAIL, or directly when adding the
	 * configuration fails.
	 */
	private void connectFail() {
		DXTdebug.debug_autoConnect("running");
		pauseScan = false;
		linking = false;
	}
	
	/**
	 * Rebuilds the list from a copy of Splash.scanResultsBySetting. The first access point whose
	 * SSID matches connectSSID goes first as CONNECTING, and all others follow in scan order as
	 * DISCONNECT; then the list scrolls to the top. For scan order A, Home, B with connectSSID
	 * Home, the result is Home, A, B. Unlike showScanResults, this keeps entries with an empty
	 * SSID.
	 */
	private void updateLinkView(WifiConfiguration config) {
		scanSSIDs.clear();
		ArrayList<ScanResult> scanResults = new ArrayList<ScanResult>();
		scanResults.addAll(Splash.scanResultsBySetting);
		boolean findConnectedSSID = false;
		int connectedAPIdx = 0;
		for (connectedAPIdx = 0; connectedAPIdx < scanResults.size(); connectedAPIdx++) {
			if (scanResults.get(connectedAPIdx).SSID.indexOf("\"") >= 0){
				if (scanResults.get(connectedAPIdx).SSID.equals("\"" + connectSSID + "\"")) {
					findConnectedSSID = true;
					break;
				}
			}
			else 
				if (scanResults.get(connectedAPIdx).SSID.equals(connectSSID)) {
					findConnectedSSID = true;
					break;
				}
		}
		if (findConnectedSSID) {
			SSIDInfo ssidInfo = new SSIDInfo(scanResults.get(connectedAPIdx), SSIDInfo.AP_IS_CONNECTING);
			scanSSIDs.add(ssidInfo);
		}
		for (int idx = 0; idx < scanResults.size(); idx++) {		
			if ((!findConnectedSSID) || (idx != connectedAPIdx)) {
				SSIDInfo ssidInfo = new SSIDInfo(scanResults.get(idx), SSIDInfo.AP_IS_DISCONNECT);
				scanSSIDs.add(ssidInfo);
			}
		}	
		updateView(true);
	}
		
	/**
	 * Copies scanSSIDs into newScanSSIDs, the adapter's list, and refreshes the view. autoToTop
	 * scrolls to the first row so that an entry moved to the front is visible. Also hides the
	 * progress bar that SCAN_START showed.
	 */
	private void updateView(boolean autoToTop) {
		newScanSSIDs.clear();
		newScanSSIDs.addAll(scanSSIDs);
        ListView listView = (ListView) findViewById(R.id.ssidListView);
        SSIDListViewAdapter adapter = (SSIDListViewAdapter)listView.getAdapter();
        adapter.notifyDataSetChanged();
        if (autoToTop) 
        	listView.setSelection(0);
        final ProgressBar progressBar = (ProgressBar)findViewById(R.id.autoConnectProgressBar);
		progressBar.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Polls every second until Splash reports Wi-Fi off, then posts DISABLE_DONE if the dialog's
	 * handler is still set. The loop has no other exit.
	 */
	private void waitWiFiOff() {
		Thread waitWiFiOffThread = new Thread("waitWiFiOff") {
			@Override
			public void run() {
				while(true) {
					try {
						Thread.sleep(1000);
						} 
					catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (!Splash.isLocalWiFiEnabled()) {
						if (wifiStatusHandler != null) {
							Message msg1 = wifiStatusHandler.obtainMessage(WIFI_STS_DISABLE_DONE);
							wifiStatusHandler.sendMessage(msg1);
						}
						break;
					}
				}
			}
		};
		waitWiFiOffThread.start();		
	}
	
	/**
	 * Runs one scan loop. Each round waits in 100 ms steps for Wi-Fi, clears Splash.scanDone,
	 * posts SCAN_START, waits in 500 ms steps while pauseScan holds, asks Splash to scan, waits in
	 * 10 ms steps for scanDone, posts SCAN_DONE, then sleeps 3 s. stopScanThread is checked
	 * between these steps. A round without a pause repeats about every 3 s plus the scan time.
	 */
	private void scanWiFi() {
		// Cleared before starting, so a loop stopped earlier, for example by turning Wi-Fi off,
		// can be started again from the toggle.
		stopScanThread = false;
		Thread scanWiFiThread = new Thread("scanWiFi") {
			@Override
			public void run() {
				isScanThreadRunnging = true;
				while(true) {
					if (stopScanThread)
						break;
					do {
						try {
							Thread.sleep(100);
							} 
						catch (InterruptedException e) {
							e.printStackTrace();
						}
					} while(!Splash.isLocalWiFiEnabled()); 
					// Cleared before the scan is requested, so a scanDone left true from an
					// earlier round cannot end the wait below early.
					Splash.scanDone = false;

					if (stopScanThread)
						break;
					if (!pauseScan) {
						Message msg = wifiStatusHandler.obtainMessage(WIFI_STS_SCAN_START);
						wifiStatusHandler.sendMessage(msg);
					}								
					// A pause set here holds the loop. Once it is released, the round goes on to
					// scan without posting SCAN_START again.
					if (pauseScan) {
						while (pauseScan) {
							if (stopScanThread)
								break;
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					if (stopScanThread)
						break;
					if (!pauseScan) {
						DXTdebug.debug_autoConnect("Scan Start!");
						Splash.scanWiFibySettingSSID();
					}
					// This wait also ends on stop or pause. After a pause, no SCAN_DONE is posted,
					// so showScanResults does not redraw the list under a selection.
					do {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} while(!Splash.scanDone && !stopScanThread && !pauseScan); 
					if (stopScanThread)
						break;
					if (Splash.scanDone && !pauseScan) {					
						Message msg1 = wifiStatusHandler.obtainMessage(WIFI_STS_SCAN_DONE);
						wifiStatusHandler.sendMessage(msg1);
					}							
					// 3 s between rounds. stopScanThread does not cut this sleep short, so the
					// thread can take up to that long to exit.
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				isScanThreadRunnging = false;
			}
		};
		scanWiFiThread.start();
	}
		
	/**
	 * Lists the latest Splash.scanResultsBySetting with the access point the device is on placed
	 * first as CONNECTED. The match is by BSSID and is made only when the supplicant state is
	 * COMPLETED; entries with an empty SSID are dropped. With the connected BSSID belonging to B
	 * and scan order A, B, C, the result is B, A, C.
	 */
	private void showScanResults() {
		if (pauseScan)
			return;
		scanSSIDs.clear();
		ArrayList<ScanResult> scanResults = new ArrayList<ScanResult>();
		scanResults.addAll(Splash.scanResultsBySetting);		
		int connectedAPIdx = 0;
		WifiInfo wifiInfo = Splash.getWifiInfo();
		String connectedBSSID = wifiInfo.getBSSID();
		boolean findConnectedSSID = false;
		if (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
			for (connectedAPIdx = 0; connectedAPIdx < scanResults.size(); connectedAPIdx++) {
				// A BSSID that starts with a quote is compared with the connected BSSID wrapped in
				// quotes, as the SSID matches elsewhere are.
				if (scanResults.get(connectedAPIdx).BSSID.indexOf("\"") == 0){
					if (scanResults.get(connectedAPIdx).BSSID.equals("\"" + connectedBSSID + "\"")) {
						findConnectedSSID = true;
						break;
					}
				}	
				else 
					if (scanResults.get(connectedAPIdx).BSSID.equals(connectedBSSID)) {
						findConnectedSSID = true;
						break;
					}			
			}
		}
		if (findConnectedSSID) {
			SSIDInfo ssidInfo = new SSIDInfo(scanResults.get(connectedAPIdx), SSIDInfo.AP_IS_CONNECTED);
			scanSSIDs.add(ssidInfo);
		}
		for (int idx = 0; idx < scanResults.size(); idx++) {		
			if (findConnectedSSID && (idx == connectedAPIdx)) 
				continue;
			if (!scanResults.get(idx).SSID.equals("")){		
				SSIDInfo ssidInfo = new SSIDInfo(scanResults.get(idx), SSIDInfo.AP_IS_DISCONNECT);
				scanSSIDs.add(ssidInfo);
			}
		}	
		updateView(false);
	}
	
	/**
	 * Handles messages on the UI thread that created it in onCreate, and acts on autoConnect, the
	 * latest dialog.
	 */
	static class wifiStatusHandlers extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case WIFI_STS_SCAN_DONE: {
						// A finished scan also hides the Wi-Fi-off text, which the toggle may have
						// set to a turning-on message.
						autoConnect.showScanResults(); 
						final TextView textView_WifiOff = (TextView)autoConnect.findViewById(R.id.textView_WifiOff);
						textView_WifiOff.setVisibility(View.INVISIBLE);
						break;
					}
				case WIFI_STS_SCAN_START: {
					final ProgressBar progressBar = (ProgressBar)autoConnect.findViewById(R.id.autoConnectProgressBar);
					progressBar.setVisibility(View.VISIBLE);
					break;
				}
				case WIFI_STS_CONNECT_FAIL: {
					autoConnect.connectFail();
					break;
				}
				case WIFI_STS_DISABLE_DONE: {
					TextView textView_WifiOff = (TextView)autoConnect.findViewById(R.id.textView_WifiOff);
					textView_WifiOff.setText(autoConnect.context.getString(R.string.autoWifi_WifiDisable));
					break;
				}
			}
		}
	}
	
	/**
	 * Added to DxtWiFi.sdCard in onCreate. On DEVICE_FOUND it shuts the dialog down like Cancel
	 * but reports event 1; other message codes are ignored.
	 */
	static class LoginResultHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case DxtWiFi.DEVICE_FOUND: {
					autoConnect.stopScanThread = true;
					autoConnect.wifiStatusHandler = null;
					if (autoConnect.autoConnectEventListener != null)
						autoConnect.autoConnectEventListener.onAutoConnectEventListener(1);
					autoConnect.dismiss();   
					break;
				} 
			}
		}
	}
}
