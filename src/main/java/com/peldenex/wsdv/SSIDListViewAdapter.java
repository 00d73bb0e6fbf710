/*
 * Turns AutoConnectWiFiDialog.SSIDInfo entries into list rows showing each network's SSID and, for
 * entries that are connecting or connected, a status text, reading the caller's list directly
 * rather than the superclass's storage.
 */
package com.peldenex.wsdv;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.peldenex.wifi.api.DXTdebug;

import java.util.ArrayList;

public class SSIDListViewAdapter extends ArrayAdapter<AutoConnectWiFiDialog.SSIDInfo> implements WiFiSDConfiguration{
	private final Context context;
	private final ArrayList<AutoConnectWiFiDialog.SSIDInfo> SSIDList;

	public SSIDListViewAdapter(Context context, ArrayList<AutoConnectWiFiDialog.SSIDInfo> SSIDList) {
		super(context, R.layout.ssid_list);
		this.context = context;
		this.SSIDList = SSIDList;
		DXTdebug.debug_autoConnect("SSIDList.size() :"+SSIDList.size());
	}
		
	@Override
	public int getCount() {

		// Counts the caller's list, since the superclass was created without items.
		return SSIDList.size();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// Every entry gets a row; a null SSID shows as an empty name.
		{
			String name =SSIDList.get(position).getScanResult().SSID;
			    
		
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// convertView is not reused; a new row is inflated on each call.
			rowView = inflater.inflate(R.layout.ssid_list, parent, false);
			
			TextView ssidName = (TextView) rowView.findViewById(R.id.ssidname);
			TextView linkStatusText = (TextView) rowView.findViewById(R.id.linkStatusText);
			
			
				ssidName.setText(name);	
			// Marquee auto-scroll for long names
			ssidName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			ssidName.setSingleLine(true);
			ssidName.setSelected(true);
			
			// Any other status leaves the status text as the layout defines it.
			if(SSIDList.get(position).getStatus()==AutoConnectWiFiDialog.SSIDInfo.AP_IS_CONNECTING)
			{
				linkStatusText.setText(context.getString(R.string.wifiConnecting));
			}
			else if(SSIDList.get(position).getStatus()==AutoConnectWiFiDialog.SSIDInfo.AP_IS_CONNECTED)
			{
				linkStatusText.setText(context.getString(R.string.wifiAlreadyConnect));
			}
		}
		
		
		return rowView;
	}
}
