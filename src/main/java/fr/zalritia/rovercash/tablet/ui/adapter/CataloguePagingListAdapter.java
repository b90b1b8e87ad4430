/*
 * Shows catalogue articles as paged rows with a reference, label, price and stock, plus a cart
 * icon that adds the article to the current document. The constructor asks for the first page at
 * once, and generateLine binds each article to a row. Rows are recycled through a holder kept in
 * the view's tag. A cart click calls addDocLineStdImpl on the current document and reacts to its
 * result: it opens an edit popup, opens a variant popup for a result back in Catalogue, or shows a
 * short "+ 1" toast near the icon.
 */
package fr.zalritia.rovercash.tablet.ui.adapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.core.ui.LMBPagingListAdapter;
import fr.zalritia.core.ui.utils.UiUtils;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.Catalogue;
import fr.zalritia.rovercash.tablet.ui.activity.popup.PopUpEncaissementLibre;
import fr.zalritia.rovercash.tablet.ui.popup.ArticleDeclinaisonPopup;
import fr.zalritia.rovercash.tablet.ui.popup.ToastPopup;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

public class CataloguePagingListAdapter extends LMBPagingListAdapter<LMBArticle> {

    /**
     * The owning Catalogue activity serves two purposes: it supplies the colour resources for the
     * stock text, and it is the context that starts both popups.
     */
    private Catalogue catalogue;
    private LayoutInflater inflater;

    public CataloguePagingListAdapter(AbsListView absListView, Class<? extends LMBArticle> meta, String whereClause, Catalogue catalogue, View noResult, LayoutInflater inflater) {
        super(absListView, meta, whereClause, noResult);
        this.catalogue = catalogue;
        this.inflater = inflater;
        // The catalogue and inflater fields are assigned before the first page is requested, so
        // any row built from that page can use them.
        getNextPage();
    }

    @Override
    public View generateLine(final LMBArticle article, int position, View convertView, ViewGroup parent) {
        View view;
        CatalogueLineHolder holder;
        // A new row inflates the layout and caches its views in a holder stored as the tag. A
        // recycled row reads that holder back instead of calling findViewById again. This works
        // only because every convertView handed back was built here.
        if(convertView == null) {
            view = inflater.inflate(R.layout.object_line_cata_result, parent, false);
            holder = new CatalogueLineHolder();
            holder.ref = (TextView) view.findViewById(R.id.refProduit);
            holder.lib = (TextView) view.findViewById(R.id.libProduit);
            holder.stock = (TextView) view.findViewById(R.id.nbStock);
            holder.price = (TextView) view.findViewById(R.id.priceProduit);
            holder.cart = view.findViewById(R.id.icon_cart);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (CatalogueLineHolder) convertView.getTag();
        }

        String refText = article.getDataAsString("ref_erp");
        // isBlank treats null, empty and whitespace-only text alike, so a ref_erp of "  " falls
        // back to reference2.
        if(StringUtils.isBlank(refText)){
            refText = article.getDataAsString("reference2");
        }
        holder.ref.setText(refText);
        holder.lib.setText(article.getDataAsString("lib"));
        BigDecimal puttc = article.getDataAsBigDecimal("pu_ttc");
        holder.price.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(puttc));
        // Stock is shown only for articles that manage stock. A stock1 of 0 or -2 is drawn red,
        // and a stock1 of 3 is drawn in anthracite.
        if (article.getDataAsBoolean("gestion_stock")) {
            int nbStock = article.getDataAsInt("stock1");
            holder.stock.setText(String.valueOf(nbStock));
            if (nbStock <= 0) {
                holder.stock.setTextColor(catalogue.getResources().getColor(R.color.red));
            } else {
                // Each branch sets the colour explicitly, because a recycled row may still carry
                // the red colour from the article it showed before.
                holder.stock.setTextColor(catalogue.getResources().getColor(R.color.gris_anthracite));
            }
        } else {
            holder.stock.setTextColor(catalogue.getResources().getColor(R.color.gris_anthracite));
            holder.stock.setText(CommonsCore.getResourceString(R.string.n_a));
        }

        // A final copy is needed because holder is assigned in two branches, so the anonymous
        // listener cannot capture it directly.
        final CatalogueLineHolder lineHolder = holder;
        // A new listener is set on every bind and replaces the one left from a recycled row's
        // earlier article. A click therefore always acts on the article now displayed.
        holder.cart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LMDocument document = CurrentDocumentHolder.getInstance().getCurrentDocument();
                LMDocument.DOC_LINE_OPERATION_RESULT result = document.addDocLineStdImpl(article);
                // This article cannot be added as is, so it is passed under the "article" key to
                // the popup that edits it first.
                if (result == LMDocument.DOC_LINE_OPERATION_RESULT.NOT_ADDED_MUST_BE_EDITED) {
                    Intent intent = new Intent(catalogue, PopUpEncaissementLibre.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("article", article);
                    intent.putExtras(bundle);
                    catalogue.startActivity(intent);
                } else if(result == LMDocument.DOC_LINE_OPERATION_RESULT.NOT_ADDED_PARENT_ARTICLE){
                    Intent intent = new Intent(catalogue, ArticleDeclinaisonPopup.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("article_parent", article);
                    intent.putExtras(bundle);
                    catalogue.startActivityForResult(intent, 345);
                } else if(result == LMDocument.DOC_LINE_OPERATION_RESULT.ADDED ||
                        result == LMDocument.DOC_LINE_OPERATION_RESULT.UPDATED){
                    ToastPopup popup = new ToastPopup(catalogue, "+ 1");
                    popup.setToastPosition(UiUtils.getAbsoluteLeft(lineHolder.cart)-270, UiUtils.getAbsoluteTop(lineHolder.cart)-60);
                    popup.setDuration(ToastPopup.DURATION.SHORT);
                    popup.setTextSize(ToastPopup.TEXT_SIZE.BIG);
                    popup.show();
                }

            }
        });

        return view;
    }

    /**
     * Caches the row's child views so that rebinding a recycled row needs no lookups.
     */
    private static class CatalogueLineHolder {
        TextView ref;
        TextView lib;
        TextView stock;
        TextView price;
        View cart;
    }
}
