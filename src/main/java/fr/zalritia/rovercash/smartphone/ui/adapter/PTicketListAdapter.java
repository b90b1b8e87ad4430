/*
 * Shows the lines of a sale document, one row per line. Information lines show text, an info icon
 * and optional extra text. Article lines show quantity, unit price, any price reduction as a
 * struck-out price, a stock warning, a photo and the line total. Tapping an article row opens the
 * line editor. Its total or menu button opens a side drawer whose actions delete the line, show
 * the article sheet, turn the line into a return or edit it. Rows and listeners keep list
 * positions, so after each change the adapter and the activity's screens are refreshed to match
 * the document's line list again.
 */
package fr.zalritia.rovercash.smartphone.ui.adapter;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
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

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.images.LMBImageLoader;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.core.model.LMBArticlePhoto;
import fr.zalritia.datas.compta.Maths;
import fr.zalritia.datas.display.DisplayUtils;
import fr.zalritia.datas.model.LMVendeur;
import fr.zalritia.datas.model.document.LMBDocLine;
import fr.zalritia.datas.model.document.LMBDocLineInfo;
import fr.zalritia.datas.model.document.LMBDocLineStandard;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.activity.MainPhoneFragmentActivity;
import fr.zalritia.rovercash.smartphone.ui.activity.PConsultationFicheArticleActivity;
import fr.zalritia.rovercash.smartphone.ui.popup.PhoneModifLine;
import fr.zalritia.rovercash.tablet.ui.popup.ToastPopup;

