/*
 * Spinner adapter that puts a prompt string at position 0 ahead of the given objects, each
 * displayed through toString. It inflates spinner_base2 for the closed view and spinner_dropdown2
 * for drop-down rows. Position p maps to mObjects[p - 1], and the position doubles as the stable
 * id. Each view call inflates a new layout instead of reusing convertView, and data-set observers
 * are ignored, so the array is treated as fixed. Drop-down rows other than the prompt get a 1 dp
 * separator, and its color marks the last row.
 */
package fr.zalritia.core.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.datas.display.DisplayUtils;

@Deprecated
@SuppressLint("ViewHolder")
public class LMBSpinnerAdapterNicer implements SpinnerAdapter {
    private String mPrompter;
    private Object[] mObjects;
    private LayoutInflater mInflater;

    /**
     * Starts false in the constructor and is set to true only by hidePrompter.
     */
    private Boolean hidePrompt;

    public LMBSpinnerAdapterNicer(String prompter, Object[] objects) {
        hidePrompt = false;
        mPrompter = prompter;
        mObjects = objects;
        // The inflater comes from the application-wide CommonsCore context rather than from a
        // caller-supplied one.
        mInflater = (LayoutInflater) CommonsCore.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public int getCount() {
        // One extra row for the prompt. Example: 5 objects give a count of 6.
        return mObjects.length + 1;
    }

    @Override
    public Object getItem(int position) {
        // Position 0 returns the prompt. Position 3 returns mObjects[2].
        return position == 0 ? mPrompter : mObjects[position - 1];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh layout is inflated on every call and convertView is ignored, which is what the
        // ViewHolder lint suppression covers.
        LinearLayout layout = (LinearLayout) mInflater.inflate(
                R.layout.spinner_base2, parent, false);
        TextView label = (TextView) layout.findViewById(R.id.spinner_base_text);
        if (position == 0) {
            label.setText(this.mPrompter);
        } else {
            label.setText(this.getItem(position).toString());
        }
        return layout;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        // True when there are no objects, even though getCount still reports the prompt row.
        return mObjects.length == 0;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        LinearLayout layout = (LinearLayout) mInflater.inflate(
                R.layout.spinner_dropdown2, parent, false);
        TextView label = (TextView) layout.findViewById(R.id.spinner_dropdown_text);
        if (position == 0) {
            label.setText(this.mPrompter);
        } else {
            label.setText(this.getItem(position).toString());
            // Separator one dp tall, converted to pixels for the current screen density, spanning
            // the row width.
            View ligne = new View(layout.getContext());
            ligne.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, (int) DisplayUtils
                    .convertDpToPixel(1, layout.getContext())));
            // Example: with 5 objects, rows 1 to 4 get gris_clair_clair and row 5, the last, gets
            // gris_clair.
            if (position < getCount() - 1)
                ligne.setBackgroundResource(R.color.gris_clair_clair);
            else
                ligne.setBackgroundResource(R.color.gris_clair);
            layout.addView(ligne);
        }

        return layout;
    }

    public void hidePrompter() {
        hidePrompt = true;
    }
}
