/*
 * Generic base for spinner adapters over a list, leaving subclasses to supply the layout and
 * TextView ids for the closed view and the drop-down rows. By default position 0 holds a prompt
 * and list item i sits at position i+1; after hidePrompt, list indices map one to one onto
 * positions. Item text comes from a pluggable displayer that defaults to toString. The closed view
 * reuses the recycled view when it is a LinearLayout. Drop-down rows are always inflated and get a
 * 1 dp separator, coloured by whether the row is last.
 */
package fr.zalritia.core.ui.spinners;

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

import java.util.List;

public abstract class LMBAbstractSpinnerAdapter<T> implements SpinnerAdapter {

    /**
     * Text for drop-down position 0 while the prompt is shown, separate from mPrompter, which the
     * closed view uses.
     */
    private String dropdownItemUnselectLabel;
    protected String mPrompter;
    private List<T> items;
    protected LayoutInflater mInflater;
    /**
     * Read by every position-mapping method, so turning it on shifts all positions down by one.
     */
    private boolean hidePromptInList = false;
    protected StdSpinnerDataDisplayer<T> spinnerDataDisplayer;

    /**
     * Converts a list element to the text shown in both the closed view and the drop-down.
     */
    public abstract static class StdSpinnerDataDisplayer<T>{
        public abstract String dataToString(T data);
    }

    public LMBAbstractSpinnerAdapter(String prompter, String dropdownItemUnselectLabel, List<T> deals){
        // The default displayer calls toString, so list elements must not be null.
        this(prompter, dropdownItemUnselectLabel, deals,new StdSpinnerDataDisplayer<T>() {
            @Override
            public String dataToString(T data) {
                return data.toString();
            }
        });
    }

    public LMBAbstractSpinnerAdapter(String prompter, String dropdownItemUnselectLabel, List<T> deals, StdSpinnerDataDisplayer<T> spinnerDataDisplayer) {
        this.mPrompter = prompter;
        this.dropdownItemUnselectLabel = dropdownItemUnselectLabel;
        this.items = deals;
        this.spinnerDataDisplayer = spinnerDataDisplayer;

        mInflater = LayoutInflater.from(CommonsCore.getContext());
    }

    /**
     * Observers are never notified of this change, so it affects only counts and views read
     * afterwards; call it before the adapter is attached.
     */
    public void hidePrompt(){
        hidePromptInList = true;
    }

    public void setSpinnerDataDisplayer(StdSpinnerDataDisplayer<T> spinnerDataDisplayer){
        this.spinnerDataDisplayer = spinnerDataDisplayer;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout layout;
        if(convertView!=null && convertView instanceof LinearLayout){
            // The recycled layout is reused as is, and its text is always overwritten below.
            layout = (LinearLayout) convertView;
        }else {
            layout = (LinearLayout) mInflater.inflate(getBaseLayoutId(), parent, false);
        }
        TextView text = (TextView) layout.findViewById(getBaseLayoutTextViewId());

        if(hidePromptInList) {
            text.setText(spinnerDataDisplayer.dataToString(items.get(position)));
        } else if (position == 0) {
            text.setText(mPrompter);
        }else{
            text.setText(spinnerDataDisplayer.dataToString(items.get(position -1)));
        }
        return layout;
    }

    /**
     * Appelé pour les layout de base
     * @return L'id du LinearLayout
     */
    protected abstract int getBaseLayoutId();

    /**
     *
     * @return L'id du TextView dans le layout de base
     * @see #getBaseLayoutId()
     */
    protected abstract int getBaseLayoutTextViewId();



    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        LinearLayout layout = (LinearLayout) mInflater.inflate(getDropDownLayoutId(), parent, false);
        TextView text = (TextView) layout.findViewById(getDropDownLayoutTextViewId());

        if(hidePromptInList) {
            text.setText(spinnerDataDisplayer.dataToString(items.get(position)));
        } else {
            if (position == 0) {
                // Returns early, so the unselect row gets no separator.
                text.setText(dropdownItemUnselectLabel);
                return layout;
            } else {
                text.setText(spinnerDataDisplayer.dataToString(items.get(position - 1)));
            }
        }
            View vue = new View(layout.getContext());
            vue.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT,
                            (int)DisplayUtils.convertDpToPixel(1, layout.getContext())));
            // With the prompt shown and 3 items, getCount is 4: positions 1 and 2 get the lighter
            // line, and position 3, the last row, gets the darker one.
            if (position < getCount()-1) {
                vue.setBackgroundResource(R.color.gris_clair_clair);
            }
            else {
                vue.setBackgroundResource(R.color.gris_clair);
            }
            layout.addView(vue);

        return layout;
    }

    /**
     * Appelé pour les layout de dropdown
     * @return L'id du LinearLayout
     */
    protected abstract int getDropDownLayoutId();

    /**
     *
     * @return L'id du TextView dans le layout de dropdown
     * @see #getDropDownLayoutId()
     */
    protected abstract int getDropDownLayoutTextViewId();


    @Override
    public void registerDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public int getCount() {

        // For example, 3 items give a count of 4 with the prompt shown and 3 after hidePrompt.
        return hidePromptInList ? items.size() : items.size()+1;
    }

    @Override
    public Object getItem(int position) {
        return hidePromptInList ? items.get(position) : position == 0 ? mPrompter : items.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        // Ids are the positions themselves, so they stay tied to an item only while the list and
        // the prompt setting are unchanged.
        return position;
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
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        // Only the list is checked, so a prompt-only adapter counts as empty.
        return items.isEmpty();
    }

}
