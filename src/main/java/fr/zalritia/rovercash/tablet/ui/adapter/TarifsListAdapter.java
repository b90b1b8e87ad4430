/*
 * Lists the price tiers of one article for PopUpDisplayTarifs, with one row per LMTarifs showing
 * its label and the article's price for that tier. The article holds prices and tier ids as two
 * comma-separated strings read in parallel, so the price at index i in pu_ttcs belongs to the tier
 * at index i in id_tarifs.
 */
package fr.zalritia.rovercash.tablet.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.datas.model.LMTarifs;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.popup.PopUpDisplayTarifs;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;

public class TarifsListAdapter extends BaseAdapter {

    private List<LMTarifs> tarifs;
    private LMBArticle article;
    private PopUpDisplayTarifs popupDisplayTarifs;
    private LayoutInflater inflater;

    public TarifsListAdapter(PopUpDisplayTarifs popupTarifs, List<LMTarifs> tarifsList, LMBArticle article){
        this.tarifs=tarifsList;
        this.article=article;
        this.popupDisplayTarifs=popupTarifs;
        this.inflater =(LayoutInflater) popupDisplayTarifs.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public int getCount() {
        return this.tarifs.size();
    }

    @Override
    public Object getItem(int i) {
        return this.tarifs.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The tier's own key serves as the row id.
        return this.tarifs.get(i).getKeyValue();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LinearLayout view = (LinearLayout) this.inflater.inflate(R.layout.object_tarifs_line, parent, false);
        LMTarifs tarif = this.tarifs.get(position);

        TextView libelle = (TextView) view.findViewById(R.id.libelle_tarif);
        libelle.setText(tarif.getDataAsString("lib_tarif"));

        TextView montant = (TextView) view.findViewById(R.id.montant_tarif);

        // Both strings are split again for every row. For example, pu_ttcs 12.345,8 with id_tarifs
        // 1,2 gives tier 2 the price 8, shown as 8.00, and tier 1 the price 12.35 after HALF_UP
        // rounding to two places.
        List<String> listePU = Arrays.asList(this.article.getDataAsString("pu_ttcs").split(","));
        List<String> listeTarifs = Arrays.asList(this.article.getDataAsString("id_tarifs").split(","));

        for(int i = 0; i<listePU.size(); i++) {
            // The loop stops at the first matching id; if no id matches, the price text is not set
            // here.
            if (tarif.getData("id_tarif").equals(listeTarifs.get(i))) {
                montant.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(new BigDecimal(listePU.get(i)).setScale(2, RoundingMode.HALF_UP)));
                break;
            }
        }

        return view;
    }
}
