/*
 * Shows a bar chart of one sales statistic over four nested windows ending today: the current day
 * and the last 7, 31 and 377 days. getContentView builds a spinner and the chart, and each spinner
 * choice runs one chart method. Each chart method starts a new background thread, queries the
 * local sales tables through LMBQueryExecutor.rawSelect, turns the results into four floats and
 * hands them to setChartParam. setChartParam posts the chart rebuild to the main thread. The chart
 * field, the static date formatter and the date-string fields written by initDate are shared
 * between the UI thread and these worker threads.
 */
package fr.zalritia.rovercash.phone.ui.activity;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.utils.LargeValueFormatter;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.ui.LMBSpinnerAdapterNicer;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.phone.ui.action.UserAction;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Activity body plugged into LMBPhoneActivity: supplies its content view, a back action in the
 * header and no footer actions.
 */
public class Statistiques extends LMBPhoneActivity {


    /**
     * Assigned in getContentView before the selection listener is attached. Read by the listener's
     * default branch and by the runnable that setChartParam posts to the main thread.
     */
    private BarChart chart;

    /**
     * Produces fixed-width yyyyMMdd digit strings. Comparing such strings as text orders them the
     * same way as the dates they encode, which is what the SQL BETWEEN filters rely on. One
     * instance is shared by every worker thread.
     */
    private static final SimpleDateFormat formatter_yyyyMMdd = new SimpleDateFormat("yyyyMMdd", Locale.FRANCE);
    /**
     * These four bounds are written by initDate on a worker thread and read right after by the
     * same thread's queries. chartPanier and chartMarges use locals of the same names instead.
     */
    private String today;
    private String oneWeekAgo;
    private String oneMonthAgo;
    private String oneYearAgo;

    /**
     * Resource strings resolved when the activity object is built. They become the spinner
     * entries, so their order in spinnerVal lines up with the positions handled in the selection
     * switch.
     */
    private Object caht = CommonsCore.getResourceString(R.string.stat_caht);
    private Object cattc = CommonsCore.getResourceString(R.string.stat_cattc);
    private Object nbtickets = CommonsCore.getResourceString(R.string.stat_nbticket);
    private Object panier = CommonsCore.getResourceString(R.string.stat_panier);
    private Object marges = CommonsCore.getResourceString(R.string.stat_marges);

    /**
     * Prepended to every x-axis label in setChartParam to pad the label text.
     */
    private static String BLANK_TAB = "                     ";

