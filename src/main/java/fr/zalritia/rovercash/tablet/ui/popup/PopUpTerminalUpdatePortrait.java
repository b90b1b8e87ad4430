/*
 * Same terminal-update screen; after the parent's onCreate it sets the popup_ins view's width to
 * the display width divided by 1.05, so 1200 px gives 1142 px.
 */
package fr.zalritia.rovercash.tablet.ui.popup;

import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import fr.zalritia.rovercash.R;

public class PopUpTerminalUpdatePortrait extends PopUpTerminalUpdate {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ViewGroup wmView = ((ViewGroup) getWindow().getDecorView());
		View view = wmView.findViewById(R.id.popup_ins);
		Display display = this.getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		view.getLayoutParams().width = (int) (width / 1.05);

	}
}
