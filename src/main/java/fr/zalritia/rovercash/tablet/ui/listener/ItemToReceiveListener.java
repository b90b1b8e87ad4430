/*
 * Drop target on the Accueil till screen for article and client tiles. During the drag, the
 * dragged tile, taken from the drag's local state, stays hidden; on drop or drag end it is shown
 * again. On drop, the clip label decides the action. An article is added to the current document,
 * and the result chooses between the free-amount popup, the variant popup, or a refresh with a "+
 * 1" toast. A client is set on the current document, an update is queued, and the lists and totals
 * are refreshed.
 */
package fr.zalritia.rovercash.tablet.ui.listener;

import android.content.Intent;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.View;

import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.core.ui.utils.UiUtils;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.rovercash.tablet.ui.activity.Accueil;
import fr.zalritia.rovercash.tablet.ui.activity.popup.PopUpEncaissementLibre;
import fr.zalritia.rovercash.tablet.ui.popup.ArticleDeclinaisonPopup;
import fr.zalritia.rovercash.tablet.ui.popup.ToastPopup;

import org.apache.commons.lang3.StringUtils;

public class ItemToReceiveListener implements View.OnDragListener {

    private Accueil caisse;

    public ItemToReceiveListener(Accueil caisse){
        this.caisse = caisse;
    }

    @Override
    public boolean onDrag(View view, DragEvent dragEvent) {

        // The local state is the tile view given to startDrag by ArticleToDragListener or
        // ClientToDragListener.
        View v = (View) dragEvent.getLocalState();
        switch (dragEvent.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                break;
            case DragEvent.ACTION_DRAG_ENTERED:
                v.setVisibility(View.INVISIBLE);
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                v.setVisibility(View.INVISIBLE);
                break;
            case DragEvent.ACTION_DROP:
                v.setVisibility(View.VISIBLE);

                // Labels are matched case-insensitively against the source listeners' constants; a
                // clip with any other label is ignored apart from showing the tile again.
                if(StringUtils.equalsIgnoreCase(dragEvent.getClipData().getDescription().getLabel(), ArticleToDragListener.CLIPPED_DATA_INTENT_ARTICLE)) {

                    Bundle b = dragEvent.getClipData().getItemAt(0).getIntent().getExtras();
                    // The bundle needs the app's class loader to unparcel LMBArticle.
                    b.setClassLoader(LMBArticle.class.getClassLoader());
                    LMBArticle article = b.getParcelable(ArticleToDragListener.CLIPPED_ARTICLE);
                    LMDocument curDoc = CurrentDocumentHolder.getInstance().getCurrentDocument();
                    // The document decides whether the article can go straight in; each result
                    // below leads to a different follow-up.
                    LMDocument.DOC_LINE_OPERATION_RESULT result = curDoc.addDocLineStdImpl(article);

                    if(result == LMDocument.DOC_LINE_OPERATION_RESULT.NOT_ADDED_MUST_BE_EDITED){
                        Intent intent = new Intent(caisse, PopUpEncaissementLibre.class);
                        Bundle b2 = new Bundle();
                        b2.putParcelable("article", article);
                        intent.putExtras(b2);
                        caisse.startActivity(intent);
                    }
                    else if(result == LMDocument.DOC_LINE_OPERATION_RESULT.NOT_ADDED_PARENT_ARTICLE){
                        Intent intent = new Intent(caisse, ArticleDeclinaisonPopup.class);
                        Bundle b2 = new Bundle();
                        b2.putParcelable("article_parent", article);
                        intent.putExtras(b2);
                        // The chosen variant comes back to Accueil's activity result under request
                        // code 345.
                        caisse.startActivityForResult(intent, 345);
                    }
                    else if(result == LMDocument.DOC_LINE_OPERATION_RESULT.ADDED || result == LMDocument.DOC_LINE_OPERATION_RESULT.UPDATED){
                        caisse.refreshDocLineList();
                        caisse.refreshDocumentTotalAmt();
                        ToastPopup toast = new ToastPopup(caisse, "+ 1");
                        // The drop coordinates are relative to the target view, so its absolute
                        // left and top are added: a view at left 100 with a drop at x 40 puts the
                        // toast at x 140.
                        toast.setToastPosition((int) (UiUtils.getAbsoluteLeft(view) + dragEvent.getX()), (int) (UiUtils.getAbsoluteTop(view) + dragEvent.getY()));
                        toast.setDuration(ToastPopup.DURATION.SHORT);
                        toast.setTextSize(ToastPopup.TEXT_SIZE.BIG);
                        toast.show();
                    }
                }
                else if(StringUtils.equalsIgnoreCase(dragEvent.getClipData().getDescription().getLabel(), ClientToDragListener.CLIPPED_DATA_INTENT_CLIENT)){
                    Bundle b = dragEvent.getClipData().getItemAt(0).getIntent().getExtras();
                    b.setClassLoader(LMBClient.class.getClassLoader());
                    LMBClient client = b.getParcelable(ClientToDragListener.CLIPPED_CLIENT);
                    LMDocument curDoc = CurrentDocumentHolder.getInstance().getCurrentDocument();
                    curDoc.setClient(client);
                    // The client change is queued for saving before the screen refreshes.
                    MetaFront.queueUpdateOperation(curDoc, false);
                    caisse.refreshDocLineList();
                    caisse.refreshDocumentTotalAmt();
                }

                break;
            case DragEvent.ACTION_DRAG_ENDED:
                v.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
        // Returning true, including on ACTION_DRAG_STARTED, keeps this view receiving the rest of
        // the drag, the drop included.
        return true;
    }
}
