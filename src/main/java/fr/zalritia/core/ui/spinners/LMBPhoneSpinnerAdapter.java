/*
 * Adapter for a phone-styled spinner over a fixed array, with a prompt at position 0 and array
 * element i at position i+1. Closed and drop-down views are inflated afresh on each call.
 * Drop-down rows after the prompt get a 1 dp separator, lighter on every row except the last.
 * getPosition lets callers find a value's position from its text, and observers are ignored since
 * the array is fixed.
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

public class LMBPhoneSpinnerAdapter implements SpinnerAdapter {

    private String mPrompter;
    private Object[] mObjects;
    private LayoutInflater mInflater;
    private Boolean hidePrompt = false;

    public LMBPhoneSpinnerAdapter(String prompter, Object[] objects) {
        mPrompter = prompter;
        mObjects = objects;

        mInflater = (LayoutInflater) CommonsCore.getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout dropView = (LinearLayout) mInflater.inflate(R.layout.p_spinner, parent, false);
        TextView text = (TextView) dropView.findViewById(R.id.p_spinner_base_text);

        if(position == 0){
            text.setText(mPrompter);
        }else{
            text.setText(getItem(position).toString());
        }
        return dropView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        LinearLayout dropView = (LinearLayout) mInflater.inflate(R.layout.spinner_dropdown_grey, parent, false);
        TextView text = (TextView) dropView.findViewById(R.id.spinner_dropdown_text);

        if (position == 0) {
            text.setText(mPrompter);

        } else {
            text.setText(getItem(position).toString());
            View vue = new View(dropView.getContext());
            vue.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    (int) DisplayUtils.convertDpToPixel(1, dropView.getContext())));
            // 3 objects give a count of 4, so positions 1 and 2 get the lighter colour and
            // position 3 gets the darker one.
            if (position < getCount() - 1) {
                vue.setBackgroundResource(R.color.gris_clair_clair);;
            }
            else{
                vue.setBackgroundResource(R.color.gris_clair);
            }
            dropView.addView(vue);
        }


        return dropView;

    }

    public void hidePrompter(){
        hidePrompt = true;
    }

    public void registerDataSetObserver(DataSetObserver observer) {
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
    }

    public int getCount() {
        return mObjects.length + 1;
    }

    public Object getItem(int position) {
        return position == 0 ? mPrompter : mObjects[position - 1];
    }
    /**
     * Case-insensitive linear search over every position, including the prompt, that returns the
     * first match. With no match, including a null string, it returns 0, the prompt's position, so
     * a miss cannot be told apart from the prompt. With objects {"Mobile","Fixe"}, the string
     * "fixe" returns 2.
     */
    public int getPosition(String myString){

            int index = 0;

            for (int i=0;i<getCount();i++){
                if (getItem(i).toString().equalsIgnoreCase(myString)){
                    index = i;
                    break;
                }
            }
            return index;
        }

    public long getItemId(int position) {
        // Ids equal positions, and because the array is fixed they stay tied to the same element,
        // matching hasStableIds returning true.
        return position;
    }

    public int getItemViewType(int position) {
        return 0;
    }


    public int getViewTypeCount() {
        return 1;
    }

    public boolean hasStableIds() {
        return true;
    }

    public boolean isEmpty() {
        // Only the array is checked, so a prompt-only adapter reports empty.
        return mObjects.length == 0;
    }
}
