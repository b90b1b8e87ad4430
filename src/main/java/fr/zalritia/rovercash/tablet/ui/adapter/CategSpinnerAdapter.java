/*
 * Spinner adapter for categories. The closed spinner shows the selected category's name, or the
 * prompt when position is negative. Each dropdown row shows the name indented by depth, in bold
 * for roots, and a new 1 dp separator line is added below it.
 */
package fr.zalritia.rovercash.tablet.ui.adapter;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.core.model.MetaFilter.LMBCategArticle;
import fr.zalritia.core.ui.spinners.LMBAdvancedSpinnerAdapter;
import fr.zalritia.datas.display.DisplayUtils;
import fr.zalritia.rovercash.R;

import java.util.List;

public class CategSpinnerAdapter extends LMBAdvancedSpinnerAdapter {

    private List<LMBCategArticle> categs;

    public CategSpinnerAdapter(String prompter, String dropdownItemUnselectLabel, List<LMBCategArticle> categs) {
        super(prompter, dropdownItemUnselectLabel, categs);
        this.categs = categs;
        hidePrompt();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final LinearLayout layout;
        // A convertView is reused only when it is a LinearLayout, since the label is looked up
        // inside that layout.
        if(convertView != null && convertView instanceof LinearLayout){
            layout = (LinearLayout) convertView;
        }else{
            layout = (LinearLayout) mInflater.inflate(getBaseLayoutId(), parent, false);
        }
        final TextView label = (TextView) layout.findViewById(getBaseLayoutTextViewId());
        // A negative position means nothing is selected, so the prompt text is shown.
        if(position < 0){
            label.setText(mPrompter);
        } else {
            label.setText(spinnerDataDisplayer.dataToString(categs.get(position)));
        }
        return layout;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The row is always inflated fresh because a separator view is added to it below. Reusing
        // a convertView would add one more separator on each call.
        final LinearLayout layout = (LinearLayout) mInflater.inflate(getDropDownLayoutId(), parent, false);
        TextView label = (TextView) layout.findViewById(getDropDownLayoutTextViewId());
        String space = "";
        int profondeur = categs.get(position).getProfondeur();
        if(profondeur == 0){
            label.setTypeface(null, Typeface.BOLD);
        } else {
            // Each depth level adds three spaces, so depth 2 gives six leading spaces.
            for (int i = 0; i < profondeur; i++) {
                space += "   ";
            }
        }
        label.setText(space + spinnerDataDisplayer.dataToString(categs.get(position)));

        View ligneBourrage = new View(layout.getContext());
        // The separator is one dp high, converted to pixels for this screen.
        ligneBourrage.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, (int) DisplayUtils.convertDpToPixel(1, layout.getContext())));
        // Every row but the last gets the lighter grey line; the last row gets gris_clair.
        if (position < getCount() - 1) {
            ligneBourrage.setBackgroundResource(R.color.gris_clair_clair);
        } else {
            ligneBourrage.setBackgroundResource(R.color.gris_clair);
        }
        layout.addView(ligneBourrage);

        return layout;
    }
}
