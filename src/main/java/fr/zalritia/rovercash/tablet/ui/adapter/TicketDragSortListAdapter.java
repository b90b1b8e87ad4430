/*
 * Shows the sale document's lines in a drag-sortable list, with one freshly inflated row per line.
 * A row shows either an article line (quantity, unit price, discount and total) or an information
 * line (icon and optional extra text). The document's line list is the only data source.
 * Drag-drop, swipe removal and the row drawer's actions all change that list directly, save it
 * with doSaveOrUpdate, and then report through OnListSortedListener so the owner can refresh.
 * Tapping a row's total or its menu button opens the row's right-hand drawer and binds its delete,
 * show, return, edit and close actions to that row's position and line.
 */
package fr.zalritia.rovercash.tablet.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.images.LMBImageLoader;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.core.model.LMBArticlePhoto;
import fr.zalritia.datas.compta.Maths;
import fr.zalritia.datas.display.DisplayUtils;
import fr.zalritia.datas.model.LMArticle;
import fr.zalritia.datas.model.LMVendeur;
import fr.zalritia.datas.model.document.LMBDocLine;
import fr.zalritia.datas.model.document.LMBDocLineInfo;
import fr.zalritia.datas.model.document.LMBDocLineStandard;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.popup.FichesArticle;
import fr.zalritia.rovercash.tablet.ui.activity.popup.PopUpModifLine;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TicketDragSortListAdapter extends BaseAdapter implements DragSortListView.DragSortListener {


    private Context context;
    private LMDocument document;
    private LayoutInflater inflater;
    /**
     * Receives the sort and removal notifications, and supplies the context used to start the edit
     * popup.
     */
    private OnListSortedListener listener;

    public TicketDragSortListAdapter(OnListSortedListener listener, Context context, LMDocument document) {
        this.listener = listener;
        this.context = context;
        this.document = document;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // The count mirrors the document's line list, so any change made to that list elsewhere
        // must be followed by a data-set refresh before rows are redrawn.
        int size = document.getDocLines().size();
        return size;
    }

    @Override
    public Object getItem(int position) {
        return document.getDocLines().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an id changes whenever lines are reordered or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        return generateVenteLine(position, convertView, parent);
    }

    /**
     * Intermediate drag moves are ignored; the list is reordered only once, in drop.
     */
    @Override
    public void drag(int from, int to) {

    }

    @Override
    public void drop(int from, int to) {
        // The line is removed first and then inserted, so "to" is read as an index into the
        // shortened list. For example, moving 0 to 2 in [A,B,C] removes A to give [B,C], then
        // inserts at 2 to give [B,C,A].
        LMBDocLine item = (LMBDocLine) document.getDocLines().remove(from);
        document.getDocLines().add(to, item);
        // The new order is saved before the listener is told, so the owner refreshes from the
        // persisted document.
        document.doSaveOrUpdate();
        listener.onItemSorted();
    }

    @Override
    public void remove(int position) {
        // The removed line and its former index are both passed on, since the line is no longer
        // reachable through the list.
        LMBDocLine docLine = (LMBDocLine) document.getDocLines().remove(position);
        document.doSaveOrUpdate();
        listener.onItemRemoved(docLine, position);
    }


    private View generateVenteLine(int position, View convertView, ViewGroup parent) {

        // Each call inflates a new row instead of reusing convertView, so every view set below
        // starts from the layout defaults.
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.object_panier_line, parent, false);

        // Odd positions get a light gray background to stripe the list; even rows keep the
        // layout's background.
        if (position % 2 == 1) {
            view.setBackgroundResource(R.color.gris_clair_clair_clair);
        }


        LMBDocLine docLine = (LMBDocLine) document.getDocLines().get(position);

        // Any line that is not LMBDocLineStandard is treated as an LMBDocLineInfo, and the cast
        // fails for any other line type.
        if (docLine instanceof LMBDocLineStandard) {
            return generateDocArticleLine(view, (LMBDocLineStandard) docLine, position);
        } else {
            return generateVenteInfoLine(view, (LMBDocLineInfo) docLine, position);
        }
    }

    /**
     * Info lines hide the price and stock views and show a fixed info icon. The 35px padding
     * shrinks the icon inside the image slot, compared with the 5px used for article photos.
     */
    private View generateVenteInfoLine(LinearLayout view, LMBDocLineInfo docLineInfo, final int position) {

        TextView lib = (TextView) view.findViewById(R.id.libelle);
        lib.setText(docLineInfo.getInformation());

        View priceLayout = view.findViewById(R.id.prices);
        priceLayout.setVisibility(View.GONE);

        View stockIcon = view.findViewById(R.id.article_dispo);
        stockIcon.setVisibility(View.GONE);

        ImageView img = (ImageView) view.findViewById(R.id.article_image);

        Drawable drawable = context.getResources().getDrawable(R.drawable.info_black);
        img.setImageDrawable(drawable);
        img.setPadding(35, 35, 35, 35);

        String extraInfo = docLineInfo.getExtraInformation();
        // The comment view keeps its layout visibility unless the extra information is non-blank,
        // that is, not null, empty or whitespace only.
        if (StringUtils.isNotBlank(extraInfo)) {
            TextView com = (TextView) view.findViewById(R.id.commentaire);
            com.setText(extraInfo);
            com.setVisibility(View.VISIBLE);
        }

        return view;
    }


    private View generateDocArticleLine(LinearLayout view, LMBDocLineStandard docLineStandard, final int position) {

        LMBArticle article = (LMBArticle) docLineStandard.getArticle();
        BigDecimal pu = docLineStandard.getPuTtc();
        float qty = docLineStandard.getQuantity();
        // The discount amount taken without quantity decides the display branch, the discounted
        // unit price and the total. The amount with quantity is used only for the "(-x)" label.
        BigDecimal promAmtNoQty = docLineStandard.getRemise().getRemiseAmt(false);
        BigDecimal promAmtWithQty = docLineStandard.getRemise().getRemiseAmt(true);
        BigDecimal promPercent = docLineStandard.getRemise().getRemisePercent();
        String comment = docLineStandard.getComment();


        TextView lib = (TextView) view.findViewById(R.id.libelle);
        lib.setText(docLineStandard.getLibelle());

        TextView amt = (TextView) view.findViewById(R.id.qte);
        TextView realQte = (TextView) view.findViewById(R.id.real_qte);

        // With no discount, the article's pu_ttc is compared with the line's unit price. A higher
        // article price is shown struck through next to the line price. For example, 12.00 against
        // 10.00 gives compareTo 1, so 12.00 is struck and 10.00 is shown.
        if (promAmtNoQty.compareTo(BigDecimal.ZERO) == 0) {

            if (article.getDataAsBigDecimal("pu_ttc").compareTo(pu) == 1) {

                TextView amtBarre = (TextView) view.findViewById(R.id.ttc_barre);
                TextView amtProm = (TextView) view.findViewById(R.id.ttc_promed);

                realQte.setText(DisplayUtils.formatFloat(qty));
                amt.setText(" x ");
                amtBarre.setText(Html.fromHtml("<strike>" + LMBPriceDisplay.getDisplayableSimplePrice(article.getDataAsBigDecimal("pu_ttc")) + "</strike>"));
                // The paint flag strikes the text in addition to the HTML strike tag.
                amtBarre.setPaintFlags(amtBarre.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                amtProm.setText(LMBPriceDisplay.getDisplayableSimplePrice(pu));
            } else if (article.getDataAsBigDecimal("pu_ttc").compareTo(pu) == -1) {
                realQte.setText(DisplayUtils.formatFloat(qty));
                amt.setText(" x " + LMBPriceDisplay.getDisplayableSimplePrice(pu));
            } else {
                realQte.setText(DisplayUtils.formatFloat(qty));
                amt.setText(" x " + LMBPriceDisplay.getDisplayableSimplePrice(pu));
            }

        } else {
            // With a discount, the line's own unit price is struck through, and the price returned
            // by Maths.getPuAfterPromOf is shown beside it.
            TextView amtBarre = (TextView) view.findViewById(R.id.ttc_barre);
            TextView amtProm = (TextView) view.findViewById(R.id.ttc_promed);
            realQte.setText(DisplayUtils.formatFloat(qty));
            amt.setText(" x ");
            amtBarre.setText(Html.fromHtml("<strike>" + LMBPriceDisplay.getDisplayableSimplePrice(pu) + "</strike>"));
            amtBarre.setPaintFlags(amtBarre.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            BigDecimal puAfterProm = Maths.getPuAfterPromOf(pu, promAmtNoQty);
            amtProm.setText(LMBPriceDisplay.getDisplayableSimplePrice(puAfterProm));
        }

        if (StringUtils.isNotBlank(comment)) {
            TextView com = (TextView) view.findViewById(R.id.commentaire);
            com.setText(comment);
            com.setVisibility(View.VISIBLE);
        }
        TextView promT = (TextView) view.findViewById(R.id.promPercent);
        // The badge uses the same zero test as the price branch, so it is visible exactly when the
        // struck price comes from a discount.
        if (promAmtNoQty.compareTo(BigDecimal.ZERO) == 0) {
            promT.setVisibility(View.GONE);
        } else {

            promT.setVisibility(View.VISIBLE);
            // displayAsAmount chooses between the currency amount and the percentage rounded
            // half-up to two decimals; for example, 12.345 becomes "(-12.35%)".
            if (docLineStandard.getRemise().displayAsAmount()) {
                promT.setText(Html.fromHtml("(-" + LMBPriceDisplay.getDisplayablePriceWithDevise(promAmtWithQty) + ")"));
            } else {
                promT.setText("(-" + promPercent.setScale(2, RoundingMode.HALF_UP).toPlainString() + "%)");
            }
        }

        List<LMBArticlePhoto> articlePhotos = article.getArticlePhotos();
        ImageView img = (ImageView) view.findViewById(R.id.article_image);
        // Only the first photo is loaded. With no photo, an article whose key value is -1 gets the
        // quick-checkout icon, and any other article keeps the layout's default image.
        if (articlePhotos.size() > 0) {
            RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();
            LMBImageLoader.getInstance().loadImage(profile, articlePhotos.get(0), img, true);
            img.setPadding(5, 5, 5, 5);
        } else {
            if (article.getKeyValue() == -1) {

                Drawable drawable = context.getResources().getDrawable(R.drawable.encaissement_rapide);
                img.setImageDrawable(drawable);
            }
        }

        // The red stock marker appears only when stock is managed and the quantity exceeds stock1.
        // For example, stock1 3 and quantity 4.5 give -1.5, which is below 0.
        if ((article.getDataAsInt("stock1") - qty) < 0 && article.getDataAsBoolean("gestion_stock")) {
            ImageView stock = (ImageView) view.findViewById(R.id.article_dispo);
            Drawable drawable = context.getResources().getDrawable(R.drawable.nav_red);
            stock.setImageDrawable(drawable);
        }

        TextView totT = (TextView) view.findViewById(R.id.tot);
        // The row total is built from the unit price, the quantity and the discount amount taken
        // without quantity.
        BigDecimal tot = Maths.getSumOf(pu, qty, promAmtNoQty);

        String totTTxt = LMBPriceDisplay.getDisplayableSimplePrice(tot);
        totT.setText(totTTxt);

        // The total text and the menu button get separate but identical handlers, so both open
        // this row's drawer.
        totT.setOnClickListener(new OnOpenDrawer(view, position, docLineStandard));

        View editButton = view.findViewById(R.id.ticket_line_menu);
        editButton.setOnClickListener(new OnOpenDrawer(view, position, docLineStandard));

        return view;
    }


    /**
     * Runs on every drawer opening. The new listeners replace the earlier ones and carry the
     * position captured when this row was rendered.
     */
    private void initDrawerAction(final DrawerLayout drawer, final LMBDocLine docLine, final int position) {

        View box = drawer.findViewById(R.id.action_delete);
        View fiche = drawer.findViewById(R.id.action_show);
        View back = drawer.findViewById(R.id.action_back);
        View edit = drawer.findViewById(R.id.action_edit);
        View close = drawer.findViewById(R.id.action_close);

        box.setOnClickListener(new OnDeleteListener(position, docLine));
        fiche.setOnClickListener(new OnShowListener(position, docLine));
        back.setOnClickListener(new OnBackListener(position, docLine));
        edit.setOnClickListener(new OnEditListener(position, docLine));
        // Close only slides the right drawer shut and leaves the document untouched.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawer(Gravity.RIGHT);
            }
        });
    }


    /**
     * Implemented by the adapter's owner. onContextRequested supplies the context for the edit
     * popup. onItemSorted follows a reorder or a quantity change, and onItemRemoved follows a
     * deletion and carries the former index.
     */
    public interface OnListSortedListener {
        Context onContextRequested();
        void onItemSorted();
        void onItemRemoved(LMBDocLine docLine, int position);
    }

    /**
     * Keeps the row view it was created for, so it opens that row's drawer whichever of the two
     * views was clicked.
     */
    private class OnOpenDrawer implements View.OnClickListener {

        private LinearLayout view;
        private LMBDocLineStandard docLineStandard;
        private int position;

        private OnOpenDrawer(LinearLayout view, int position, LMBDocLineStandard docLineStandard) {
            this.view = view;
            this.docLineStandard = docLineStandard;
            this.position = position;
        }

        @Override
        public void onClick(View v) {

            final DrawerLayout drawer = (DrawerLayout) view.findViewById(R.id.panier_line_drawer);

            // A transparent scrim leaves the list behind the open drawer visible and undimmed.
            drawer.setScrimColor(context.getResources().getColor(R.color.transparent));
            drawer.openDrawer(Gravity.RIGHT);

            initDrawerAction(drawer, docLineStandard, position);
        }
    }

    /**
     * Deletes by the position captured at render time. Unlike the drag-removal path, it also calls
     * notifyDataSetChanged itself before telling the listener.
     */
    private class OnDeleteListener implements View.OnClickListener {

        int position;
        LMBDocLine docLine;

        public OnDeleteListener(int position, LMBDocLine docLine) {
            this.position = position;
            this.docLine = docLine;
        }

        @Override
        public void onClick(View v) {
            document.getDocLines().remove(position);
            document.doSaveOrUpdate();
            notifyDataSetChanged();
            listener.onItemRemoved(docLine, position);
        }
    }

    private class OnEditListener implements View.OnClickListener {

        int position;
        LMBDocLine docLine;


        public OnEditListener(int position, LMBDocLine docLine) {
            this.position = position;
            this.docLine = docLine;
        }

        @Override
        public void onClick(View v) {
            // Only the line's index is passed, as the "index" extra; the popup is started from the
            // listener's context, not the adapter's.
            Intent intent = new Intent(context, PopUpModifLine.class);

            Bundle extras = new Bundle();
            extras.putInt("index", position);
            intent.putExtras(extras);

            listener.onContextRequested().startActivity(intent);
        }
    }

    private class OnShowListener implements View.OnClickListener {

        int position;
        LMBDocLine docLine;

        public OnShowListener(int position, LMBDocLine docLine) {
            this.position = position;
            this.docLine = docLine;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context, FichesArticle.class);
            // Only standard lines open the article sheet. It receives a one-element
            // "list_to_display" list and an "index" extra of 2, and clicks on other line types do
            // nothing.
            if (docLine instanceof LMBDocLineStandard) {
                LMBDocLineStandard docLineStandard = (LMBDocLineStandard) docLine;
                Bundle bundle = new Bundle();
                ArrayList<LMArticle> articleSelected = new ArrayList<>();
                articleSelected.add(docLineStandard.getArticle());
                bundle.putParcelableArrayList("list_to_display", articleSelected);
                bundle.putInt("index", 2);
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        }
    }

    private class OnBackListener implements View.OnClickListener {

        int position;
        LMBDocLine docLine;

        public OnBackListener(int position, LMBDocLine docLine) {
            this.position = position;
            this.docLine = docLine;
        }

        @Override
        public void onClick(View v) {
            // Records a return by negating the line's quantity through updateQtyOf, so 3 becomes
            // -3. This happens only when the document's seller may record returns; otherwise the
            // click changes nothing.
            if (docLine instanceof LMBDocLineStandard) {
                LMBDocLineStandard docLineStandard = (LMBDocLineStandard) docLine;
                LMVendeur vendeur = document.getVendeur();
                if (vendeur.canAdminEnregistrerRetour()) {
                    float qt = docLineStandard.getQuantity();
                    document.updateQtyOf(position, -1 * qt);
                    document.doSaveOrUpdate();
                    // onItemSorted is reused to tell the owner that the document changed.
                    listener.onItemSorted();
                    notifyDataSetChanged();
                }


            }
        }
    }
}
