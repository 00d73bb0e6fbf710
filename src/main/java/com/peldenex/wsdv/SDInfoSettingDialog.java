/*
 * Shows a form for the card's Wi-Fi settings. onCreate registers InfoHandler with DxtWiFi.sdCard
 * and requests the current WiFiInfo, and updateView fills the third IP octet, channel spinner,
 * SSID name and key from it. Confirm validates the form, builds a new WiFiInfo and, if any field
 * differs, starts a thread that resends it until an answer arrives or the dialog closes.
 * InfoHandler uses the submitSetting flag to tell an answer to a submission from the initial read,
 * and wakes the sender through the static lock and condition. Both handler classes are static and
 * reach the dialog only through the static wifiSetting field, so they act on the most recently
 * constructed dialog.
 */
package com.peldenex.wsdv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.protocol.WiFiInfo;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SDInfoSettingDialog extends Dialog implements WiFiSDConfiguration {

	/**
	 * Set by each constructor call; the static handlers reach the dialog only through it, so a
	 * newer dialog replaces an older one as their target.
	 */
	private static SDInfoSettingDialog wifiSetting;
	private String title;
	private Context context;
	private WiFiInfo wifiInfo;
	/**
	 * Holds the card's answer to a submission, kept apart from wifiInfo, which stays the baseline
	 * for change detection.
	 */
	private WiFiInfo wifiInfo_afterSetting;
	private View dialogLayout;
	private boolean isMDPI = false;
	
	/**
	 * True while an update is outstanding: the sender thread sets it before each send and
	 * InfoHandler clears it on the next INFO_MSG_READY, which sends that message down the
	 * submission path instead of refilling the form.
	 */
	private boolean submitSetting=false;
	private boolean changeWSD_SSID_KEY=false;
	private boolean changeWSD_MaxUser=false;

	/**
	 * Static, so a single lock and condition serve every instance; the sender thread waits on the
	 * condition and InfoHandler signals it.
	 */
	private static final Lock lock = new ReentrantLock();
	private static final Condition updateInfoCondition = lock.newCondition();
	/**
	 * Loop condition of the sender thread, written by InfoHandler on the UI thread and read by the
	 * sender.
	 */
	private boolean receiveInfo = false;
	private Handler infoHandler;

	public SDInfoSettingDialog(Context context, String title) {
		super(context);
		this.context = context;
		this.title = title;
		wifiSetting = this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final float density = context.getResources().getDisplayMetrics().density;
		isMDPI = density >= 2.0;
		// The cast requires the dialog's context to be an Activity.
		dialogLayout = ((Activity) context).getLayoutInflater().inflate(R.layout.dialog_sd_setting, null);
		setContentView(dialogLayout);
		setTitle(this.title);
		setCanceledOnTouchOutside(false);

		Button btnCancel = (Button) findViewById(R.id.setting_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SDInfoSettingDialog.this.dismiss();
			}
		});

		Button btnConfirm = (Button) findViewById(R.id.setting_confirm);
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				submitWiFiInfo();
			}
		});

		// Created in onCreate, so the handler is bound to the UI thread's Looper and updateView
		// runs there.
		infoHandler = new InfoHandler();
		DxtWiFi.sdCard.setInfoHandler(infoHandler);
		DxtWiFi.sdCard.getWifiInfo();

	}

	static class InfoHandler extends Handler {
		public void handleMessage(Message msg) {
			String str;
			switch (msg.what) {
			case DxtWiFi.INFO_MSG_READY:
							
				DXTdebug.debug_autoConnect("Receive wifi Info1");
				if(wifiSetting.submitSetting)
				{
					// Answer to a submitted update: wake the update thread
					DXTdebug.debug_autoConnect("Receive wifi Info");
					wifiSetting.submitSetting=false;
					wifiSetting.wifiInfo_afterSetting=(WiFiInfo)msg.obj;
					wifiSetting.receiveInfo=true;
					lock.lock();
					updateInfoCondition.signal();
					lock.unlock();
					
					wifiSetting.timeoutHandler = null;
					
					wifiSetting.showAlertInfoSubmission();
				}
				else
				{
					wifiSetting.wifiInfo = (WiFiInfo) msg.obj;
					wifiSetting.updateView();
					
				}
				
				 break;	
									
			// Message code 3 carries a String that is shown in the invalid-input dialog.
			case 3:
				str = (String) msg.obj;
				wifiSetting.showInvalidInputData(str);
				break;
			default:
			}

		}
	}

	void updateView() {

		String[] ips = wifiInfo.getIP().split("\\.");
		if (ips.length > 2) {
			EditText editIP3 = (EditText) findViewById(R.id.edit_ip_3);
			editIP3.setText(ips[2]);
			editIP3.addTextChangedListener(new TextWatcher() {

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

				}

				@Override
				public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

				}

				@Override
				public void afterTextChanged(Editable field) {
					// Cut values above 255 down to their first two digits
					try {
						// Empty or non-numeric text throws NumberFormatException and is left as
						// typed; typing 300 leaves 30.
						int val = Integer.parseInt(field.toString());
						if (val > 255) {
							field.replace(0, field.length(), String.valueOf(val / 10), 0, 2);
						}
					} catch (NumberFormatException ex) {
					}
				}
			});
		}

		Spinner channelSpinner = (Spinner) findViewById(R.id.channel_spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.ch,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		channelSpinner.setAdapter(adapter);
		channelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		int channel = wifiInfo.getChannel();
		// Channels are 1-based and spinner positions 0-based, so channel 6 selects position 5.
		channelSpinner.setSelection(channel - 1);

		EditText editApSSIDName = (EditText) findViewById(R.id.ap_ssid_name);
		editApSSIDName.setText(wifiInfo.getApSSID().getName());

		EditText editApSSIDKey = (EditText) findViewById(R.id.ap_ssid_key);
		editApSSIDKey.setText(wifiInfo.getApSSID().getKey());

		TextView apSsidKeyTextView = (TextView) findViewById(R.id.ap_ssid_key_textview);

		dialogLayout.invalidate();
	}

	static class TimeoutHandler extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Code 1 is posted by the sender thread after each 8-second wait that ends without an
			// answer.
			case 1:
				wifiSetting.toastTimeout();
				break;
			}
		}
	}

	@SuppressLint("NewApi")
	private void submitWiFiInfo() {
		try {
			// validate shows its own error dialog and returns false, so nothing is sent for
			// invalid input.
			if (validate()) {
				boolean changed = false;
				WiFiInfo info = WiFiInfo.createNew();
				
				String[] ips = wifiInfo.getIP().split("\\.");
				if (ips.length >= 4) {
					EditText editIP3 = (EditText) findViewById(R.id.edit_ip_3);
					String newIP = ips[0] + "." + ips[1] + "." + editIP3.getText().toString() + "." + ips[3];
					info.setIP(newIP);
				}
				if (!info.getIP().equals(wifiInfo.getIP()))
					changed = true;

				Spinner channelSpinner = (Spinner) findViewById(R.id.channel_spinner);
				int item = channelSpinner.getSelectedItemPosition();
				// Reverses the mapping in updateView: position 5 becomes channel 6.
				info.setChannel(item + 1);
				if (info.getChannel() != wifiInfo.getChannel())
					changed = true;

				EditText editApSSIDName = (EditText) findViewById(R.id.ap_ssid_name);
				EditText editApSSIDKey = (EditText) findViewById(R.id.ap_ssid_key);
				WiFiInfo.SSID ssid = info.new SSID( editApSSIDName.getText().toString(),editApSSIDKey.getText().toString());
				info.setApSSID(ssid);
				// A new SSID name or key also sets changeWSD_SSID_KEY, which nothing here resets.
				if (!info.getApSSID().getName().equals(wifiInfo.getApSSID().getName())){
					changed = true;
					changeWSD_SSID_KEY =true;
				}
				if (!info.getApSSID().getKey().equals(wifiInfo.getApSSID().getKey())){
					changed = true;
					changeWSD_SSID_KEY =true;
				}

				if (changed) {
					DXTdebug.debug_autoConnect("1.changeWSD_SSID_KEY:"+changeWSD_SSID_KEY);
					// The anonymous thread needs a final reference to the settings it resends.
					final WiFiInfo infoTemp = info;
					// Reset so the loop below sends at least once.
					receiveInfo=false;
					// Created here on the UI thread, since submitWiFiInfo runs from the Confirm
					// listener, so the toast it raises is shown on that thread.
					timeoutHandler = new TimeoutHandler();
					// Resend the update every 8 seconds until the card answers or the dialog is gone
					Thread updateWiFiInfoThread=new Thread("updateWiFiInfo"){					
					public void run()					
					{
						try
						{
							// isShowing ends the loop once the dialog is dismissed, for example by
							// Cancel.
							while(!receiveInfo && isShowing())
							{								
								submitSetting=true;
								DxtWiFi.sdCard.updateWiFiInfo(infoTemp);
								DXTdebug.debug_autoConnect("Send UpdateInfo:");
								lock.lock();
								// Waits up to 8 seconds; a signal from InfoHandler ends the wait
								// early.
								updateInfoCondition.await(8,TimeUnit.SECONDS);
								lock.unlock();
								if(!receiveInfo && isShowing())
								{
									// The toast is raised through TimeoutHandler, which was created
									// on the UI thread, because this code runs on the sender
									// thread. The answer handler nulls the field once the card
									// has answered.
									Handler handler = timeoutHandler;
									if (handler != null) {
										Message msg = handler.obtainMessage(1);
										handler.sendMessage(msg);
									}
								}	
							}					
						}
						catch(InterruptedException e)
						{
							e.printStackTrace();							
						}
					}
					};				
					updateWiFiInfoThread.start();	
					
				} else {
					// Nothing differs from the card's current settings, so the dialog closes
					// without sending.
					dismiss();
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	Handler timeoutHandler;
	boolean stopScanThread;
	/**
	 * Reached through TimeoutHandler; each unanswered round shows one long toast.
	 */
	public void toastTimeout(){
		String strMsg = context.getString(R.string.updateInfo_Timeout);
		Toast.makeText(context, strMsg, Toast.LENGTH_LONG).show();
	}
	
	private boolean validate() {
		boolean bOK = false;
		EditText editSSID = (EditText) findViewById(R.id.ap_ssid_name);
		int length = editSSID.getText().toString().length();

		if (length == 0) {
			showInvalidInputData(context.getString(R.string.invalid_SSID));
		} else {
			EditText editAPKey = (EditText) findViewById(R.id.ap_ssid_key);
			length = editAPKey.getText().toString().length();
			// An empty key is accepted; a non-empty key must lie between MIN_SSIS_KEY_LENGTH and
			// MAX_SSIS_KEY_LENGTH inclusive, constants from WiFiSDConfiguration.
			if (length > 0 && (length < MIN_SSIS_KEY_LENGTH || length > MAX_SSIS_KEY_LENGTH)) {
				showInvalidInputData( context.getString(R.string.invalid_ap_kry));
			} else {
				bOK = true;
			}
		}

		return bOK;

	}

	private void showInvalidInputData(String msg) {
		AlertDialog dialog = new AlertDialog.Builder(context).setTitle(R.string.no_device_title).setMessage(msg)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();

		dialog.show();
	}

	private void alertInfoSubmission() {
		AlertDialog dialog = new AlertDialog.Builder(context).setTitle(R.string.upadte_wifi_info)
				.setMessage(R.string.wifi_info_submission_alert)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Confirming the notice after an answered submission also closes the
						// settings dialog.
						SDInfoSettingDialog.this.dismiss();
					}
				}).create();

		dialog.show();
	}

	private void showAlertInfoSubmission() {
		alertInfoSubmission();
	}


}
