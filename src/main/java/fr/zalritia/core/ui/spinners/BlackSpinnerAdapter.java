/*
 * Adapter for a black-styled spinner over a fixed array, with a prompt at position 0 so that array
 * element i appears at position i+1. Each row view is inflated afresh rather than recycled.
 * Drop-down rows other than the prompt get a 1 dp separator appended. Data-set observers are
 * ignored, since the array cannot change through this adapter.
 */
package fr.zalritia.core.ui.spinners;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.datas.display.DisplayUtils;

public class BlackSpinnerAdapter implements SpinnerAdapter {

    private String mPrompter;
    private Object[] mObjects;
    private LayoutInflater mInflater;

    public BlackSpinnerAdapter(String prompter, Object[] objects) {
        mPrompter = prompter;
        mObjects = objects;

        mInflater = (LayoutInflater) CommonsCore.getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        LinearLayout dropView = (LinearLayout) mInflater.inflate(R.layout.black_spinner_drop_down, parent, false);
        TextView text = (TextView) dropView.findViewById(R.id.spinner_dropdown_text);

        // The prompt row gets no separator.
        if (position == 0) {
            text.setText(mPrompter);

        } else {
            text.setText(getItem(position).toString());

            //Calcul de la taille du trait qui separe les elements de la liste
            View vue = new View(dropView.getContext());
            // 1 dp is converted to pixels for the current density, giving a full-width line under
            // the text.
            vue.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (int) DisplayUtils.convertDpToPixel(1, dropView.getContext())));
            dropView.addView(vue);
        }

        return dropView;
    }

    public void registerDataSetObserver(DataSetObserver observer) {
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
    }

    public int getCount() {
        // One extra slot is kept for the prompt, so 3 objects give a count of 4.
        return mObjects.length + 1;
    }

    public Object getItem(int position) {
        // Position 0 maps to the prompt; any other position p maps to mObjects[p - 1].
        return position == 0 ? mPrompter : mObjects[position - 1];
    }

    public long getItemId(int position) {
        // Every row reports id 0, which is consistent with hasStableIds returning false.
        return 0;
    }

    public int getItemViewType(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        LinearLayout layout = (LinearLayout) mInflater.inflate(R.layout.black_spinner, parent, false);
        TextView text = (TextView) layout.findViewById(R.id.spinner_base_text);

        if (position == 0) {
            text.setText(mPrompter);

        } else {
            text.setText(getItem(position).toString());
        }

        return layout;
    }

    public int getViewTypeCount() {
        return 1;
    }

    public boolean hasStableIds() {
        return false;
    }

    public boolean isEmpty() {
        // Only the array is checked, so an adapter holding just the prompt row counts as empty.
        return mObjects.length == 0;
    }
}
