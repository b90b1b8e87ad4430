/*
 * Portrait variant of the terminal initialisation popup that, after the parent builds the screen,
 * narrows popup_ins to the display width divided by 1.05.
 */
package fr.zalritia.rovercash.tablet.ui.popup;

import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import fr.zalritia.rovercash.R;

public class PopUpTerminalInitPortrait extends PopUpTerminalInit {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View layout = ((ViewGroup) getWindow().getDecorView()).findViewById(R.id.popup_ins);
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		// A 1080-pixel display gives 1080 / 1.05 = 1028.57, truncated to 1028.
		layout.getLayoutParams().width = (int) (width / 1.05);
	}
}
