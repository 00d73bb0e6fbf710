package com.peldenex.wsdv;

import java.io.ByteArrayOutputStream;
import java.io.File;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import de.waldheinz.fs.FsDirectoryEntry;

/**
 * Shows one photo: "type" 0 is the card entry processingFile, read through DxtWiFi.sdCard, and
 * type 1 the phone file at "filename". A tap on the left half asks changePhotoHandler for the
 * previous photo (1), on the right half for the next one (2); the caller answers with
 * ChangePhoto, after which 3 is sent.
 */
public class PhotoViewer extends Activity {

	public static FsDirectoryEntry processingFile;
	public static Handler changePhotoHandler;
	private static PhotoViewer viewer;
	private int type;
	private ImageView imageView;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_view);
		imageView = (ImageView) findViewById(R.id.imageView1);
		progressBar = (ProgressBar) findViewById(R.id.photo_progressBar);
		type = getIntent().getIntExtra("type", 0);
		viewer = this;
		imageView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP && changePhotoHandler != null) {
					changePhotoHandler.sendEmptyMessage(event.getX() < v.getWidth() / 2 ? 1 : 2);
				}
				return true;
			}
		});
		showPhoto(getIntent().getStringExtra("filename"));
	}

	@Override
	protected void onDestroy() {
		if (viewer == this) {
			viewer = null;
		}
		super.onDestroy();
	}

	/**
	 * Called by the browser with the card entry's name (processingFile set before) or the phone
	 * file's path.
	 */
	public static void ChangePhoto(String name) {
		if (viewer != null) {
			viewer.showPhoto(name);
		}
	}

	private void showPhoto(final String name) {
		setTitle(new File(name).getName());
		progressBar.setVisibility(View.VISIBLE);
		final FsDirectoryEntry entry = processingFile;
		new Thread() {
			public void run() {
				Bitmap bmp = null;
				try {
					if (type == 0) {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						DxtWiFi.sdCard.writeFileTo(out, entry, 0, entry.getFile().getLength());
						bmp = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
					} else {
						bmp = BitmapFactory.decodeFile(name);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				final Bitmap photo = bmp;
				runOnUiThread(new Runnable() {
					public void run() {
						imageView.setImageBitmap(photo);
						progressBar.setVisibility(View.GONE);
						if (changePhotoHandler != null) {
							changePhotoHandler.sendEmptyMessage(3);
						}
					}
				});
			}
		}.start();
	}
}
