/*
 * Robolectric tests that drive SolverActivity through SolverRun, feeding stubs/sudoku.png and
 * pictures made from it as camera frames and reading back what the screen shows. Cells are judged
 * by sampling the inner part of each cell, placed by blending the grid's four corners, and looking
 * for red pixels. Other tests check the camera set-up and release, the Worker hand-off between
 * threads, volume keys, touches and the menu items. Each test gets a fresh phone from start(),
 * with the surface already created and sized.
 */
package com.alnefen.sudokusolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.function.IntPredicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-land-mdpi")
public class SolverActivityTest {

	/** The givens of stubs/sudoku.png, so the cells that get digits drawn in (0), and its grid's corners. */
	static final String GIVENS = "530070000600195000098000060800060003400803001700020006060000280000419005000080079";
	/**
	 * SOLVED turns each given into x, so only the empty cells read 0: "530070000" becomes
	 * "xx00x0000". NONE means no cell shows a drawn digit.
	 */
	static final String SOLVED = GIVENS.replaceAll("[1-9]", "x"), NONE = "x".repeat(81);
	/**
	 * Screen pixels of the grid's top-left, top-right, bottom-right and bottom-left corners;
	 * middle() blends 0 and 1 along the top edge and 3 and 2 along the bottom.
	 */
	static final int[][] CORNERS = {{108, 21}, {532, 21}, {544, 455}, {96, 456}};
	static final IntPredicate RED = c -> Color.red(c) > 150 && Color.green(c) < 80;

	SolverRun phone;
	Bitmap stub, blank;

	@Before
	public void start() throws IOException {
		phone = SolverRun.start();
		stub = BitmapFactory.decodeStream(new FileInputStream("stubs/sudoku.png"));
		blank = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		// A plain grey picture with no grid: its green channel is 192, above the 150 that the last
		// check of keepsTheSolution... looks for.
		blank.eraseColor(0xffc0c0c0);
	}

	/** The middle of cell k of the stub's grid on the screen. */
	static Rect middle(int k) {
		// p holds left, top, right, bottom: an even i takes the x column of CORNERS and an odd i
		// the y column, and i below 2 uses 0.15 of the cell while 2 and 3 use 0.85. This keeps the
		// rectangle on the inner 70% of the cell, away from the grid lines.
		int[] p = new int[4];
		for (int i = 0; i < 4; i++) {
			double u = (k % 9 + (i < 2 ? 0.15 : 0.85)) / 9, v = (k / 9 + (i < 2 ? 0.15 : 0.85)) / 9;
			// Bilinear blend of the corners. For k = 0 and i = 0, u = v = 0.15/9, about 0.0167;
			// the top edge gives 115.07 and the bottom 103.47, which blend to 114.87, so left is
			// 114.
			p[i] = (int) ((1 - v) * ((1 - u) * CORNERS[0][i % 2] + u * CORNERS[1][i % 2]) + v * ((1 - u) * CORNERS[3][i % 2] + u * CORNERS[2][i % 2]));
		}
		return new Rect(p[0], p[1], p[2], p[3]);
	}

	/** Whether each cell of the stub's grid shows a digit drawn in (0) or not (x). */
	static String drawn(Bitmap screen) {
		StringBuilder drawn = new StringBuilder();
		for (int k = 0; k < 81; k++) {
			Rect m = middle(k);
			// A single RED pixel in the cell's middle is enough to count the cell as drawn in.
			drawn.append(count(Bitmap.createBitmap(screen, m.left, m.top, m.width(), m.height()), RED) > 0 ? '0' : 'x');
		}
		return drawn.toString();
	}

	static int count(Bitmap screen, IntPredicate colour) {
		int n = 0;
		for (int y = 0; y < screen.getHeight(); y++)
			for (int x = 0; x < screen.getWidth(); x++)
				if (colour.test(screen.getPixel(x, y)))
					n++;
		return n;
	}

	/**
	 * Counts the live threads whose current stack holds a Worker frame, so the end of the worker
	 * thread shows as a drop of one.
	 */
	static int workers() {
		return (int) Thread.getAllStackTraces().values().stream()
				.filter(s -> Arrays.stream(s).anyMatch(e -> e.getClassName().equals(Worker.class.getName()))).count();
	}

