/*
 * Renders FsDirectoryEntry rows. Folders get a folder icon. Files get their size and date from a
 * background thread started per row, and a thumbnail taken from a static cache or requested from
 * DxtWiFi.sdCard. The thread posts its results to two Handlers built on the constructing thread,
 * and those Handlers set the row's TextViews. Bitmaps and video times sit in static
 * insertion-ordered maps shared by every adapter and trimmed to MAX_CACHE_THUMB entries. In
 * selectable mode a checked array parallels the list and is written by the row checkboxes,
 * checkAll and Downloader.
 */
package com.peldenex.wsdv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldenex.wifi.api.DXTdebug;

import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.FsFile;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FileListViewAdapter extends ArrayAdapter<FsDirectoryEntry> implements WiFiSDConfiguration {

	/**
	 * Set by updatePage. On a cache miss, 1 requests image thumbnails, 3 handles AVI files, and
	 * other values set no thumbnail.
	 */
	private int page;
	/**
	 * Allocated only when selectable and sized to the list at construction; it stays null
	 * otherwise and does not grow with the list.
	 */
	boolean[] checked;
	/**
	 * When true, file rows skip the size and date lookup and all thumbnail and checkbox setup.
	 */
	private boolean stop;

	/**
	 * Pairs the target TextView with the modification time so one message carries both to
	 * dateHandler.
	 */
	public class dateInfo{

		TextView textView;
		long createTime;

	    public dateInfo( TextView tv, long ct){
	        this.textView = tv;
	        this.createTime = ct;
	    }
	}

	private Handler sizeHandler,dateHandler;
	private boolean selectable;
	private final Context context;
	private final List<FsDirectoryEntry> fileList;

	private boolean playing;
	private int newplayingIndex;

	/**
	 * Static, so cached thumbnails outlive adapter instances. Insertion order lets putBitmap evict
	 * the oldest entry first.
	 */
	static final LinkedHashMap<FsDirectoryEntry, Bitmap> fsToBmp =	new LinkedHashMap<FsDirectoryEntry, Bitmap>();
	static final LinkedHashMap<FsDirectoryEntry, String> fsToTime =	new LinkedHashMap<FsDirectoryEntry, String>();
	public FileListViewAdapter(Context context, List<FsDirectoryEntry> fileList, boolean selectable) {
		super(context, selectable? R.layout.file_list_selectable : R.layout.file_list, fileList);


		this.selectable = selectable;
		this.context = context;
		this.fileList = fileList;

		stop = false;
		DXTdebug.debug_autoConnect("fileList.size:" + fileList.size());
		if ( selectable ){
			checked = new boolean[fileList.size()];
		}



		// arg1 holds the size in whole KB, divided here into MB. E.g. 3,500,000 bytes become 3417
		// KB and show as "3.34MB".
		sizeHandler = new Handler() {

			public void handleMessage(Message msg) {
				double size = (double) msg.arg1 / 1024.0;
				TextView tv = (TextView) msg.obj;
				tv.setText(new DecimalFormat("#.##").format(size) + "MB");
			}
		};

		// The time is formatted as milliseconds since the epoch in the default time zone.
		dateHandler = new Handler() {
			public void handleMessage(Message msg) {
				dateInfo di = (dateInfo) msg.obj;
				long time=di.createTime;
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String dateString = sdf.format(time);
				di.textView.setText(dateString);


			}
		};

	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent) {
		DXTdebug.debug_autoConnect("fileList.size:" + fileList.size());

		final FsDirectoryEntry entry = fileList.get(position);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on every call and convertView is ignored, so tags and listeners
		// never carry over from another position.
		View rowView = inflater.inflate( selectable? R.layout.file_list_selectable : R.layout.file_list, parent, false);

		TextView textName = (TextView) rowView.findViewById(R.id.filename);
		textName.setText(entry.getName());
		// While playing, only the row at newplayingIndex is red; every other case is black.
		if ( playing ) {
			if ( newplayingIndex == position ) {
				textName.setTextColor(Color.RED);
			} else {
				textName.setTextColor(Color.BLACK);
			}
		} else {
			textName.setTextColor(Color.BLACK);
		}

		final TextView textSize = (TextView) rowView.findViewById(R.id.filesize);
		final TextView textDate = (TextView) rowView.findViewById(R.id.filedate);
		final TextView textTime = (TextView) rowView.findViewById(R.id.filetime);

		ImageView imageView = (ImageView) rowView.findViewById(R.id.thumb);

		// Every row of a selectable adapter clears stop here, so setStop holds back rows only in a
		// non-selectable adapter.
		if ( selectable ) {
			stop = false;
		}
		if (entry.isDirectory()) {

			imageView.setImageResource(R.drawable.browse_folders);
			textSize.setText("");
			if (selectable) {

				CheckBox checker = (CheckBox) rowView.findViewById(R.id.file_selected);
				checker.setVisibility(View.INVISIBLE);

			}

		} else {


			// Read size and date in the background and post them to the row's views
			Thread t = new Thread(){
				public void run() {
					double size = 0;
					long date = 0;
					try {
						// stop is read when the thread runs, so a setStop issued after the thread
						// started can still skip the lookup.
						if(!FileListViewAdapter.this.stop ){
							FsFile file = entry.getFile();
							// Size is in KB and is truncated to int when placed in arg1.
							size = (double) file.getLength() / 1024.0;
							date = file.getLastModified();
						    Message msg = sizeHandler.obtainMessage(0, (int)size , 0, textSize);
							sizeHandler.sendMessage(msg);
							dateInfo di = new dateInfo( textDate, date);
							msg = dateHandler.obtainMessage( 0, di );
							dateHandler.sendMessage(msg);
						}

					} catch ( IOException e ) {
						e.printStackTrace() ;
					} catch ( IllegalArgumentException e ) {
						// An IllegalArgumentException while reading the entry is logged as a
						// corrupted file by name.
						DXTdebug.debug_exception("KTC: Corrupted file:" + entry.getName());
						e.printStackTrace();
					} catch ( Exception e ) {
						e.printStackTrace();
					}
				}
			};
			t.start();

			if ( !stop ) {
				// ThumbnailHandler finds this ImageView through this tag. The time view is tagged
				// with the name only in non-selectable mode.
				imageView.setTag(entry);
				if (!selectable){
					textTime.setTag(entry.getName());
				}
				Bitmap bmp = fsToBmp.get(entry);
				// On a cache miss the result arrives later through a handler. Page 1 shows a RAW
				// icon or requests a thumbnail. Page 3 shows the video icon and requests a frame
				// only for AVI files.
				if (bmp == null) {
					switch ( page ) {
						case 1:

							if (DxtWiFi.isSupportedRAWType(entry.getName())) 
								imageView.setImageResource(R.drawable.browse_btn_raw);
							else
								DxtWiFi.sdCard.loadThumb(entry);
							break;

						case 3:
							if (DxtWiFi.isSupportAVIFile(entry.getName())) {
								imageView.setImageResource(R.drawable.browse_btn3);
								DxtWiFi.sdCard.loadAviJpg(entry);
							}
							else                            
								imageView.setImageResource(R.drawable.browse_btn3);
							break;
					}
				} else {
					// Page 1 bitmaps are scaled to the thumb size resources. Other pages show the
					// cached bitmap as is, plus the cached video time when not selectable.
					if (page == 1) {
						int width = context.getResources().getInteger(R.integer.thumb_width);
						int height = context.getResources().getInteger(R.integer.thumb_height);
						imageView.setImageBitmap(Bitmap.createScaledBitmap(bmp, width, height, false));
					}
					else{
						imageView.setImageBitmap(bmp);
						if (!selectable){
							textTime.setText(fsToTime.get(entry));
						}
					}
				}

				if (selectable) {
					CheckBox checker = (CheckBox) rowView.findViewById(R.id.file_selected);
					// The saved state is applied before the listener is attached, so restoring it
					// does not write back into checked.
					checker.setChecked(checked[position]);
					// The position travels as the checkbox tag, and the listener reads it back to
					// update checked at that index.
					checker.setTag(Integer.valueOf(position));
					checker.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {

							int itemPosition;
							itemPosition = (Integer) buttonView.getTag();
							checked[itemPosition] = isChecked;

							}
					});
				}
			}

		}
		return rowView;
	}


	/**
	 * Each insert beyond MAX_CACHE_THUMB removes one oldest entry. Re-putting an existing key
	 * keeps its original position in the eviction order.
	 */
	void putBitmap(FsDirectoryEntry file, Bitmap bmp) {
		fsToBmp.put(file, bmp);
		if (fsToBmp.size() > MAX_CACHE_THUMB) {
            final Iterator<Map.Entry<FsDirectoryEntry, Bitmap>> it =
                fsToBmp.entrySet().iterator();
            if (it.hasNext()) {
                final Map.Entry<FsDirectoryEntry, Bitmap> entry = it.next();
                fsToBmp.entrySet().remove(entry);
            }
		}
	}

	/**
	 * Same bounded oldest-first trimming as putBitmap, applied to video times.
	 */
	void putVideoTime(FsDirectoryEntry file, String time) {
		fsToTime.put(file, time);
		if (fsToTime.size() > MAX_CACHE_THUMB) {
            final Iterator<Map.Entry<FsDirectoryEntry, String>> it = fsToTime.entrySet().iterator();
            if (it.hasNext()) {
                final Map.Entry<FsDirectoryEntry, String> entry = it.next();
                fsToTime.entrySet().remove(entry);
            }
		}
	}

	void updatePage(int page) {
		this.page = page;
	}

	/**
	 * Stores the play state and index that getView uses to colour the playing row; only rows built
	 * afterwards change.
	 */
	void startPlayMusic( boolean playing, boolean lastOrFirst, int newMusicIndex, int oldMusicIndex) {
		this.playing = playing;
		this.newplayingIndex = newMusicIndex;
	}


	/**
	 * Only file entries are marked; directories keep their flag. It needs the checked array from
	 * selectable mode.
	 */
	void checkAll() {
		FsDirectoryEntry entry;
		for (int i=0; i<fileList.size(); i++) {
			entry = fileList.get(i);
			if(entry.isFile()){
				checked[i] = true;
			}
		}
	}
	/**
	 * Overridden by the next getView call in a selectable adapter.
	 */
	public void setStop() {
		stop = true;
	}
}
