/*
 * Shown once a format completes: it reuses the about layout with an empty message and the
 * format-done title, and asks DxtWiFi.sdCard for the format status when it is created. Its button
 * closes it only after getFormatDone returns true, calling getNewFreeSpace first, and the back key
 * is swallowed.
 */
package com.peldenex.wsdv;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class FormatDoneDialog extends Dialog {
	private Context context;
	
	public FormatDoneDialog(Context context) {
		super(context);
		this.context = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		View dialogLayout = ((Activity)context).getLayoutInflater().inflate(R.layout.dialog_about, null);
		
		DxtWiFi.sdCard.queryFormatDone();
		
		TextView textAbout = (TextView)dialogLayout.findViewById(R.id.about_message);
		textAbout.setText("");
		setContentView(dialogLayout);
		setTitle(R.string.format_done_message);
		
		Button btn = (Button)findViewById(R.id.buttonDismiss);
		btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// A tap before the card reports completion does nothing, so the user has to tap
				// again later.
				if (DxtWiFi.sdCard.getFormatDone()) {
					DxtWiFi.sdCard.getNewFreeSpace();
					FormatDoneDialog.this.dismiss();
				}
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keycode, KeyEvent keyevent) {
		switch(keycode) {
			case KeyEvent.KEYCODE_BACK:
				// back button is disabled
				return true;
			default:
				break;
		}
		return super.onKeyDown(keycode, keyevent);
	}
}
