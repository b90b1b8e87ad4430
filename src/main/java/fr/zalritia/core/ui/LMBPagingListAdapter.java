/*
 * Abstract adapter that fetches one model class page by page through MetaFront and loads further
 * pages as the user nears the end of the list. Each fetched page is kept as its own list in
 * masterList. getCount, getItem, getItemId and getView all read the flat copy that
 * getInvariantMasterList builds. The scroll listener requests a page and detaches itself, and the
 * notifyDataSetChanged after a successful page reattaches it, so scrolling triggers one request at
 * a time. Callers must load the first page with getNextPage, because the scroll check only fires
 * once at least pageSize rows are shown. Subclasses draw rows in generateLine.
 */
package fr.zalritia.core.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestListCallback;
import fr.zalritia.core.database.query.LMBSelect;
import fr.zalritia.datas.model.LMBMetaModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressWarnings({"unused", "unchecked"})
public abstract class LMBPagingListAdapter<T extends LMBMetaModel> extends BaseAdapter {

    // Slack in rows: the next page is requested once the first visible row comes within this many
    // rows of the last full screen.
    private static final int MARGE_TO_DISPLAY_NEXT = 7;

    private Class<? extends T> meta;

    private String whereClause;

    private List<List<T>> masterList;
    private AbsListView absListView;
    private View noResult;

    // Expected rows per page. A page shorter than this marks the end of the data.
    protected int pageSize = LMBSelect.LIMIT_BY_REQUEST;

    // Page number sent with the next request. It starts at 1 and rises only after a successful
    // page.
    protected int page;

    protected boolean thereIsMore = true;

    public LMBPagingListAdapter(AbsListView absListView, Class<? extends T> metaClass, String whereClause, View noResult) {
        this.absListView = absListView;
        this.masterList = new ArrayList<>(0);
        this.meta = metaClass;
        this.whereClause = whereClause;
        this.page = 1;
        this.thereIsMore = true;
        this.noResult = noResult;

        // scrollListener is already set here, because field initializers run before the
        // constructor body even though the field is declared lower down.
        absListView.setOnScrollListener(scrollListener);
    }

    public LMBPagingListAdapter(AbsListView absListView, Class<? extends T> metaClass) {
        // Gives no where clause and no noResult view. The callbacks check noResult for null to
        // support this.
        this(absListView, metaClass, null, null);
    }

    @Override
    public int getCount() {
        return getInvariantMasterList().size();
    }

    @Override
    public Object getItem(int position) {
        return getInvariantMasterList().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from each model's getKeyValue rather than from its position.
        return getInvariantMasterList().get(position).getKeyValue();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        return generateLine(getInvariantMasterList().get(position), position, convertView, parent);
    }

    public abstract View generateLine(T LMBMetaModel, int position, View convertView, ViewGroup parent);

    //Recupere tous les items pages par pages
    public void getNextPage(final Boolean reverseList, final boolean orderById) {
        // The current page value is read when the request is made. It is incremented only later,
        // in the success callback.
        MetaFront.getListOf(new LMBRequestListCallback<T>() {
            @Override
            public void callback(List<T> result) {
                if (noResult != null) {
                    noResult.setVisibility(View.GONE);
                }
                absListView.setVisibility(View.VISIBLE);
                // Despite the flag's name, the sort is by getKeyName through mComparator.
                if (orderById) {
                    Collections.sort(result, new mComparator());
                }
                if (reverseList) {
                    Collections.reverse(result);
                }
                // The page is stored as a separate list, so pages stay in arrival order even when
                // each one is sorted or reversed.
                masterList.add(result);
                page++;

                // Example: with pageSize 20, a page of 12 rows sets thereIsMore to false and stops
                // further scroll-triggered loads.
                if (result.size() < pageSize) {
                    thereIsMore = false;
                }
                notifyDataSetChanged();
            }

            @Override
            public void onError() {
                super.onError();
                if (noResult != null) {
                    noResult.setVisibility(View.VISIBLE);
                }
                absListView.setVisibility(View.GONE);
                // This does not call notifyDataSetChanged, so the detached scroll listener stays
                // off and no more automatic loads happen.
                thereIsMore = false;

            }

            @Override
            public void onNothingFound() {
                super.onNothingFound();
                // An empty later page ends paging, but the noResult view is shown only when the
                // very first page is empty.
                if (noResult != null && page == 1) {
                    noResult.setVisibility(View.VISIBLE);
                }
                absListView.setVisibility(View.GONE);
                thereIsMore = false;
            }
        }, meta, whereClause, page);

    }


    public void getNextPage() {
        getNextPage(false, false);
    }

    public boolean isThereMore() {
        return thereIsMore;
    }

    public void setThereIsMore(boolean thereIsMore) {
        this.thereIsMore = thereIsMore;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPage() {
        return page;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Reattaches the listener that onScroll removed before its request, which re-enables
        // automatic paging.
        absListView.setOnScrollListener(scrollListener);
    }

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            // Example: with totalItemCount 40, visibleItemCount 10 and a margin of 7, a load fires
            // once firstVisibleItem reaches 23, and only if at least pageSize rows exist.
            if (totalItemCount >= pageSize) {
                if (firstVisibleItem >= totalItemCount - visibleItemCount - MARGE_TO_DISPLAY_NEXT) {
                    if (thereIsMore) {
                        getNextPage();
                        // Detaching right after the request stops later scroll events from sending
                        // the same page again before it arrives.
                        absListView.setOnScrollListener(null);
                    }
                }
            }
        }
    };

    static class mComparator implements Comparator<LMBMetaModel> {
        @Override
        public int compare(LMBMetaModel meta1, LMBMetaModel meta2) {
            return meta1.getKeyName().compareTo(meta2.getKeyName());
        }
    }

    public AbsListView getAbsListView() {
        return absListView;
    }

    // Returns the live nested list, one inner list per loaded page.
    public List<List<T>> getMasterList() {
        return masterList;
    }

    // Builds a new flat list on every call, so each getCount, getItem and getView call copies all
    // loaded rows.
    public ArrayList<T> getInvariantMasterList() {
        ArrayList<T> temp = new ArrayList<>(0);
        for (List<T> list : masterList) {
            temp.addAll(list);
        }

        return temp;
    }

    public Class<? extends T> getMeta() {
        return meta;
    }

    public String getWhereClause() {
        return whereClause;
    }
}
