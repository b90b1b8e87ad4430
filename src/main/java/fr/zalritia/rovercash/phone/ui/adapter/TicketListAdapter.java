/*
 * Shows the lines of one sale as a ticket: each document line becomes a row, followed by a final
 * row with the sale's total loyalty points, and no rows at all when the sale has no lines.
 * Standard lines display quantity, unit price, any discount and the line total, while info lines
 * display only their text and optional extra text. Touching a standard line's menu opens a popup
 * at the touch point to edit, remove, return or cancel the return of that line. The last three
 * change the sale in place, refresh this adapter and, for an LMBPhoneActivity, ask for its menu
 * and footer to be updated.
 */
package fr.zalritia.rovercash.phone.ui.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.datas.compta.Maths;
import fr.zalritia.datas.display.DisplayUtils;
import fr.zalritia.datas.holder.ListVendeursHolder;
import fr.zalritia.datas.model.LMArticle;
import fr.zalritia.datas.model.LMVendeur;
import fr.zalritia.datas.model.document.LMBDocLine;
import fr.zalritia.datas.model.document.LMBDocLineInfo;
import fr.zalritia.datas.model.document.LMBDocLineStandard;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.phone.ui.activity.LMBPhoneActivity;
import fr.zalritia.rovercash.phone.ui.activity.ModifLine;
import fr.zalritia.rovercash.tablet.ui.popup.TrackingPopup;
import fr.zalritia.rovercash.tablet.ui.popup.TrackingPopupLine;
import fr.zalritia.rovercash.tablet.ui.popup.TrackingPopupLink;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TicketListAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    /**
     * The sale whose doc line list is read on every getCount and getView call and modified
     * directly by the popup actions.
     */
    private LMBVente vente;

    public TicketListAdapter (Activity activity, LMBVente vente){
        this.activity = activity;
        this.vente = vente;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        int len = vente.getDocLines().size();
        // The extra slot is the loyalty row: three lines give a count of four, while an empty sale
        // gives zero so no loyalty row appears.
        return len > 0 ? len + 1 : 0;
    }

    @Override
    public Object getItem(int position) {
        // No item object or id is exposed; rows read the sale's lines directly by position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint({"ViewHolder", "InflateParams"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every position but the last is a doc line at the same index; with four rows, positions 0
        // to 2 are lines and 3 is the loyalty row.
        return position < getCount() - 1 ? generateVenteLine(position, convertView, parent) : generateFidelityLine(position, convertView, parent);
    }

    private View generateFidelityLine(int position, View convertView, ViewGroup parent){
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.p_line_ticket_fidelity, parent, false);
        // The loyalty row uses the same odd-position shading as the line rows, so it continues
        // their alternation.
        if (position % 2 == 1) {
            view.setBackgroundResource(R.color.gris_clair_clair_clair);
        }
        // The points are summed over the whole sale, not taken from a single line.
        float fid = vente.getSumPtsFidelite();
        TextView fidelityTotal = (TextView) view.findViewById(R.id.fidelity);
        fidelityTotal.setText(DisplayUtils.formatFloat(fid) + " Pts");
        return view;
    }

    private View generateVenteLine(int position, View convertView, ViewGroup parent){
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.p_line_ticket_produit, parent, false);

        if (position % 2 == 1) {
            view.setBackgroundResource(R.color.gris_clair_clair_clair);
        }

        // Lines that are not LMBDocLineStandard are rendered as info lines, which get no touch
        // menu.
        LMBDocLine docLine = vente.getDocLines().get(position);
        if (docLine instanceof LMBDocLineStandard)
            return generateVenteArticleLine(view, (LMBDocLineStandard) docLine, position);
        return generateVenteInfoLine(view, (LMBDocLineInfo) docLine);
    }

    private View generateVenteInfoLine(LinearLayout view, LMBDocLineInfo docLineInfo){
        TextView lib = (TextView) view.findViewById(R.id.libelle);
        lib.setText(docLineInfo.getInformation());
        String extraInfo = docLineInfo.getExtraInformation();
        if (StringUtils.isNotBlank(extraInfo)){
            TextView com = (TextView) view.findViewById(R.id.commentaire);
            com.setText(extraInfo);
            com.setVisibility(View.VISIBLE);
        }
        return view;
    }

    private View generateVenteArticleLine(LinearLayout view, LMBDocLineStandard docLineStandard, int position){

        LMArticle article = docLineStandard.getArticle();
        BigDecimal pu = docLineStandard.getPuTtc();
        float qty = docLineStandard.getQuantity();
        // The discount amount is read both without and with quantity: the per-unit amount drives
        // the displayed prices and the total, the quantity-scaled one only the amount label.
        BigDecimal promAmtNoQty = docLineStandard.getRemise().getRemiseAmt(false);
        BigDecimal promAmtWithQty = docLineStandard.getRemise().getRemiseAmt(true);
        BigDecimal promPercent = docLineStandard.getRemise().getRemisePercent();
        String comment = docLineStandard.getComment();

        TextView lib = (TextView) view.findViewById(R.id.libelle);
        lib.setText(docLineStandard.getLibelle());

        TextView amt = (TextView) view.findViewById(R.id.qte);
        // The quantity cell takes one of three forms. With no discount and a line price equal to
        // the article's pu_ttc, it reads quantity times price. With no discount but a changed
        // price, the catalogue price is struck and the line price follows. With a discount, the
        // line price is struck and the price after discount follows. For quantity 2, line price 10
        // and catalogue price 12, the second form shows "2 x ", a struck 12.00 and 10.00.
        if (promAmtNoQty.compareTo(BigDecimal.ZERO) == 0) {
            if (article.getDataAsBigDecimal("pu_ttc").compareTo(pu) != 0){
                TextView amtBarre = (TextView) view.findViewById(R.id.ttc_barre);
                TextView amtProm = (TextView) view.findViewById(R.id.ttc_promed);

                amt.setText(DisplayUtils.formatFloat(qty) + " x ");
                // Both an HTML strike tag and the strike-through paint flag are applied to the
                // crossed-out price.
                amtBarre.setText(Html.fromHtml("<strike>" + article.getDataAsBigDecimal("pu_ttc").setScale(2, RoundingMode.HALF_UP).toPlainString() + "</strike>"));
                amtBarre.setPaintFlags(amtBarre.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
                amtProm.setText(pu.setScale(2, RoundingMode.HALF_UP).toPlainString());
            }else{
                amt.setText(DisplayUtils.formatFloat(qty) + " x " + pu.setScale(2, RoundingMode.HALF_UP).toPlainString());
            }
        } else {
            TextView amtBarre = (TextView) view.findViewById(R.id.ttc_barre);
            TextView amtProm = (TextView) view.findViewById(R.id.ttc_promed);

            amt.setText(DisplayUtils.formatFloat(qty) + " x ");
            amtBarre.setText(Html.fromHtml("<strike>" + pu.setScale(2, RoundingMode.HALF_UP).toPlainString() + "</strike>"));
            amtBarre.setPaintFlags(amtBarre.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
            amtProm.setText(Maths.getPuAfterPromOf(pu, promAmtNoQty).toPlainString());
        }

        if (StringUtils.isNotBlank(comment)){
            TextView com = (TextView) view.findViewById(R.id.commentaire);
            com.setText(comment);
            com.setVisibility(View.VISIBLE);
        }

        TextView promT = (TextView) view.findViewById(R.id.promPercent);
        // The discount label is hidden without a discount. Otherwise it shows the quantity-scaled
        // amount with the currency when the discount is set to display as an amount, or the
        // percentage if not.
        if (promAmtNoQty.compareTo(BigDecimal.ZERO) == 0){
            promT.setVisibility(View.GONE);
        } else {
            promT.setVisibility(View.VISIBLE);
            if(docLineStandard.getRemise().displayAsAmount()) {
                promT.setText(Html.fromHtml("(-" + promAmtWithQty.setScale(2, RoundingMode.HALF_UP).toPlainString() + CommonsCore.getResourceString(R.string.devise) + ")"));
            }else{
                promT.setText("(-" + promPercent.setScale(2, RoundingMode.HALF_UP).toPlainString() + "%)");
            }
        }

        TextView totT = (TextView) view.findViewById(R.id.tot);
        // The total comes from Maths.getSumOf with unit price, quantity and per-unit discount,
        // then is rounded to two decimals half up, so 10.005 is shown as 10.01.
        BigDecimal tot = Maths.getSumOf(pu, qty, promAmtNoQty);
        totT.setText(tot.setScale(2, RoundingMode.HALF_UP).toPlainString());

        // The listener keeps this line's position and object for the popup actions.
        view.findViewById(R.id.ticket_line_menu).setOnTouchListener(new OnProductToModify(position, docLineStandard));

        return view;
    }

    /**
     * Handles touches on a line's menu view; the popup is built only on ACTION_UP, and every event
     * is consumed so nothing else reacts to touches on that view.
     */
    private class OnProductToModify implements View.OnTouchListener {
        private int position;
        private LMBDocLineStandard docLineStandard;

        public OnProductToModify(int position, LMBDocLineStandard docLineStandard) {
            this.position = position;
            this.docLineStandard = docLineStandard;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (MotionEvent.ACTION_UP == event.getAction()) {
                TrackingPopupLine updateLine = new TrackingPopupLine(CommonsCore.getResourceString(R.string.ticket_line_update), activity.getResources().getDrawable(R.drawable.pen), new TrackingPopupLink() {
                    @Override
                    public void onClick() {
                        // ModifLine receives the line's index in the sale under "index".
                        Intent intent = new Intent(activity, ModifLine.class);
                        Bundle extras = new Bundle();
                        extras.putInt("index", position);
                        intent.putExtras(extras);
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
                    }
                });

                TrackingPopupLine removeLine = new TrackingPopupLine(CommonsCore.getResourceString(R.string.ticket_line_remove), activity.getResources().getDrawable(R.drawable.cross), new TrackingPopupLink() {
                    @Override
                    public void onClick() {
                        // The line is removed by the position captured when the row was bound;
                        // notifyDataSetChanged then rebuilds every row with fresh positions and
                        // listeners.
                        vente.getDocLines().remove(position);
                        notifyDataSetChanged();
                        if (activity instanceof LMBPhoneActivity) {
                            LMBPhoneActivity phoneActivity = (LMBPhoneActivity) activity;
                            phoneActivity.requestMenuUpdate();
                            phoneActivity.requestFooterUpdate();
                        }
                    }
                });

                TrackingPopupLine retourProduit = new TrackingPopupLine(CommonsCore.getResourceString(R.string.ticket_line_return), activity.getResources().getDrawable(R.drawable.back_arrow), new TrackingPopupLink() {
                    @Override
                    public void onClick() {
                        // A return negates a positive quantity through the sale, so 2 becomes -2;
                        // a quantity of 0 is left unchanged even though the option is offered for
                        // it.
                        float qty = docLineStandard.getQuantity();
                        if (qty > 0) {
                            vente.updateQtyOf(position, qty * -1);
                            notifyDataSetChanged();
                            if (activity instanceof LMBPhoneActivity) {
                                LMBPhoneActivity phoneActivity = (LMBPhoneActivity) activity;
                                phoneActivity.requestMenuUpdate();
                                phoneActivity.requestFooterUpdate();
                            }
                        }
                    }
                });

                TrackingPopupLine annulRetour = new TrackingPopupLine(CommonsCore.getResourceString(R.string.ticket_line_cancel_return), activity.getResources().getDrawable(R.drawable.back_arrow), new TrackingPopupLink() {
                    @Override
                    public void onClick() {
                        // Cancelling a return flips a negative quantity back, so -2 becomes 2.
                        float qty = docLineStandard.getQuantity();
                        if (qty < 0) {
                            vente.updateQtyOf(position, qty * -1);
                            notifyDataSetChanged();
                            if (activity instanceof LMBPhoneActivity) {
                                LMBPhoneActivity phoneActivity = (LMBPhoneActivity) activity;
                                phoneActivity.requestMenuUpdate();
                                phoneActivity.requestFooterUpdate();
                            }
                        }
                    }
                });

                // Edit and remove are always offered, in that order.
                List<TrackingPopupLine> popupLines = new ArrayList<>();
                popupLines.add(updateLine);
                popupLines.add(removeLine);

                LMVendeur vendeur = ListVendeursHolder.getInstance().getCurrent();
                float qty = docLineStandard.getQuantity();

                // Return options need a current seller allowed to record returns; a line with
                // quantity zero or more gets the return entry, a negative one the cancel entry,
                // never both.
                if (vendeur != null && vendeur.canAdminEnregistrerRetour()) {
                    if (qty >= 0)
                        popupLines.add(retourProduit);
                    else
                        popupLines.add(annulRetour);
                }

                TrackingPopup popup = new TrackingPopup(popupLines);
                int x = (int) (event.getRawX() * 0.8f);//80% de la position X du toucher
                int y = (int) event.getRawY();
                popup.alertDialogAt(activity, x, y);
            }
            return true;
        }
    }
}
