/*
 * Asks the user to confirm a card format, sends the request through DxtWiFi.sdCard, and waits for
 * a device message before replacing itself with FormatDoneDialog. onCreate wires the buttons and
 * registers a fresh Settings.devRdyHandler. Confirming locks both buttons and calls sendFormat,
 * which attaches DeviceParameterHandler, shows the progress bar and clears Settings.devReady. The
 * handler reacts only to message 1, detaching itself before it closes this dialog and shows the
 * done dialog.
 */
package com.peldenex.wsdv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

@SuppressLint("HandlerLeak")
public class FormatDialog extends Dialog {
	private Context context;
	private ProgressBar progressBar;
	private Handler deviceParameterHandler;
	private FormatDoneDialog DoneDialog;

	
	public FormatDialog(Context context) {
		super(context);
		this.context = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		View dialogLayout = ((Activity)context).getLayoutInflater().inflate(R.layout.dialog_format, null);

		// set message
		TextView msgText=(TextView)dialogLayout.findViewById(R.id.format_message);
		msgText.setText(R.string.format_message);
		setContentView(dialogLayout);
		
		progressBar = (ProgressBar)findViewById(R.id.time_setup_progressBar);
		progressBar.setVisibility(View.INVISIBLE);
		
		final Button btn_cancel = (Button)findViewById(R.id.button_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				dismiss();
			}
		});

		final Button btn_confirm = (Button)findViewById(R.id.button_confirm);
		btn_confirm.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Both buttons stay disabled from here on, so the format cannot be sent twice and
				// Cancel cannot close the dialog while it runs.
				btn_cancel.setEnabled(false);
				btn_confirm.setEnabled(false);
				
				sendFormat();
			}
		});
		
		// Built once per onCreate so the handler can show it straight away when the format
		// finishes.
		DoneDialog = new FormatDoneDialog(context);
		
		Settings.devRdyHandler = new Settings.DevRdyHandler();
		DxtWiFi.sdCard.addDevRdyHandler(Settings.devRdyHandler);
	}
	
	public void sendFormat() {
		// A new handler is attached on each call, before setFormat, so it is registered by the
		// time the request goes out.
		deviceParameterHandler = new DeviceParameterHandler();
		DxtWiFi.sdCard.addDeviceParameterInfHandler(deviceParameterHandler);

		progressBar.setVisibility(View.VISIBLE);
		DxtWiFi.sdCard.setFormat();
		
		Settings.devReady = false;
	}

	private class DeviceParameterHandler extends Handler {
		@Override
        public void handleMessage(Message message) {	
			switch (message.what) {
				// format done
				case 1:
					// Detached and dropped so that this dialog stops receiving device messages
					// once the format is done.
					DxtWiFi.sdCard.removeDeviceParameterInfHandler(deviceParameterHandler);
					deviceParameterHandler = null;
					
					FormatDialog.this.dismiss();
					DoneDialog.show();
					
					break;
				default:
					break;				
			}
		}
	}
}
