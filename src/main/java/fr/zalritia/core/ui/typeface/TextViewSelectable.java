/*
 * A text view with two looks, selected and unselected, each made of a text color and a background
 * drawable given as resource ids. setSelected, unselect and switchState set the flag and apply the
 * matching pair. The four setters only store ids, so a change shows at the next state change.
 */
package fr.zalritia.core.ui.typeface;

import android.content.Context;
import android.util.AttributeSet;

import fr.zalritia.core.R;

public class TextViewSelectable extends TypefaceTextView {

	/**
	 * This flag is read by the overridden isSelected(). The constructor leaves it false without
	 * applying the unselected look.
	 */
	private boolean isSelected = false;
	private int textColorSelected = R.color.blanc;
	private int backgroundDrawableSelected = R.drawable.text_view_rounded_backgrey;
	private int textColorUnselect = R.color.gris_anthracite;
	private int backgroundDrawableUnselect = R.drawable.text_view__border_rounded_grey;

	public TextViewSelectable(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected() {
		isSelected = true;
		this.setBackground(getResources().getDrawable(
				backgroundDrawableSelected));
		this.setTextColor(getResources().getColor(textColorSelected));
	}

	public void unselect() {
		isSelected = false;
		this.setTextColor(getResources().getColor(textColorUnselect));
		this.setBackground(getResources().getDrawable(
				backgroundDrawableUnselect));
	}

	public void setTextColorSelected(int Rcolor) {
		textColorSelected = Rcolor;
	}

	public void setTextColorUnselect(int Rcolor) {
		textColorUnselect = Rcolor;
	}

	public void setBackgroundDrawableUnselect(int Rdrawable) {
		backgroundDrawableUnselect = Rdrawable;
	}

	public void setBackgroundDrawableSelected(int Rdrawable) {
		backgroundDrawableSelected = Rdrawable;
	}

	/**
	 * This goes only by the flag, so the look applied always matches the new state.
	 */
	public void switchState() {
		if (isSelected) {
			unselect();
		} else {
			setSelected();
		}
	}

}
