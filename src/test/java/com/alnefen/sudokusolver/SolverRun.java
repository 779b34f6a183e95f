package com.alnefen.sudokusolver;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The start: plays the phone and its camera for the real classes. It launches SolverActivity on a
 * 640x480 landscape screen, creates and sizes its surface as a device does, feeds a picture as camera
 * frames some 15 times a second for about a second, and saves what the screen shows.
 *
 * mvn test -Dtest=SolverRun [-Dpicture=FILE] [-Dscreen=OUT.png]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-land-mdpi")
public class SolverRun {

	ActivityController<SolverActivity> controller;
	SolverActivity activity;
	SudokuPreview preview;
	DrawOnTop overlay;
	SurfaceHolder holder;
	/** The camera's next callback buffer, in the order the app handed them over. */
	private int next;

	/** Launches the activity and creates and sizes its surface. */
	static SolverRun start() {
		SolverRun phone = new SolverRun();
		phone.controller = Robolectric.buildActivity(SolverActivity.class).setup();
		phone.activity = phone.controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup content = phone.activity.findViewById(android.R.id.content);
		phone.preview = (SudokuPreview) content.getChildAt(0);
		phone.overlay = (DrawOnTop) content.getChildAt(1);
		phone.holder = phone.preview.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(phone.preview).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(phone.holder);
		// Sizes the surface to the preview view's own width and height, as a device would on
		// layout.
		shadowOf(phone.preview).getFakeSurfaceHolder().emitSurfaceChanged(0, phone.preview.getWidth(), phone.preview.getHeight());
		return phone;
	}

	/** Delivers the picture as one camera frame and waits until the worker has converted it. */
	void feed(Bitmap picture) throws InterruptedException {
		Camera.Size size = preview.mCamera.getParameters().getPreviewSize();
		int[] rgb = new int[size.width * size.height];
		// Scaling to the preview size lets a picture of any size serve as a frame.
		Bitmap.createScaledBitmap(picture, size.width, size.height, true).getPixels(rgb, 0, size.width, 0, 0, size.width, size.height);
		List<byte[]> buffers = shadowOf(preview.mCamera).getAddedCallbackBuffers();
		// A frame comes every 66 ms, into a buffer that the app has handed to the camera.
		Thread.sleep(66);
		// Each buffer is filled only once, in order. When the app has handed over no new buffer,
		// no frame is delivered.
		if (next < buffers.size()) {
			// NV21: the luminance plane, then colour that is neutral.
			byte[] frame = buffers.get(next++);
			// The whole buffer is set to 128, then the first width times height bytes are
			// overwritten with luminance. The chroma that follows stays at 128, which is neutral.
			Arrays.fill(frame, (byte) 128);
			for (int i = 0; i < rgb.length; i++)
				frame[i] = (byte) ((Color.red(rgb[i]) * 299 + Color.green(rgb[i]) * 587 + Color.blue(rgb[i]) * 114) / 1000);
			shadowOf(preview.mCamera).invokePreviewCallback(frame);
			// Returns once the worker is done with the frame.
			preview.worker.doPause();
			preview.worker.doContinue();
		}
	}

	/** What the screen shows. */
	Bitmap screen() {
		View root = activity.getWindow().getDecorView();
		// The decor view covers the whole window, including the overlay drawn over the preview.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		return screen;
	}

	@Test
	public void run() throws Exception {
		SolverRun phone = start();
		Bitmap picture = BitmapFactory.decodeStream(new FileInputStream(System.getProperty("picture", "stubs/sudoku.png")));
		// 15 frames at 66 ms each make about one second of preview.
		for (int i = 0; i < 15; i++)
			phone.feed(picture);
		try (FileOutputStream out = new FileOutputStream(System.getProperty("screen", "target/screen.png"))) {
			phone.screen().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
