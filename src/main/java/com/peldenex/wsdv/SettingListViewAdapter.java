/*
 * Binds a list of ElemViewInfo settings to rows that show the name plus a spinner of choices, an
 * on/off switch, or nothing, chosen by the element's id. For spinner rows, getView turns the
 * element's lo value, and for some ids its hi value, into a list index. A pick away from that
 * index goes to SpinnerSelectListener with the row position. Switch touches and checked changes
 * are posted as messages to one TouchHandler, which reports a change to SwitchClickListener only
 * when it follows a touch up. A reported control is disabled until getView builds its row again.
 */
package com.peldenex.wsdv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.peldenex.wifi.api.DXTdebug;

import java.util.ArrayList;

/**
 * Only ArrayAdapter's view plumbing is used: the super constructor gets no items, so getCount is
 * overridden to count elemList instead.
 */
public class SettingListViewAdapter extends ArrayAdapter<ElemViewInfo>  implements WiFiSDConfiguration {

	private final Context context;
	/**
	 * Held by reference and read on every getCount and getView call, so changes to the caller's
	 * list show on the next rebind.
	 */
	private final ArrayList<ElemViewInfo> elemList;
	/**
	 * One flag shared by all switch rows. A touch up on any switch sets it, and a touch down or a
	 * consumed checked change clears it.
	 */
	private boolean onTouchUp = false;

	/**
	 * Both listeners may stay null. A switch change is then dropped after the switch is disabled,
	 * and a spinner pick is ignored.
	 */
	SwitchClickListener switchClickListener = null;
	SpinnerSelectListener spinnerSelectListener = null;

	//
	// Receives the switch events: 0 = touch up, 1 = checked changed, 2 = touch down
	//
	private Handler touchHandler;


	/**
	 * Receives the row position and the new checked state.
	 */
	public interface SwitchClickListener {
		public void onSwitchClickListener(int pos, boolean b);
	}
	/**
	 * Receives the row position and the index picked in that row's spinner.
	 */
	public interface SpinnerSelectListener {
		public void onSpinnerSelectListener(int pos, int item);
	}


	public SettingListViewAdapter(Context context, ArrayList<ElemViewInfo> elemList) {
		super(context, R.layout.setting_item_list);
		this.context = context;
		this.elemList = elemList;
		this.onTouchUp = false;
		// Created in the constructor, so the handler posts to the looper of the thread that builds
		// the adapter, which must have one.
		touchHandler = new TouchHandler();
	}

	public void setSwitchClickListener(SwitchClickListener listener) {
		this.switchClickListener = listener;
	}
	public void setSpinnerSelectListener(SpinnerSelectListener listener) {
		this.spinnerSelectListener = listener;
	}

	@Override
	public int getCount() {
		return this.elemList.size();
	}

