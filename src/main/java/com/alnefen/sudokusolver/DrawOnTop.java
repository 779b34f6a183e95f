/*
 * Shows the camera frames after native processing, centred on a view drawn over the camera
 * preview, with black bars over the unused margins and optional timing text. The worker thread
 * calls processFrame, which runs the native convert into an int pixel array, then copies the
 * result into the back bitmap and swaps it with the front bitmap that onDraw draws. setUp must run
 * before frames are processed: it pauses the worker, replaces the native context and the buffers
 * at the new size, then resumes it. A one-finger tap asks the camera to autofocus, and a second
 * finger freezes or unfreezes a screenshot of the view.
 */
package com.alnefen.sudokusolver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;

class DrawOnTop extends View implements View.OnTouchListener, Camera.AutoFocusCallback {
	Camera camera;
	/**
	 * True from a first-finger down until its up, unless a second finger lands, so only a plain
	 * tap requests autofocus.
	 */
	boolean singleDown;
	/**
	 * While non-null the display is frozen and onDraw shows only this bitmap.
	 */
	private Bitmap screenShot;
	private Paint codePaint; 	// Paint for writing text.
	private Paint blackPaint; 	// A black Color Paint.
	private RectF codeRect; 	// Reference rectangle for placing the debug text.
	/**
	 * Front bitmap read by onDraw; mBackBitmap is written by processFrame and the two are swapped.
	 */
	private Bitmap mBitmap;
	private Bitmap mBackBitmap;
	private int width;
	private int height;
	private int[] pixels;
	/**
	 * Native context id from initContext; 0 means none, and processFrame then does nothing.
	 */
	int handle;
	private int framesConverted;
	private int failsSinceSuccess;
	/**
	 * Ring of the last 16 conversion times, indexed by framesConverted % 16.
	 */
	private long convertTimes[] = new long[16];
	private long convertTime;
    
    public DrawOnTop(Context context) {
        super(context);

        setOnTouchListener(this);
        setWillNotCacheDrawing(true);
        
        blackPaint = new Paint();
        blackPaint.setColor(Color.BLACK);
        blackPaint.setStyle(Paint.Style.FILL);
        
        codeRect = new RectF(10, 10, 130, 200);
        codePaint = new Paint();
        codePaint.setColor(Color.WHITE);
        codePaint.setStyle(Paint.Style.STROKE);  
    }
    
    @Override
    protected void onDraw(Canvas canvas) {

        if (screenShot != null) {
            canvas.drawBitmap(screenShot, 0, 0, null);
            // Draw only note on top
            canvas.drawRect(0, 0, width, 20, codePaint);
            canvas.drawText(this.getContext().getString(R.string.note_unfreeze), 0, 15, codePaint);
            return;
        }
        
        // Offsets that centre the frame, e.g. a 800x480 canvas with a 640x480 frame gives l=80,
        // t=0, so only side bars are drawn; a frame larger than the canvas gives negative offsets
        // and no bars.
        int l = (canvas.getWidth() - width)/2;
        int t = (canvas.getHeight() - height)/2;  
        
        if (mBitmap != null) {
            Rect r = new Rect(0, 0, width, height);
            Rect dest = new Rect(l, t, l+width, t+height);
            canvas.drawBitmap(mBitmap, r, dest, null);
        
            if (t > 0) {
                // Draw black bars at top and bottom.
                dest.set(0, 0, canvas.getWidth(), t);
                canvas.drawRect(dest, blackPaint);
                dest.set(0, t + height, canvas.getWidth(), canvas.getHeight());
                canvas.drawRect(dest, blackPaint);
            }
            if (l > 0) {
                // Draw black bars at left and right.
                dest.set(0, t, l, canvas.getHeight()-t);
                canvas.drawRect(dest, blackPaint);
                dest.set(l+width, t, canvas.getWidth(), canvas.getHeight()-t);
                canvas.drawRect(dest, blackPaint);
            }
        } else
            canvas.drawRGB(0, 0, 0);
        // Level 1 only turns this text on, so the shown level and the level passed to convert are
        // both debugLevel minus one.
        if (this.preview.debugLevel > 0) {
        	canvas.drawText("debug level:" + (preview.debugLevel - 1), 10, codeRect.bottom + 10, codePaint);
        	canvas.drawText("cv time (ms):" + convertTime, 10, codeRect.bottom + 40, codePaint);
        	// Above 16 frames the ring is full, so the sum over 16 is a true average, e.g. a sum
        	// of 800 ms shows 50.
        	if (framesConverted > 16) {
        		long avgConvertTime = 0;
        		for (int i=0; i<16; i++)
        			avgConvertTime += convertTimes[i];
        		canvas.drawText("cv time avg. (ms):" + avgConvertTime/16, 10, codeRect.bottom + 55, codePaint);
        	}
        }
        
        super.onDraw(canvas);

    }

