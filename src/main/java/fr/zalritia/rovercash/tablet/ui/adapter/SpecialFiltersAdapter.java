/*
 * Builds checkbox rows for the catalogue's meta filters. Ticking a box stores the choice on its
 * LMBMetaFilter, keeps the static Catalogue.ALL flag in step with the filter named Tous, and asks
 * the Catalogue to recompute its selection. getSpecialItem builds a search row tied to the last
 * filter of the list, and it keeps the typed term in the static searchTerm.
 */
package fr.zalritia.rovercash.tablet.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.zalritia.core.ui.utils.KeyboardUtils;
import fr.zalritia.datas.model.LMBMetaFilter;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.Catalogue;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SpecialFiltersAdapter extends BaseAdapter {

	//---- L'inflater ----//
	private LayoutInflater inflater;
	//---- Le contexte ----//
	private Context context;
	//---- Les filtres ---//
    private List<LMBMetaFilter> metaFilters;
	//---- La vue englobante (catalogue) ----//
    private Catalogue catalogue;

    //---- La recherche en cours ----//
    public static String searchTerm;


	public SpecialFiltersAdapter(Context context,List<LMBMetaFilter> metaFilters, Catalogue catalogue) {
        this.catalogue=catalogue;
		this.context = context;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.metaFilters=metaFilters;

	}

	@Override
	public int getCount() {
		return metaFilters.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}


	@SuppressLint({ "ViewHolder", "InflateParams" })
	@Override
	public View getView( int position,View convertView, ViewGroup parent) {
            return getStandardItem(position, parent);
	}

	private View getStandardItem(int position, ViewGroup parent){
		// A new row is inflated on every call, ignoring convertView.
		LinearLayout view = (LinearLayout)this.inflater.inflate(R.layout.object_filtres, parent, false);

        CheckBox checkB=(CheckBox) view.findViewById(R.id.checkBox2);
		// The saved state is applied before the listener is attached, so filling the row does not
		// fire onCheckedChanged.
		checkB.setChecked(metaFilters.get(position).isSelected());

		checkB.setText(metaFilters.get(position).getFilterName());
		checkB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                metaFilters.get(position).setSelected(isChecked);

                // matches needs the whole name to equal Tous. Ticking Tous sets ALL, unticking it
                // clears ALL, and ticking any other filter clears ALL. Unticking another filter
                // leaves ALL as it was, and no other box is changed here.
                if(metaFilters.get(position).getFilterName().matches("Tous")) {
                	Catalogue.ALL = isChecked;
                } else if(isChecked) {
                	Catalogue.ALL = false;
                }

                catalogue.updateSelectedMetaFilters();
            }
        });

		return view;
	}



	/**
	 * The last filter in metaFilters stands for the text search, so the list must not be empty.
	 * Because searchTerm is static, a rebuilt row shows the term entered earlier, while a blank
	 * term leaves the field empty.
	 */
	private View getSpecialItem(ViewGroup parent) {
		RelativeLayout view = (RelativeLayout)this.inflater.inflate(R.layout.object_filtres_champs, parent, false);

		final EditText search = (EditText) view.findViewById(R.id.filter_search);
		final ImageView cross =(ImageView) view.findViewById(R.id.clearSearch);

        // The clear cross is shown only while the search filter is selected.
        if (metaFilters.get(metaFilters.size()-1).isSelected()) {
        	cross.setVisibility(View.VISIBLE);
        } else {
        	cross.setVisibility(View.GONE);
        }
        if(StringUtils.isNotBlank(searchTerm)) {
        	search.setText(searchTerm);
        }

        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

        	@Override
        	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        		// A blank entry changes nothing, but in every case the keyboard is hidden and the
        		// action is consumed by returning true.
        		if(StringUtils.isNotBlank(search.getText().toString())) {
        			searchTerm = search.getText().toString();
        			metaFilters.get(metaFilters.size()-1).setSelected(true);
        			Catalogue.ALL=false;
    				cross.setVisibility(View.VISIBLE);
        			catalogue.updateSelectedMetaFilters();
        		}
        		KeyboardUtils.hideKeyboard(context, search);
        		return true;
        	}
        });

        cross.setOnClickListener(new View.OnClickListener() {

        	@Override
        	public void onClick(View v) {
        		// Clearing drops the stored term and deselects the search filter before the
        		// catalogue recomputes its selection.
        		searchTerm=null;
        		metaFilters.get(metaFilters.size()-1).setSelected(false);
        		catalogue.updateSelectedMetaFilters();
				cross.setVisibility(View.GONE);
        	}
        });

	    return view;
    }
}
