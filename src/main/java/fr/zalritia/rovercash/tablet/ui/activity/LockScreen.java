/*
 * Locks the till behind a password and offers three ways out: the vendor the holder marks as
 * current types their password again, another vendor is picked from a spinner and logs in, or the
 * user quits to the Login activity. Both login paths call RoverCashConfig.Login.login with the
 * active profile and the chosen vendor's key. On success the activity just finishes and returns to
 * whatever started it. On failure a toast appears beside the password field. Switching vendor also
 * rebinds the current document and the vendor holder to the new vendor.
 */
package fr.zalritia.rovercash.tablet.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.config.cache.UserCache;
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.ui.utils.KeyboardUtils;
import fr.zalritia.core.ui.utils.UiUtils;
import fr.zalritia.datas.holder.ListVendeursHolder;
import fr.zalritia.datas.model.LMVendeur;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.popup.ToastPopup;

public class LockScreen extends Activity {
	private Context context;

	private View newConnect;
	private Spinner newUser;
	private EditText newPassword;
	private View reconnect;
	private EditText password;
	private View quit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
		setContentView(R.layout.popup_deconnexion);
		context = this;
		// Called before any control is wired, so it always runs ahead of any new login attempt
		// made from this screen.
		RoverCashConfig.Login.invalidSessionVendeur();
		password = (EditText) findViewById(R.id.editText1);
		reconnect = findViewById(R.id.buttonConnexion);

		newUser = (Spinner) findViewById(R.id.spinner2);
		newPassword = (EditText) findViewById(R.id.editText2);
		newConnect = findViewById(R.id.buttonValiderlechangement);

		// Shows the locked vendor's pseudo only when the holder has a current vendor; otherwise
		// the label keeps its layout text.
		if(ListVendeursHolder.getInstance().getCurrent() != null) {
			TextView vendor = (TextView) findViewById(R.id.vendor);
			vendor.setText(ListVendeursHolder.getInstance().getCurrent().getDataAsString("pseudo"));
		}

		quit = findViewById(R.id.buttonDeco);

		reconnect.setOnClickListener(reconnectListener);

		// Any editor action on the password field, whatever its actionId, acts exactly like
		// pressing the reconnect button.
		password.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				reconnectListener.onClick(reconnect);
				return true;
			}
		});

		// Copies the holder's vendors into an array in holder order, so spinner position i is
		// holder index i, which newConnectListener relies on. currentPos is found by reference
		// equality and stays 0 when nothing matches; for example, a null current vendor preselects
		// the first vendor.
		LMVendeur[] users = new LMVendeur[ListVendeursHolder.getInstance().getList().size()];
		int currentPos = 0;
		for( int i=0; i<ListVendeursHolder.getInstance().getList().size(); i++ ){
			users[i] = ListVendeursHolder.getInstance().get( i );
			if( ListVendeursHolder.getInstance().getCurrent() == users[i] ){
				currentPos = i;
			}
		}

		ArrayAdapter<LMVendeur> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, users);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		newUser.setAdapter(adapter);
		newUser.setSelection(currentPos);

		newConnect.setOnClickListener(newConnectListener);

		newPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				newConnectListener.onClick(newConnect);
				return true;
			}
		});

		// Quitting drops the open document and starts Login with CLEAR_TASK and NEW_TASK, so the
		// existing task, this screen included, is cleared and Login becomes its root.
		quit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CurrentDocumentHolder.getInstance().dropCurrentDocument();
				Intent intent = new Intent(context, Login.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				LockScreen.this.overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);

				finish();
			}
		});

	}

	/**
	 * Back does nothing, so reconnecting, switching vendor and quitting are the only ways to leave
	 * this screen.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * Re-authenticates the vendor the holder already marks as current, without changing the holder
	 * or the current document.
	 */
	private View.OnClickListener reconnectListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			LMVendeur vendeur = ListVendeursHolder.getInstance().getCurrent();
			String pwd = password.getText().toString();

			RoverCashConfig.Login.LoginResult loginResult = RoverCashConfig.Login.login(LockScreen.this, RoverCashConfig.Profiles.getActiveProfile(), vendeur.getKeyValue(), pwd);

			// Any result other than OK counts as a failure, and the password field keeps its text.
			if(loginResult == RoverCashConfig.Login.LoginResult.OK){
				KeyboardUtils.hideKeyboard(LockScreen.this, v);
				LockScreen.this.overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
				finish();
			} else {
				ToastPopup popup = new ToastPopup(context, CommonsCore.getResourceString(R.string.invalid_pwd));
				popup.setToastPosition( UiUtils.getAbsoluteLeft(password), UiUtils.getAbsoluteTop(password));
				popup.show();
			}
		}

	};

	/**
	 * Logs in the vendor at the spinner's position, used directly as a holder index because this
	 * adapter has no prompt row.
	 */
	private View.OnClickListener newConnectListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			LMVendeur newVendeur = ListVendeursHolder.getInstance().get(newUser.getSelectedItemPosition());
			String pwd = newPassword.getText().toString();

			RoverCashConfig.Login.LoginResult loginResult = RoverCashConfig.Login.login(LockScreen.this, RoverCashConfig.Profiles.getActiveProfile(), newVendeur.getKeyValue(), pwd);

			if(loginResult == RoverCashConfig.Login.LoginResult.OK){
				// Only after a successful login are the current document's vendor, the holder's
				// current id and the user cache switched to or reset for the new vendor, before
				// the screen closes.
				CurrentDocumentHolder.getInstance().getCurrentDocument().setVendeur( newVendeur );
				ListVendeursHolder.getInstance().setCurrentId( newVendeur.getKeyValue() );
				UserCache.getCache().invalidate();
				KeyboardUtils.hideKeyboard(LockScreen.this, v);
				LockScreen.this.overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
				finish();
			} else {
				ToastPopup popup = new ToastPopup(context, CommonsCore.getResourceString(R.string.invalid_pwd));
				popup.setToastPosition( UiUtils.getAbsoluteLeft(newPassword), UiUtils.getAbsoluteTop(newPassword));
				popup.show();
			}
		}

	};
}
