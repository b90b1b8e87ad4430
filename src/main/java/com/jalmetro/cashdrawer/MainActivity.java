/*
 * Drives a cash drawer through a native library. A button opens the drawer. A self-rescheduling
 * task reads the drawer state once a second and paints the status view red when it is open and
 * green when it is closed. Polling starts one second after creation and ends once onPause sets
 * isPaused. A second button empties the barcode field and moves focus into it.
 */
package com.jalmetro.cashdrawer;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jalmetro.paypoint.register.cd.CashDrawer;

public class MainActivity extends Activity {

	private boolean isPaused = false;
	private Handler customHandler = new Handler();
	private CashDrawer cashdrawer = new CashDrawer();
	
	static{
		// This runs once when the class is loaded, so the native library is in place before any
		// drawer call.
		System.out.println("Loading JNI");
		Log.i("JNI", "Loading so");
		System.loadLibrary("cashdrawerjni");
	}
	
	private Runnable updateThread = new Runnable() {
		
		private int count = 0;
		
		@Override
		public void run() {
			boolean isOpen = cashdrawer.isDrawerOpen();
			
			View view = findViewById(R.id.butDI1);
			if(isOpen) {
				view.setBackgroundColor(Color.RED);
			} else {
				view.setBackgroundColor(Color.GREEN);
			}
			// After a pause no further run is posted, and nothing in this class clears isPaused,
			// so polling stays off from then on.
			if(!isPaused)
				customHandler.postDelayed(updateThread, 1000);
			count++;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		customHandler.postDelayed(updateThread, 1000);
		
		Button but = (Button)findViewById(R.id.butBarcode);
		but.setFocusable(true);
		but.setFocusableInTouchMode(true);
		but.requestFocus();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	public void butCashDrawer_click(View view) {
		cashdrawer.openCashDrawer();
	}
	
	public void butBarCode_click(View view) {
		Button but = (Button)findViewById(R.id.butBarcode);
		but.setFocusableInTouchMode(false);
		EditText editor = (EditText)findViewById(R.id.edtBarcode);
		editor.setText("");
		editor.requestFocus();

	}
	@Override
	public void onPause() {
		super.onPause();
		Log.v("Status", "[KC] Pause");
		isPaused = true;
	}

}
