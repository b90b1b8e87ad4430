/*
 * Lists the meta filters as checkboxes. Each checkbox stores its state in the filter's selected
 * flag and keeps the static Catalogue.ALL in step with the "Tous" entry. It then calls
 * catalogue.updateSelectedMetaFilters so the catalogue can apply the new selection.
 */
package fr.zalritia.rovercash.tablet.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import fr.zalritia.datas.model.LMBMetaFilter;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.Catalogue;

import java.util.List;

public class FiltersAdapter extends BaseAdapter {

    private Catalogue catalogue;
    private Context context;
    private LayoutInflater inflater;
    private List<LMBMetaFilter> metaFilters;

    public FiltersAdapter(Context context, List<LMBMetaFilter> metaFilters, Catalogue catalogue) {
        this.catalogue = catalogue;
        this.context = context;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.metaFilters = metaFilters;
    }

    @Override
    public int getCount() {
        return metaFilters.size();
    }

    @Override
    public Object getItem(int position) {
        // getItem always returns null, so callers read the filters from metaFilters instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint({"ViewHolder", "InflateParams"})
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Each row is inflated fresh with no parent and no recycling; the SuppressLint annotation
        // silences the lint warnings about this.
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.object_filtres, null, false);
        CheckBox checkB = (CheckBox) view.findViewById(R.id.checkBox2);
        // The checked state is set before any listener is attached, so it does not fire
        // onCheckedChanged.
        checkB.setChecked(metaFilters.get(position).isSelected());
        checkB.setText(metaFilters.get(position).getFilterName());

        checkB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                metaFilters.get(position).setSelected(isChecked);
                //Vérification si ALL est selectionné
                if(metaFilters.get(position).getFilterName().matches("Tous")){
                    Catalogue.ALL = isChecked;
                } else {
                    if(isChecked){
                        Catalogue.ALL = false;
                    }
                }
                // Called after both the flag and ALL are updated, so the catalogue sees the final
                // state.
                catalogue.updateSelectedMetaFilters();
            }
        });
        return view;
    }
}
