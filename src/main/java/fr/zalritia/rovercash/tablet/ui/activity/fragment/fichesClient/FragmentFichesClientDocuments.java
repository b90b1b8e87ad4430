/*
 * Lists one client's documents of the type named by the "document" class argument (LMBDevis,
 * LMBCommande or LMBBlc) within a date range that starts as the last three months. onCreateView
 * reads the client and class, makes an instance only to test its type, and wires two date fields
 * to picker dialogs. refreshDateSetted parses both fields, builds a where clause from a date
 * filter plus a client filter, and sends it to the init method for the type. Each init method
 * fills the list or shows a type-specific no-result text, then sets the header. The text fields
 * are the source of the range: pickers write into them and refresh.
 */
package fr.zalritia.rovercash.tablet.ui.activity.fragment.fichesClient;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestListCallback;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.core.model.document.LMBBlc;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMBDevis;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.datas.query.ColumnFilter;
import fr.zalritia.datas.query.SearchEngine;
import fr.zalritia.datas.query.UniqueValuable;
import fr.zalritia.datas.query.document.DocumentDateFilter;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.adapter.fichesclient.FichesClientDocumentAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FragmentFichesClientDocuments extends Fragment {

    private LayoutInflater inflater;

    /**
     * A static date-only formatter that both writes and parses the two fields, so both directions
     * must use the same pattern.
     */
    private static SimpleDateFormat formatter = LMBDateFormatters.getDateFormatter();

    private Activity activity;
    public Context context;

    private LMBClient client;

    private Class<? extends LMDocument> docClass;
    /**
     * Used only in instanceof checks that pick the query, the header text and the extra BLC views.
     */
    private LMDocument doc;

    private ListView docList;

    private TextView noResult, headerDocumentView;

    private EditText dateFrom, dateTo;

    private Date from, to;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        client = bundle.getParcelable("selected_client");

        this.inflater = inflater;

        // The "document" argument must be a serialized Class of an LMDocument subtype; the cast is
        // unchecked.
        docClass = (Class<? extends LMDocument>) bundle.getSerializable("document");

        activity = getActivity();

        View docView = inflater.inflate(R.layout.fragment_fiches_client_document, null);

        headerDocumentView = (TextView) docView.findViewById(R.id.header_document_view);
        noResult = (TextView) docView.findViewById(R.id.no_result);
        docList = (ListView) docView.findViewById(R.id.doc_list);

        View datePickerFrom = docView.findViewById(R.id.datePickerFrom);
        dateFrom = (EditText) datePickerFrom.findViewById(R.id.date_picker_text);
        datePickerFrom.setOnClickListener(datePickerOnClick);
        View datePickerTo = docView.findViewById(R.id.datePickerTo);
        dateTo = (EditText) datePickerTo.findViewById(R.id.date_picker_text);
        datePickerTo.setOnClickListener(datePickerOnClick);

        Date date = Calendar.getInstance().getTime();
        Calendar cal = Calendar.getInstance();
        // Calendar.add moves the year back when needed, so opening in an early month starts the
        // range in the previous year.
        cal.add(Calendar.MONTH, - 3);

        to = date;
        from = cal.getTime();

        // refreshDateSetted reads these texts rather than from and to, so the range shown is the
        // range queried.
        dateFrom.setText(formatter.format(from));
        dateTo.setText(formatter.format(to));

        try {
            // If instantiation fails, doc stays null, no instanceof branch matches, and neither a
            // query nor a header is set.
            doc = docClass.newInstance();
        } catch (Fragment.InstantiationException | IllegalAccessException | java.lang.InstantiationException e) {
            e.printStackTrace();
        }

        if(doc instanceof LMBBlc){
            docView.findViewById(R.id.blc_cdc_associated).setVisibility(View.VISIBLE);
            docView.findViewById(R.id.cdc_separator).setVisibility(View.VISIBLE);
        }

        refreshDateSetted();

        return docView;
    }

    private void refreshDateSetted(){
        try {
            // A text that does not parse throws ParseException, which is logged and stops the
            // refresh before any query.
            from = formatter.parse(dateFrom.getText().toString());
            to = formatter.parse(dateTo.getText().toString());

            SearchEngine searchEngine = new SearchEngine();

            searchEngine.addFilter(new DocumentDateFilter(docClass, from, to));
            searchEngine.addFilter(	new ColumnFilter("id_client",
                    new UniqueValuable(client.getKeyValue())));

            // Types other than the three handled here produce no query.
            if(doc instanceof LMBDevis){
                initDevis(searchEngine.generateWhereClause());
            } else if(doc instanceof  LMBCommande){
                initCommande(searchEngine.generateWhereClause());
            } else if(doc instanceof LMBBlc){
                initBlc(searchEngine.generateWhereClause());
            }
        } catch (ParseException e) {
            LMBLog.exception("Exception", e.getMessage(), e);
        }
    }

    /**
     * initCommande and initBlc follow the same pattern with their own class and no-result string.
     * Rows are shown in the reverse of MetaFront's order, and the header is set in both outcomes.
     */
    private void initDevis(String whereClause){
        MetaFront.getListOf(new LMBRequestListCallback<LMBDevis>() {
            @Override
            public void callback(List<LMBDevis> result) {
                // The result list is reversed in place before it is handed to the adapter.
                Collections.reverse(result);

                noResult.setVisibility(View.GONE);

                docList.setAdapter(new FichesClientDocumentAdapter(inflater, result, activity));
                docList.setVisibility(View.VISIBLE);
                setDocumentHeader();
            }

            @Override
            public void onNothingFound() {
                // The no-result text depends on the document type.
                noResult.setText(CommonsCore.getResourceString(R.string.fiche_client_devis_no_result));
                noResult.setVisibility(View.VISIBLE);
                docList.setVisibility(View.GONE);
                setDocumentHeader();
            }
        }, LMBDevis.class, whereClause);
    }

    private void initCommande(String whereClause){
        MetaFront.getListOf(new LMBRequestListCallback<LMBCommande>() {
            @Override
            public void callback(List<LMBCommande> result) {
                Collections.reverse(result);

                noResult.setVisibility(View.GONE);

                docList.setAdapter(new FichesClientDocumentAdapter(inflater, result, activity));
                docList.setVisibility(View.VISIBLE);
                setDocumentHeader();
            }

            @Override
            public void onNothingFound() {
                // Order-specific no-result text.
                noResult.setText(CommonsCore.getResourceString(R.string.fiche_client_cmd_no_result));
                noResult.setVisibility(View.VISIBLE);
                docList.setVisibility(View.GONE);
                setDocumentHeader();
            }
        }, LMBCommande.class, whereClause);
    }

    private void initBlc(String whereClause){
        MetaFront.getListOf(new LMBRequestListCallback<LMBBlc>() {
            @Override
            public void callback(List<LMBBlc> result) {
                Collections.reverse(result);

                noResult.setVisibility(View.GONE);

                docList.setAdapter(new FichesClientDocumentAdapter(inflater, result, activity));
                docList.setVisibility(View.VISIBLE);
                setDocumentHeader();
            }

            @Override
            public void onNothingFound() {
                // BLC-specific no-result text.
                noResult.setText(CommonsCore.getResourceString(R.string.fiche_client_blc_no_result));
                noResult.setVisibility(View.VISIBLE);
                docList.setVisibility(View.GONE);
                setDocumentHeader();
            }
        }, LMBBlc.class, whereClause);
    }

    /**
     * Header text follows the document type; the LMBBlc case reuses the menu_bp string. With no
     * match it stays empty, and capitalize upper-cases only the first character.
     */
    private void setDocumentHeader(){
        String docName = "";
        if(doc instanceof LMBDevis){
            docName = CommonsCore.getResourceString(R.string.name_devis);
        } else if (doc instanceof LMBCommande) {
            docName = CommonsCore.getResourceString(R.string.name_commande);
        } else if (doc instanceof LMBBlc) {
            docName =  CommonsCore.getResourceString(R.string.menu_bp);
        }

        headerDocumentView.setText(StringUtils.capitalize(docName));
    }

    private final View.OnClickListener datePickerOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Calendar calendar = Calendar.getInstance();
            // The dialog opens on today's date, not on the date currently in the field.
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int month = calendar.get(Calendar.MONTH);
            int year = calendar.get(Calendar.YEAR);

            // One listener serves both picker views; the view id chooses which OnDateSetListener
            // receives the chosen date.
            if(v.getId() == R.id.datePickerFrom){
                new DatePickerDialog(activity, datePickerFromListener, year, month, day).show();
            } else if (v.getId() == R.id.datePickerTo) {
                new DatePickerDialog(activity, datePickerToListener, year, month, day).show();
            }

            // This runs as soon as show() returns, with the fields unchanged; the chosen date
            // triggers another refresh from the date listener.
            refreshDateSetted();
        }
    };

    private final DatePickerDialog.OnDateSetListener datePickerFromListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            String day, m, y;
            // Zero-pads to two digits, so a dayOfMonth of 7 becomes "07".
            if(dayOfMonth < 10){
                day = "0"+dayOfMonth;
            } else {
                day = ""+dayOfMonth;
            }

            // The DatePicker month is 0-based, so month 0 becomes "01" and month 11 becomes "12".
            if(month+1 < 10){
                m = "0"+String.valueOf(month+1);
            } else {
                m = ""+String.valueOf(month+1);
            }

            y = ""+year;

            // Built with the shared formatter so that refreshDateSetted can parse the text back.
            String date = LMBDateDisplay.toDisplayableDateString(day, m, y, formatter);

            // Writes the start of the range, then queries again with it.
            dateFrom.setText(date);
            refreshDateSetted();
        }
    };

    /**
     * Same formatting as datePickerFromListener, but it writes the end of the range into dateTo.
     */
    private final DatePickerDialog.OnDateSetListener datePickerToListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            String day, m, y;
            if(dayOfMonth < 10){
                day = "0"+dayOfMonth;
            } else {
                day = ""+dayOfMonth;
            }

            if(month+1 < 10){
                m = "0"+String.valueOf(month+1);
            } else {
                m = ""+String.valueOf(month+1);
            }

            y = ""+year;

            String date = LMBDateDisplay.toDisplayableDateString(day, m, y, formatter);

            dateTo.setText(date);
            // The new end date takes effect through the re-parse in refreshDateSetted.
            refreshDateSetted();
        }
    };

}
