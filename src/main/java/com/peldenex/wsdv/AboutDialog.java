/*
 * Builds a dialog that shows the application's label and version name, with an optional firmware
 * string on a second line, and a button that closes it. setFirmwareVersion must be called before
 * the dialog is first shown, because onCreate reads the value once. changeText and changeTitle
 * work only after onCreate has inflated the message view.
 */
package com.peldenex.wsdv;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AboutDialog extends Dialog {
	
	private Context context;
	private TextView txtView;
	private String AppVersion;
	private String firmwareVersion = null;

	public AboutDialog(Context context) {
		super(context);
		this.context = context;
	}

	public void setFirmwareVersion(String s){
		firmwareVersion = s;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set the content message
		LayoutInflater layoutInflater = ((Activity)context).getLayoutInflater();
		// The inflater comes from casting the constructor's context to Activity, so this dialog
		// must be created with an Activity.
		View view = layoutInflater.inflate(R.layout.dialog_about, null);
		txtView = (TextView) view.findViewById(R.id.about_message);
		
		try {
			int stringId = context.getApplicationInfo().labelRes;
			// The text is the label and the version name joined by a space, e.g. label "Viewer"
			// and versionName "1.2" give "Viewer 1.2". If either lookup throws, the message keeps
			// its inflated text and the dialog still opens.
			AppVersion = context.getString(stringId) + " " +
						context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			if (firmwareVersion != null){
				txtView.setText(AppVersion + "\n" + firmwareVersion);
			}else{
				txtView.setText(AppVersion);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		setContentView(view);
		
		// set the dialog title
		setTitle(R.string.action_about);

		// The dialog's findViewById can see the button only after setContentView has run above.
		Button btn = (Button) findViewById(R.id.buttonDismiss);
		btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dismiss();

			}
		});

	}
	
	/**
	 * txtView is null until onCreate has run, so call this only after show().
	 */
	public void changeText(String str){
		txtView.setText(str);
		
	}
	
	public void changeTitle(String str){
		setTitle(str);
		
	}

}
