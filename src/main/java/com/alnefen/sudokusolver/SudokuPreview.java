package com.alnefen.sudokusolver;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

/**
 * Camera preview surface; hands frames to a background Worker and owns the native solver context
 * calls.
 */
public class SudokuPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    
	DrawOnTop mDrawOnTop;
	boolean mFinished;
    private int framesSinceCameraStart;
    public boolean useFlash;
    public int debugLevel;
    Worker worker;
    
    SudokuPreview(Context context, DrawOnTop drawOnTop) {
        super(context);
        
        mDrawOnTop = drawOnTop;        

        worker = new Worker();
        worker.dot = drawOnTop;
        new Thread(worker).start(); 
        mFinished = false;
        mHolder = getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        setKeepScreenOn(true);
    }
    
    Camera mCamera;
    
    /** Called by the camera when it has a frame to show.
     * 
     *   The idea here is that either the incoming or the outgoing
     *   frame buffer is returned to the camera such that the camera will
     *   not be able to write into it. Thus we use polling and the filled
     *   or empty state of the buffers to send them to whoever is
     *   doing the work, again at most one at a time.
     */
    
    public void onPreviewFrame(byte[] b, Camera camera) {
        framesSinceCameraStart++;
        
        byte buffer[] = worker.processFrame(b);
        
        if (buffer != null) {
        	// Workers is not busy so we may return this buffer to the camera.
            mCamera.addCallbackBuffer(buffer);
            // A different buffer coming back means the worker took b and finished an earlier
            // frame, so there is new output to draw.
            if (buffer != b) // If we're returned a buffer which is not b then b was returned already.
            	mDrawOnTop.invalidate();
        }
    }
    
    SurfaceHolder mHolder;
    
    /** Retrieve the camera for display in this surface.
     * 
     */
    public void surfaceCreated(SurfaceHolder holder) {
        // Opening the camera here pairs with the release in surfaceDestroyed.
        mCamera = Camera.open();
        mDrawOnTop.camera = mCamera;
        try {
           mCamera.setPreviewDisplay(holder);
           mCamera.setPreviewCallbackWithBuffer(this);
        } catch (IOException exception) {
            // Without a preview display the camera is released and left null; later callbacks then
            // dereference null.
            mCamera.release();
            mCamera = null;
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    	// Surface will be destroyed when we close the activity.
        mFinished = true;
        stopPreview();
        // No frame comes now; setUp makes a new native context when the surface is back.
        if (mDrawOnTop.handle != 0)
        	closeContext(mDrawOnTop.handle);
        mDrawOnTop.handle = 0;
        mCamera.release();
        mCamera = null;
    }
    
    /**
     * The worker is paused first so it is not converting while the callback and preview stop.
     */
    private void stopPreview() {
    	
    	// Stop worker
    	worker.doPause();
    	
    	// Let's make sure the callback is no longer called.
    	mCamera.setPreviewCallbackWithBuffer(null);
    	
    	mCamera.stopPreview();
    	
    }

    /** Set the preview size to the supported size matching the surface size,
     * else to the first one matching the surface width,
     * else to the first one narrower than the surface.
     * @param parameter
     * @return The parameter struct with the preview size set.
     */
	public Camera.Parameters setBestResolution(Camera.Parameters parameter) {
		List<Camera.Size> previewSizes = parameter.getSupportedPreviewSizes();
		if( previewSizes != null ){
			for (Camera.Size size : previewSizes){
				if (size.width == getWidth() && size.height == getHeight()){
					parameter.setPreviewSize(size.width, size.height);
					// Return if we find a preview playback size equal to the surface size.
					return parameter;
				}
			}
			
			for (Camera.Size size : previewSizes){
				if (size.width == getWidth()) {
					parameter.setPreviewSize(size.width, size.height);
					// Return if we find a size with the same width as the surface.
					return parameter;
				}
			}
			
			// Otherwise take the first size narrower than the surface.
			for (Camera.Size size : previewSizes){
				if (size.width < getWidth()) {
					parameter.setPreviewSize(size.width, size.height);
					return parameter;
				}
			}
		}
		return parameter;
	}

    
    /** Called when the surface changes; sets the camera preview resolution.
     * 
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Camera.Parameters parameters = mCamera.getParameters();
        parameters = this.setBestResolution(parameters);
        parameters.setPreviewFrameRate(15);
        mCamera.setParameters(parameters);
        // Parameters are read back because the camera may not apply the requested size exactly.
        parameters = mCamera.getParameters();
        int width = parameters.getPreviewSize().width;
        int height = parameters.getPreviewSize().height;
        
        this.mDrawOnTop.setUp(this, width, height);
        
        startPreview(width, height);

        // Like the one in startPreview, this doContinue meets no doPause: setUp's pause is
        // already continued, so the pause count ends below zero.
        worker.doContinue();
    }

	private void startPreview(int width, int height) {
		// Add new free buffers to the list of buffers which are passed to the camera.
        mCamera.addCallbackBuffer(new byte[width*height*3]);
        mCamera.addCallbackBuffer(new byte[width*height*3]);
    	this.framesSinceCameraStart = 0;
    	
    	// Start the preview / set the camera to call us back.
    	mCamera.startPreview();    
    	
    	worker.doContinue();
	}

	public void setPreviewSize(int cx, int cy) {
    	stopPreview();
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setPreviewSize(cx, cy);
        mCamera.setParameters(parameters);
        this.mDrawOnTop.setUp(this, cx, cy);
        // Restores the callback that stopPreview cleared.
        mCamera.setPreviewCallbackWithBuffer(this);
        startPreview(cx, cy);
	}

	public void toggleFlash() {
		this.useFlash = !this.useFlash;
		if (mCamera != null) {
	        Camera.Parameters parameters = mCamera.getParameters();
			if (this.useFlash)
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			else
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			mCamera.setParameters(parameters);
		}
	}
	
	static {
		// The native library must load before any native method is called.
		System.loadLibrary("sudokusolver");
	}

	public native int initContext(int cx, int cy);
	
	public native int closeContext(int handle);

	public native int convert(byte[] y, int[] rgb, int handle, int cx, int cy, int debug);
}
