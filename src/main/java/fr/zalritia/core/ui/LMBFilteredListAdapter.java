/*
 * Abstract list adapter that loads every record of one model class through MetaFront, sorts the
 * records by key name and leaves row rendering (getView) to subclasses. The constructor used
 * chooses the query: the one taking a where clause calls getProducts, the other calls
 * getAllProducts, and both start the request at once. The request callbacks switch two
 * caller-supplied views: waitingView while the request runs, and noResult when nothing is found or
 * an error occurs. Successful results are appended to metaModel, and notifyDataSetChanged then
 * redraws the list.
 */
package fr.zalritia.core.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestListCallback;
import fr.zalritia.datas.model.LMBMetaModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class LMBFilteredListAdapter<T extends LMBMetaModel> extends BaseAdapter {
	public Activity activity;
	private Class<? extends T> meta;
	private String whereClause;
	/**
	 * Backing rows, appended to by the load callbacks and never cleared in this class.
	 */
	private List<T> metaModel;
	public LayoutInflater inflater;
	/**
	 * Both status views are dereferenced in every callback without a null check, so callers must
	 * pass real views.
	 */
	private View waitingView;
	private View noResult;
	private AbsListView absListView;

	public LMBFilteredListAdapter(Activity activity, AbsListView absListView, Class<? extends T> metaClass,
                                  String whereClause, View waitingView, View noResult) {
		this.metaModel = new ArrayList<>();
		this.meta = metaClass;
		this.whereClause = whereClause;
		this.absListView = absListView;
		this.activity = activity;
		// Public so subclasses can inflate their row layouts in getView.
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.waitingView = waitingView;
		this.noResult = noResult;
		getProducts();
	}

	public LMBFilteredListAdapter(Activity activity, AbsListView absListView, Class<? extends T> metaClass, View waitingView, View noResult) {
		this.metaModel = new ArrayList<>();
		this.meta = metaClass;
		this.absListView = absListView;
		this.activity = activity;
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.waitingView = waitingView;
		this.noResult = noResult;
		getAllProducts();
	}

	@Override
	public int getCount() {
		return metaModel.size();
	}

	@Override
	public T getItem(int position) {
		return metaModel.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so the position is the only thing that tells rows apart.
		return 0;
	}

	/**
	 * Returns the live backing list, not a copy, so changes made by callers show in the adapter
	 * after the next notifyDataSetChanged.
	 */
	public List<T> getFilteredProducts() {
		return metaModel;
	}

	private void getAllProducts() {
		MetaFront.getListOf(new LMBRequestListCallback<T>() {
			@Override
			public void onPreExecute() {
				super.onPreExecute();
				waitingView.setVisibility(View.VISIBLE);
				noResult.setVisibility(View.GONE);
			}

			@Override
			public void onNothingFound() {
				super.onNothingFound();
				waitingView.setVisibility(View.GONE);
				noResult.setVisibility(View.VISIBLE);
			}

			@Override
			public void onError() {
				super.onError();
				waitingView.setVisibility(View.GONE);
				noResult.setVisibility(View.VISIBLE);
			}

			@Override
			public void callback(List<T> result) {
				// The result is sorted before it is appended, so rows from one load arrive in
				// key-name order.
				Collections.sort(result, new mComparator());
				metaModel.addAll(result);
				notifyDataSetChanged();
				waitingView.setVisibility(View.GONE);
				noResult.setVisibility(View.GONE);
			}
		},meta);
	}

	private void getProducts() {
		MetaFront.getListOf(new LMBRequestListCallback<T>() {
			@Override
			public void onPreExecute() {
				super.onPreExecute();
				waitingView.setVisibility(View.VISIBLE);
				noResult.setVisibility(View.GONE);
			}

			@Override
			public void onNothingFound() {
				super.onNothingFound();
				waitingView.setVisibility(View.GONE);
				noResult.setVisibility(View.VISIBLE);
			}

			@Override
			public void onError() {
				super.onError();
				waitingView.setVisibility(View.GONE);
				noResult.setVisibility(View.VISIBLE);
			}

			@Override
			public void callback(List<T> result) {
				waitingView.setVisibility(View.GONE);
				noResult.setVisibility(View.GONE);
				Collections.sort(result, new mComparator());
				metaModel.addAll(result);
				notifyDataSetChanged();
			}
		}, meta, whereClause);
	}

	/**
	 * Orders models ascending by the compareTo of their getKeyName values. Both loaders use it.
	 */
	static class mComparator implements Comparator<LMBMetaModel> {
		@Override
		public int compare(LMBMetaModel meta1, LMBMetaModel meta2) {
			return meta1.getKeyName().compareTo(meta2.getKeyName());
		}
	}
}
