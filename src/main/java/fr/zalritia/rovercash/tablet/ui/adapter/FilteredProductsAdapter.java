/*
 * Shows articles as paged rows with reference1 and a label, plus a cart icon that adds the article
 * to the current document. Both constructors request the first page at once; one of them also
 * passes a where clause. A message handler keeps the loaded rows in step with outside changes. For
 * a message with what 32 carrying an article, it finds the row with the same key in the master
 * list and replaces or removes it, then refreshes the list.
 */
package fr.zalritia.rovercash.tablet.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.internal.MSHandler;
import fr.zalritia.core.internal.MSMasks;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.core.ui.LMBPagingListAdapter;
import fr.zalritia.core.ui.utils.UiUtils;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.popup.PopUpEncaissementLibre;
import fr.zalritia.rovercash.tablet.ui.popup.ArticleDeclinaisonPopup;
import fr.zalritia.rovercash.tablet.ui.popup.ToastPopup;

import java.util.List;

public class FilteredProductsAdapter extends LMBPagingListAdapter<LMBArticle> {

	private LayoutInflater inflater;
	private Activity activity;

	/**
	 * Acts only on messages whose what is 32 and whose obj is an LMBArticle, and uses the first
	 * row whose key matches.
	 */
	private final MSHandler mHandler = new MSHandler(MSMasks.createMask(32)){
		@Override
		public void handle(Message msg) {
			if(msg.what == 32 && msg.obj instanceof LMBArticle) {
				LMBArticle article = (LMBArticle) msg.obj;
				List<LMBArticle> articles = getInvariantMasterList();
				int index = -1;
				for (int i = 0; i < articles.size(); i++) {
					if (article.getKeyValue() == articles.get(i).getKeyValue()) {
						index = i;
						break;
					}
				}
				// An article that is not in the loaded rows is ignored, as is any arg1 other than
				// 2 or 3.
				if(index != -1){
					// 2: modification, 3: suppression
					if(msg.arg1 == 2){
						// The list from getInvariantMasterList is changed in place, and
						// notifyDataSetChanged then redraws the rows.
						articles.set(index, article);
						notifyDataSetChanged();
					} else if(msg.arg1 == 3){
						articles.remove(index);
						notifyDataSetChanged();
					}
				}
			}
		}
	};

	public FilteredProductsAdapter(Activity activity, AbsListView absListView, Class<? extends LMBArticle> meta) {
		super(absListView, meta);
		this.activity = activity;
		// The inflater comes from the list view's own context.
		this.inflater = (LayoutInflater) absListView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		getNextPage();
	}

	public FilteredProductsAdapter(Activity activity, AbsListView absListView, Class<? extends LMBArticle> meta, String whereClause) {
		// No no-result view is passed here.
		super(absListView, meta, whereClause, null);
		this.activity = activity;
		this.inflater = (LayoutInflater) absListView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		getNextPage();
	}

	@Override
	public View generateLine(final LMBArticle model, int position, View convertView, ViewGroup parent) {
		// Each row is inflated fresh with no recycling, and each gets its own cart listener bound
		// to this model.
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.object_line_cata_result, parent, false);

		TextView ref = (TextView) view.findViewById(R.id.refProduit);
		ref.setText(model.getDataAsString("reference1"));
		TextView lib = (TextView) view.findViewById(R.id.libProduit);
		lib.setText(model.getDataAsString("lib"));

		final ImageView cart = (ImageView) view.findViewById(R.id.icon_cart);
		cart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LMDocument document = CurrentDocumentHolder.getInstance().getCurrentDocument();
				LMDocument.DOC_LINE_OPERATION_RESULT result = document.addDocLineStdImpl(model);
				// Branches on the add result the same way as the catalogue list. The edit popup
				// starts from the list view's context, and the variant popup starts from the
				// activity for a result with request code 345.
				if (result == LMDocument.DOC_LINE_OPERATION_RESULT.NOT_ADDED_MUST_BE_EDITED) {
					Intent intent = new Intent(getAbsListView().getContext(), PopUpEncaissementLibre.class);
					Bundle bundle = new Bundle();
					bundle.putParcelable("article", model);
					intent.putExtras(bundle);
					getAbsListView().getContext().startActivity(intent);
				} else if(result == LMDocument.DOC_LINE_OPERATION_RESULT.NOT_ADDED_PARENT_ARTICLE){
					Intent intent = new Intent(activity, ArticleDeclinaisonPopup.class);
					Bundle bundle = new Bundle();
					bundle.putParcelable("article_parent", model);
					intent.putExtras(bundle);
					activity.startActivityForResult(intent, 345);
				} else if(result == LMDocument.DOC_LINE_OPERATION_RESULT.ADDED ||
						result == LMDocument.DOC_LINE_OPERATION_RESULT.UPDATED){
					ToastPopup popup = new ToastPopup(getAbsListView().getContext(), "+ 1");
					// The toast is placed at the cart icon's absolute position with no offset.
					popup.setToastPosition(UiUtils.getAbsoluteLeft(cart), UiUtils.getAbsoluteTop(cart));
					popup.setDuration(ToastPopup.DURATION.SHORT);
					popup.setTextSize(ToastPopup.TEXT_SIZE.BIG);
					popup.show();
				}

			}
		});

		return view;
	}
}
