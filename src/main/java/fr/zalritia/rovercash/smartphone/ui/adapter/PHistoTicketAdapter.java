/*
 * Lists a register history in one flat list that mixes date headers (String), register movements
 * (LMBCaisseMouvement) and sales (LMBVente). getView inflates or reuses one p_histo_line layout
 * and dispatches on the item's runtime type. A date string shows only the date section, while the
 * other two hide it and fill the detail section. Seller and client names are written from
 * MetaFront.getById callbacks into the holder captured for that row.
 */
package fr.zalritia.rovercash.smartphone.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestOneCallback;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.model.LMBCaisseMouvement;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.utils.DocumentUtils;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.datas.model.payment.LMBPayMethAbs;
import fr.zalritia.rovercash.R;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PHistoTicketAdapter extends BaseAdapter {

    /**
     * Items in display order, kept by reference to the caller's list. The list's size and contents
     * drive getCount and getView directly.
     */
    private List<Object> fullList;
    private LayoutInflater inflater;

    /**
     * The date formatter is used for header rows and the time formatter for movement and sale
     * times.
     */
    private SimpleDateFormat dateFormatter;
    private SimpleDateFormat timeFormatter;
    private Activity activity;

    public PHistoTicketAdapter(List<Object> fullList, Activity activity, LayoutInflater inflater) {
        this.dateFormatter = LMBDateFormatters.getDateFormatter();
        this.timeFormatter = LMBDateFormatters.getTimeFormatter();

        this.fullList = fullList;
        this.inflater = inflater;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return fullList.size();
    }

    @Override
    public Object getItem(int i) {
        return fullList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every item reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final PHistoLineHolder holder;
        View viewToReturn;
        // All three item kinds share this one layout, switching between them by visibility.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.p_histo_line, parent, false);
            holder = new PHistoLineHolder();
            holder.dateSection = convertView.findViewById(R.id.p_date_section);
            holder.histoSection = convertView.findViewById(R.id.p_histo_section);
            holder.heure = convertView.findViewById(R.id.p_histo_heure);
            holder.vendeur = convertView.findViewById(R.id.p_histo_vendeur);
            holder.ticket = convertView.findViewById(R.id.p_histo_ticket);
            holder.client = convertView.findViewById(R.id.p_histo_client);
            holder.amt = convertView.findViewById(R.id.p_histo_amt);
            convertView.setTag(holder);
        } else {
            holder = (PHistoLineHolder) convertView.getTag();
        }

        // Items of any other type produce a null view.
        if (fullList.get(position) instanceof LMBCaisseMouvement) {
            viewToReturn = generateMouvLine((LMBCaisseMouvement) fullList.get(position), convertView, holder);
        } else if (fullList.get(position) instanceof LMBVente) {
            viewToReturn = generateVenteLine((LMBVente) fullList.get(position), convertView, holder);
        } else if (fullList.get(position) instanceof String) {
            viewToReturn = generateDateLine((String) fullList.get(position), convertView, holder);
        } else {
            viewToReturn = null;
        }
        return viewToReturn;
    }

    private View generateMouvLine(final LMBCaisseMouvement mouv, View convertView, final PHistoLineHolder holder) {
        holder.dateSection.setVisibility(View.GONE);
        holder.histoSection.setVisibility(View.VISIBLE);

        // A blank document of the movement's type_doc exists only so that generateNiceId can
        // format the ticket number for that document type.
        LMDocument document = DocumentUtils.docTypeToBlankDocument(mouv.getDataAsString("type_doc"));
        holder.heure.setText(LMBDateDisplay.getDisplayableDate(timeFormatter, mouv.getDataAsString("date_move")));

        long id_vendeur = mouv.getDataAsLong("id_vendeur");
        // The callback fills the seller's pseudo. Prefixing "" turns the value into text even when
        // getDataAsString returns null.
        MetaFront.getById(new LMBRequestOneCallback<LMBVendeur>() {
            @Override
            public void callback(LMBVendeur result) {
                holder.vendeur.setText("" + result.getDataAsString("pseudo"));
            }
        }, LMBVendeur.class, id_vendeur);

        long id_doc = mouv.getDataAsLong("id_doc");
        // Movements with id_doc -1 or lower skip the ticket and client fields.
        if (id_doc > -1) {
            String docId = LMDocument.generateNiceId(document, id_doc);
            holder.ticket.setText(docId);
            long id_client = mouv.getDataAsLong("id_client");
            if (id_client == -1) {
                // Client id -1 is shown as the counter-client label. The leading space here and in
                // the callback separates the name from the ticket number.
                holder.client.setText(" " + CommonsCore.getResourceString(R.string.client_comptoir));
            } else {
                MetaFront.getById(new LMBRequestOneCallback<LMBClient>() {
                    @Override
                    public void callback(LMBClient result) {
                        holder.client.setText(" " + result.getDataAsString("nom_complet"));
                    }
                }, LMBClient.class, id_client);
            }
        }

        // A blank payment-mode name becomes an empty suffix. Otherwise it is wrapped in
        // parentheses after the amount, e.g. the formatted amount followed by " (name)".
        String mode = LMBPayMethAbs.idModeToPayMethName(activity, mouv.getDataAsInt("id_reglement_mode"));
        if (StringUtils.isNotBlank(mode)) {
            mode = "(" + mode + ")";
        } else {
            mode = "";
        }

        BigDecimal value = mouv.getDataAsBigDecimal("montant");
        holder.amt.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(value) + " " + mode);
        // BigDecimal.compareTo returns -1 only for values below zero, so -5.00 is drawn red while
        // 0 and positive amounts are drawn black.
        if (value.compareTo(new BigDecimal(0)) == -1) {
            holder.amt.setTextColor(activity.getResources().getColor(R.color.red));
        } else {
            holder.amt.setTextColor(activity.getResources().getColor(R.color.noir));
        }

        return convertView;
    }

    private View generateVenteLine(final LMBVente vente, View convertView, final PHistoLineHolder holder) {
        holder.dateSection.setVisibility(View.GONE);
        holder.histoSection.setVisibility(View.VISIBLE);

        // Sales use date_validation for the time and their own key value as the ticket number.
        holder.heure.setText(LMBDateDisplay.getDisplayableDate(timeFormatter, vente.getDataAsString("date_validation")));
        holder.ticket.setText(LMDocument.generateNiceId(vente, vente.getKeyValue()));
        long id_client = vente.getDataAsLong("id_client");
        if (id_client == -1) {
            holder.client.setText(" " + CommonsCore.getResourceString(R.string.client_comptoir));
        } else {
            // Non-counter clients are fetched asynchronously by id_client, and the callback writes
            // nom_complet into this row's holder.
            MetaFront.getById(new LMBRequestOneCallback<LMBClient>() {
                @Override
                public void callback(LMBClient result) {
                    holder.client.setText(" " + result.getDataAsString("nom_complet"));
                }
            }, LMBClient.class, id_client);
        }
        long id_vendeur = vente.getDataAsLong("id_vendeur");
        MetaFront.getById(new LMBRequestOneCallback<LMBVendeur>() {
            @Override
            public void callback(LMBVendeur result) {
                holder.vendeur.setText("" + result.getDataAsString("pseudo"));
            }
        }, LMBVendeur.class, id_vendeur);
        // The displayed amount is the sale's tax-inclusive total, montant_ttc.
        holder.amt.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(vente.getDataAsBigDecimal("montant_ttc")));
        return convertView;
    }

    private View generateDateLine(String dateAsString, View convertView, PHistoLineHolder holder) {
        // The header text comes from the String item itself, formatted with the date formatter.
        holder.dateSection.setText(LMBDateDisplay.getDisplayableDate(dateFormatter, dateAsString));
        holder.dateSection.setVisibility(View.VISIBLE);
        holder.histoSection.setVisibility(View.GONE);
        return convertView;
    }

    /**
     * Caches the shared layout's views: the date header plus the detail section and its fields.
     */
    private class PHistoLineHolder {
        TextView dateSection;
        View histoSection;
        TextView heure;
        TextView vendeur;
        TextView ticket;
        TextView client;
        TextView amt;
    }
}
