/*
 * Draws decoded video frames from a shared static queue onto this SurfaceView using its own render
 * thread. The thread is started by startPlay. While the surface exists, it drains bmpQueue and
 * scales each bitmap into a rectangle chosen by the display mode. When showfps is on, it also
 * overlays a resolution and frame-rate label that is rebuilt once per second. When the queue is
 * empty, the thread waits on bmpQueue's monitor, so code that adds frames must notify it. stopPlay
 * clears the static mRun flag, which ends the loop after the current wait returns. The surface
 * callbacks toggle surfaceDone and pass the surface size to the thread. setDisplayMetrics must
 * come before startPlay, because the thread reads metrics before its loop.
 */
package com.peldenex.wsdv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.MjpegInfo;

import java.util.ArrayList;

public class MjpegView extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * The positions are bit masks tested in run: bit 1 means top and bit 8 means left, otherwise
	 * bottom and right. So 9 (8|1) is upper left and 6 (4|2) is lower right.
	 */
	public final static int POSITION_UPPER_LEFT  = 9;
	public final static int POSITION_UPPER_RIGHT = 3;
	public final static int POSITION_LOWER_LEFT  = 12;
	public final static int POSITION_LOWER_RIGHT = 6;

	/**
	 * destRect compares the display mode against these values for equality, and any other mode
	 * value makes it return null.
	 */
	public final static int SIZE_STANDARD   = 1;
	public final static int SIZE_BEST_FIT   = 4;
	public final static int SIZE_FULLSCREEN = 8;

	private MjpegViewThread mjpegThread;
	private Paint overlayPaint;
	private Paint overlayCirclePaint;
	DisplayMetrics metrics;
	private Context context;
	private int overlayTextColor;
	private int overlayBackgroundColor;
	private int ovlPos;
	private int ovlCirclePos;
	private int dispWidth;
	private int dispHeight;
	private int displayMode;
	private boolean showfps;
	private volatile boolean surfaceDone = false;
	private boolean resume = false;


	/**
	 * This flag is static, so stopPlay on any instance ends the render loop of whichever thread is
	 * running.
	 */
	private static volatile boolean mRun = false;
	/**
	 * Both producers and the render thread synchronize on this list, and the render thread waits
	 * on it when it is empty.
	 */
	public static ArrayList<MjpegInfo> bmpQueue = new ArrayList<MjpegInfo>();

	/**
	 * startPlay resets this to false, and the render thread sets it on exit only when it discards
	 * frames still left in the queue.
	 */
	public static boolean finishDone = false;

	public class MjpegViewThread extends Thread {
		private SurfaceHolder mSurfaceHolder;
		private int frameCounter = 0;
		private boolean firstBmp = true;
		private long start;
		private long start1;
		private Bitmap ovl;
		private Bitmap ovlCircle;

		public MjpegViewThread(SurfaceHolder surfaceHolder, Context context) {
			mSurfaceHolder = surfaceHolder;
		}

		/**
		 * Worked example, best fit with a 1280x720 frame on a 1080x1920 surface: bmasp is about
		 * 1.78, so bmw becomes 1080 and bmh becomes 607. That gives tempy 960-303=657 and
		 * Rect(0,657,1080,1264). The standard mode keeps the frame at its native size and centres
		 * it.
		 */
		private Rect destRect(int bmw,int bmh) {
			int tempx;
			int tempy;
			if (displayMode == MjpegView.SIZE_STANDARD) {
				tempx = (dispWidth / 2) - (bmw / 2);
				tempy = (dispHeight / 2) - (bmh / 2);
				return new Rect(tempx, tempy, bmw + tempx, bmh + tempy);
			}
			if (displayMode == MjpegView.SIZE_BEST_FIT) {
				float bmasp = (float) bmw / (float) bmh;
				bmw = dispWidth;
				bmh = (int)(dispWidth / bmasp);
				if (bmh > dispHeight) {
					bmh = dispHeight;
					bmw = (int)(dispHeight * bmasp);
				}
				tempx = (dispWidth / 2) - (bmw / 2);
				tempy = (dispHeight / 2) - (bmh / 2);
				return new Rect(tempx, tempy, bmw + tempx, bmh + tempy);
			}
			if (displayMode == MjpegView.SIZE_FULLSCREEN)
			{
				return new Rect(0, 0,dispWidth, dispHeight);
			}

			return null;
		}


		/**
		 * The size is written under the holder lock, and run calls destRect inside the same lock,
		 * so a frame never sees a half-updated size.
		 */
		public void setSurfaceSize(int width, int height) {
			synchronized (mSurfaceHolder) {
				dispWidth = width;
				dispHeight = height;
			}
		}

		/**
		 * The bitmap is the text bounds plus 2 pixels. The text is shifted by -b.left+1 so the
		 * glyphs start 1 pixel in, and it is centred vertically using ascent and descent. The
		 * paint's colour is changed, ending at the text colour.
		 */
		private Bitmap makeFpsOverlay(Paint p, String text) {
			Rect b = new Rect();
			p.getTextBounds(text, 0, text.length(), b);
			int bwidth  = b.width()+2;
			int bheight = b.height()+2;

			Bitmap bm = Bitmap.createBitmap(bwidth, bheight, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bm);
			p.setColor(overlayBackgroundColor);
			c.drawRect(0, 0, bwidth, bheight, p);
			p.setColor(overlayTextColor);
			c.drawText(text, -b.left+1, (bheight/2)-((p.ascent()+p.descent())/2)+1, p);
			return bm;
		}
		
		/**
		 * metrics must be set through setDisplayMetrics() before the thread starts, because run() calls
		 * this before its loop. With a 1080x1920 display, iframe is 98 and the circle has radius
		 * 45 at (45,45).
		 */
		private Bitmap makeCircleOverlay(Paint p){
			DXTdebug.debug_brian("heightPixels "+metrics.heightPixels);
			DXTdebug.debug_brian("widthPixels "+metrics.widthPixels);
			int minLength = Math.min(metrics.heightPixels, metrics.widthPixels);
			int iframe = minLength/11;
			int iCircle = ((iframe)/2) - 4;
			
			Bitmap bm = Bitmap.createBitmap(iframe, iframe, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bm);
			p.setColor(overlayBackgroundColor);
			c.drawRect(0, 0, iframe, iframe, p);
			p.setColor(overlayTextColor);
			c.drawCircle(iCircle, iCircle, iCircle, p);
			return bm;
		}
		
		/**
		 * Runs until mRun is cleared, and renders only while surfaceDone is true.
		 */
		public void run() {
			DXTdebug.debug_trace("Show Pic Thread Run!!");
			Bitmap bm = null;
			int width;
			int height;
			Rect destRect;
			Canvas canvas = null;
			Paint p = new Paint();
			PorterDuffXfermode mode = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
			String fps = "";
			
			ovlCircle = makeCircleOverlay(overlayCirclePaint);
			while (mRun) {
				if(surfaceDone) {
					// The queue lock is held for the whole drain, so producers block until the
					// queue is empty and wait() releases the lock.
					synchronized (bmpQueue) {
						while(bmpQueue.size() > 0)	{
							try	{
								// If lockCanvas returns null, the frame is still removed from the
								// queue and simply not drawn.
								canvas = mSurfaceHolder.lockCanvas();
								synchronized (mSurfaceHolder) {
									MjpegInfo mjpegInfo = bmpQueue.get(0);
									bmpQueue.remove(0);
									bm = mjpegInfo == null ? null : mjpegInfo.getBmp();
									// The first frame starts the one-second frame-rate window.
									if (firstBmp) {
										firstBmp = false;
										start = System.currentTimeMillis();
										start1 = System.currentTimeMillis();
									}
									
									if(bm != null) {
										destRect = destRect(bm.getWidth(),bm.getHeight());										
										if (canvas != null) {
											canvas.drawColor(Color.BLACK);
											canvas.drawBitmap(bm, null, destRect, p);
										}

										if(showfps) {
											p.setXfermode(mode);
											if(ovl != null) {
												// For the default ovlPos 6, both bit tests fail, so
												// the label sits at the bottom-right corner inside
												// destRect.
												height = ((ovlPos & 1) == 1) ? destRect.top : destRect.bottom-ovl.getHeight();
												width  = ((ovlPos & 8) == 8) ? destRect.left : destRect.right -ovl.getWidth();
												if (canvas != null) {
													canvas.drawBitmap(ovl, width, height, null);
												}
											}
											
											p.setXfermode(null);
											frameCounter++;
											// frameCounter counts the frames shown since the last
											// label. Every 1000 ms the label is rebuilt from
											// resolution codes 0–4 and that count, so nothing is
											// drawn during the first second.
											if((System.currentTimeMillis() - start) >= 1000) {
												if(mjpegInfo.getResulotion() ==0) {
													fps ="VGA (";
												}
												else if(mjpegInfo.getResulotion() ==1) {
													fps ="WVGA (";
												}
												else if(mjpegInfo.getResulotion() ==2) {
													fps ="720P (";
												}
												else if(mjpegInfo.getResulotion() ==3) {
													fps ="1440 X 1080 (";
												}
												else if(mjpegInfo.getResulotion() ==4) {
													fps ="1080P (";
												}
												
												fps += String.valueOf(frameCounter) +" fps)";
												frameCounter = 0;
												start = System.currentTimeMillis();
												ovl = makeFpsOverlay(overlayPaint, fps);
											}
										}
									}
								}
							} 
							finally {
								if (canvas != null) {
									mSurfaceHolder.unlockCanvasAndPost(canvas);
								}
							}
						}

						// Queue drained: wait until new frames are queued
						try	{
							// After stopPlay the caller queues a frame under this lock and
							// notifies; if that came before this point, mRun is already clear.
							if (mRun)
								bmpQueue.wait();
						} 
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}								
			}
			
			// Frames left in the queue after the loop ends are discarded.
			synchronized (bmpQueue) {
				while(bmpQueue.size()>0) {
					bmpQueue.remove(0);
					finishDone =  true;
				}
			}
			DXTdebug.debug_trace("Show Pic Thread EXIT!!");
		}
	}

	/**
	 * Each construction creates a MjpegViewThread that has not been started. getWidth/getHeight
	 * are only an initial size until surfaceChanged supplies the real one.
	 */
	private void init(Context context) {
		DXTdebug.debug_trace("init!!");
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		mjpegThread = new MjpegViewThread(holder, context);
		setFocusable(true);
		if (!resume)	{
			resume = true;
			showfps = false;
			overlayPaint = new Paint();
			overlayPaint.setTextAlign(Paint.Align.LEFT);
			overlayPaint.setTextSize(80);
			overlayPaint.setTypeface(Typeface.DEFAULT_BOLD);
			
			overlayCirclePaint = new Paint();
			overlayCirclePaint.setTextAlign(Paint.Align.LEFT);
			overlayCirclePaint.setTextSize(10);
			overlayCirclePaint.setTypeface(Typeface.DEFAULT_BOLD);
			overlayCirclePaint.setAntiAlias(true);			
			
			overlayTextColor = Color.RED;
			overlayBackgroundColor = Color.TRANSPARENT;
			ovlPos = MjpegView.POSITION_LOWER_RIGHT;
			ovlCirclePos = MjpegView.POSITION_UPPER_RIGHT;
			displayMode = MjpegView.SIZE_STANDARD;
			dispWidth = getWidth();
			dispHeight = getHeight();
		}
	}

	/**
	 * A Java Thread can be started only once, so a fresh thread object is made. startPlay starts
	 * it only if mRun is false, which means stopPlay must have run first.
	 */
	public void restartPlay(){
		if (mjpegThread != null) {
			mjpegThread = null;
		}
		SurfaceHolder holder = getHolder();
		mjpegThread = new MjpegViewThread(holder, context);
		startPlay();
	}

	/**
	 * Starts the thread only when no render loop is flagged as running, so repeated calls do not
	 * start it twice.
	 */
	public void startPlay() {
		DXTdebug.debug_Enter("Enter!! mRun:"+mRun);
		finishDone = false;
		if (mRun == false) {
			mRun = true;
			if(mjpegThread == null)
				DXTdebug.debug_Enter("mjpegThread == null");
			DXTdebug.debug_Enter("Thread.start!");
			mjpegThread.start();
		}
		DXTdebug.debug_Enter("Exit!!");
	}

	/**
	 * Only clears the flag; it neither wakes nor joins the render thread.
	 */
	public void stopPlay() {
		mRun = false;
				
		DXTdebug.debug_Enter("surfaceDone:"+surfaceDone);
	}

	public MjpegView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
		
	}

	public void setDisplayMetrics(DisplayMetrics metrics){
		this.metrics = metrics;
	}
	
	/**
	 * Forwards the new surface size to the thread, under the holder lock, for destRect.
	 */
	public void surfaceChanged(SurfaceHolder holder, int f, int w, int h) {
		DXTdebug.debug_JpegSize("surfaceChanged!!");
		mjpegThread.setSurfaceSize(w, h);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		surfaceDone = true;
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceDone = false;
	}

	public MjpegView(Context context) {
		super(context);
		init(context);
	}

	public void setDisplayMode(int mode) {
		displayMode = mode;
	}
}