	@Override
	@SuppressLint("ViewHolder")
    public View getView(final int position, View convertView, ViewGroup parent) {

		// A fresh row is inflated on every call and convertView is never reused. A null name shows
		// as an empty one.
		{
			String name = this.elemList.get(position).getName();
			final int pos = position;

			LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.setting_item_list, parent, false);
	        TextView settingName = (TextView) rowView.findViewById(R.id.settingItemName);
	        TextView value = (TextView) rowView.findViewById(R.id.settingItemStatus);
	        final Switch onOffswitch = (Switch) rowView.findViewById(R.id.settingItemSwitch);
	        Spinner spinner = (Spinner) rowView.findViewById(R.id.spinner1);
	        settingName.setText(name);
	        settingName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
	        settingName.setSingleLine(true);
	        value.setVisibility(View.INVISIBLE);
	        onOffswitch.setEnabled(true);


	        // These ten ids get a spinner. The switch is hidden and the status text stays
	        // invisible.
	        if ((this.elemList.get(position).getid() == ID_RESOLUTION) ||
	        	(this.elemList.get(position).getid() == ID_CYCLE_REC) ||
	        	(this.elemList.get(position).getid() == ID_AUTO_TURN_OFF_PWR) ||
	        	(this.elemList.get(position).getid() == ID_FREQ) ||
	        	(this.elemList.get(position).getid() == ID_IMAGE_RESOLUTION) ||
	        	(this.elemList.get(position).getid() == ID_IMAGE_QUALITY) ||
	        	(this.elemList.get(position).getid() == ID_SHARPNESS) ||
	        	(this.elemList.get(position).getid() == ID_WHITE_BALANCE) ||
	        	(this.elemList.get(position).getid() == ID_ISO) ||
	        	(this.elemList.get(position).getid() == ID_EV_VALUE)) {
	        	int spinneridx;
	        	String[] spinnerStr;
	        	onOffswitch.setVisibility(View.GONE);

	        	// Each case picks a label list and turns the stored value into an index into it.
	        	// The list order must match this mapping.
	        	switch (this.elemList.get(position).getid()) {
	        	case ID_RESOLUTION:	// resolution
	        		// A nonzero hi value picks the four-entry list. Lo counts from 1, so lo 2
	        		// selects index 1.
	        		spinnerStr = getResolutionStr((this.elemList.get(position).getHiValue() != 0));
	        		spinneridx = this.elemList.get(position).getLoValue() - 1;
	        		break;
	        	case ID_CYCLE_REC:	// cycle recording
	        		// A nonzero hi value picks the six-entry list. Lo is the index itself, so lo 0
	        		// selects the first (Off) entry.
	        		spinnerStr = getCycleRecStr((this.elemList.get(position).getHiValue() != 0));
	        		spinneridx = this.elemList.get(position).getLoValue();
	        		break;
	        	case ID_AUTO_TURN_OFF_PWR:	// auto turn off power
	        		spinnerStr = getAutoTurnOffPwrStr();
	        		spinneridx = this.elemList.get(position).getLoValue();
	        		break;
	        	case ID_FREQ:	// frequency
	        		spinnerStr = getFreqStr();
	        		spinneridx = this.elemList.get(position).getLoValue();
	        		break;
	        	case ID_IMAGE_RESOLUTION:	// image resolution
	        		spinnerStr = getImageResolutionStr((this.elemList.get(position).getHiValue() != 0));
	        		// With hi 0 the six-entry list is used and lo is shifted down by two, so lo 2
	        		// maps to index 0 and lo 7 to index 5. With hi nonzero, lo indexes the
	        		// eight-entry list directly.
	        		if (this.elemList.get(position).getHiValue() == 0)
	        			spinneridx = this.elemList.get(position).getLoValue() - 2;
	        		else
	        			spinneridx = this.elemList.get(position).getLoValue();
	        		break;
	        	case ID_IMAGE_QUALITY:	// image quality
	        		spinnerStr = getImageQualityStr();
	        		spinneridx = this.elemList.get(position).getLoValue();
	        		break;
	        	case ID_SHARPNESS:	// sharpness
	        		spinnerStr = getSharpnessStr();
	        		spinneridx = this.elemList.get(position).getLoValue();
	        		break;
	        	case ID_WHITE_BALANCE:	// white balance
	        		spinnerStr = getWhiteBalanceStr();
	        		spinneridx = this.elemList.get(position).getLoValue();
	        		break;
	        	case ID_ISO:	// ISO
	        		spinnerStr = getISOStr();
	        		spinneridx = this.elemList.get(position).getLoValue();
	        		break;
	        	// EV value
	        	default:
	        		spinnerStr = getEvValueStr();
	        		spinneridx = this.elemList.get(position).getLoValue();
	        	}
		        ArrayAdapter<String> adapter = 
		        		new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, spinnerStr);
		        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		        spinner.setAdapter(adapter);
		        spinner.setSelection(spinneridx);
	            // Captured so the listener can tell a user pick from the spinner's own report of
	            // the item set by setSelection, which is filtered out below.
	            final int initialIndex = spinneridx;
		        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> adapterView, View view,
							int idx, long arg3) {
						DXTdebug.debug_JpegSize("spinner select : "+idx);
						if (spinnerSelectListener != null ) {
							// Only a pick that differs from the bound value is forwarded. The
							// spinner is then disabled, so no second pick can be sent before
							// getView builds a fresh row.
							if (idx != initialIndex) {
								spinner.setEnabled(false);
								spinnerSelectListener.onSpinnerSelectListener(pos, idx);
							}
						}
					}


					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
						DXTdebug.debug_JpegSize("spinner not select");
					}});
	        } else if (	(this.elemList.get(position).getid() == ID_SHOW_TIME_IN_FRAME) ||
	        			(this.elemList.get(position).getid() == ID_MOTION_DET) ||
	        			(this.elemList.get(position).getid() == ID_AUDIO_REC) ||
	        			(this.elemList.get(position).getid() == ID_SEQUENCE)
	        	) {
	        	spinner.setVisibility(View.GONE);
	        	//
	        	// The switch is reported only when a checked change follows a touch up;
	        	// touch down resets the onTouchUp flag.
	        	//
	            boolean finalStatus;
	            // Both flags hold whether lo is exactly 1 and are only logged.
	            final boolean initialStatus;
	            if (this.elemList.get(position).getLoValue() == 1)
	            	finalStatus = true;
	            else
	            	finalStatus = false;
	            initialStatus = finalStatus;
	        	onOffswitch.setOnTouchListener(new View.OnTouchListener(){
	        		@SuppressLint("ClickableViewAccessibility")
					@Override
					public boolean onTouch(View view, MotionEvent event) {
	    				switch(event.getAction()) {
							// Message 2 clears onTouchUp at the start of each gesture on this
							// switch.
							case MotionEvent.ACTION_DOWN: {
								Message msg = touchHandler.obtainMessage(2, null);
								touchHandler.sendMessage(msg);
								break;
							}
							case MotionEvent.ACTION_UP: {
								boolean onOff = onOffswitch.isChecked();
								DXTdebug.debug_JpegSize("ACTION_UP!!");
								DXTdebug.debug_JpegSize("onOff : "+onOff+", finalStatus:"+initialStatus);

								// Message 0 sets onTouchUp. onTouch runs before the Switch's own
								// touch handling, which toggles it on release, so this message is
								// queued ahead of the checked-change message 1 and the handler
								// sees them in that order.
								Message msg = touchHandler.obtainMessage(0, null);
								touchHandler.sendMessage(msg);
							}
	        			}
	        			// Returning false leaves the event to the Switch, so it still toggles.
	        			return false;
	        		}
	        		
	        	});
	        	// Any nonzero lo shows as on, not just 1.
	        	if (this.elemList.get(position).getLoValue() == 0)
	        		onOffswitch.setChecked(false);
	        	else
	        		onOffswitch.setChecked(true);
	        	// Set after the setChecked above, so only a change after binding fires it. The handler
	        	// drops that call unless onTouchUp is set.
	        	onOffswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	        		@Override
	        		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	        		{
		        		boolean onOff = onOffswitch.isChecked();
		        		DXTdebug.debug_JpegSize("onCheckedChanged, onOff: "+onOff);
		        		// Message 1 carries the row position in arg1, the new state as 1 or 0 in
		        		// arg2, and the switch in obj so the handler can disable it.
		        		Message msg = touchHandler.obtainMessage(1,pos,(onOff?1:0),onOffswitch);
		        		touchHandler.sendMessage(msg);
	        		}
	            });
	        	
	        	
	        } else {
	        	// Other ids show the name only.
	        	value.setVisibility(View.GONE);
	        	spinner.setVisibility(View.GONE);
	        	onOffswitch.setVisibility(View.GONE);
	        }
	        convertView = rowView;
		}
        return convertView;
    }

	/**
	 * Builds the labels anew from string resources on every call. The array order is the spinner
	 * index order used by getView.
	 */
	private String[] getResolutionStr(boolean supportFHD) {
        String[] str_FHD = {
        		context.getString(R.string.resolution_1080P),
        		context.getString(R.string.resolution_720P),
        		context.getString(R.string.resolution_WVGA),
        		context.getString(R.string.resolution_VGA) };
        String[] strNoFHD = {
        		context.getString(R.string.resolution_1080P),
        		context.getString(R.string.resolution_720P),
        		context.getString(R.string.resolution_VGA) };
		return (supportFHD) ? str_FHD : strNoFHD;
	}

	/**
	 * The six-entry list has the extra 2 min choice at index 2, so the same lo means a different
	 * label in each list: lo 2 is 2 min with hi set and 3 min without.
	 */
	private String[] getCycleRecStr(boolean supportFHD) {
        String[] cycleRecStr_HD = {
        		context.getString(R.string.turn_Off_Setting),
        		context.getString(R.string.setting_1min),
        		context.getString(R.string.setting_2min),
        		context.getString(R.string.setting_3min),
        		context.getString(R.string.setting_5min),
        		context.getString(R.string.setting_10min) };
        String[] cycleRecStr = {
        		context.getString(R.string.turn_Off_Setting),
        		context.getString(R.string.setting_1min),
        		context.getString(R.string.setting_3min),
        		context.getString(R.string.setting_5min),
        		context.getString(R.string.setting_10min) };
		return (supportFHD) ? cycleRecStr_HD : cycleRecStr;
	}

	private String[] getAutoTurnOffPwrStr() {
        String[] autoTurnOffPwrStr = {
        		context.getString(R.string.turn_Off_Setting),
        		context.getString(R.string.setting_1min),
        		context.getString(R.string.setting_3min) };
		return autoTurnOffPwrStr;
	}

	private String[] getFreqStr() {
        String[] freqStr = {
        		context.getString(R.string.setting_freq_50Hz),
        		context.getString(R.string.setting_freq_60Hz) };
		return freqStr;
	}

	/**
	 * Thirteen entries with the middle one at index 6, and lo is used as the index directly.
	 */
	private String[] getEvValueStr() {
        String[] evValueStr = {
        		context.getString(R.string.setting_ev_Hi_6),
        		context.getString(R.string.setting_ev_Hi_5),
        		context.getString(R.string.setting_ev_Hi_4),
        		context.getString(R.string.setting_ev_Hi_3),
        		context.getString(R.string.setting_ev_Hi_2),
        		context.getString(R.string.setting_ev_Hi_1),
        		context.getString(R.string.setting_ev_mid),
        		context.getString(R.string.setting_ev_Lo_1),
        		context.getString(R.string.setting_ev_Lo_2),
        		context.getString(R.string.setting_ev_Lo_3),
        		context.getString(R.string.setting_ev_Lo_4),
        		context.getString(R.string.setting_ev_Lo_5),
        		context.getString(R.string.setting_ev_Lo_6) };
		return evValueStr;
	}
	/**
	 * The short list is the last six entries of the long one, which is why getView subtracts 2
	 * from lo when hi is 0.
	 */
	private String[] getImageResolutionStr(boolean supportFHD) {
        String[] irValueStr_HD = {
        		context.getString(R.string.resolution_12M),
        		context.getString(R.string.resolution_10M),
        		context.getString(R.string.resolution_8M),
        		context.getString(R.string.resolution_5M),
        		context.getString(R.string.resolution_3M),
        		context.getString(R.string.resolution_2M),
        		context.getString(R.string.resolution_1_3M),
        		context.getString(R.string.resolution_VGA) };
        String[] irValueStr = {
        		context.getString(R.string.resolution_8M),
        		context.getString(R.string.resolution_5M),
        		context.getString(R.string.resolution_3M),
        		context.getString(R.string.resolution_2M),
        		context.getString(R.string.resolution_1_3M),
        		context.getString(R.string.resolution_VGA) };
		return (supportFHD) ? irValueStr_HD : irValueStr;
	}
	private String[] getImageQualityStr() {
        String[] iqValueStr = {
        		context.getString(R.string.quality_fine),
        		context.getString(R.string.setting_normal),
        		context.getString(R.string.quality_enconomy) };
		return iqValueStr;
	}
	private String[] getSharpnessStr() {
        String[] shValueStr = {
        		context.getString(R.string.sharpness_strong),
        		context.getString(R.string.setting_normal),
        		context.getString(R.string.sharpness_soft) };
		return shValueStr;
	}
	private String[] getWhiteBalanceStr() {
        String[] wbValueStr = {
        		context.getString(R.string.setting_Auto),
        		context.getString(R.string.white_balance_daylight),
        		context.getString(R.string.white_balance_cloudy),
        		context.getString(R.string.white_balance_tungsten),
        		context.getString(R.string.white_balance_fluorescent)};
		return wbValueStr;
	}
	private String[] getISOStr() {
        String[] isoValueStr = {
        		context.getString(R.string.setting_Auto),
        		context.getString(R.string.iso_100),
        		context.getString(R.string.iso_200) };
		return isoValueStr;
	}

	@SuppressLint("HandlerLeak")
	class TouchHandler extends Handler {
		 @Override
		public void handleMessage(Message msg) {
			 switch (msg.what) {
			 	case 0: {	//event.getAction()==MotionEvent.ACTION_UP
			 		onTouchUp = true;
			 		break;
			 	}
			 	case 1: {	//onCheckedChanged
			 		// A checked change without a pending touch up, such as one caused by
			 		// setChecked, is dropped.
			 		if (onTouchUp == true) {	// This event is generated by touched...
			 			onTouchUp = false;
			 			Switch onOffswitch = (Switch) msg.obj;
			 			int onOff = msg.arg2;
						// Stays disabled until getView builds the row again and enables the new
						// switch.
						onOffswitch.setEnabled(false);
						if (switchClickListener != null)
							switchClickListener.onSwitchClickListener(msg.arg1, (msg.arg2==1? true:false));
			 		}
			 		break;
			 	}
			 	case 2: {	//event.getAction()==MotionEvent.ACTION_DOWN
			 		onTouchUp = false;
			 	}
			 }
		 }
	 }
}
