/*
 * Shows the device's settings as a list built from the parameter records held by DxtWiFi.sdCard,
 * and sends each switch or spinner change back through that object. Device replies arrive on two
 * Handlers registered in onCreate. One flags that the device is ready; the other delivers the
 * current time or signals that parameters changed, which rebuilds the list in place. The static
 * settings field is how those static handlers reach the running activity. Hiding the sequence row
 * shifts later list positions, so the click and spinner callbacks shift them back before acting.
 */
package com.peldenex.wsdv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.protocol.ElemIdInfo;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class Settings extends Activity implements WiFiSDConfiguration,
		SettingListViewAdapter.SwitchClickListener,
		SettingListViewAdapter.SpinnerSelectListener {

	/**
	 * Set in onCreate; the static handler classes reach the current activity only through this
	 * field.
	 */
	public static Settings settings;
	private static Handler dataHandler;
	private SettingListViewAdapter adapter;
	public static Handler devRdyHandler;
	/**
	 * False until DevRdyHandler gets message 1; the capacity dialog and leaving by the back key
	 * both wait for it.
	 */
	public static boolean devReady;
	/**
	 * Row positions in the full list, in the order of nameArray and idArray; when the sequence row
	 * is hidden, displayed positions from ITEM_SEQUENCE on are one less than these.
	 */
	private final static int ITEM_RESOLUTION = 0;
	private final static int ITEM_DISPLAY_TIME_IN_VIDEO = 1;
	private final static int ITEM_CYCLE_REC = 2;
	private final static int ITEM_AUDIO_REC = 3;
	private final static int ITEM_AUTO_TURN_OFF_PWR = 4;
	private final static int ITEM_FREQ = 5;
	private final static int ITEM_EV_VALUE = 6;
	private final static int ITEM_IMAGE_RESOLUTION = 7;
	private final static int ITEM_SEQUENCE = 8;
	private final static int ITEM_IMAGE_QUALITY = 9;
	private final static int ITEM_SHARPNESS = 10;
	private final static int ITEM_WHITE_BALANCE = 11;
	private final static int ITEM_ISO = 12;
	private final static int ITEM_TIME = 13;
	private final static int ITEM_FORMAT = 14;
	private final static int ITEM_WiFi_SETUP = 15;
	private final static int ITEM_CAPACITY = 16;
	private final static int ITEM_ABOUT = 17;
	/**
	 * True from a switch or spinner change until updateView or the time reply clears it; row taps
	 * and the back key are ignored meanwhile.
	 */
	private boolean settingInProgress = false;
	/**
	 * Latch pairing the busy and done toasts so each shows at most once per busy spell.
	 */
	private boolean toastCount = false;
	SettingTimeDialog settingTimeDialog;
	AboutDialog capa;
	ArrayList<ElemViewInfo> elemViewInfo;
	ProgressBar progressBar;
	/**
	 * Set when the time is requested, so a time reply arriving at any other moment is ignored.
	 */
	private boolean isGetWcvrTime = false;
	/**
	 * True when the last list build left out the sequence row.
	 */
	private boolean isHideSequence;
	/**
	 * Device model value, or 1 if the device sent none; used as the upper value of the resolution
	 * rows and to offset the image resolution sent.
	 */
	private int modelValue;
	private Handler deviceParameterHandler;
	private View tempView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		settings = this;

		MainMenu.runningActivity = this;

		// devReady is reset below and set only by DevRdyHandler; the request asks for a full file
		// system read when none is held yet, otherwise just a free space refresh.
		devRdyHandler = new DevRdyHandler();
		DxtWiFi.sdCard.addDevRdyHandler(devRdyHandler);
		if (!DxtWiFi.sdCard.isFileSystemReady()) {
			DxtWiFi.sdCard.getFileSystem();
		} else {
			DxtWiFi.sdCard.getNewFreeSpace();
		}
		devReady = false;

		ListView listView = (ListView) findViewById(R.id.setting_list);
		isHideSequence = false;
		modelValue = getModelName();
		// Must follow getModelName, since the list build reads modelValue.
		elemViewInfo = elemIdInf2ViewInf();
		deviceParameterHandler = new DeviceParameterHandler();
		DxtWiFi.sdCard.addDeviceParameterInfHandler(deviceParameterHandler);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		// The adapter is given elemViewInfo itself, which updateView refills in place rather than
		// replacing.
		adapter = new SettingListViewAdapter(this, elemViewInfo);
		adapter.setSwitchClickListener(this);
		adapter.setSpinnerSelectListener(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Row taps are ignored while a change waits for the device's reply.
				if (!settingInProgress) {
					enterSetup(position);
				}

			}

		});

	}

	/**
	 * Builds one row per entry of idArray from the first device record with that id, naming it
	 * from nameArray at the same index. The capacity and about rows both look up ID_ABOUT, so they
	 * get the same values.
	 */
	private ArrayList<ElemViewInfo> elemIdInf2ViewInf() {
		String[] nameArray = { getString(R.string.wcvr_setting_Resolution),
				getString(R.string.wcvr_setting_DateRec),
				getString(R.string.wcvr_setting_CyclingRec),
				getString(R.string.wcvr_setting_AudioRec),
				getString(R.string.wcvr_setting_TurnOffPwr),
				getString(R.string.wcvr_setting_Freq),
				getString(R.string.wcvr_setting_EvValue),
				getString(R.string.wcvr_setting_ImageResolution),
				getString(R.string.wcvr_setting_Sequence),
				getString(R.string.wcvr_setting_ImageQuality),
				getString(R.string.wcvr_setting_Sharpness),
				getString(R.string.wcvr_setting_WhiteBalance),
				getString(R.string.wcvr_setting_ISO),
				getString(R.string.wcvr_setting_setupTime),
				getString(R.string.wcvr_setting_Format),
				getString(R.string.wcvr_setting_WiFiSetup),
				getString(R.string.sd_info_capacity),
				getString(R.string.wcvr_setting_About) };
		// device parameter ids, in the same order as nameArray
		int[] idArray = { ID_RESOLUTION, ID_SHOW_TIME_IN_FRAME, ID_CYCLE_REC, ID_AUDIO_REC,
				ID_AUTO_TURN_OFF_PWR, ID_FREQ, ID_EV_VALUE, ID_IMAGE_RESOLUTION, ID_SEQUENCE,
				ID_IMAGE_QUALITY, ID_SHARPNESS, ID_WHITE_BALANCE, ID_ISO, ID_TIME, ID_FORMAT,
				ID_WiFi_SETUP, ID_ABOUT, ID_ABOUT };
		ArrayList<ElemViewInfo> inf = new ArrayList<ElemViewInfo>();
		ArrayList<ElemIdInfo> elemidInf = DxtWiFi.sdCard
				.getWcvrParameterInfo();
		isHideSequence = false;
		// Example: with only a resolution record and a sequence record whose lower value is 3,
		// resolution gets modelValue as its upper value, sequence is skipped with isHideSequence
		// set, and the other 16 ids become zero rows, giving 17 rows.
		for (int idx = 0; idx < idArray.length; idx++) {
			boolean findElem = false;
			for (ElemIdInfo idinf : elemidInf) {
				if (idinf.getId() == idArray[idx]) {
					ElemViewInfo elemViewInf;
					// These three rows take modelValue as their upper value instead of the
					// device's own.
					if (idx == ITEM_RESOLUTION
							|| idx == ITEM_CYCLE_REC
							|| idx == ITEM_IMAGE_RESOLUTION) {
						elemViewInf = new ElemViewInfo(idinf.getId(), modelValue,
								idinf.getLoValue());
					} else {
						elemViewInf = new ElemViewInfo(idinf.getId(),
								idinf.getHiValue(), idinf.getLoValue());
					}
					if (idx == ITEM_SEQUENCE) {
						// Sequence is shown only for a lower value below 2; otherwise it is left
						// out and every later row moves up one place.
						if (idinf.getLoValue() < 2) {
							elemViewInf.setName(nameArray[idx]);
							inf.add(elemViewInf);
						} else {
							isHideSequence = true;
						}
					} else {
						elemViewInf.setName(nameArray[idx]);
						inf.add(elemViewInf);
					}
					findElem = true;
					break;
				}
			}
			// Ids the device did not report still get a row, with both values 0, so the positions
			// stay aligned.
			if (!findElem) {
				ElemViewInfo elemViewInf = new ElemViewInfo(idArray[idx], 0, 0);
				elemViewInf.setName(nameArray[idx]);
				inf.add(elemViewInf);
			}

		}
		DXTdebug.debug_JpegSize("inf.size() : " + inf.size());
		for (ElemViewInfo printInf : inf)
			DXTdebug.debug_JpegSize("Id : " + printInf.getid() + ", Name:"
					+ printInf.getName() + ", lo:" + printInf.getLoValue()
					+ ", Hi:" + printInf.getHiValue());
		return inf;
	}

	/**
	 * Returns the lower value of the first ID_MODEL_NAME record, or 1 if there is none.
	 */
	private int getModelName() {
		int modelValue = 1;
		ArrayList<ElemIdInfo> elemidInf = DxtWiFi.sdCard
				.getWcvrParameterInfo();
		for (ElemIdInfo inf : elemidInf) {
			if (inf.getId() == ID_MODEL_NAME) {
				modelValue = inf.getLoValue();
				break;
			}
		}
		return modelValue;

	}

	/**
	 * Maps a tapped list position back to its full-list item and opens that item's action. Rows
	 * not handled here do nothing on tap. Example: with sequence hidden, displayed position 12
	 * becomes 13, ITEM_TIME.
	 */
	private void enterSetup(int itemIdx) {

		// hide/show Multi-Shot;
		if (itemIdx > ITEM_SEQUENCE) {
			DXTdebug.debug_brian("isHideSequence:" + isHideSequence);
			DXTdebug.debug_brian("itemIdx:" + itemIdx);
			if (isHideSequence) {
				itemIdx++;
			}
		}

		// The time dialog opens later, from DeviceParameterHandler, once the device's time reply
		// arrives with isGetWcvrTime still set.
		if (itemIdx == ITEM_TIME) {
			progressBar.setVisibility(View.VISIBLE);
			isGetWcvrTime = true;
			DxtWiFi.sdCard.getWcvrCurrentTime();

		} else if (itemIdx == ITEM_FORMAT) {
			FormatDialog dialogSetting = new FormatDialog(this);
			dialogSetting.show();

		} else if (itemIdx == ITEM_WiFi_SETUP) {
			String strTitle = settings.getString(R.string.setting_setting);
			SDInfoSettingDialog dialogSetting = new SDInfoSettingDialog(this,
					strTitle);
			dialogSetting.show();

		} else if (itemIdx == ITEM_CAPACITY) {
			// Capacity is shown only after the device reports ready. The dialog is built once and
			// reused, so later taps show the figures from the first build, each formatted with at
			// most two decimals.
			if (!devReady) {
				settings.toastSystemBusy(true);
			} else if (capa != null) {
				capa.show();
			} else {
				capa = new AboutDialog(this);
				double size = DxtWiFi.sdCard.getCapacity() / 1.073741824E09;
				String cap = new DecimalFormat("#.##").format(size) + "GB";
				size = DxtWiFi.sdCard.getFreeSpace() / 2.097152E06;
				String free = new DecimalFormat("#.##").format(size) + "GB";
				String capacity = settings.getString(R.string.total_capacity)
						+ " " + cap + "\n"
						+ settings.getString(R.string.remian_capacity) + " "
						+ free;
				capa.show();
				capa.changeText(capacity);
				capa.changeTitle(settings.getString(R.string.sd_info_capacity));
			}

		} else if (itemIdx == ITEM_ABOUT) {
			// A new dialog each time, showing the firmware version followed by the sub-version.
			AboutDialog about;
			about = new AboutDialog(this);
			String ver = DxtWiFi.sdCard.getFirmwareVersion()
					+ DxtWiFi.sdCard.getSubVersion();
			about.setFirmwareVersion(ver);
			about.show();
		}

	}

	/**
	 * Shows the mode-change timeout message and re-enables tempView if one is held.
	 */
	public void toastTimeout() {

		String strMsg = settings.getString(R.string.autoConnect_ModeChangingTimeout);
		Toast.makeText(settings, strMsg, Toast.LENGTH_LONG).show();
		if (tempView != null) {
			tempView.setEnabled(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		DXTdebug.debug_JpegSize("onResume!!");
		MainMenu.runningActivity = this;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Back is always consumed: ignored while a change is pending, answered with the busy toast
	 * before the device is ready, otherwise met with the exit prompt.
	 */
	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		boolean result = true;
		if (keycode == KeyEvent.KEYCODE_BACK) {
			if (!settingInProgress) {
				if (!devReady) {
					settings.toastSystemBusy(true);
					return true;
				}
				promptExiting();
				result = true;
			}
		} else {
			result = super.onKeyDown(keycode, event);
		}
		return result;
	}

	/**
	 * Finishes the activity only on confirm; cancel just closes the dialog.
	 */
	private void promptExiting() {
		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.exit_setting)
				.setIcon(R.drawable.icon_wsdv)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								finish();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).create();
		dialog.show();
	}

	/**
	 * true shows the busy toast unless it is already shown; false shows the done toast only if a
	 * busy toast came before it. Example: two back presses before ready show one busy toast, and
	 * the ready message then shows one done toast.
	 */
	public void toastSystemBusy(boolean OnOff) {
		String strMsg;
		if (OnOff && !toastCount) {
			strMsg = getString(R.string.system_busy);
			Toast.makeText(settings, strMsg, Toast.LENGTH_LONG).show();
			toastCount = true;
		}
		if (!OnOff && toastCount) {
			strMsg = getString(R.string.system_busy_done);
			Toast.makeText(settings, strMsg, Toast.LENGTH_LONG).show();
			toastCount = false;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Handlers are removed and the activity finished whenever it stops, so coming back to
		// settings starts a fresh instance.
		DxtWiFi.sdCard.removeFileHandler(dataHandler);
		DxtWiFi.sdCard.removeDeviceParameterInfHandler(deviceParameterHandler);
		if (MainMenu.isApplicationBroughtToBackground())
			DXTdebug.debug_Enter("Background!!");
		finish();
	}

	/**
	 * Rebuilds the rows from the latest device records into the same list object the adapter
	 * holds, so notifyDataSetChanged shows them. It also ends the pending state and hides the
	 * progress bar.
	 */
	private void updateView() {
		settingInProgress = false;
		ArrayList<ElemViewInfo> newelemViewInfo = elemIdInf2ViewInf();
		elemViewInfo.clear();
		elemViewInfo.addAll(newelemViewInfo);
		DXTdebug.debug_JpegSize("elemViewInfo.size :" + elemViewInfo.size());
		ListView listView = (ListView) findViewById(R.id.setting_list);
		SettingListViewAdapter adapterUpdate = (SettingListViewAdapter) listView
				.getAdapter();
		adapterUpdate.notifyDataSetChanged();
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		progressBar.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onSwitchClickListener(int position, boolean status) {
		settingInProgress = true;
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		progressBar.setVisibility(View.VISIBLE);

		if (position == ITEM_DISPLAY_TIME_IN_VIDEO)
			DxtWiFi.sdCard.swapDisplayDateTime();
		else if (position == ITEM_AUDIO_REC)
			DxtWiFi.sdCard.swapAudioRec();

		else if (position == ITEM_SEQUENCE)
			DxtWiFi.sdCard.swapSequence();
		DXTdebug.debug_JpegSize("switch On Click!! position is :" + position
				+ ", status :" + status);
	}

	/**
	 * Handles device ready (what 1) once. It unregisters and drops itself, sets devReady, and
	 * shows the done toast if a busy toast was shown.
	 */
	static class DevRdyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: // device ready
				DXTdebug.debug_brian("device ready");
				DxtWiFi.sdCard.removeDevRdyHandler(devRdyHandler);
				devRdyHandler = null;
				devReady = true;
				settings.toastSystemBusy(false);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Closes any time dialog still open before showing a new one with the received time records,
	 * so only one is up at a time.
	 */
	private void enterSetupDateTime(ArrayList<ElemIdInfo> timeIdInf) {

		DXTdebug.debug_JpegSize("enterSetupDateTime");
		if (settingTimeDialog != null && settingTimeDialog.isShowing()) {
			settingTimeDialog.dismiss();
		}
		settingTimeDialog = null;
		settingTimeDialog = new SettingTimeDialog(this, timeIdInf);
		DXTdebug.debug_JpegSize("Display Setup Time Dialog!!");
		settingTimeDialog.show();
		progressBar.setVisibility(View.INVISIBLE);
		DXTdebug.debug_JpegSize("Exit Setup Time Dialog!!");
	}

	/**
	 * Message 0 carries the device time as a list of records in obj and opens the time dialog only
	 * if this screen asked for it. Message 1 refreshes the list unless the time dialog is showing.
	 */
	static class DeviceParameterHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: // current device time received
				if (settings.isGetWcvrTime) {
					settings.isGetWcvrTime = false;
					ArrayList<ElemIdInfo> timeIdInf = (ArrayList<ElemIdInfo>) msg.obj;
					DXTdebug.debug_JpegSize("timeIdInf.size():"
							+ timeIdInf.size());
					for (ElemIdInfo inf : timeIdInf)
						DXTdebug.debug_JpegSize("inf id:" + inf.getId()
								+ ", Hi:" + inf.getHiValue() + ", Lo:"
								+ inf.getLoValue());
					settings.settingInProgress = false;
					settings.enterSetupDateTime(timeIdInf);

				}
				break;
			case 1: // device parameters updated
				if (settings.settingTimeDialog != null) {
					if (!settings.settingTimeDialog.isShowing())
						settings.updateView();
				} else {
					settings.updateView();
				}
				break;
			default:
				break;
			}

		}

	}

	@Override
	public void onSpinnerSelectListener(int listViewPos, int spinnerPos) {
		settingInProgress = true;
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		progressBar.setVisibility(View.VISIBLE);
		if (listViewPos >= ITEM_SEQUENCE && isHideSequence) {
			listViewPos++;
		}
		if (listViewPos == ITEM_RESOLUTION) {
			int resolution = spinnerPos;
			resolution += 1;
			DxtWiFi.sdCard.setResolution(resolution);
		} else if (listViewPos == ITEM_CYCLE_REC) {
			DxtWiFi.sdCard.setCyclingRec(spinnerPos);
		} else if (listViewPos == ITEM_AUTO_TURN_OFF_PWR) {
			DxtWiFi.sdCard.setAutoTrunOffPwr(spinnerPos);
		} else if (listViewPos == ITEM_FREQ) {
			DxtWiFi.sdCard.setFreq(spinnerPos);
		} else if (listViewPos == ITEM_EV_VALUE) {
			DxtWiFi.sdCard.setEvValue(spinnerPos);
		} else if (listViewPos == ITEM_IMAGE_RESOLUTION) {
			int resolution = spinnerPos;
			if (modelValue == 0)
				resolution += 2;
			DxtWiFi.sdCard.setImageResolution(resolution);
		} else if (listViewPos == ITEM_IMAGE_QUALITY) {
			DXTdebug.debug_brian("ITEM_IMAGE_QUALITY");
			DxtWiFi.sdCard.setImageQuality(spinnerPos);
		} else if (listViewPos == ITEM_SHARPNESS) {
			DxtWiFi.sdCard.setSharpness(spinnerPos);
		} else if (listViewPos == ITEM_WHITE_BALANCE) {
			DxtWiFi.sdCard.setWhiteBalance(spinnerPos);
		} else if (listViewPos == ITEM_ISO) {
			DxtWiFi.sdCard.setISO(spinnerPos);
		}

		return;
	}
}