    /**
     * Inflates the statistics layout, fills the parameter spinner and attaches the listener that
     * redraws the chart. The chart field must be set before setSelection fires the listener.
     */
    @Override
    public ViewGroup getContentView(LayoutInflater inflater, ViewGroup parent) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.p_lmb_activity_statistique, parent, false);
        Spinner param = (Spinner) layout.findViewById(R.id.param);

        Object[] spinnerVal;
        // Lite licenses get four entries without the margin statistic. Other licenses also get
        // marges as the fifth entry.
        if(RoverCashLicense.getCurrentLicense().isRoverCashLite()){
            spinnerVal = new Object[]{caht, cattc, nbtickets, panier};
        }
        else{
           spinnerVal = new Object[]{caht, cattc, nbtickets, panier, marges};
        }
        LMBSpinnerAdapterNicer adapter = new LMBSpinnerAdapterNicer("Paramètres", spinnerVal);
        param.setAdapter(adapter);

        chart = (BarChart) layout.findViewById(R.id.graph);

        param.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Positions 1 to 5 map to the CAHT, CATTC, ticket count, basket average and margin
                // charts. Each call returns at once because the work runs on its own thread.
                switch (position) {
                    case 1 :
                        chartCAHT();
                        break;
                    case 2:
                        chartCATTC();
                        break;
                    case 3:
                        chartNbTickets();
                        break;
                    case 4:
                        chartPanier();
                        break;
                    case 5:
                        chartMarges();
                        break;
                    default:
                        // Any other position, including 0, hides the chart instead of drawing one.
                        chart.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {


            }
        });
        // Selecting position 2 from code lets the listener fire, so the screen opens on the CATTC
        // chart without any user action.
        param.setSelection(2);

        return layout;
    }


    /**
     * Header action with a back-arrow image and the back label. Tapping it calls onBackPressed on
     * this activity; text and image are both set to the small size.
     */
    @Override
    protected UserAction getHeaderUserAction() {
        return new UserAction(R.drawable.back_arrow, CommonsCore.getResourceString(R.string.back), new UserAction.OnUserActionClickListener() {
            @Override
            public void onUserActionClick(UserAction userAction, Context context, ViewGroup userActionLayout) {
                Statistiques.this.onBackPressed();
            }

        }).setTextSize(UserAction.TEXTSIZE.SMALL).setImageSize(UserAction.IMAGESIZE.SMALL);
    }

    /**
     * No footer actions: the result is null, not an empty list.
     */
    @Override
    protected List<UserAction> getFooterUserActions() {
        return null;
    }


    /**
     * Steps one Calendar backwards and formats each stop, so the offsets add up: -7 gives one
     * week, -7-24 gives 31 days, and -7-24-346 gives 377 days before today. DAY_OF_YEAR arithmetic
     * rolls over month and year boundaries. Each call recomputes all four fields from the current
     * clock.
     */
    private void initDate(){
        Calendar calendar = Calendar.getInstance();
        today = formatter_yyyyMMdd.format(calendar.getTime());
        calendar.add(Calendar.DAY_OF_YEAR, -7); //on obtient une date une semaine en arrière
        oneWeekAgo = formatter_yyyyMMdd.format(calendar.getTime());
        calendar.add(Calendar.DAY_OF_YEAR, -24); //on obtient une date un mois en arrière
        oneMonthAgo = formatter_yyyyMMdd.format(calendar.getTime());
        calendar.add(Calendar.DAY_OF_YEAR, -346); //on obtient une date une année en arrière
        oneYearAgo = formatter_yyyyMMdd.format(calendar.getTime());
    }

    /**
     * Called from worker threads with a label and four values. Chart views must be changed on the
     * UI thread, so all chart work goes into a Runnable posted to the main looper. The values are
     * final so the runnable can capture them.
     */
    private void setChartParam(final String label, final float valToday, final float valWeek, final float valMonth, final float valYear){

            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                public void run() {
                    chart.setVisibility(View.VISIBLE);

                    ArrayList<BarDataSet> dataSets = new ArrayList<>();

                    ArrayList<String> xVals = new ArrayList<>();
                    // The four labels are at x indices 0 to 3. The BarEntry indices below must use
                    // the same order: today, week, month, year.
                    xVals.add(BLANK_TAB + getResources().getString(R.string.stat_today));
                    xVals.add(BLANK_TAB + getResources().getString(R.string.stat_week));
                    xVals.add(BLANK_TAB + getResources().getString(R.string.stat_month));
                    xVals.add(BLANK_TAB + getResources().getString(R.string.stat_year));

                    ArrayList<BarEntry> yVals1 = new ArrayList<>();
                    // A BarEntry takes the value first and its x index second, so valToday is
                    // drawn over the today label.
                    yVals1.add(new BarEntry(valToday, 0));
                    yVals1.add(new BarEntry(valWeek, 1));
                    yVals1.add(new BarEntry(valMonth, 2));
                    yVals1.add(new BarEntry(valYear, 3));


                    BarDataSet set1 = new BarDataSet(yVals1, label);
                    // Leaves 25 percent of each bar's slot empty as a gap between the bars.
                    set1.setBarSpacePercent(25f);

                    // Single colour for all four bars. The shadow colour is set, but shadows are
                    // turned off on the chart below.
                    set1.setColors(new int[]{getResources().getColor(R.color.blue)});
                    set1.setBarShadowColor(getResources().getColor(R.color.gris_clair));

                    dataSets.add(set1);

                    BarData data = new BarData(xVals, dataSets);

                    // The BarData is freshly built, and limit lines are cleared on it before it is
                    // attached.
                    data.resetLimitLines();


                    // Replaces whatever data an earlier selection put on the chart, so switching
                    // statistics redraws rather than stacks.
                    chart.setData(data);
                    chart.setBackgroundColor(getResources().getColor(R.color.blanc));
                    chart.setDrawGridBackground(false);
                    chart.setDrawHorizontalGrid(true);
                    chart.setDrawBarShadow(false);


                    // LargeValueFormatter prints the value labels on the bars in shortened form
                    // for big numbers.
                    chart.setValueFormatter(new LargeValueFormatter());

                    chart.setDescription("");
                    chart.setValueTextSize(15);
                    // fitScreen resets any zoom the user applied, and invalidate asks for a redraw
                    // with the new data.
                    chart.fitScreen();
                    chart.invalidate();


                }
            };
            mainHandler.post(myRunnable);

    }

    /**
     * Chart of the summed montant_ht of validated sales for each window. initDate refreshes the
     * shared bounds first, then four separate queries run one after another on this thread.
     */
    private void chartCAHT(){
        new Thread(){
            @Override
            public void run() {
                initDate();

                // The substr concatenation turns a date_validation that starts with yyyy-MM-dd
                // into yyyyMMdd, so it can be compared as text with the formatted bounds. coalesce
                // turns the null sum of an empty set into 0.
                List<HashMap<String, Object>> oneDayAgoResult = LMBQueryExecutor.rawSelect("select coalesce(sum(montant_ht),0) as tot from ventes where vente_statut='validee' " +
                        "AND substr(date_validation,1,4) ||substr(date_validation,6,2)||substr(date_validation,9,2) = '"+ today +"';");
                LMBLog.d("DEBUG","" + oneDayAgoResult);
                // BETWEEN includes both ends, so the week window spans oneWeekAgo through today,
                // which is 8 calendar days when both ends are counted.
                List<HashMap<String, Object>> oneWeekAgoResult = LMBQueryExecutor.rawSelect("select coalesce(sum(montant_ht),0) as tot from ventes where vente_statut='validee' AND " +
                        "substr(date_validation,1,4) ||substr(date_validation,6,2)||substr(date_validation,9,2) BETWEEN '"+ oneWeekAgo +"' AND '"+ today +"';");
                LMBLog.d("DEBUG",""+oneWeekAgoResult);
                List<HashMap<String, Object>> oneMonthAgoResult = LMBQueryExecutor.rawSelect("select coalesce(sum(montant_ht),0) as tot from ventes where vente_statut='validee' " +
                        "AND substr(date_validation,1,4) ||substr(date_validation,6,2)||substr(date_validation,9,2) BETWEEN '"+ oneMonthAgo +"' AND '"+ today +"';");
                LMBLog.d("DEBUG",""+oneMonthAgoResult);
                List<HashMap<String, Object>> oneYearAgoResult = LMBQueryExecutor.rawSelect("select coalesce(sum(montant_ht),0) as tot from ventes where vente_statut='validee' " +
                        "AND substr(date_validation,1,4) ||substr(date_validation,6,2)||substr(date_validation,9,2) BETWEEN '"+ oneYearAgo +"' AND '"+ today +"';");
                LMBLog.d("DEBUG",""+oneYearAgoResult);

                // Each total stays 0 when its parse fails, so one bad result only blanks its own
                // bar.
                float tot1 = 0;
                float tot2 = 0;
                float tot3 = 0;
                float tot4 = 0;

                // The first row's tot column is read as text and parsed. A sum such as 1234.5
                // becomes the float 1234.5.
                try{
                    tot1 = Float.parseFloat(oneDayAgoResult.get(0).get("tot").toString());
                }catch (NumberFormatException nfe){
                    //nothing to register
                }

                try{
                    tot2 = Float.parseFloat(oneWeekAgoResult.get(0).get("tot").toString());
                }catch (NumberFormatException nfe){
                    //nothing to register
                }

                try{
                    tot3 = Float.parseFloat(oneMonthAgoResult.get(0).get("tot").toString());
                }catch (NumberFormatException nfe){
                    //nothing to register
                }

                try{
                    tot4 = Float.parseFloat(oneYearAgoResult.get(0).get("tot").toString());
                }catch (NumberFormatException nfe){
                    //nothing to register
                }
                String error = "";
                // If setChartParam throws, the error is logged and a chart with the same label and
                // four zero bars is posted instead.
                try {
                    setChartParam(CommonsCore.getResourceString(R.string.stat_caht),tot1, tot2, tot3, tot4);
                } catch (Exception e) {
                    error = e.getMessage();
                    LMBLog.exception("Exception", error, e);
                    LMBLog.w("Administration", "chartCAHT (maybe no ventes yet) : " + error);

                    setChartParam(CommonsCore.getResourceString(R.string.stat_caht), 0, 0, 0, 0);
                }

            }
        }.start();
    }

    /**
     * Same flow as chartCAHT, but it sums montant_ttc and labels the chart with the ca_ttc string.
     */
    private void chartCATTC(){
        new Thread(){
            @Override
            public void run() {
                initDate();

                List<HashMap<String, Object>> oneDayAgoResult = LMBQueryExecutor.rawSelect("select coalesce(sum(montant_ttc),0) as tot from ventes where vente_statut='validee' " +
                        "AND substr(date_validation,1,4) ||substr(date_validation,6,2)||substr(date_validation,9,2) = '"+ today +"';");
                LMBLog.d("DEBUG","" + oneDayAgoResult);
                List<HashMap<String, Object>> oneWeekAgoResult = LMBQueryExecutor.rawSelect("select coalesce(sum(montant_ttc),0) as tot from ventes where vente_statut='validee' AND " +
                        "substr(date_validation,1,4) ||substr(date_validation,6,2)||substr(date_validation,9,2) BETWEEN '"+ oneWeekAgo +"' AND '"+ today +"';");
                LMBLog.d("DEBUG",""+oneWeekAgoResult);
                List<HashMap<String, Object>> oneMonthAgoResult = LMBQueryExecutor.rawSelect("select coalesce(sum(montant_ttc),0) as tot from ventes where vente_statut='validee' " +
                        "AND substr(date_validation,1,4) ||substr(date_validation,6,2)||substr(date_validation,9,2) BETWEEN '"+ oneMonthAgo +"' AND '"+ today +"';");
                LMBLog.d("DEBUG",""+oneMonthAgoResult);
                List<HashMap<String, Object>> oneYearAgoResult = LMBQueryExecutor.rawSelect("select coalesce(sum(montant_ttc),0) as tot from ventes where vente_statut='validee' " +
                        "AND substr(date_validation,1,4) ||substr(date_validation,6,2)||substr(date_validation,9,2) BETWEEN '"+ oneYearAgo +"' AND '"+ today +"';");
                LMBLog.d("DEBUG",""+oneYearAgoResult);

                float tot1 = 0;
                float tot2 = 0;
                float tot3 = 0;
                float tot4 = 0;

                try{
                    tot1 = Float.parseFloat(oneDayAgoResult.get(0).get("tot").toString());
                }catch (NumberFormatException nfe){
                    //nothing to register
                }

                try{
                    tot2 = Float.parseFloat(oneWeekAgoResult.get(0).get("tot").toString());
                }catch (NumberFormatException nfe){
                    //nothing to register
                }

                try{
                    tot3 = Float.parseFloat(oneMonthAgoResult.get(0).get("tot").toString());
                }catch (NumberFormatException nfe){
                    //nothing to register
                }

                try{
                    tot4 = Float.parseFloat(oneYearAgoResult.get(0).get("tot").toString());
                }catch (NumberFormatException nfe){
                    //nothing to register
                }
                String error = "";
                try {
                    setChartParam(CommonsCore.getResourceString(R.string.ca_ttc),tot1, tot2, tot3, tot4);
                } catch (Exception e) {
                    error = e.getMessage();
                    LMBLog.exception("Exception", error, e);
                    LMBLog.w("Administration", "chartCATTC (maybe no ventes yet) : " + error);

                    setChartParam(CommonsCore.getResourceString(R.string.ca_ttc), 0, 0, 0, 0);
                }
            }
        }.start();
    }

    /**
     * Margin chart built from one query over the year window instead of four. The rows are then
     * sorted into the nested windows in Java. The locals here shadow the shared fields, so this
     * thread does not touch the values set by initDate.
     */
    private void chartMarges(){
        new Thread(){
            @Override
            public void run() {
                Date oneWeekAgo , oneMonthAgo, oneYearAgo;
                // Reads full date_validation timestamps. kk is the hour of day in the 1 to 24
                // form.
                SimpleDateFormat  formatter = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.FRANCE);
                Calendar calendar = Calendar.getInstance();
                // The calendar steps are the same as in initDate: 7, 31 and 377 days back. The
                // week, month and year bounds are kept as Date instants, so they keep the current
                // time of day. Only the year bound is also formatted for the SQL filter.
                String today = formatter_yyyyMMdd.format(calendar.getTime());
                calendar.add(Calendar.DAY_OF_YEAR, -7); //on obtient une date une semaine en arrière
                oneWeekAgo = calendar.getTime();
                calendar.add(Calendar.DAY_OF_YEAR, -24); //on obtient une date un mois en arrière
                oneMonthAgo = calendar.getTime();
                calendar.add(Calendar.DAY_OF_YEAR, -346); //on obtient une date une année en arrière
                oneYearAgo = calendar.getTime();
                String oneYearAgoStr = formatter_yyyyMMdd.format(calendar.getTime());



                // Joins each sale to its content lines and keeps one row per line of a validated
                // sale in the year window. Each row carries the line's selling and purchase
                // amounts and the sale's validation date.
                String sql = "select ventes_contenu.montant_ttc, ventes_contenu.montant_achat_ttc, date_validation from ventes, ventes_contenu where ventes.id_vente = ventes_contenu.id_vente AND vente_statut='validee' " +
                        "AND substr(date_validation,1,4) ||substr(date_validation,6,2)||substr(date_validation,9,2) BETWEEN '"+ oneYearAgoStr +"' AND '"+ today +"';";
                List<HashMap<String, Object>> result = LMBQueryExecutor.rawSelect(sql);
                BigDecimal val1 = BigDecimal.ZERO;
                BigDecimal val2 = BigDecimal.ZERO;
                BigDecimal val3 = BigDecimal.ZERO;
                BigDecimal val4 = BigDecimal.ZERO;


                // Each line adds its margin to every window its date falls in. A line validated
                // today therefore counts in all four totals, and a line from 20 days ago counts
                // only in the month and year totals.
                for(Map<String, Object> line : result){
                    try {
                        String montantTtc = line.get("montant_ttc").toString();
                        String montantAchatTtc = line.get("montant_achat_ttc").toString();
                        String date = line.get("date_validation").toString();

                        // montant_ttc minus montant_achat_ttc for the line, for example 12.50 -
                        // 8.20 = 4.30. It is 0 if either amount cannot be read.
                        BigDecimal venteContenuMarge = calculateContentMarge(montantTtc, montantAchatTtc);

                        // Parsing the yyyyMMdd string gives today's midnight, so any line
                        // timestamped at or after the start of today counts in the first bar.
                        if(formatter_yyyyMMdd.parse(today).compareTo(formatter.parse(date)) <= 0){
                            val1 = val1.add(venteContenuMarge);
                        }
                        // These bounds are exact instants, not whole days. A line from seven days
                        // ago counts only if its time of day is at or after the current time.
                        if(oneWeekAgo.compareTo(formatter.parse(date)) <= 0){
                            val2 = val2.add(venteContenuMarge);
                        }
                        if(oneMonthAgo.compareTo(formatter.parse(date)) <= 0){
                            val3 = val3.add(venteContenuMarge);
                        }
                        if(oneYearAgo.compareTo(formatter.parse(date)) <= 0){
                            val4 = val4.add(venteContenuMarge);
                        }


                    } catch (ParseException e) {
                        LMBLog.exception("ParseException", e.getMessage(), e);
                    }
                }
                // BigDecimal sums keep exact decimal arithmetic while adding. They are turned into
                // floats only for plotting, under the marge_ticket label.
                setChartParam(CommonsCore.getResourceString(R.string.marge_ticket), val1.floatValue(), val2.floatValue(), val3.floatValue(), val4.floatValue());

            }
        }.start();


    }

    /**
     * Returns the selling amount minus the purchase amount as a BigDecimal. Any failure is logged
     * and leaves the result at zero, including when only the second amount is bad, because the
     * assignment never completes.
     */
    private BigDecimal calculateContentMarge(String montantTtc,String montantAchatTtc) {
        BigDecimal tot = BigDecimal.ZERO;
        try {
            tot = tot.add(new BigDecimal(montantTtc)).subtract(new BigDecimal(montantAchatTtc));
        } catch (Exception e) {
            LMBLog.w("Administration", "calculateContentMarge : " + e.getMessage());
        }
        return tot;
    }

    /**
     * Ticket count chart: the same four windows as chartCAHT, each counted with count(*). The
     * results are not logged.
     */
    private void chartNbTickets(){
        new Thread(){
            @Override
            public void run() {
                initDate();

                // count(*) yields 0 rather than null when no sale matches, so no coalesce is
                // needed.
                List<HashMap<String, Object>> oneDayAgoResult = LMBQueryExecutor.rawSelect("select count(*) as tot from ventes where vente_statut='validee' " +
                        "AND substr(date_validation,1,4) ||substr(date_validation,6,2)||substr(date_validation,9,2) = '"+ today +"';");
                List<HashMap<String, Object>> oneWeekAgoResult = LMBQueryExecutor.rawSelect("select count(*) as tot from ventes where vente_statut='validee' AND " +
                        "substr(date_validation,1,4) ||substr(date_validation,6,2)||substr(date_validation,9,2) BETWEEN '"+ oneWeekAgo +"' AND '"+ today +"';");
                List<HashMap<String, Object>> oneMonthAgoResult = LMBQueryExecutor.rawSelect("select count(*) as tot from ventes where vente_statut='validee' " +
                        "AND substr(date_validation,1,4) ||substr(date_validation,6,2)||substr(date_validation,9,2) BETWEEN '"+ oneMonthAgo +"' AND '"+ today +"';");
                List<HashMap<String, Object>> oneYearAgoResult = LMBQueryExecutor.rawSelect("select count(*) as tot from ventes where vente_statut='validee' " +
                        "AND substr(date_validation,1,4) ||substr(date_validation,6,2)||substr(date_validation,9,2) BETWEEN '"+ oneYearAgo +"' AND '"+ today +"';");

                float tot1 = 0;
                float tot2 = 0;
                float tot3 = 0;
                float tot4 = 0;

                try{
                    tot1 = Float.parseFloat(oneDayAgoResult.get(0).get("tot").toString());
                }catch (NumberFormatException nfe){
                    //nothing to register
                }

                try{
                    tot2 = Float.parseFloat(oneWeekAgoResult.get(0).get("tot").toString());
                }catch (NumberFormatException nfe){
                    //nothing to register
                }

                try{
                    tot3 = Float.parseFloat(oneMonthAgoResult.get(0).get("tot").toString());
                }catch (NumberFormatException nfe){
                    //nothing to register
                }

                try{
                    tot4 = Float.parseFloat(oneYearAgoResult.get(0).get("tot").toString());
                }catch (NumberFormatException nfe){
                    //nothing to register
                }

                String error = "";
                try {
                    setChartParam(CommonsCore.getResourceString(R.string.nb_tickets),tot1, tot2, tot3, tot4);
                } catch (Exception e) {
                    error = e.getMessage();
                    LMBLog.exception("Exception", error, e);
                    LMBLog.w("Administration", "chartNbTicket (maybe no ventes yet) : " + error);

                    setChartParam(CommonsCore.getResourceString(R.string.nb_tickets), 0, 0, 0, 0);
                }
            }
        }.start();
    }

    /**
     * Average basket chart. It computes its own local date bounds with the same 7, 24 and 346 day
     * steps instead of calling initDate.
     */
    private void chartPanier(){
        new Thread(){
            @Override
            public void run() {
                Calendar calendar = Calendar.getInstance();
                String today = formatter_yyyyMMdd.format(calendar.getTime());
                calendar.add(Calendar.DAY_OF_YEAR, -7); //on obtient une date une semaine en arrière
                String oneWeekAgo = formatter_yyyyMMdd.format(calendar.getTime());
                calendar.add(Calendar.DAY_OF_YEAR, -24); //on obtient une date un mois en arrière
                String oneMonthAgo = formatter_yyyyMMdd.format(calendar.getTime());
                calendar.add(Calendar.DAY_OF_YEAR, -346); //on obtient une date une année en arrière
                String oneYearAgo = formatter_yyyyMMdd.format(calendar.getTime());

                // avg gives the mean montant_ttc per validated sale in the window. coalesce maps
                // the null average of an empty window to 0. For example, sales of 10 and 30 give
                // 20.
                List<HashMap<String, Object>> oneDayAgoResult = LMBQueryExecutor.rawSelect("select coalesce(avg(montant_ttc),0) as tot from ventes where vente_statut='validee' " +
                        "AND substr(date_validation,1,4) ||substr(date_validation,6,2)||substr(date_validation,9,2) = '"+ today +"';");
                LMBLog.d("DEBUG","" + oneDayAgoResult);
                List<HashMap<String, Object>> oneWeekAgoResult = LMBQueryExecutor.rawSelect("select coalesce(avg(montant_ttc),0) as tot from ventes where vente_statut='validee' AND " +
                        "substr(date_validation,1,4) ||substr(date_validation,6,2)||substr(date_validation,9,2) BETWEEN '"+ oneWeekAgo +"' AND '"+ today +"';");
                LMBLog.d("DEBUG",""+oneWeekAgoResult);
                List<HashMap<String, Object>> oneMonthAgoResult = LMBQueryExecutor.rawSelect("select coalesce(avg(montant_ttc),0) as tot from ventes where vente_statut='validee' " +
                        "AND substr(date_validation,1,4) ||substr(date_validation,6,2)||substr(date_validation,9,2) BETWEEN '"+ oneMonthAgo +"' AND '"+ today +"';");
                LMBLog.d("DEBUG",""+oneMonthAgoResult);
                List<HashMap<String, Object>> oneYearAgoResult = LMBQueryExecutor.rawSelect("select coalesce(avg(montant_ttc),0) as tot from ventes where vente_statut='validee' " +
                        "AND substr(date_validation,1,4) ||substr(date_validation,6,2)||substr(date_validation,9,2) BETWEEN '"+ oneYearAgo +"' AND '"+ today +"';");
                LMBLog.d("DEBUG",""+oneYearAgoResult);

                float tot1 = 0;
                float tot2 = 0;
                float tot3 = 0;
                float tot4 = 0;

                try{
                    tot1 = Float.parseFloat(oneDayAgoResult.get(0).get("tot").toString());
                }catch (NumberFormatException nfe){
                    //nothing to register
                }

                try{
                    tot2 = Float.parseFloat(oneWeekAgoResult.get(0).get("tot").toString());
                }catch (NumberFormatException nfe){
                    //nothing to register
                }

                try{
                    tot3 = Float.parseFloat(oneMonthAgoResult.get(0).get("tot").toString());
                }catch (NumberFormatException nfe){
                    //nothing to register
                }

                try{
                    tot4 = Float.parseFloat(oneYearAgoResult.get(0).get("tot").toString());
                }catch (NumberFormatException nfe){
                    //nothing to register
                }

                String error = "";
                try {
                    // The bars are labelled with the avg_ticket string. The same zero-filled
                    // fallback is used as in the other chart methods.
                    setChartParam(CommonsCore.getResourceString(R.string.avg_ticket),tot1, tot2, tot3, tot4);
                } catch (Exception e) {
                    error = e.getMessage();
                    LMBLog.exception("Exception", error, e);
                    LMBLog.w("Administration", "chartNbTicket (maybe no ventes yet) : " + error);

                    setChartParam(CommonsCore.getResourceString(R.string.avg_ticket), 0, 0, 0, 0);
                }
            }
        }.start();
    }

}