import java.math.BigDecimal;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PTicketListAdapter extends BaseAdapter {

    private MainPhoneFragmentActivity context;
    private LayoutInflater inflater;
    /**
     * Source of every row; its line list is read again in each method.
     */
    private LMDocument document;

    public PTicketListAdapter(MainPhoneFragmentActivity context, LayoutInflater inflater, LMDocument document) {
        this.context = context;
        this.inflater = inflater;
        this.document = document;
    }

    @Override
    public int getCount() {
        return document.getDocLines().size();
    }

    @Override
    public Object getItem(int position) {
        return document.getDocLines().get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on each call and convertView is not reused, so views hidden for
        // one kind of line never stay hidden on another.
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.p_ticket_line, parent, false);
        LMBDocLine docLine = (LMBDocLine) document.getDocLines().get(position);
        // Any line that is not an LMBDocLineStandard is cast to LMBDocLineInfo; a line of some
        // third type would throw ClassCastException.
        return (docLine instanceof LMBDocLineStandard)? generateDocArticleLine(view, (LMBDocLineStandard) docLine, position) : generateVenteInfoLine(view, (LMBDocLineInfo) docLine, position);
    }

    private View generateVenteInfoLine(LinearLayout view, LMBDocLineInfo docLineInfo, int position) {
        TextView lib = (TextView) view.findViewById(R.id.libelle);
        lib.setText(docLineInfo.getInformation());
        // Information rows hide all quantity and price views, leaving only the text and the icon.
        view.findViewById(R.id.qte).setVisibility(View.GONE);
        view.findViewById(R.id.real_qte).setVisibility(View.GONE);
        view.findViewById(R.id.ttc_barre).setVisibility(View.GONE);
        view.findViewById(R.id.ttc_promed).setVisibility(View.GONE);

        ImageView img = (ImageView) view.findViewById(R.id.article_image);
        img.setImageDrawable(context.getResources().getDrawable(R.drawable.info_black));
        // Padding of 35 pixels on each side shrinks the info icon inside its frame, compared with
        // the 5 used for article photos.
        img.setPadding(35, 35, 35, 35);
        String extraInfo=docLineInfo.getExtraInformation();
        // The extra text is shown only if it has a non-whitespace character; null, empty and
        // spaces-only text leave the comment view as the layout defines it.
        if(StringUtils.isNotBlank(extraInfo)){
            TextView com = (TextView) view.findViewById(R.id.commentaire);
            com.setText(extraInfo);
            com.setVisibility(View.VISIBLE);
        }

        return view;
    }

    private View generateDocArticleLine(LinearLayout view, final LMBDocLineStandard docLineStandard, final int position) {
        LMBArticle article = (LMBArticle) docLineStandard.getArticle();
        BigDecimal pu = docLineStandard.getPuTtc();
        float qty = docLineStandard.getQuantity();
        // This amount drives the display below: zero means the row is drawn with no reduction.
        BigDecimal promAmtNoQty = docLineStandard.getRemise().getRemiseAmt(false);
        docLineStandard.getRemise().getRemiseAmt(true);
        docLineStandard.getRemise().getRemisePercent();
        String comment = docLineStandard.getComment();


        TextView lib = (TextView) view.findViewById(R.id.libelle);
        lib.setText(docLineStandard.getLibelle());

        TextView amt = (TextView) view.findViewById(R.id.qte);
        TextView realQte = (TextView) view.findViewById(R.id.real_qte);

            // Without a reduction, the article's pu_ttc is compared with the line's unit price.
            // For example, pu_ttc 10.00 and line price 8.00 give compareTo 1, so 10.00 is struck
            // out next to 8.00.
            if (promAmtNoQty.compareTo(BigDecimal.ZERO) == 0) {

                if(article.getDataAsBigDecimal("pu_ttc").compareTo(pu) == 1){
                    TextView amtBarre = (TextView) view.findViewById(R.id.ttc_barre);
                    TextView amtProm = (TextView) view.findViewById(R.id.ttc_promed);
                    realQte.setText(DisplayUtils.formatFloat(qty));
                    amt.setText(" x ");
                    amtBarre.setText(Html.fromHtml("<strike>"+LMBPriceDisplay.getDisplayablePriceWithDevise(article.getDataAsBigDecimal("pu_ttc"))+"</strike>"));
                    amtBarre.setPaintFlags(amtBarre.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    amtProm.setText(LMBPriceDisplay.getDisplayableSimplePrice(pu));

                }else if(article.getDataAsBigDecimal("pu_ttc").compareTo(pu) == -1){
                    realQte.setText(DisplayUtils.formatFloat(qty));
                    amt.setText(" x " + LMBPriceDisplay.getDisplayablePriceWithDevise(pu));
                }else{
                    realQte.setText(DisplayUtils.formatFloat(qty));
                    amt.setText(" x " + LMBPriceDisplay.getDisplayablePriceWithDevise(pu));
                }
            } else {
                TextView amtBarre = (TextView) view.findViewById(R.id.ttc_barre);
                TextView amtProm = (TextView) view.findViewById(R.id.ttc_promed);
                realQte.setText(DisplayUtils.formatFloat(qty));
                amt.setText(" x ");
                amtBarre.setText(Html.fromHtml("<strike>"+LMBPriceDisplay.getDisplayableSimplePrice(pu)+"</strike>"));
                amtBarre.setPaintFlags(amtBarre.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                BigDecimal a = Maths.getPuAfterPromOf(pu, promAmtNoQty);
                amtProm.setText(LMBPriceDisplay.getDisplayableSimplePrice(a));
            }
            if (StringUtils.isNotBlank(comment)) {
                TextView com = (TextView) view.findViewById(R.id.commentaire);
                com.setText(comment);
                com.setVisibility(View.VISIBLE);
            }
            TextView promT = (TextView) view.findViewById(R.id.promPercent);
            // The percent label is only ever hidden here; its text is never set in this adapter,
            // so with a reduction it keeps the layout's content.
            if (promAmtNoQty.compareTo(BigDecimal.ZERO) == 0) {
                promT.setVisibility(View.GONE);
            }


        List<LMBArticlePhoto> articlePhotos = article.getArticlePhotos();
        ImageView img = (ImageView) view.findViewById(R.id.article_image);
        // The first photo is loaded through the shared image loader for the active profile.
        // Without photos, only the article with key -1 gets the quick-sale icon, and other
        // articles keep the layout's image.
        if (articlePhotos.size() > 0) {
            RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();
            LMBImageLoader.getInstance().loadImage(profile, articlePhotos.get(0), img, true);
            img.setPadding(5, 5, 5, 5);
        } else {
            if (article.getKeyValue() == -1) {
                img.setImageDrawable(context.getResources().getDrawable(R.drawable.encaissement_rapide));
            }
        }
        // A red marker appears when stock1 minus the quantity falls below zero and stock
        // management is on, e.g. stock 2 with quantity 3 gives -1.
        if ((article.getDataAsInt("stock1") - qty < 0) && (article.getDataAsBoolean("gestion_stock"))) {
            ImageView stock = (ImageView) view.findViewById(R.id.article_dispo);
            stock.setImageDrawable(context.getResources().getDrawable(R.drawable.nav_red));
        }


        TextView totT = (TextView) view.findViewById(R.id.tot);
        // The row total comes from Maths.getSumOf with the unit price, the quantity and the
        // reduction amount.
        BigDecimal tot = Maths.getSumOf(pu, qty, promAmtNoQty);
        totT.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(tot));


        // Tapping the row opens the line editor for this line and its position.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhoneModifLine popup = new PhoneModifLine(context, docLineStandard, position);
                popup.show();
            }
        });

        // The total and the menu button each get their own listener holding the same row, position
        // and line, and both open the drawer.
        totT.setOnClickListener(new OnOpenDrawer(view, position, docLineStandard));
        view.findViewById(R.id.ticket_line_menu).setOnClickListener(new OnOpenDrawer(view, position, docLineStandard));
        return view;
    }

    private class OnOpenDrawer implements android.view.View.OnClickListener{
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
            // The drawer is looked up inside this row's view, so each row has its own drawer. A
            // transparent scrim leaves the rest of the list unshaded while it is open.
            DrawerLayout drawer = (DrawerLayout) view.findViewById(R.id.panier_line_drawer);
            drawer.setScrimColor(context.getResources().getColor(R.color.transparent));
            drawer.openDrawer(Gravity.RIGHT);
            // Actions are wired each time the drawer opens, replacing earlier listeners with ones
            // for this line and position.
            initDrawerAction(drawer, docLineStandard, position);
        }
    }

    private void initDrawerAction(final DrawerLayout drawer, LMBDocLineStandard docLine, int position){
        View box = drawer.findViewById(R.id.action_delete);
        View fiche = drawer.findViewById(R.id.action_show);
        View back = drawer.findViewById(R.id.action_back);
        View edit = drawer.findViewById(R.id.action_edit);
        View close = drawer.findViewById(R.id.action_close);
        box.setOnClickListener(new OnDeleteListener(position, docLine));
        fiche.setOnClickListener(new OnShowListener(position, docLine));
        back.setOnClickListener(new OnBackListener(position, docLine));
        edit.setOnClickListener(new OnEditListener(position, docLine));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawer(Gravity.RIGHT);
            }
        });
    }

    private class OnDeleteListener implements android.view.View.OnClickListener {
        int position;
        LMBDocLine docLine;

        public OnDeleteListener(int position, LMBDocLine docLine) {
            this.position = position;
            this.docLine = docLine;
        }

        @Override
        public void onClick(View v) {
            // The removal uses the position captured when the row was bound, so that index must
            // still point at this line; the document is saved right after.
            document.getDocLines().remove(position);
            document.doSaveOrUpdate();
            // Notify listeners that the document changed (what = 32, arg1 = 2)
            Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 32, 2, -1, document);
            // The change message is built on a handler bound to the main looper and handed to the
            // shared message service.
            RoverCashMessageService.getInstance().post(msg);
            // The list and both activity screens are refreshed so that positions held by the
            // remaining rows match the list again.
            notifyDataSetChanged();
            context.refreshFragmentVente();
            context.refreshFragmentPaiement();
        }
    }
    private class OnShowListener implements android.view.View.OnClickListener {
        int position;
        LMBDocLine docLine;

        public OnShowListener(int position, LMBDocLine docLine) {
            this.position = position;
            this.docLine = docLine;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context, PConsultationFicheArticleActivity.class);
            // Only standard lines carry an article, so for other lines the tap does nothing.
            if(docLine instanceof LMBDocLineStandard ) {
                LMBDocLineStandard docLineStandard = (LMBDocLineStandard) docLine;
                Bundle bundle = new Bundle();
                // The article reaches the sheet screen as a Parcelable extra under the key
                // "article".
                bundle.putParcelable("article", docLineStandard.getArticle());
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        }
    }

    private class OnBackListener implements android.view.View.OnClickListener {
        int position;
        LMBDocLine docLine;

        public OnBackListener(int position, LMBDocLine docLine) {
            this.position = position;
            this.docLine = docLine;
        }

        @Override
        public void onClick(View v) {
            if(docLine instanceof LMBDocLineStandard ) {
                LMBDocLineStandard docLineStandard = (LMBDocLineStandard) docLine;
                LMVendeur vendeur = document.getVendeur();
                // Only a seller allowed to record returns may do this; anyone else gets an
                // insufficient-rights toast and the line is unchanged.
                if(vendeur.canAdminEnregistrerRetour()) {
                    float qt = docLineStandard.getQuantity();
                    // The negated current quantity is passed to updateQtyOf, e.g. a quantity of 3
                    // becomes -3. The document is then saved and the footer, payment screen and
                    // list are refreshed.
                    document.updateQtyOf(position, -1*qt);
                    document.doSaveOrUpdate();
                    context.initFooterVente();
                    context.refreshFragmentPaiement();
                    notifyDataSetChanged();
                }else {
                    ToastPopup popup = new ToastPopup(context, CommonsCore.getResourceString(R.string.droits_insuffisants));
                    popup.show();
                }
            }
        }
    }

    private class OnEditListener implements android.view.View.OnClickListener {
        int position;
        LMBDocLineStandard docLine;

        public OnEditListener(int position, LMBDocLineStandard docLine) {
            this.position = position;
            this.docLine = docLine;
        }

        @Override
        public void onClick(View v) {
            // Opens the same line editor as tapping the row.
            PhoneModifLine popup = new PhoneModifLine(context, docLine, position);
            popup.show();
        }
    }
}
