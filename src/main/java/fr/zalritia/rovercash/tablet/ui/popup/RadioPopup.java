/*
 * Single-choice dialog that lists Selectable items as radio buttons and reports the chosen one.
 * Items come from the constructor list or addSelectableItem. show adds one RadioButton per item in
 * list order, so a button's position in the group equals its item's index in selectables. The
 * validate button is made visible once an item is checked, or at once when the first item is
 * preselected. The cross reports a cancellation, while back and outside touches cannot close the
 * dialog.
 */
package fr.zalritia.rovercash.tablet.ui.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import fr.zalritia.core.ui.Selectable;
import fr.zalritia.datas.display.DisplayUtils;
import fr.zalritia.rovercash.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class RadioPopup {
	public interface OnPopupValidatedListener {
		void onChoiceDone(Selectable item);
	}

	public interface OnPopupCancelledListener {
		void onPopupCancelled();
	}

	private OnPopupValidatedListener onPopupValidated = new OnPopupValidatedListener() {
		@Override
		public void onChoiceDone(Selectable item) {
		}
	};

	private OnPopupCancelledListener onPopupCancelled = new OnPopupCancelledListener() {
		@Override
		public void onPopupCancelled() {
		}
	};

	private Context context;
	/**
	 * Empty defaults; show replaces the layout's texts only when these are not blank.
	 */
	private String message = "";
	private String buttonText = "";
	/**
	 * The third constructor stores the caller's list itself, so addSelectableItem and
	 * removeSelectableItem then change that same list.
	 */
	private List<Selectable> selectables = new ArrayList<Selectable>(0);
	/**
	 * When true, show checks the first button after building the group.
	 */
	private boolean firstItemSelected = false;

	public RadioPopup(Context context, String message) {
		this.context = context;
		this.message = message;
	}

	public RadioPopup(Context context, String message, String buttonText) {
		this.context = context;
		this.message = message;
		this.buttonText = buttonText;
	}

	public RadioPopup(Context context, String message, List<Selectable> selectables) {
		this.context = context;
		this.message = message;
		this.selectables = selectables;
	}

	public void setOnCloseListener(OnPopupCancelledListener onPopupCancelled) {
		this.onPopupCancelled = onPopupCancelled;
	}

	public void setOnValidateListener(OnPopupValidatedListener onPopupValidated) {
		this.onPopupValidated = onPopupValidated;
	}

	public void setFirstItemSelected(boolean firstItemSelected) {
		this.firstItemSelected = firstItemSelected;
	}

	public void addSelectableItem(Selectable item) {
		selectables.add(item);
	}

	public void removeSelectableItem(Selectable item) {
		selectables.remove(item);
	}

	public void show() {
		LinearLayout view = (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.popup_radio_selectable, null, false);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

		final AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.setView(view, 0, 0, 0, 0);

		View cross = view.findViewById(R.id.cross);

		// More than seven items fixes the scroller at 560 px high, so the list scrolls.
		if(selectables.size() > 7){
			View content = (View)view.findViewById(R.id.selectable_scroller);
			content.getLayoutParams().height = 560;
		}

		// This is an exact class match, so subclasses of PopUpSylavexCard keep the cross. Without
		// the cross, the only way out is choosing an item.
		if(context.getClass() == PopUpSylavexCard.class) {
			cross.setVisibility(View.GONE);
		}

		TextView message = (TextView) view.findViewById(R.id.message);
		Button validate = (Button) view.findViewById(R.id.button);
		Configuration config = context.getResources().getConfiguration();
		int requestedMessageWidth;
		// Message width is 90 % of the screen width below 400 dp, else 400 dp, then converted to
		// pixels; a 360 dp screen gives 324 dp.
		if (config.screenWidthDp < 400) {
			requestedMessageWidth = (int) DisplayUtils.convertDpToPixel((int) config.screenWidthDp * .9f, context);
		} else {
			requestedMessageWidth = (int) DisplayUtils.convertDpToPixel(400, context);
		}

		final RadioGroup container = (RadioGroup) view.findViewById(R.id.selectable_container);

		if (StringUtils.isNotBlank(this.message)) {
			message.setText(this.message);
		}
		message.getLayoutParams().width = requestedMessageWidth;
		if (StringUtils.isNotBlank(buttonText)) {
			validate.setText(buttonText);
		}

		cross.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPopupCancelled.onPopupCancelled();
				alertDialog.dismiss();
			}
		});

		for (Selectable selectable : selectables) {
			container.addView(addSelectableLine(context, selectable));
		}
		// Clears any check before the optional preselection, so only the first item can start
		// checked.
		container.clearCheck();
		if (firstItemSelected && container.getChildCount()>0 && container.getChildAt(0) instanceof RadioButton) {
			((RadioButton) container.getChildAt(0)).setChecked(true);
			validate.setVisibility(View.VISIBLE);
		}
		container.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				validate.setVisibility(View.VISIBLE);
			}
		});
		validate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Maps the checked button back to its list index. With nothing checked the id is
				// -1, the lookup finds no view and indexOfChild returns -1, so the click is
				// ignored and the dialog stays open.
				int radioButtonID = container.getCheckedRadioButtonId();
				View radioButton = container.findViewById(radioButtonID);
				int idx = container.indexOfChild(radioButton);
				if (idx != -1) {
					onPopupValidated.onChoiceDone(selectables.get(idx));
					alertDialog.dismiss();
				}
			}
		});

		alertDialog.setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}

	/**
	 * Builds an unchecked RadioButton with the item's label, 16 sp text, the anthracite color and
	 * the radio selector drawable. No id is set here; RadioGroup gives the button one when it is
	 * added, and the checked-id lookup in show depends on that.
	 */
	public static RadioButton addSelectableLine(Context context, Selectable selectable) {
		RadioButton radioButton = new RadioButton(context);
		radioButton.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		radioButton.setText(selectable.getLabel());
		radioButton.setTextSize(16);
		radioButton.setTextColor(context.getResources().getColor(R.color.gris_anthracite));
		radioButton.setButtonDrawable(R.drawable.btn_radio_selector);
		radioButton.setChecked(false);

		return radioButton;
	}
}