	public void setUp(SudokuPreview preview, int width, int height) {
		this.width = width;
		this.height = height;
		this.preview = preview;
		
		// doPause waits until the worker is no longer inside processFrame, so the arrays below are
		// not replaced mid-conversion.
		this.preview.worker.doPause();
		if (handle != 0)
			preview.closeContext(handle);
		
		// Dropping the old buffers before gc lets them be reclaimed before the new ones are
		// allocated.
		pixels = null;
		mBitmap = null;
		mBackBitmap = null;
    	System.gc();
		handle = preview.initContext(width, height);
		pixels = new int[width*height];
		mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		mBackBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

		this.preview.worker.doContinue();
	}
	private SudokuPreview preview;
	public void processFrame(byte[] b) {

		if (handle != 0) {
			long processingStart = System.currentTimeMillis(); //<DEBUG>

			// Fills pixels with the converted image and returns the number of candidates found;
			// debug is passed only above level 1.
			int nofCandidates = preview.convert(b, pixels, handle, width, height, preview.debugLevel > 1 ? preview.debugLevel-1 : 0 );

			convertTime = System.currentTimeMillis()-processingStart; // <DEBUG>
        	convertTimes[framesConverted % 16] = convertTime; //<DEBUG>

        	if (nofCandidates > 0) {
	        	failsSinceSuccess = 0;
	    		// Swap bitmaps. 
	        	mBackBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
				Bitmap tmp = mBackBitmap;
				mBackBitmap = mBitmap;
				mBitmap = tmp;
        	} else {
        		failsSinceSuccess++;
        		// A failed frame keeps the last good image; from the fifth failure in a row on,
        		// each new output is shown anyway.
        		if (failsSinceSuccess >= 5) {
		        	mBackBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
					Bitmap tmp = mBackBitmap;
					mBackBitmap = mBitmap;
					mBitmap = tmp;
        		}
        	}

        	framesConverted++;
		}
    }

    public boolean onTouch(View v, MotionEvent event) {
        boolean r = false;
        // The mask strips the pointer index, so a second finger matches ACTION_POINTER_DOWN.
        int action = (event.getAction() & MotionEvent.ACTION_MASK);
        if (action == MotionEvent.ACTION_DOWN) {
        	singleDown = true;
        	r = true;
        }
        else if (action == MotionEvent.ACTION_UP) {
        	if (singleDown) {
        		camera.autoFocus(this);
        	}	
        	singleDown = false;
        	r = true;
        }
        else if (action == MotionEvent.ACTION_POINTER_DOWN) {
    		singleDown = false;
    		if (screenShot != null) {
	    		// Unfreeze display if we have a screenshot.
	    		screenShot = null;
    		} else {
    			// screenShot is still null here, so draw takes the live path and captures the
    			// current frame and debug text at view size.
    			Bitmap b = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.RGB_565);
    			Canvas c = new Canvas(b);
    			draw(c);
    			screenShot = b;
    		}
    		r = true;
    	}
        else
        	r = super.onTouchEvent(event);
        return r;
    }

    
	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		
	}
	
}
