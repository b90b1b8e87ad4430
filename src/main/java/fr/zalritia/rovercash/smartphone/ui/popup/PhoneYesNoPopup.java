/*
 * Shows a modal yes/no question with a custom layout and reports the answer through
 * OnPopupValidatedListener. Each answer button passes its choice to the listener and then closes
 * the dialog. Back-key and outside-tap cancelling are turned off, so the only ways out are the
 * answer buttons and, when the popup is cancelable, the cross.
 */
package fr.zalritia.rovercash.smartphone.ui.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.rovercash.R;

public class PhoneYesNoPopup {
	private Context context;
	private String message;
	private boolean isCancelable;

	public PhoneYesNoPopup(Context context, String message) {
		this.context = context;
		this.message = message;
		setCancelable(Boolean.TRUE);
	}

	/**
	 * No-op default, so the answer buttons can call the listener even when no listener was set.
	 */
	private OnPopupValidatedListener onPopupValidated = new OnPopupValidatedListener() {
		@Override
		public void onPopupValidated(boolean isYes) {

		}
	};

	private OnPopupCancelledListener onPopupCancelled = new OnPopupCancelledListener() {
		@Override
		public void onPopupCancelled() {

		}

	};

	public void setOnCloseListener(OnPopupCancelledListener onPopupCancelledListener){
		onPopupCancelled = onPopupCancelledListener;
	}

	public void setOnValidateListener(OnPopupValidatedListener onPopupValidated){
		this.onPopupValidated = onPopupValidated;
	}

	/**
	 * isCancelable is read here, so setCancelable must be called before show() to take effect.
	 */
	public void show(){
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layoutPopup = (LinearLayout) inflater.inflate(R.layout.p_yes_no_popup, null, false);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.setView(layoutPopup, 0, 0, 0, 0);

		TextView messageTv = (TextView) layoutPopup.findViewById(R.id.p_popup_title);
		TextView no = (TextView) layoutPopup.findViewById(R.id.p_popup_no);
		TextView yes = (TextView) layoutPopup.findViewById(R.id.p_popup_yes);
		View cross = layoutPopup.findViewById(R.id.p_popup_cross);

		messageTv.setText(message);

		// When cancelable, the cross closes the dialog without calling the validate listener;
		// otherwise the cross is hidden and an answer is required.
		if(isCancelable){
			cross.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					alertDialog.dismiss();
				}
			});
		} else {
			cross.setVisibility(View.GONE);
		}

		no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onPopupValidated.onPopupValidated(Boolean.FALSE);
				alertDialog.dismiss();
			}
		});

		yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onPopupValidated.onPopupValidated(Boolean.TRUE);
				alertDialog.dismiss();
			}
		});

		// Cancelling at the dialog level is off whatever isCancelable says; that flag only decides
		// whether the cross is shown.
		alertDialog.setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}

	public boolean isCancelable() {
		return isCancelable;
	}

	/**
	 * The constructor sets this to true, so the cross is shown unless this is called with false.
	 */
	public void setCancelable(boolean cancelable) {
		isCancelable = cancelable;
	}

	public interface OnPopupValidatedListener {
		public void onPopupValidated(boolean isYes);
	}

	public interface OnPopupCancelledListener {
		public void onPopupCancelled();
	}
}
