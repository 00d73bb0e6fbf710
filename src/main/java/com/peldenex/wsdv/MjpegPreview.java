/*
 * A SurfaceView that holds display settings and a static frame queue for MJPEG preview. Its inner
 * thread class carries helpers that work out where a frame is drawn for each display mode and
 * render text into an overlay bitmap. The surface callbacks do nothing.
 */
package com.peldenex.wsdv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.peldenex.wifi.api.MjpegInfo;

import java.util.ArrayList;

public class MjpegPreview extends SurfaceView implements SurfaceHolder.Callback {


	public class MjpegPreViewThread extends Thread {
		private SurfaceHolder mSurfaceHolder ;
		private int frameCounter = 0 ;
		private long start ;
		private Bitmap ovl ;
		private Bitmap ovlCircle ;
		private long start1 ;
		private boolean firstBmp = true ;
		
		public MjpegPreViewThread( SurfaceHolder surfaceHolder , Context context ) {
			mSurfaceHolder = surfaceHolder ;
		}
		
		/**
		 * Standard mode centres the frame at native size: a 640x480 frame on a 1080x1920 display
		 * gives Rect(220,720,860,1200). Best fit keeps the aspect ratio: a 400x200 frame on
		 * 1080x1920 fills the width to 1080x540 at y 690, and a 400x400 frame on 1920x1080 is
		 * limited by height to 1080x1080 at x 420. Full screen stretches to the whole display, and
		 * any other mode returns null.
		 */
		private Rect destRect( int bmw , int bmh ) {
			int tempx ;
			int tempy ;
			if( displayMode == SIZE_STANDARD ) {
				tempx = (dispWidth / 2) - (bmw / 2) ;
				tempy = (dispHeight / 2) - (bmh / 2) ;
				return new Rect( tempx , tempy , bmw + tempx , bmh + tempy ) ;
			}
			if( displayMode == SIZE_BEST_FIT ) {
				float bmasp = (float) bmw / (float) bmh ;
				bmw = dispWidth ;
				bmh = (int) (dispWidth / bmasp) ;
				// Falls back to fitting the height when fitting the width would overflow
				// vertically.
				if( bmh > dispHeight ) {
					bmh = dispHeight ;
					bmw = (int) (dispHeight * bmasp) ;
				}
				tempx = (dispWidth / 2) - (bmw / 2) ;
				tempy = (dispHeight / 2) - (bmh / 2) ;
				return new Rect( tempx , tempy , bmw + tempx , bmh + tempy ) ;
			}
			if( displayMode == SIZE_FULLSCREEN )
				return new Rect( 0 , 0 , dispWidth , dispHeight ) ;
			return null ;
		}

		public void setSurfaceSize(int width, int height) {
			// synchronized to make sure these all change atomically
			synchronized (mSurfaceHolder) {
				dispWidth = width;
				dispHeight = height;
			}
		}
		


        
		/**
		 * Sizes the bitmap to the text bounds plus 2 pixels, e.g. 30x10 text gives 32x12, leaving
		 * a 1-pixel margin on each side. The baseline is placed so the text sits vertically
		 * centred. The paint is left set to overlayTextColor.
		 */
		private Bitmap makeFpsOverlay( Paint p, String text ) {            
			Rect b = new Rect() ;
			p.getTextBounds( text , 0 , text.length() , b ) ;
			int bwidth  = b.width()+2 ;
			int bheight = b.height()+2 ;
			Bitmap bm = Bitmap.createBitmap( bwidth , bheight , Bitmap.Config.ARGB_8888 ) ;
			Canvas c = new Canvas( bm ) ;
			p.setColor( overlayBackgroundColor ) ;
			c.drawRect( 0 , 0 , bwidth , bheight , p ) ;
			p.setColor( overlayTextColor ) ;
			// Offsetting by -b.left+1 puts the glyphs' left edge at pixel 1.
			c.drawText( text , -b.left+1 , (bheight/2)-((p.ascent()+p.descent())/2)+1 , p ) ;
			return bm ;
		}

	}
	
	
	
	public final static int POSITION_UPPER_LEFT  = 9 ;
	public final static int POSITION_UPPER_RIGHT = 3 ;
	public final static int POSITION_LOWER_LEFT  = 12 ;
	public final static int POSITION_LOWER_RIGHT = 6 ;
	
	public final static int SIZE_STANDARD    = 1 ;
	public final static int SIZE_BEST_FIT    = 4 ;
	public final static int SIZE_FULLSCREEN  = 8 ;
		
	private MjpegPreViewThread mjpegPreViewThread ;
	private boolean surfaceDone = false ;
	private Paint overlayPaint ;
	private int overlayTextColor ;
	private int overlayBackgroundColor ;
	private int ovlPos ;
	/**
	 * Set only through setSurfaceSize, and read by destRect.
	 */
	private int dispWidth ;
	private int dispHeight ;
	private boolean showfps ;
	private static boolean mRun = false ;
	private boolean resume = false ;
	private int displayMode ;
	private Paint overlayCirclePaint ;
	private int ovlCirclePos ;
	DisplayMetrics metrics  ;
	
	/**
	 * Static, so all instances share one queue of frames.
	 */
	public static ArrayList <MjpegInfo> bmpQueue = new ArrayList<MjpegInfo>();
	public static boolean finishDone = false;	
	

	public MjpegPreview( Context context ) { super( context ) ; }
	/**
	 * This two-argument constructor is the one used when the view is inflated from a layout.
	 */
	public MjpegPreview( Context context , AttributeSet attrs ) { super( context , attrs ) ; }
	/**
	 * Because these do nothing, surface size changes reach dispWidth and dispHeight only through
	 * setSurfaceSize.
	 */
	@Override
	public void surfaceChanged( SurfaceHolder holder , int format , int width , int height ) { }
	@Override
	public void surfaceCreated( SurfaceHolder holder ) { }
	@Override
	public void surfaceDestroyed( SurfaceHolder holder ) { }

}
