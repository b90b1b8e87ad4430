/*
 * Binds LMBClient to the paging list adapter, passing the list view, client class, base where
 * clause and first page straight to the superclass; generateLine returns null and builds no view
 * of its own.
 */
package fr.zalritia.rovercash.smartphone.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import fr.zalritia.core.model.LMBClient;
import fr.zalritia.core.ui.LMBPagingListAdapter;

public class PAnnuairePagingAdapter extends LMBPagingListAdapter<LMBClient> {

    public PAnnuairePagingAdapter(AbsListView listView, Class<? extends LMBClient> t, String baseWhereClause, View firstPage) {
        super(listView, t, baseWhereClause, firstPage);
    }

    @Override
    public View generateLine(LMBClient metaModel, int position, View oldView, ViewGroup viewGroup) {
        return null;
    }
}
