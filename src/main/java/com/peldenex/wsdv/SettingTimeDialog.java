/*
 * Shows a dialog that sets the device's date and time. onCreate fills six NumberPickers from the
 * ElemIdInfo list and keeps the day picker's maximum in step with the month and year pickers.
 * Confirm sends the picker values and Auto sends the phone's current time, both through
 * setupNewDateTime, which first registers a DeviceParameterHandler with DxtWiFi.sdCard. A reply
 * with what 1 unregisters that handler and dismisses the dialog, and onStop unregisters a handler
 * still waiting.
 */
package com.peldenex.wsdv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.ProgressBar;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.DateTimeInfo;
import com.peldenex.wifi.protocol.ElemIdInfo;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * onCreate must have run before setNewDate or setupNewDateTime is called, since both look up
 * pickers from the layout it inflates.
 */
@SuppressLint("HandlerLeak")
public class SettingTimeDialog extends Dialog {
    private Context context;
    private ArrayList<ElemIdInfo> elemIdInfo;    
    private ProgressBar progressBar;

    private static SettingTimeDialog timeSetting;
    private View dialogLayout;
    /**
     * Non-null only while a time request is waiting for its reply.
     */
    private Handler deviceParameterHandler;

    public SettingTimeDialog(Context context, ArrayList<ElemIdInfo> elemIdInfo) 
    {
        super(context);
        this.context = context;
        this.elemIdInfo = elemIdInfo;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // The context must be an Activity, or this cast throws.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater(); 
        dialogLayout=inflater.inflate(R.layout.dialog_time_setup, null);

        setContentView(dialogLayout);
        setCanceledOnTouchOutside(false); // whether to dismiss the dialog window when touching outside the window	
        final Button btnCancel=(Button)findViewById(R.id.time_setup_cancel); 
        setTitle(this.context.getString(R.string.wcvr_setting_setupTime));
        
        progressBar = (ProgressBar) this.findViewById(R.id.time_setup_progressBar);
        progressBar.setVisibility(View.INVISIBLE);

        btnCancel.setOnClickListener(new  android.view.View.OnClickListener() {			
            @Override
            public void onClick(View arg0) {
                dismiss();
            }
        });
        final Button btnConfirm=(Button)findViewById(R.id.time_setup_confirm); 
        final Button btnAuto=(Button)findViewById(R.id.time_setup_auto); 
        btnConfirm.setOnClickListener(new  android.view.View.OnClickListener() {			
            @Override
            public void onClick(View arg0) {
            // All three buttons are disabled, so only one request goes out. They are never enabled
            // again, and the reply dismisses the dialog instead.
            btnConfirm.setEnabled(false);
            btnCancel.setEnabled(false);
            btnAuto.setEnabled(false);
            setupNewDateTime(false);
            }
        });
        btnAuto.setOnClickListener(new  android.view.View.OnClickListener() {           
            @Override
            public void onClick(View arg0) {
            btnConfirm.setEnabled(false);
            btnCancel.setEnabled(false);
            btnAuto.setEnabled(false);
            setupNewDateTime(true);
            }
        });
        // Any value whose element is missing from elemIdInfo stays 0.
        int year = 0;
        int month = 0;
        int day = 0;
        int hour = 0;
        int min = 0;
        int sec = 0;

        
        
        // If an id appears more than once, the later element wins.
        for (ElemIdInfo info : this.elemIdInfo) {
            if (info.getId() == WiFiSDConfiguration.ID_TIME_YEAR_MONTH)    // year (hi, since 2000) and month (lo)
            {
                // Hi holds years since 2000, so hi 24 becomes 2024.
                year = info.getHiValue();
                year += 2000;
                month = info.getLoValue();
            }
            if (info.getId() == WiFiSDConfiguration.ID_TIME_DATE_MODE)    // day (hi)
            {
                day = info.getHiValue();
            }
            if (info.getId() == WiFiSDConfiguration.ID_TIME_HOUR_MIN)    // hour (hi) and minute (lo)
            {
                hour = info.getHiValue();
                min = info.getLoValue();
            }
            if (info.getId() == WiFiSDConfiguration.ID_TIME_SEC)    // second (hi)
            {
                sec = info.getHiValue();
            }
        }
        final NumberPicker numerPickerYear = (NumberPicker) findViewById(R.id.yearPicker);
        numerPickerYear.setMaxValue(2099);
        numerPickerYear.setMinValue(2014);
        numerPickerYear.setValue(year);
        numerPickerYear.setOnValueChangedListener(new NumberPicker.OnValueChangeListener(){
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                DXTdebug.debug_JpegSize("newVal: "+newVal);
                // A change of month or year recomputes the day maximum. newVal itself is not used
                // there.
                setNewDate(newVal);
            }
        });
        final NumberPicker monthPicker = (NumberPicker) findViewById(R.id.monthPicker);
        monthPicker.setMaxValue(12);
        monthPicker.setMinValue(1);
        monthPicker.setValue(month);
        monthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener(){
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                DXTdebug.debug_JpegSize("newVal: "+newVal);
                setNewDate(newVal);
            }
        });
        final NumberPicker dayPicker = (NumberPicker) findViewById(R.id.dayPicker);
        if (month == 2) { // February 
            // Years divisible by 4 get 29 days: 2024 gives 29 and 2023 gives 28.
            if ((year % 4) == 0) {   // Is year a leap year?
                dayPicker.setMaxValue(29);
            } else {
                dayPicker.setMaxValue(28);
            }
        } else if (month == 1 || month == 3 || month == 5 || month == 7 || month == 8 || month == 10 || month == 12) { // Jan, Mar, May, Jul, Aug, Oct, Dec
            dayPicker.setMaxValue(31);
        } else { // Apr, Jun, Sep, Nov
            dayPicker.setMaxValue(30);
        }
        dayPicker.setMinValue(1);
        // The day is set after the maximum, so it is checked against this month's limit.
        dayPicker.setValue(day);
        dayPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener(){
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                DXTdebug.debug_JpegSize("newVal: "+newVal);
            }
        });
        final NumberPicker hourPicker = (NumberPicker) findViewById(R.id.hourPicker);
        hourPicker.setMaxValue(23);
        hourPicker.setMinValue(0);
        hourPicker.setValue(hour);
        hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener(){
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                DXTdebug.debug_JpegSize("newVal: "+newVal);
            }
        });
        final NumberPicker minPicker = (NumberPicker) findViewById(R.id.minPicker);
        minPicker.setMaxValue(59);
        minPicker.setMinValue(0);
        minPicker.setValue(min);
        minPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener(){
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                DXTdebug.debug_JpegSize("newVal: "+newVal);
            }
        });
        final NumberPicker secPicker = (NumberPicker) findViewById(R.id.secPicker);
        secPicker.setMaxValue(59);
        secPicker.setMinValue(0);
        secPicker.setValue(sec);
        secPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener(){
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                DXTdebug.debug_JpegSize("newVal: "+newVal);
            }
        });

    }

    /**
     * Reads the month and year back from the pickers and sets the day maximum the same way
     * onCreate does. When the maximum drops below the shown day, NumberPicker moves the value
     * down, e.g. from 31 to 30 on switching to April.
     */
    public void setNewDate(int newVal) {
        int year;
        int month;
        NumberPicker monthPicker = (NumberPicker) findViewById(R.id.monthPicker);
        NumberPicker yearPicker = (NumberPicker) findViewById(R.id.yearPicker);
        NumberPicker dayPicker = (NumberPicker) findViewById(R.id.dayPicker);
        year = yearPicker.getValue();
        month = monthPicker.getValue();
    if (month == 2) { // February 
            if ((year % 4) == 0) {   // Is year a leap year?
                dayPicker.setMaxValue(29);
            } else {
                dayPicker.setMaxValue(28);
            }
        } else if (month == 1 || month == 3 || month == 5 || month == 7 || month == 8 || month == 10 || month == 12) { // Jan, Mar, May, Jul, Aug, Oct, Dec
            dayPicker.setMaxValue(31);
        } else { // Apr, Jun, Sep, Nov
            dayPicker.setMaxValue(30);
        }
    }
    
    /**
     * Builds a DateTimeInfo from the pickers, or from Calendar.getInstance in the phone's default
     * zone when auto is true, and sends it to the device.
     */
    public void setupNewDateTime(boolean auto) {
        int year;
        int month;
        int day;
        int hour;
        int min;
        int sec;
        DXTdebug.debug_brian("enter");
        NumberPicker yearPicker = (NumberPicker) findViewById(R.id.yearPicker);
        year = yearPicker.getValue();
        NumberPicker monthPicker = (NumberPicker) findViewById(R.id.monthPicker);
        month = monthPicker.getValue();
        NumberPicker dayPicker = (NumberPicker) findViewById(R.id.dayPicker);
        day = dayPicker.getValue();
        
        NumberPicker hourPicker = (NumberPicker) findViewById(R.id.hourPicker);
        hour = hourPicker.getValue();
        NumberPicker minPicker = (NumberPicker) findViewById(R.id.minPicker);
        min = minPicker.getValue();
        NumberPicker secPicker = (NumberPicker) findViewById(R.id.secPicker);
        sec = secPicker.getValue();
        
        if (auto) {
            Calendar calendar = Calendar.getInstance();

            year = calendar.get(Calendar.YEAR);
            // Calendar months count from 0, so adding 1 gives 1–12 like the month picker.
            month = calendar.get(Calendar.MONTH)+1;
            day = calendar.get(Calendar.DATE);

            // HOUR_OF_DAY gives 0–23, matching the hour picker.
            hour = calendar.get(Calendar.HOUR_OF_DAY); //HOUR_OF_DAY: 24 , HOUR: 12
            min = calendar.get(Calendar.MINUTE);
            sec = calendar.get(Calendar.SECOND);
            DXTdebug.debug_brian("auto", year, month, day, hour, min, sec);

        }

        DateTimeInfo dateTimeInfo = new DateTimeInfo(year, month, day, hour, min, sec);

        // The handler is registered before the request is sent, so the reply cannot arrive before
        // anyone listens. A new handler is made per request; the reply or onStop unregisters it.
        deviceParameterHandler = new DeviceParameterHandler();
        DxtWiFi.sdCard.addDeviceParameterInfHandler(deviceParameterHandler);
        progressBar.setVisibility(View.VISIBLE);
        // The reply comes back through deviceParameterHandler, which dismisses the dialog.
        DxtWiFi.sdCard.setNewWcvrDateTime(dateTimeInfo);
    }

    /**
     * Closed before the reply came (Back, or no reply): the handler is unregistered here.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Null after a reply has been handled, so the handler is not removed twice.
        if (deviceParameterHandler != null)
            DxtWiFi.sdCard.removeDeviceParameterInfHandler(deviceParameterHandler);
    }

    /**
     * Only what 1 is acted on. Other messages are ignored, and the handler stays registered until
     * onStop.
     */
    private class DeviceParameterHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1: {
                DxtWiFi.sdCard.removeDeviceParameterInfHandler(deviceParameterHandler);
                // Cleared before dismiss, because dismiss leads to onStop, which then skips a
                // second removal.
                deviceParameterHandler = null;
                dismiss();
                break;
            }
            default:
                break;
            }
        }
    }
}
