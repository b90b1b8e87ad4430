/*
 * Offers the Lite edition: two links open web pages, and the close cross hands over to
 * RoverCashFirstStartActivity. In tablet screen mode it forces landscape orientation and enlarges
 * the cross. Back launches CloseActivity in a cleared task.
 */
package fr.zalritia.rovercash.smartphone.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.internet.BrowserOpener;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.RoverCashFirstStartActivity;

public class PTestRoverCashLite extends Activity {

	private ImageView cross;
	private Button btnDlLite;
	private TextView enSavoirPlus;
	private boolean tabModeActivated;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.p_test_rovercash_lite);

		// String.matches needs the whole value to match, so only a screen mode of exactly
		// rovercash_tablet turns tablet mode on.
		tabModeActivated = new MappingManager().getVariableValue(RoverCashConfig.Variables.ROVERCASH_SCREEN_MODE).matches("rovercash_tablet");

		if(tabModeActivated) PTestRoverCashLite.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		initContent();

	}

	@Override
	public void onBackPressed() {
		//Ferme proprement l'application
		Intent closeIntent = new Intent(PTestRoverCashLite.this, CloseActivity.class);
		// NEW_TASK together with CLEAR_TASK clears the current task and leaves CloseActivity as
		// its only activity.
		closeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(closeIntent);
		super.onBackPressed();
	}

	private void initContent(){

		cross = (ImageView) findViewById(R.id.p_cross);
		btnDlLite = (Button) findViewById(R.id.p_button_dl_lite);
		enSavoirPlus = (TextView) findViewById(R.id.p_en_savoir_plus);

		if(tabModeActivated) {
			// The sizes are LayoutParams values in pixels; requestLayout applies them.
			cross.getLayoutParams().height = 75;
			cross.getLayoutParams().width = 75;
			cross.requestLayout();
		}


		cross.setOnClickListener(onClickCross);
		btnDlLite.setOnClickListener(onClickBtnDlLite);
		enSavoirPlus.setOnClickListener(onClickEnSavoirPlus);


	}

	private View.OnClickListener onClickCross = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Passes isTestLite false to the first-start screen, then finishes so this screen is
			// not kept in the back stack.
			Intent intent = new Intent(PTestRoverCashLite.this, RoverCashFirstStartActivity.class);
			intent.putExtra("isTestLite", Boolean.FALSE);
			startActivityForResult(intent, 693);
			overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
			PTestRoverCashLite.this.finish();
		}
	};

	private View.OnClickListener onClickBtnDlLite = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			BrowserOpener.openToUri(PTestRoverCashLite.this, "http://"+CommonsCore.getResourceString(R.string.lite_url));
		}
	};

	private View.OnClickListener onClickEnSavoirPlus = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			BrowserOpener.openToUri(PTestRoverCashLite.this, "http://"+CommonsCore.getResourceString(R.string.site_rc));
		}
	};

}
