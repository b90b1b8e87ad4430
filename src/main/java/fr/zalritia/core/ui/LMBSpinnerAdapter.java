/*
 * Spinner adapter that shows a fixed prompt string at position 0, followed by the given objects,
 * each displayed through toString. Positions are shifted by one: position p maps to mObjects[p -
 * 1], and the position itself is used as the stable id. Both the closed view and the drop-down
 * view inflate a fresh layout on every call without reusing convertView. Data-set observers are
 * ignored, so the array is treated as fixed. Drop-down rows other than the prompt get a 1 dp
 * separator added under the label.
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
public class LMBSpinnerAdapter implements SpinnerAdapter {
    private String mPrompter;
    private Object[] mObjects;
    private LayoutInflater mInflater;

    public LMBSpinnerAdapter(String prompter, Object[] objects) {
        mPrompter = prompter;
        mObjects = objects;
        // The inflater comes from the application-wide CommonsCore context, not from a context the
        // caller passes in.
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
        // One extra row for the prompt. Example: 3 objects give a count of 4.
        return mObjects.length + 1;
    }

    @Override
    public Object getItem(int position) {
        // Position 0 is the prompt. Any other position reads the array one slot earlier, for
        // example position 2 reads mObjects[1].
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
        // A new layout is inflated on each call. convertView is ignored, which is why the
        // ViewHolder lint warning is suppressed.
        LinearLayout layout = (LinearLayout) mInflater.inflate(
                R.layout.spinner_base, parent, false);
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
        // Reports empty when there are no objects, even though getCount still counts the prompt
        // row.
        return mObjects.length == 0;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        LinearLayout layout = (LinearLayout) mInflater.inflate(
                R.layout.spinner_dropdown, parent, false);
        TextView label = (TextView) layout.findViewById(R.id.spinner_dropdown_text);
        if (position == 0) {
            label.setText(this.mPrompter);
        } else {
            label.setText(this.getItem(position).toString());
            // The separator is a plain View one dp tall, converted to pixels for the current
            // display, stretched across the row width.
            View ligne = new View(layout.getContext());
            ligne.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, (int) DisplayUtils
                    .convertDpToPixel(1, layout.getContext())));
            // Example: with 3 objects, rows 1 and 2 get gris_clair_clair and the last row, 3, gets
            // gris_clair.
            if (position < getCount() - 1)
                ligne.setBackgroundResource(R.color.gris_clair_clair);
            else
                ligne.setBackgroundResource(R.color.gris_clair);
            layout.addView(ligne);
        }

        return layout;
    }
}
