/*
 * Shows a list of files, one row per File, with name, size in MB, last-modified time and an icon
 * chosen by file type. When the adapter is selectable, each row also has a checkbox. JPEG rows get
 * a thumbnail: getView reads at most 512 KiB of the file and passes it to buildThumbImage. That
 * method either decodes the whole buffer for a JFIF file that fits, or walks the EXIF TIFF
 * directories in little- or big-endian order to cut out an embedded thumbnail. In selectable mode
 * the checked array holds one flag per list position. getView reads and writes it through each
 * checkbox's tag, checkAll sets it, and updatedLength reallocates it when the list length changes.
 */
package com.peldenex.wsdv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.ImageHelper;
import com.peldenex.wifi.api.MjpegCodec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class LocalFileListViewAdapter extends ArrayAdapter<File>{
    private final Context context;
	private final List<File> fileList;
	private final boolean selectable;
	/**
	 * One selection flag per list position, indexed like fileList. It is only allocated when
	 * selectable and is otherwise left null.
	 */
	boolean[] checked;
	public LocalFileListViewAdapter(Context context, List<File> fileList, boolean selectable) {
		super(context, (selectable) ? R.layout.file_list_selectable:R.layout.file_list, fileList);
		
		this.selectable = selectable;
		
		this.context = context;
		this.fileList = fileList;
		
		if( selectable)
		{
			// Sized to the list as given at construction, so it must be resized through
			// updatedLength whenever the list grows or shrinks.
			checked = new boolean[ fileList.size()];
		}
	}
	/**
	 * Replaces the flags with a fresh all-false array of the given length, dropping every earlier
	 * selection. It does nothing when the adapter is not selectable.
	 */
	public void updatedLength( int length)
	{
		
		if( selectable)
		{
			checked = new boolean[ length];
		}
	}
	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		File entry = fileList.get(position);
		LayoutInflater inflater = (LayoutInflater) context
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and convertView is not reused, so each checkbox's
		// state, tag and listener are set on a fresh view.
		View rowView = inflater.inflate( selectable?R.layout.file_list_selectable:R.layout.file_list, parent, false);
		TextView textName = (TextView) rowView.findViewById(R.id.filename);
		textName.setText(entry.getName());
		TextView textDate = (TextView) rowView.findViewById(R.id.filedate);
		TextView textSize = (TextView) rowView.findViewById(R.id.filesize);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.thumb);
		

		if (entry.isDirectory()) {
			imageView.setImageResource(R.drawable.browse_folders);
			textSize.setText("");
			if( selectable )
			{
				CheckBox checker = (CheckBox) rowView.findViewById( R.id.file_selected );
				// Directories hide their checkbox, and their date field is left as the layout has
				// it.
				checker.setVisibility(View.INVISIBLE);
			}
		} else {
			// Bytes are divided by 1024 twice. For example, 1,572,864 bytes gives 1.5 and shows
			// "1.5MB", and 2,097,152 gives "2MB" because the "#.##" pattern drops trailing zeros.
			double size = entry.length() / 1024.0 / 1024.0;
			textSize.setText(new StringBuilder( new DecimalFormat("#.##").format(size)).append("MB").toString());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String dateString = sdf.format(entry.lastModified());
			textDate.setText(dateString);			
			imageView.setTag(entry);
			if (DxtWiFi.isSupportedImageType(entry.getName()) ) 
			{
				boolean jpegFile = false;
				// The extension is taken after the last dot. The pos>0 test skips names that begin
				// with a dot, and only "jpg" in any case goes to the thumbnail path.
				int pos = entry.getName().lastIndexOf(".");
				if( pos>0 )
				{
					String extensionFileName = entry.getName().substring( pos+1 );
					if( extensionFileName.equalsIgnoreCase("jpg"))
						jpegFile = true;
				}
				
				if (jpegFile) {
					try {
						int width = context.getResources().getInteger( R.integer.thumb_width);
						int height = context.getResources().getInteger( R.integer.thumb_height);
						
						// The buffer is the smaller of 512 KiB and the file length. A 300,000-byte
						// file gets 300,000 bytes, while a 2 MB file gets 524,288.
						byte buffer[] = new byte[ Math.min( 512*1024, (int)entry.length() ) ];							
						FileInputStream fin = new FileInputStream( entry );
						fin.read( buffer );
						fin.close();
						
						Bitmap thumbnail = buildThumbImage( entry, buffer, width, height );
						if (thumbnail != null) {
						    // use the thumbnail
						    imageView.setImageBitmap( Bitmap.createScaledBitmap( thumbnail, width, height, false));
						} else {
							imageView.setImageResource( R.drawable.browse_btn4 );							
						}
					} catch (Exception e) {
						// If reading or parsing fails, the row keeps the layout's default image.
						e.printStackTrace();
					}
				}
				else
				{
					if( DxtWiFi.isSupportedRAWType(entry.getName()) )
					{						
						imageView.setImageResource( R.drawable.browse_btn_raw );
					}
					else
					{
						imageView.setImageResource( R.drawable.browse_btn4 );						
					}
				}
			}
			else
			if (DxtWiFi.isSupportedMusicType(entry.getName()) ) {
				
				imageView.setImageResource(R.drawable.browse_btn2);
			}
			else
			if (DxtWiFi.isSupportedVideoType(entry.getName()) ) {
				
				if (MjpegCodec.isAviExtension( entry.getName()) ) 
				{
					int width = context.getResources().getInteger( R.integer.thumb_width);
					int height = context.getResources().getInteger( R.integer.thumb_height);
					// AVI files try for a frame bitmap from the shared sdCard object and fall back
					// to the video icon when it returns null.
					Bitmap bmp = DxtWiFi.sdCard.getAviMjpg( entry );
					if (bmp != null) {			
						imageView.setImageBitmap( Bitmap.createScaledBitmap( bmp, width, height, false));
					} else {
						imageView.setImageResource(R.drawable.browse_btn3);						
					}
				} else {
					imageView.setImageResource(R.drawable.browse_btn3);
				}
			} else {
				imageView.setImageResource(R.drawable.browse_btn5);
			}
			
			if( selectable )
			{
				CheckBox checker = (CheckBox) rowView.findViewById( R.id.file_selected );
				try {
					// Restores the stored flag for this position. The position is kept in the tag
					// so the listener knows which flag to update when the box is toggled.
					checker.setChecked( checked[ position ] );
					checker.setTag( Integer.valueOf( position ));
					checker.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
						public void onCheckedChanged( CompoundButton buttonView, boolean isChecked) {
							int itemPosition = (Integer) buttonView.getTag();
							checked[ itemPosition ] = isChecked;														
						}

					});
				} catch( Exception e) {
					e.printStackTrace();
				}
				
			}
		}
		return rowView;
	}
	/**
	 * Sets the flag for every plain file, leaves directory flags unchanged and clears nothing.
	 * Rows show the change only when getView runs for them again.
	 */
	void checkAll()
	{
		for (int i = 0; i < fileList.size(); i++) {
			File entry = fileList.get(i);
			if (entry.isFile() ) {
				checked[ i ] = true;
			}
		}		
	}
	/**
	 * Builds a thumbnail image from the start of a JPEG file.
	 * @param file the JPEG file the buffer was read from
	 * @param thumbBuffer the leading bytes of the file
	 * @return a Bitmap from the EXIF thumbnail, or from the whole image for a small JFIF file; null when none is found
	 */
	private Bitmap buildThumbImage(File file, byte[] thumbBuffer, int width, int height ) throws IOException
	{
		Bitmap bmp = null;
		int imageBufIdx = thumbBuffer.length;	
		int exifAddr, tiffOffset;
		int thumbnailStart = 0;
		int thumbnailLength = 0;
		// Unless searchFFD8 finds a match from index 2, no thumbnail is attempted.
		if( ImageHelper.searchFFD8( thumbBuffer, 2 ) >=0 ) 
		{
			
			// The file length is rounded up to 512-byte sectors. For 100,000 bytes this gives 196
			// sectors, and the last sector starts at 99,840, inside the 524,288-byte cap. A
			// 600,000-byte file gives 1,172 sectors, whose last sector starts at 599,552, beyond
			// the cap, so the method returns null.
			int totalSectors = (int) Math.ceil( (double) file.length() / 512.0 );
			exifAddr = ImageHelper.searchJFIF( thumbBuffer );
			if( exifAddr > 0 )
			{
				if( (totalSectors - 1) * 512 > 512*1024)
				{
					DXTdebug.debug_trace("KTC: JFIF 無縮圖");
					return null;
				}
				thumbnailStart = exifAddr = 0;
				// The end-marker search starts at the last sector and covers to the end of the
				// buffer. A result of 99,998 becomes a length of 100,000 counted from offset 0,
				// which covers the two marker bytes.
				exifAddr = (totalSectors - 1) * 512;		
				thumbnailLength = ImageHelper.searchFFD9( thumbBuffer, exifAddr, thumbBuffer.length);
				if( thumbnailLength>0 )
				{
					thumbnailLength = (thumbnailLength - thumbnailStart + 2);
				}
				else
					thumbnailLength = 0;
				if( thumbnailLength == 0 )
					return null;				
				ByteArrayOutputStream thumbStream = new ByteArrayOutputStream();
				thumbStream.write( thumbBuffer, thumbnailStart, thumbnailLength);
				bmp = BitmapFactory.decodeByteArray( thumbStream.toByteArray(), 0, thumbStream.size());																	
				return( bmp );
			}
			// Files without a JFIF match are searched for an EXIF block across the whole buffer.
			exifAddr = ImageHelper.searchExif( thumbBuffer, imageBufIdx );
		}
		else
		{
			DXTdebug.debug_trace("KTC: ThumbnailImageReceiver:ImageHelper.searchFFD8( thumbBuffer, 2) < 0 ");
			return null;			
		}
				
		// If no EXIF block is found, start and length stay 0 and control falls through to the
		// final bounds check and decode.
		if ( exifAddr > 0 ) {
		    tiffOffset = ImageHelper.searchTIFF( thumbBuffer, imageBufIdx, exifAddr );
		    if ( tiffOffset > 0 ) {
		    	final int endianOffset = 4;
		    	// Little-endian TIFF: the IFD0 offset is read from tiffOffset+4 with the low byte
		    	// first. For example, bytes 08 00 give 8, which is then made absolute by adding
		    	// tiffOffset.
		    	int ifdOffset = (thumbBuffer[ tiffOffset + endianOffset + 0 ] & 0xFF) | ( ( thumbBuffer[ tiffOffset + endianOffset + 1 ] & 0xFF) << 8 );
		    	
				ifdOffset += tiffOffset;
		   
				int zeroIFDCnt = (thumbBuffer[ ifdOffset + 0 ] & 0xFF) | ( ( thumbBuffer[ ifdOffset + 1 ] & 0xFF) << 8 );
				// Skips the 2-byte count and IFD0's 12-byte entries. With 10 entries the pointer
				// moves 122 bytes, onto the 4-byte link to IFD1.
				ifdOffset = ifdOffset + 2 + zeroIFDCnt * 12;
		   
				int firstIFDOffset = (thumbBuffer[ ifdOffset + 0 ] & 0xFF) | ((thumbBuffer[ ifdOffset + 1 ] & 0xFF) << 8) | ((thumbBuffer[ ifdOffset + 2 ] & 0xFF) << 16) | ( (  thumbBuffer[ ifdOffset + 3 ] & 0xFF) << 24 );
		        // A zero link means there is no IFD1, so there is no embedded thumbnail.
		        if( firstIFDOffset == 0 )
		        	return null;
		        firstIFDOffset += tiffOffset;
		        int firstIFDCnt = (thumbBuffer[ firstIFDOffset + 0 ] & 0xFF) | ((thumbBuffer[ firstIFDOffset + 1 ] & 0xFF) << 8);
		        int cntIFDTemp = 0, i;
		        int tmpOffset;
		        // Refuses any IFD1 whose entries would extend past the buffer.
		        if ( (firstIFDOffset + 2 + firstIFDCnt * 12) > imageBufIdx ) 
		        	return null;
		        // Walks the 12-byte entries. Tag 0x0201 gives the thumbnail offset, which is
		        // relative to the TIFF header and so gets tiffOffset added. Tag 0x0202 gives its
		        // length and ends the scan.
		        for (i = firstIFDOffset + 2; i < imageBufIdx; i += 12) {
		        	tmpOffset = (thumbBuffer[ i + 0 ] & 0xFF) | ((thumbBuffer[ i + 1 ] & 0xFF) << 8);
		            if ((tmpOffset == 0x0201) && ((thumbBuffer[ i + 1 ] & 0xFF) == 2)) { // offset = 0x0201(JPEG)
		                thumbnailStart = (thumbBuffer[ i + 8 ] & 0xFF) | ( (thumbBuffer[ i + 9 ] & 0xFF) << 8 ) | ((thumbBuffer[ i + 10 ] & 0xFF) << 16) | ((thumbBuffer[ i + 11 ] & 0xFF) << 24);
		                thumbnailStart += tiffOffset;
		            } else if ((tmpOffset == 0x0202) && ((thumbBuffer[ i + 1 ] & 0xFF) == 2)) { // length = 0x0202(JPEG)
		                thumbnailLength = (thumbBuffer[ i + 8 ] & 0xFF) | ( (thumbBuffer[ i + 9 ] & 0xFF) << 8 ) | ((thumbBuffer[ i + 10 ] & 0xFF) << 16) | ((thumbBuffer[ i + 11 ] & 0xFF) << 24);
		                break;
		            }
		            // Also stops once all firstIFDCnt entries have been read, even if no length
		            // tag was found.
		            if (firstIFDCnt == ++cntIFDTemp)
		                break;
		        }
		    } else {
		    	// Big-endian fallback: the same walk with each multi-byte value read high byte
		    	// first. The IFD0 offset comes from tiffOffset+6 and +7, so bytes 00 08 give 8.
		    	tiffOffset = ImageHelper.searchTIFF_M( thumbBuffer, imageBufIdx, exifAddr );
			    if ( tiffOffset > 0 ) {
			    	final int endianOffset = 6;
			    	int ifdOffset = (thumbBuffer[ tiffOffset + endianOffset + 1 ] & 0xFF) | ( ( thumbBuffer[ tiffOffset + endianOffset + 0 ] & 0xFF) << 8 );
			    	
			    	ifdOffset += tiffOffset;
			   
			    	int zeroIFDCnt = (thumbBuffer[ ifdOffset + 1] & 0xFF) | ( ( thumbBuffer[ ifdOffset + 0] & 0xFF) << 8 );
			    	ifdOffset = ifdOffset + 2 + zeroIFDCnt * 12;
			    	
			    	// Makes sure the 4-byte IFD1 link lies within the buffer before it is read.
			    	if ( ifdOffset + 3 > imageBufIdx ) 
			    	{
			        	return null;
			    	}			    	
					int firstIFDOffset = (thumbBuffer[ ifdOffset + 3 ] & 0xFF) | ((thumbBuffer[ ifdOffset + 2 ] & 0xFF) << 8) | ((thumbBuffer[ ifdOffset + 1 ] & 0xFF) << 16) | ( (  thumbBuffer[ ifdOffset + 0 ] & 0xFF) << 24 );
					if( firstIFDOffset == 0 )
			        	return null;
			        firstIFDOffset += tiffOffset;
			        // Makes sure the IFD1 entry count can be read.
			        if ( (firstIFDOffset + 1) > imageBufIdx ) 
			        	return null;
			        int firstIFDCnt = (thumbBuffer[ firstIFDOffset + 1 ] & 0xFF) | ((thumbBuffer[ firstIFDOffset + 0 ] & 0xFF) << 8);
			        int cntIFDTemp = 0, i;
			        int tmpOffset;
			        if ( (firstIFDOffset + 2 + firstIFDCnt * 12) > imageBufIdx ) 
			        	return null;
			        for (i = firstIFDOffset + 2; i < imageBufIdx; i += 12) {
			        	tmpOffset = (thumbBuffer[ i + 1 ] & 0xFF) | ((thumbBuffer[ i + 0 ] & 0xFF) << 8);
			            if ((tmpOffset == 0x0201) && ((thumbBuffer[ i + 0 ] & 0xFF) == 2)) { // offset = 0x0201(JPEG)
			                thumbnailStart = (thumbBuffer[ i + 11 ] & 0xFF) | ( (thumbBuffer[ i + 10 ] & 0xFF) << 8 ) | ((thumbBuffer[ i + 9 ] & 0xFF) << 16) | ((thumbBuffer[ i + 8 ] & 0xFF) << 24);
			                thumbnailStart += tiffOffset;
			            } else if ((tmpOffset == 0x0202) && ((thumbBuffer[ i + 0 ] & 0xFF) == 2)) { // length = 0x0202(JPEG)
			                thumbnailLength = (thumbBuffer[ i + 11 ] & 0xFF) | ( (thumbBuffer[ i + 10 ] & 0xFF) << 8 ) | ((thumbBuffer[ i + 9 ] & 0xFF) << 16) | ((thumbBuffer[ i + 8 ] & 0xFF) << 24);
			                break;
			            }
			            if (firstIFDCnt == ++cntIFDTemp)
			                break;
			        }			    	
			    }
		    }
		}
				
		ByteArrayOutputStream thumbStream = new ByteArrayOutputStream();
		// The thumbnail must lie wholly within the bytes that were read. A start of 200 with
		// length 6,000 passes, but a thumbnail stored past the first 512 KiB returns null.
		if( thumbnailStart + thumbnailLength > thumbBuffer.length )
			return null;
		thumbStream.write( thumbBuffer, thumbnailStart, thumbnailLength);
		// decodeByteArray returns null if the bytes cannot be decoded, and getView then shows the
		// generic image icon.
		bmp = BitmapFactory.decodeByteArray( thumbStream.toByteArray(), 0, thumbStream.size());									
		return bmp;
	}	
}
