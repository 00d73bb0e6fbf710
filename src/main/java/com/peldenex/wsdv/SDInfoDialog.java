/*
 * Shows a dialog listing the connected card's name, format, capacity, MAC, IP and firmware version
 * in a ListView, with a button that dismisses it. The labels come from string resources. Each
 * value is read from static state in MainMenu and DxtWiFi when its row is built, so it reflects
 * the state at display time.
 */
package com.peldenex.wsdv;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;

public class SDInfoDialog extends Dialog {
	private String title;
	private Context	context;

	public SDInfoDialog(Context context, String title) {
		super(context);
		this.context = context;
		this.title = title;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The context must be an Activity, because it is cast here to get the inflater.
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		View layout = inflater.inflate(R.layout.dialog_sd_info, null);

		ListView listView = (ListView) layout.findViewById(R.id.dialog_info_list);
		String[] fieldNames = {
				context.getString(R.string.sd_info_name), 
				context.getString(R.string.sd_info_format), 
				context.getString(R.string.sd_info_capacity), 
				context.getString(R.string.sd_info_mac), 
				context.getString(R.string.sd_info_ip),
				context.getString(R.string.sd_info_frimware),
		};

		InfoListViewAdapter adaptor = new InfoListViewAdapter(context, fieldNames);
		listView.setAdapter(adaptor);

		setContentView(layout);
		setTitle(title);
		// The button is looked up after setContentView, since the dialog's window finds views only
		// in its content.
		Button btn = (Button)findViewById(R.id.buttonDismiss);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
	}

	class InfoListViewAdapter extends ArrayAdapter<String> {
		private final Context context; 
		private final String[] infoList;
		 
		public InfoListViewAdapter(Context context, String[] infoList) {
			super(context, R.layout.sd_info_list, infoList);
			this.context = context;
			this.infoList = infoList;
		}
		 
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is ignored.
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.sd_info_list, parent, false);
			TextView textName = (TextView) rowView.findViewById(R.id.info_name);
			textName.setText(infoList[position]);
			TextView textValue = (TextView)rowView.findViewById(R.id.info_value);


			// The positions follow the order of fieldNames in onCreate, so the two must change
			// together.
			switch(position) {
			case 0 :
				textValue.setText(MainMenu.ssid);
				break;
			case 1 :
				textValue.setText(DxtWiFi.sdCard.getFatType());
				break;
			case 2 :{
				// Divides by 2^30. For example, 2684354560 bytes gives 2.5, and "#.##" formats it
				// as "2.5GB", dropping trailing zeros and keeping at most two decimals.
				double size =  ((double) DxtWiFi.sdCard.getCapacity()) / (1024 * 1024 * 1024);
				textValue.setText(new DecimalFormat("#.##").format(size) + "GB");
				break;
			}
			case 3 :
				textValue.setText(DxtWiFi.sdCard.getMacAddress());
				break;
			case 4 :
				textValue.setText(DxtWiFi.sdCard.getIP());
				break;
			case 5 :
				// The firmware version and sub-version are joined with no separator.
				textValue.setText(String.valueOf(DxtWiFi.sdCard.getFirmwareVersion())+DxtWiFi.sdCard.getSubVersion());
				break;
			}
			
			return rowView;
		} 
	}
}
