/*
 * Builds a full-screen activity that shows the camera surface with the processing overlay stacked
 * above it, and offers a menu for info, preview resolution, flash and sharing. The volume keys
 * step the preview's debug level between 0 and 10 instead of changing the volume, and destroying
 * the activity ends the worker thread.
 */
package com.alnefen.sudokusolver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class SolverActivity extends Activity
{
		
	/**
	 * Item ids that onOptionsItemSelected switches on.
	 */
	private static final int MENU_QUIT = 0;
	private static final int MENU_RESOLUTION = 1;
	private static final int MENU_ABOUT = 2;
	private static final int MENU_SHARE = 3;
	private static final int MENU_TOGGLEFLASH = 4;

	private SudokuPreview mPreview;
	                    	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
              WindowManager.LayoutParams.FLAG_FULLSCREEN);

      // The overlay is created first because the preview's constructor hands it to its worker;
      // adding it after setContentView places it above the camera surface.
      DrawOnTop mDrawOnTop = new DrawOnTop(this);
      mPreview = new SudokuPreview(this, mDrawOnTop);
      setContentView(mPreview);
      addContentView(mDrawOnTop, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

  }

  @Override
  protected void onDestroy() {
  	super.onDestroy();
  	// The worker thread ends with the activity.
  	mPreview.worker.end();
  }
 
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
  	// The menu is rebuilt each time it opens so the flash icon matches the current useFlash state.
  	menu.clear();
  	
  	menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, getString(R.string.menu_info)).setIcon(R.drawable.icon);
  	if (mPreview != null) {
  		menu.add(Menu.NONE, MENU_RESOLUTION, Menu.NONE, getString(R.string.menu_resolution));
  	}
  	if (mPreview != null) {
  		MenuItem toggleFlash = menu.add(Menu.NONE, MENU_TOGGLEFLASH, Menu.NONE, getString(R.string.menu_toggle_flash));
  		// The grey bulb marks flash as on.
  		if (mPreview.useFlash)
  			toggleFlash.setIcon(R.drawable.bulb_grey);
  		else
  			toggleFlash.setIcon(R.drawable.bulb);
  	}
  	if (mPreview != null) {
  		menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, getString(R.string.menu_share));
  		}
  	
  	return true;
  }


	// Utility for making unique time based names.
	private static String now()
	{
		// The pattern gives year-month-day then hours.minutes.seconds separated by dots, with no
		// colons.
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
		return sdf.format(cal.getTime());
	}
  
	private void shareApplication() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
		// The chooser lets the user pick which app sends the text.
		startActivity(Intent.createChooser(intent, "Share Application"));		
	}

    @Override
    public boolean dispatchKeyEvent (KeyEvent event)
    {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // The level changes only on key up so one press counts once, while both down and
                // up are consumed so the system volume does not move.
                if (action == KeyEvent.ACTION_UP && mPreview.debugLevel < 10)
                	mPreview.debugLevel++;
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_UP && mPreview.debugLevel > 0)
                	mPreview.debugLevel--;
                return true;
        }
        
        return super.dispatchKeyEvent(event);
    }
 
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
  	boolean rtn = false;
  	switch (item.getItemId()) {
  		case MENU_QUIT:
  			finish();
  			rtn = true;
  			break;


  		case MENU_RESOLUTION:
  			if (mPreview != null && mPreview.mCamera != null) {
  				// Set the application to use the resolution.
  				final List<Camera.Size> sizes = mPreview.mCamera.getParameters().getSupportedPreviewSizes();
  				if (sizes != null) {
  					CharSequence items[] = new CharSequence[sizes.size()];
  					int i = 0;
  					for (Camera.Size s : sizes)
  						items[i++] = "" + s.width + "x" + s.height;
  					AlertDialog.Builder builder = new AlertDialog.Builder(this);
  					builder.setTitle(getString(R.string.title_select_resolution));
  					builder.setItems(items, new DialogInterface.OnClickListener() {
  					    public void onClick(DialogInterface dialog, int item) {
  					    	Camera.Size s = sizes.get(item);
  							// setPreviewSize stops the preview, applies the size, resizes the
  							// overlay's buffers and restarts the preview.
  							mPreview.setPreviewSize(s.width, s.height);
  					    }
  					});
  					AlertDialog alert = builder.create();
  					alert.show();
  				}
  			}
  			rtn = true;
  			break;
  				
  		case MENU_ABOUT:
  			AlertDialog.Builder builder = new AlertDialog.Builder(this);
  			builder.setTitle(R.string.app_name);
  			builder.setIcon(R.drawable.icon);
  			 
  			// The text sits in a ScrollView so long info scrolls, and Linkify makes web addresses
  			// and similar text clickable.
  			final TextView message = new TextView(this);
  			final ScrollView scroll = new ScrollView(this);
  			final SpannableString s = 
  			         new SpannableString(this.getString(R.string.about_intro));
  			message.setPadding(5, 5, 5, 5);
  			message.setText(s);
  			Linkify.addLinks(message, Linkify.ALL);
  			scroll.addView(message);
  			         
  			builder.setView(scroll);
  			// The empty listener still gives an Ok button, and tapping it closes the dialog.
  			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
  			    public void onClick(DialogInterface dialog, int whichButton) {
  			    }
  			});
  			AlertDialog alert = builder.create(); 
  			alert.show();
  			rtn = true;
  			break;		

  		case MENU_SHARE:
  			shareApplication();
  			rtn = true;
  			break;		

  		case MENU_TOGGLEFLASH:
  			if (mPreview != null)
  				mPreview.toggleFlash();
  			rtn = true;
  			break;		
  }
  	// False for an unhandled id leaves the item to the default handling.
  	return rtn;
  }

	
}
