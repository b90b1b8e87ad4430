/*
 * Shows cash-register history between two chosen days: controls and movements are fetched
 * separately and merged into one list, newest first. Both date fields start on today's date in
 * dd-MM-yyyy form. Picking a day in either dialog rewrites that field and reruns the load. Each
 * load resets a counter to two and issues both queries; each callback stores its result list and
 * decrements the counter, and the callback that brings it to zero builds the merged list. Sorting
 * reads the date column of a control and the date_move column of a movement.
 */
package fr.zalritia.rovercash.phone.ui.activity.fragment;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestListCallback;
import fr.zalritia.core.model.LMBCaisseControle;
import fr.zalritia.core.model.LMBCaisseMouvement;
import fr.zalritia.datas.model.LMBMetaModel;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.phone.ui.adapter.HistoListAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FragmentHistoCaisse extends Fragment {

    /**
     * Turns a Date into the yyyyMMdd text that the where clauses compare against; only the day
     * part is kept, so each bound covers a whole day.
     */
    private static final SimpleDateFormat formatter_yyyyMMdd = new SimpleDateFormat("yyyyMMdd", Locale.FRANCE);

    private ListView histoList;

    private EditText dateFrom;
    private View datePickerFrom;

    private EditText dateTo;
    private View datePickerTo;

    /**
     * Hold the latest query results, and both must be non-null before the merged list is built; a
     * query that finds nothing stores an empty list rather than null.
     */
    private List<LMBCaisseControle> histoControles;
    private List<LMBCaisseMouvement> histoMouvs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.p_lmb_fragment_histo_caisse, container, false);

        histoList = (ListView) layout.findViewById(R.id.histo_list);

        datePickerFrom = layout.findViewById(R.id.datePickerFrom);
        dateFrom = (EditText) datePickerFrom.findViewById(R.id.date_picker_text);
        datePickerFrom.setOnClickListener(datePickerOnClick);

        datePickerTo = layout.findViewById(R.id.datePickerTo);
        dateTo = (EditText) datePickerTo.findViewById(R.id.date_picker_text);
        datePickerTo.setOnClickListener(datePickerOnClick);

        // Both fields start at today in dd-MM-yyyy, the same pattern refreshTabContentHistoList
        // parses, so the first load covers today only.
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy", Locale.FRANCE);
        java.util.Date date = Calendar.getInstance().getTime();
        String today = formatter.format(date);
        dateFrom.setText(today);
        dateTo.setText(today);

        refreshTabContentHistoList();
        return layout;
    }

    /**
     * One listener serves both pickers; the clicked view's id decides which field receives the
     * chosen day.
     */
    private final View.OnClickListener datePickerOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.datePickerFrom){
                createDatePickerDialog(true);
            }else if(v.getId() == R.id.datePickerTo){
                createDatePickerDialog(false);
            }
        }
    };

    /**
     * The dialog always opens on today's date, not on the day already shown in the field; from
     * selects which listener receives the choice.
     */
    private void createDatePickerDialog(boolean from) {
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        if(from) {
            new DatePickerDialog(getActivity(), datePickerFromListener, year, month, day).show();
        }else{
            new DatePickerDialog(getActivity(), datePickerToListener, year, month, day).show();
        }
    }

    /**
     * Zero-pads day and month so the text matches dd-MM-yyyy. For example, selectedDay 5 and
     * selectedMonth 2 give "05-03-" followed by the year, and the list is then reloaded.
     */
    private final DatePickerDialog.OnDateSetListener datePickerFromListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
            String day = "";
            if(selectedDay < 10){
                day += "0";
            }
            day+=selectedDay;

            // DatePicker months are zero-based
            String month = "";
            if(selectedMonth+1 < 10){
                month += "0";
            }
            month+=(selectedMonth+1);

            dateFrom.setText(day +"-"+ month + "-" + selectedYear);
            refreshTabContentHistoList();
        }
    };

    /**
     * Same formatting as the start listener, written into the end field before reloading.
     */
    private final DatePickerDialog.OnDateSetListener datePickerToListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
            String day = "";
            if(selectedDay < 10){
                day += "0";
            }
            day+=selectedDay;

            // DatePicker months are zero-based
            String month = "";
            if(selectedMonth+1 < 10){
                month += "0";
            }
            month+=(selectedMonth+1);

            dateTo.setText(day +"-"+ month + "-" + selectedYear);
            refreshTabContentHistoList();
        }
    };

    /**
     * Parses both fields back into dates; if either text does not parse, the exception is
     * swallowed and no query runs, so the list keeps its previous content.
     */
    private void refreshTabContentHistoList(){
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy", Locale.FRANCE);
            java.util.Date from = formatter.parse(dateFrom.getText().toString());
            java.util.Date to = formatter.parse(dateTo.getText().toString());

            initTabContentHistoList(from, to);
        } catch (Exception e) {}
    }

    /**
     * Queries movements for the range; whether rows are found or not, histoMouvs ends up non-null
     * and the pending count drops by one.
     */
    private void initTabContentMouvList(Date from, Date to) {
        // Characters 1-4, 6-7 and 9-10 of a yyyy-MM-dd value drop the dashes, so date_move
        // compares as text with the quoted yyyyMMdd bounds. BETWEEN includes both end days.
        // Movements whose id_doc is -1 or lower are left out.
        String whereClauseMouvs = "substr(date_move,1,4) ||substr(date_move,6,2)||substr(date_move,9,2) " +
                "BETWEEN " +
                "'"+ formatter_yyyyMMdd.format(from) +"' " +
                "AND " +
                "'"+ formatter_yyyyMMdd.format(to) +"' " +
                "AND caisse_mouvements.id_doc>-1";

        MetaFront.getListOf(new LMBRequestListCallback<LMBCaisseMouvement>() {
            @Override
            public void onNothingFound() {
                histoMouvs = new ArrayList<>(0);
                COUNT--;
                if(COUNT==0){
                    initTabContentHistoListiew();
                }
            }

            @Override
            public void callback(List<LMBCaisseMouvement> result) {
                histoMouvs = result;
                COUNT--;
                if(COUNT==0){
                    initTabContentHistoListiew();
                }
            }
        }, LMBCaisseMouvement.class, whereClauseMouvs);
    }

    /**
     * Uses the same day-range text comparison on the control's date column, without the id_doc
     * filter; both result paths set histoControles and drop the pending count.
     */
    private void initTabContentCtrlHistoList(Date from, Date to) {
        String whereClauseCtrls = "substr(date,1,4) ||substr(date,6,2)||substr(date,9,2) " +
                "BETWEEN " +
                "'"+ formatter_yyyyMMdd.format(from) +"' " +
                "AND " +
                "'"+ formatter_yyyyMMdd.format(to) +"'";
        MetaFront.getListOf(new LMBRequestListCallback<LMBCaisseControle>() {
            @Override
            public void onNothingFound() {
                histoControles = new ArrayList<>(0);
                COUNT--;
                if(COUNT==0){
                    initTabContentHistoListiew();
                }
            }

            @Override
            public void callback(List<LMBCaisseControle> result) {
                histoControles = result;
                COUNT--;
                if(COUNT==0){
                    initTabContentHistoListiew();
                }
            }
        }, LMBCaisseControle.class, whereClauseCtrls);
    }

    // Number of pending queries before the list can be built
    private static int COUNT = 2;
    /**
     * Resets the pending count before firing both queries, so the merge runs only once both
     * callbacks have returned; every date change starts a new load through here.
     */
    private void initTabContentHistoList(Date from, Date to) {
        COUNT = 2;
        initTabContentMouvList(from, to);
        initTabContentCtrlHistoList(from, to);
    }

    /**
     * Merges controls and movements into one list. The ascending sort by date followed by a
     * reverse puts the newest entry first: for example, entries at 09:00, 14:00 and 11:00 end up
     * as 14:00, 11:00, 09:00.
     */
    private void initTabContentHistoListiew(){
        if(histoControles == null || histoMouvs == null){
            return;
        }

        List<LMBMetaModel> joinedCtrlMouvs = new ArrayList<>(histoControles.size()+histoMouvs.size());
        joinedCtrlMouvs.addAll(histoControles);
        joinedCtrlMouvs.addAll(histoMouvs);

        Collections.sort(joinedCtrlMouvs, comparator);
        Collections.reverse(joinedCtrlMouvs);

        histoList.setAdapter(new HistoListAdapter(getActivity(), joinedCtrlMouvs));
    }

    /**
     * Compares two entries by timestamp, reading date from controls and date_move from movements
     * with the pattern yyyy-MM-dd kk:mm:ss, where kk is the hour from 1 to 24. If either value
     * fails to parse, or an entry is of neither type, comp stays 0 and the pair counts as equal.
     */
    private Comparator<LMBMetaModel> comparator = new Comparator<LMBMetaModel>() {
        @Override
        public int compare(LMBMetaModel lhs, LMBMetaModel rhs) {
            int comp = 0;

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.FRANCE);
            if(lhs instanceof LMBCaisseControle && rhs instanceof LMBCaisseControle){
                LMBCaisseControle ctrl1 = (LMBCaisseControle) lhs;
                LMBCaisseControle crtl2 = (LMBCaisseControle) rhs;
                try {
                    Date ctrl1Date = formatter.parse(ctrl1.getDataAsString("date"));
                    Date crtl2Date = formatter.parse(crtl2.getDataAsString("date"));

                    comp = ctrl1Date.compareTo(crtl2Date);
                } catch (Exception e) {}
            }else if(lhs instanceof LMBCaisseControle && rhs instanceof LMBCaisseMouvement){
                LMBCaisseControle ctrl1 = (LMBCaisseControle) lhs;
                LMBCaisseMouvement mouv2 = (LMBCaisseMouvement) rhs;
                try {
                    Date ctrl1Date = formatter.parse(ctrl1.getDataAsString("date"));
                    Date mouv2Date = formatter.parse(mouv2.getDataAsString("date_move"));

                    comp = ctrl1Date.compareTo(mouv2Date);
                } catch (Exception e) {}
            }else if(lhs instanceof LMBCaisseMouvement && rhs instanceof LMBCaisseControle){
                LMBCaisseMouvement mouv1 = (LMBCaisseMouvement) lhs;
                LMBCaisseControle ctrl2 = (LMBCaisseControle) rhs;
                try {
                    Date mouv1Date = formatter.parse(mouv1.getDataAsString("date_move"));
                    Date ctrl2Date = formatter.parse(ctrl2.getDataAsString("date"));

                    comp = mouv1Date.compareTo(ctrl2Date);
                } catch (Exception e) {}
            }else if(lhs instanceof LMBCaisseMouvement && rhs instanceof LMBCaisseMouvement){
                LMBCaisseMouvement mouv1 = (LMBCaisseMouvement) lhs;
                LMBCaisseMouvement mouv2 = (LMBCaisseMouvement) rhs;
                try {
                    Date mouv1Date = formatter.parse(mouv1.getDataAsString("date_move"));
                    Date mouv2Date = formatter.parse(mouv2.getDataAsString("date_move"));

                    comp = mouv1Date.compareTo(mouv2Date);
                } catch (Exception e) {}
            }

            return comp;
        }
    };
}