	void touch(int... actions) {
		for (int action : actions)
			phone.overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 320, 240, 0));
	}

	boolean key(int action, int code) {
		return phone.activity.dispatchKeyEvent(new KeyEvent(action, code));
	}

	@Test
	public void startsThePreviewAtTheSurfaceSizeAndReleasesTheCamera() throws InterruptedException {
		Camera camera = phone.preview.mCamera;
		// The preview size follows the 640x480 surface.
		assertEquals(640, camera.getParameters().getPreviewSize().width);
		assertEquals(480, camera.getParameters().getPreviewSize().height);
		assertEquals(15, camera.getParameters().getPreviewFrameRate());
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals(2, shadowOf(camera).getAddedCallbackBuffers().size());
		// Each callback buffer holds 3 bytes a pixel: 640 * 480 * 3 = 921600.
		assertEquals(640 * 480 * 3, shadowOf(camera).getAddedCallbackBuffers().get(1).length);

		int workers = workers();
		for (SurfaceHolder.Callback callback : shadowOf(phone.preview).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceDestroyed(phone.holder);
		phone.controller.pause().stop().destroy();
		assertTrue(shadowOf(camera).isReleased());
		// Polls at most 100 times, 20 ms apart, so it gives the worker thread about 2 s to end.
		for (int i = 0; i < 100 && workers() == workers; i++)
			Thread.sleep(20);
		assertEquals(workers - 1, workers());
	}

	@Test
	public void drawsTheMissingDigits() throws InterruptedException {
		phone.feed(stub);
		assertEquals(SOLVED, drawn(phone.screen()));
		// Read back, the givens and the digits drawn keep every rule: solved, with nothing left to draw.
		phone.feed(phone.screen());
		assertEquals(NONE, drawn(phone.screen()));
	}

	@Test
	public void theWorkerConvertsAFramePostedBeforeItWaitsOrJustBeforeAPause() throws InterruptedException {
		byte[] first = new byte[1], second = new byte[1];
		Worker[] workers = {new Worker(), new Worker()};
		Thread[] threads = new Thread[2];
		// workers[1] gets its frame before its thread starts; workers[0] gets none yet.
		workers[1].processFrame(first);
		for (int i = 0; i < 2; i++) {
			workers[i].dot = new DrawOnTop(phone.activity);
			threads[i] = new Thread(workers[i]);
			threads[i].start();
			// Waits until each thread blocks, so the calls below reach a worker that is already
			// waiting.
			while (threads[i].getState() != Thread.State.WAITING)
				Thread.sleep(5);
		}
		// The frame posted before the worker first waited is converted, so the next one takes its place.
		assertSame(first, workers[1].processFrame(second));
		// A frame posted and a pause asked for before the worker wakes: the pause waits for that frame.
		Thread pause = new Thread(() -> {
			// Both calls run inside one block that holds the lock on workers[0].
			synchronized (workers[0]) {
				workers[0].processFrame(first);
				workers[0].doPause();
			}
		});
		pause.start();
		// Waits at most 2 s; a thread still alive after that means doPause never returned.
		pause.join(2000);
		assertFalse(pause.isAlive());
		for (int i = 0; i < 2; i++) {
			// Ends and joins both threads so neither outlives the test.
			workers[i].end();
			threads[i].join();
		}
	}

	@Test
	public void keepsTheSolutionForFourFailedFramesThenShowsThePicture() throws InterruptedException {
		// The stub with a second 5 in its first row, which breaks a rule, and its grid without digits.
		Bitmap broken = stub.copy(Bitmap.Config.ARGB_8888, true), empty = stub.copy(Bitmap.Config.ARGB_8888, true);
		// Copies the middle of cell 0, the first 5, onto cell 2, an empty cell of the same row.
		new Canvas(broken).drawBitmap(stub, middle(0), middle(2), null);
		Paint paper = new Paint();
		for (int k = 0; k < 81; k++) {
			Rect m = middle(k);
			// Each cell's middle is painted over with the colour at its own top-left corner, which
			// blanks the digits and keeps the grid lines.
			paper.setColor(stub.getPixel(m.left, m.top));
			new Canvas(empty).drawRect(m, paper);
		}
		phone.feed(stub);
		// Four frames that break a rule keep the earlier solution on screen; the fifth one clears
		// it.
		for (int i = 0; i < 4; i++)
			phone.feed(broken);
		assertEquals(SOLVED, drawn(phone.screen()));
		phone.feed(broken);
		assertEquals(NONE, drawn(phone.screen()));
		phone.feed(empty);
		assertEquals(NONE, drawn(phone.screen()));
		phone.feed(blank);
		// Red digits have green below 80, so no pixel under 150 green means only the grey picture
		// is shown.
		assertEquals(0, count(phone.screen(), c -> Color.green(c) < 150));
	}

	@Test
	public void volumeKeysSetTheDebugLevelAndItsPictures() throws InterruptedException {
		// A key down is consumed but leaves the level at 0; only key ups change it.
		assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(0, phone.preview.debugLevel);
		// Twelve steps up stop at 10, and twelve steps down stop at 0.
		for (int i = 0; i < 12; i++)
			assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(10, phone.preview.debugLevel);
		for (int i = 0; i < 12; i++)
			assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(0, phone.preview.debugLevel);

		// Level 2: the thresholded picture, black and white but for the digits drawn; level 3 outlines the grid.
		IntPredicate grey = c -> Color.green(c) > 40 && Color.green(c) < 215, green = c -> Color.green(c) > 150 && Color.red(c) < 80;
		// Two ups from 0 set level 2.
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP);
		phone.feed(stub);
		assertTrue(count(phone.screen(), grey) < 2000);
		assertEquals(0, count(phone.screen(), green));
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP);
		phone.feed(stub);
		assertTrue(count(phone.screen(), green) > 1000);
	}

	@Test
	public void twoFingersFreezeAndOneFingerFocuses() throws InterruptedException {
		// A second finger going down: the pointer index 1 is shifted into the action code.
		int second = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		ShadowCamera camera = shadowOf(phone.preview.mCamera);
		phone.feed(stub);
		// A gesture that brings a second finger down does not ask for focus.
		touch(MotionEvent.ACTION_DOWN, second, MotionEvent.ACTION_UP);
		assertFalse(camera.hasRequestedAutoFocus());
		// Five blank frames, more than the four failures a solution outlasts, still leave it on
		// screen while it is frozen.
		for (int i = 0; i < 5; i++)
			phone.feed(blank);
		assertEquals(SOLVED, drawn(phone.screen()));
		// A second two-finger gesture unfreezes, and the drawn digits go at once, with no new
		// frame.
		touch(MotionEvent.ACTION_DOWN, second, MotionEvent.ACTION_UP);
		assertEquals(NONE, drawn(phone.screen()));
		// One finger down and up asks the camera to focus.
		touch(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
		assertTrue(camera.hasRequestedAutoFocus());
	}

	@Test
	public void aboutShowsTheTextWithALink() {
		// Menu item 2 opens the About dialog.
		shadowOf(phone.activity).clickMenuItem(2);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Sudoku Solver", shadowOf(dialog).getTitle());
		TextView message = (TextView) ((ScrollView) shadowOf(dialog).getView()).getChildAt(0);
		assertEquals(phone.activity.getString(R.string.about_intro), message.getText().toString());
		assertEquals(1, ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class).length);
		assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
		assertEquals("Ok", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
	}

	@Test
	public void resolutionRestartsThePreviewAtTheChosenSize() throws InterruptedException {
		shadowOf(phone.activity).clickMenuItem(1);
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("[320x240, 640x480]", Arrays.toString(dialog.getItems()));
		// Item 0 is 320x240, which restarts the preview at that size.
		dialog.clickOnItem(0);
		Camera camera = phone.preview.mCamera;
		assertEquals(320, camera.getParameters().getPreviewSize().width);
		assertEquals(240, camera.getParameters().getPreviewSize().height);
		assertTrue(shadowOf(camera).isPreviewing());
		// The new buffers follow the first two, so index 3 is the second one for the new size: 320
		// * 240 * 3 = 230400.
		assertEquals(320 * 240 * 3, shadowOf(camera).getAddedCallbackBuffers().get(3).length);
		phone.feed(stub);
		// Counts red pixels over the whole screen, since middle() gives cells for the 640x480
		// frames.
		assertTrue(count(phone.screen(), RED) > 1000);
	}

	@Test
	public void flashTurnsTheTorchOnAndOffAndTheIconFollows() {
		// A separate menu for onPrepareOptionsMenu to fill, so the icon of item 4 can be read
		// back.
		Menu menu = new RoboMenu(phone.activity);
		shadowOf(phone.activity).clickMenuItem(4);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, phone.preview.mCamera.getParameters().getFlashMode());
		phone.activity.onPrepareOptionsMenu(menu);
		// With the torch on the icon is bulb_grey; with it off it is bulb.
		assertEquals(R.drawable.bulb_grey, shadowOf(menu.findItem(4).getIcon()).getCreatedFromResId());
		shadowOf(phone.activity).clickMenuItem(4);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, phone.preview.mCamera.getParameters().getFlashMode());
		phone.activity.onPrepareOptionsMenu(menu);
		assertEquals(R.drawable.bulb, shadowOf(menu.findItem(4).getIcon()).getCreatedFromResId());
	}

	@Test
	public void shareSendsTheText() {
		shadowOf(phone.activity).clickMenuItem(3);
		// Share starts a chooser that wraps the send intent.
		Intent chooser = shadowOf(phone.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(phone.activity.getString(R.string.share_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(phone.activity.getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
