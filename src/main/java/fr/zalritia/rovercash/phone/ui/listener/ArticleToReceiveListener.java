/*
 * Drop target for article drags started by ArticleToDragListener. While the drag runs, it keeps
 * the dragged tile, taken from the local state, hidden and shows it again when the drag ends or
 * drops. On drop it rebuilds the LMBArticle from the clip's Intent and adds it to the current sale
 * held by ListVentesHolder. Depending on the result, it opens the article editor, opens the
 * variant chooser for a parent article, or posts a low-priority info message when a line was added
 * or updated.
 */
package fr.zalritia.rovercash.phone.ui.listener;

import android.content.ClipData;
import android.content.Intent;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.View;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.holder.ListVentesHolder;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.phone.ui.activity.EditableArticle;
import fr.zalritia.rovercash.phone.ui.activity.LMBPhoneActivity;
import fr.zalritia.rovercash.tablet.ui.popup.ArticleDeclinaisonPopup;

public class ArticleToReceiveListener implements View.OnDragListener {

	private LMBPhoneActivity activity;

	public ArticleToReceiveListener(LMBPhoneActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public boolean onDrag(View v, DragEvent event) {
		// The local state is the tile passed to startDrag; every branch except DRAG_STARTED uses
		// it.
		View view = (View) event.getLocalState();
		switch (event.getAction()) {
		case DragEvent.ACTION_DRAG_STARTED: break;
		case DragEvent.ACTION_DRAG_ENTERED:
			view.setVisibility(View.INVISIBLE);
			break;
		case DragEvent.ACTION_DRAG_EXITED:
			view.setVisibility(View.INVISIBLE);
			break;
		case DragEvent.ACTION_DRAG_ENDED:
			view.setVisibility(View.VISIBLE);
			break;
		case DragEvent.ACTION_DROP:
			view.setVisibility(View.VISIBLE);
			ClipData dataClip = event.getClipData();
			ClipData.Item itemClip = dataClip.getItemAt(0);
			Intent i = itemClip.getIntent();
			Bundle b = i.getExtras();
			// The class loader has to be set before the parcelable is read so the bundle can
			// rebuild the LMBArticle.
			b.setClassLoader(LMBArticle.class.getClassLoader());
			LMBArticle art = b.getParcelable(ArticleToDragListener.CLIPPED_ARTICLE);
			LMDocument doc = ListVentesHolder.getInstance().getCurrentVente();
			// The article is added as a standard line, and the returned result decides which
			// follow-up runs below.
			LMDocument.DOC_LINE_OPERATION_RESULT result = doc.addDocLineStdImpl(art);
			if(result == LMDocument.DOC_LINE_OPERATION_RESULT.NOT_ADDED_MUST_BE_EDITED){
				Intent intent = new Intent(activity, EditableArticle.class);
				Bundle bun = new Bundle();
				bun.putParcelable("article", art);
				intent.putExtras(bun);
				activity.startActivity(intent);
			} else if (result == LMDocument.DOC_LINE_OPERATION_RESULT.NOT_ADDED_PARENT_ARTICLE) {
				Intent intent = new Intent(activity, ArticleDeclinaisonPopup.class);
				Bundle bun = new Bundle();
				bun.putParcelable("article_parent", art);
				intent.putExtras(bun);
				// 345 is the request code handed back to the activity's onActivityResult.
				activity.startActivityForResult(intent, 345);
			} else if(result == LMDocument.DOC_LINE_OPERATION_RESULT.ADDED
					|| result == LMDocument.DOC_LINE_OPERATION_RESULT.UPDATED){
				RoverCashMessageService.getInstance().postInfo(CommonsCore.getResourceString(R.string.product_added_in_ticket_lt), RoverCashMessageService.ImportanceLevel.LOW);
			}
			break;
		default:
			break;
		}
		// Returning true for every event, DRAG_STARTED included, keeps this view receiving the
		// rest of the drag.
		return true;
	}
}
