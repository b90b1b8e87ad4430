/*
 * Test screen for a customer display driven through a native library. Its buttons switch the
 * backlight, clear the display, and write the shared text field to line one or line two. Other
 * buttons shift the shown text left, right or home. The shift count comes from a picker bounded to
 * 1..16, and each step is a separate one-position call to shiftDisplay.
 */
package com.jalmetro.cfd;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.ToggleButton;

import com.jalmetro.paypoint.register.cfd.CFD;

public class MainActivity extends Activity {

	private CFD cfd = new CFD();
	static{
		System.out.println("Loading JNI");
		Log.i("JNI", "Loading so");
		System.loadLibrary("cfdjni");
	}
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		Button but = (Button)findViewById(R.id.butSetLine1);
		but.setFocusable(true);
		but.setFocusableInTouchMode(true);
		but.requestFocus();
		
		// Because the range is 1..16, a shift click always moves at least one position and at most
		// sixteen.
		NumberPicker np = (NumberPicker)findViewById(R.id.numShiftDisplay); 
		np.setMinValue(1);
		np.setMaxValue(16);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	public void togBacklight_click(View view) {
		ToggleButton togButton = (ToggleButton)view;
		boolean isOn = togButton.isChecked();
		cfd.setBacklight(isOn);
	}
	
	public void butClearDisplay_click(View view) {
		cfd.clearDisplay();
	}
	
	public void butSetLine1_click(View view) {
		EditText editor = (EditText)findViewById(R.id.edtSetLine);
		String line = editor.getText().toString();
		Log.v("CFD", line);
		cfd.setLine1(line);
	}
	
	public void butSetLine2_click(View view) {
		EditText editor = (EditText)findViewById(R.id.edtSetLine);
		String line = editor.getText().toString();
		Log.v("CFD", line);
		cfd.setLine2(line);
	}
	
	public void butShiftLeft_click(View view) {
		NumberPicker np = (NumberPicker)findViewById(R.id.numShiftDisplay); 
		int value = np.getValue();
		
		// There is one call per step, so a picked value of 3 makes three shiftDisplay(-1) calls.
		for(int i=0; i<value;i++)
		cfd.shiftDisplay(-1);
	}

	
	public void butShiftRight_click(View view) {
		NumberPicker np = (NumberPicker)findViewById(R.id.numShiftDisplay); 
		int value = np.getValue();
		for(int i=0; i<value;i++)
			cfd.shiftDisplay(1);
	}
	
	
	public void butShiftHome_click(View view) {
		// An offset of 0 is what this screen sends for the home position.
		cfd.shiftDisplay(0);
	}
}
