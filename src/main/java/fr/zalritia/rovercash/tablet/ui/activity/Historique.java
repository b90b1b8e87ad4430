/*
 * Shows a date-range history for the till as two switchable lists: one mixes cash movements and
 * cash controls, the other holds validated sales tickets. getContentLayout inflates the layout and
 * wires selectors and date pickers, and both dates start on today, which triggers the first load.
 * Each refresh parses the two displayed dates into from and to and fires three asynchronous
 * queries that share the static counter count. The last query to answer builds both adapters, then
 * initListToShow decides which list or the no-result text is visible. Refund processor callbacks
 * re-run the same refresh.
 */
package fr.zalritia.rovercash.tablet.ui.activity;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestListCallback;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.model.LMBCaisseControle;
import fr.zalritia.core.model.LMBCaisseMouvement;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.ui.typeface.TextViewSelectable;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.model.LMBMetaModel;
import fr.zalritia.datas.query.AbstractFilter;
import fr.zalritia.datas.query.ColumnFilter;
import fr.zalritia.datas.query.NotNullValuable;
import fr.zalritia.datas.query.SearchEngine;
import fr.zalritia.datas.query.UnlikeValuable;
import fr.zalritia.datas.query.date.CaisseMouvementDateFilter;
import fr.zalritia.datas.query.date.VenteDateFilter;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.compta.RefundProcessor;
import fr.zalritia.rovercash.tablet.ui.activity.fragment.utils.CaisseMouvsCtrlsComparator;
import fr.zalritia.rovercash.tablet.ui.adapter.AdminHistoMouvAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Historique extends LMBTabletActivity implements RefundProcessor.RefundProcessorListener {

	private LinearLayout mainLayout;
	private ListView histoMouvs;
	private ListView histoTickets;
	private List<LMBMetaModel> mouvs;
	private List<LMBVente> tickets;
	private LayoutInflater inflater;
	private TextView title;
	private TextView noResult;
	private TextViewSelectable selectorMouv;
	private TextViewSelectable selectorTicket;
	/**
	 * Shared by every instance; refresh parses the date TextViews with it, so any text written
	 * there must match its pattern, or a ParseException is logged and nothing reloads.
	 */
	private static SimpleDateFormat formatter = LMBDateFormatters.getDateFormatter();
	private View datePickerFrom;
	private View datePickerTo;
	private TextView dateFrom;
	private TextView dateTo;
	/**
	 * from and to are overwritten from the TextViews on each refresh, so the displayed text is the
	 * real source of the range.
	 */
	private Date from;
	private Date to;
	/**
	 * Static, so it is shared across instances; each load resets it to 3 and every query answer
	 * decrements it once.
	 */
	private static int count;
	private RefundProcessor refundProcessor;



	@Override
	protected View getContentLayout(LayoutInflater inflater, ViewGroup container) {
		// Kept because the adapters built later in initAdapters need it.
		this.inflater = inflater;
		mainLayout = (LinearLayout) this.inflater.inflate(R.layout.admin_histo_caisse, container,false);
		mouvs = new ArrayList<>();
		tickets = new ArrayList<>();
		// Created before initContent so the adapters built after the first load can receive it;
		// this activity is its listener.
		refundProcessor = new RefundProcessor(this, true);
		initContent();
		return mainLayout;
	}

	@Override
	protected Class getPreviousClassActivity() {
		return null;
	}

	private void initContent() {
		title = (TextView) mainLayout.findViewById(R.id.histo_tab_montant_title);
		noResult = (TextView) mainLayout.findViewById(R.id.caisse_no_result);
		selectorMouv = (TextViewSelectable) mainLayout.findViewById(R.id.histo_mouv);
		selectorTicket = (TextViewSelectable) mainLayout.findViewById(R.id.histo_ticket);
		dateFrom = (TextView) mainLayout.findViewById(R.id.histo_date_from);
		dateTo = (TextView) mainLayout.findViewById(R.id.histo_date_to);
		datePickerFrom = mainLayout.findViewById(R.id.date_picker_from);
		datePickerTo = mainLayout.findViewById(R.id.date_picker_to);
		histoMouvs = (ListView) mainLayout.findViewById(R.id.admin_histo_mouvs);
		histoTickets = (ListView) mainLayout.findViewById(R.id.admin_histo_tickets);
		selectorMouv.setOnClickListener(OnSelectorClick);
		selectorTicket.setOnClickListener(OnSelectorClick);
		// Selector states must be set before the first load, because initListToShow reads
		// selectorMouv when results arrive.
		initSelectors();
		initDatePicker();
	}

	private void initSelectors(){
		selectorMouv.setBackgroundDrawableSelected(R.drawable.histo_left_selected);
		selectorMouv.setBackgroundDrawableUnselect(R.drawable.histo_left_unselect);
		selectorTicket.setBackgroundDrawableSelected(R.drawable.histo_right_selected);
		selectorTicket.setBackgroundDrawableUnselect(R.drawable.histo_right_unselected);
		// The movement list starts selected, so the first load shows movements.
		selectorMouv.setSelected();
		selectorTicket.unselect();
	}

	private void initDatePicker(){
		Date date = Calendar.getInstance().getTime();
		to = date;
		from = date;
		String today = LMBDateDisplay.getDisplayableDate(date);
		// The text is set before refreshing because refreshTabContentHistoList reads the range
		// back from these TextViews.
		dateFrom.setText(today);
		dateTo.setText(today);
		datePickerFrom.setOnClickListener(datePickerOnClick);
		datePickerTo.setOnClickListener(datePickerOnClick);
		refreshTabContentHistoList();
	}

	private void refreshTabContentHistoList() {
		try {
			from = formatter.parse(dateFrom.getText().toString());
			to = formatter.parse(dateTo.getText().toString());
			/* Chargement des mouvements et des tickets */
			loadMouvAndTicketsList();
		} catch (ParseException e) {
			// On a parse failure no query runs and the lists keep their previous content.
			LMBLog.exception("Exception", e.getMessage(), e);
		}
	}

	private void loadMouvAndTicketsList() {
		// Number of pending requests; the adapters are built once all three have answered
		count = 3 ;
		// Fresh lists so results from earlier ranges do not pile up; callbacks read these fields
		// when they run.
		mouvs = new ArrayList<>();
		tickets = new ArrayList<>();
		SearchEngine searchEngineMouv = new SearchEngine();
		searchEngineMouv.addFilter(new CaisseMouvementDateFilter(from,to));
		// Movements are filtered on id_doc against the value -1 through UnlikeValuable.
		searchEngineMouv.addFilter(new ColumnFilter("id_doc", new UnlikeValuable(-1L)));
		// Both the movement and the control queries add into the same mouvs list. Every answer,
		// with or without rows, decrements count, and only the one that reaches zero builds the
		// adapters: answers arriving in any order take count from 3 to 2 to 1 to 0.
		MetaFront.getListOf(new LMBRequestListCallback<LMBMetaModel>() {
			@Override
			public void onNothingFound() {
				count--;
				if(count == 0){
					initAdapters();
				}
			}

			@Override
			public void callback(List<LMBMetaModel> result) {
				mouvs.addAll(result);
				count--;
				if(count == 0){
					initAdapters();
				}
			}
		}, LMBCaisseMouvement.class, searchEngineMouv.generateWhereClause());

		SearchEngine searchEngineControle = new SearchEngine();
		searchEngineControle.addFilter(new CaisseControleDateFilter(from,to));
		MetaFront.getListOf(new LMBRequestListCallback<LMBMetaModel>() {
			@Override
			public void onNothingFound() {
				count--;
				if(count == 0){
					initAdapters();
				}
			}

			@Override
			public void callback(List<LMBMetaModel> result) {
				mouvs.addAll(result);
				count--;
				if(count == 0){
					initAdapters();
				}
			}
		}, LMBCaisseControle.class, searchEngineControle.generateWhereClause());
		SearchEngine searchEngine = new SearchEngine();
		searchEngine.addFilter(new VenteDateFilter(from, to));
		// Only sales whose date_validation is set are listed.
		searchEngine.addFilter(new ColumnFilter("date_validation", new NotNullValuable()));

		MetaFront.getListOf(new LMBRequestListCallback<LMBVente>() {
			@Override
			public void onNothingFound() {
				count--;
				if(count == 0){
					initAdapters();
				}
			}

			@Override
			public void callback(List<LMBVente> result) {
				// The ticket order from the query is reversed. tickets is replaced rather than
				// appended to, since only this query feeds it.
				Collections.reverse(result);
				tickets = result;
				count--;
				if(count == 0){
					initAdapters();
				}
			}
		}, LMBVente.class, searchEngine.generateWhereClause());
	}

	/**
	 * Sorts the mixed movements and controls with the comparator, then reverses the result; an
	 * empty list skips both steps.
	 */
	private void initAdapters() {
		if(!mouvs.isEmpty()){
			Collections.sort(mouvs, new CaisseMouvsCtrlsComparator());
			Collections.reverse(mouvs);
		}
		// The same adapter class serves both lists, each with the shared refund processor.
		histoMouvs.setAdapter(new AdminHistoMouvAdapter(Historique.this, inflater, mouvs, refundProcessor));
		histoTickets.setAdapter(new AdminHistoMouvAdapter(Historique.this, inflater, tickets, refundProcessor));
		initListToShow();
	}

	/**
	 * Exactly one list can be visible; when the selected side has no rows, both lists are hidden
	 * and noResult is shown instead.
	 */
	private void initListToShow() {
		if(selectorMouv.isSelected()){
			histoTickets.setVisibility(View.GONE);
			if(mouvs.isEmpty()){
				histoMouvs.setVisibility(View.GONE);
				noResult.setVisibility(View.VISIBLE);
			}else{
				noResult.setVisibility(View.GONE);
				histoMouvs.setVisibility(View.VISIBLE);
			}
		}else{
			histoMouvs.setVisibility(View.GONE);
			if(tickets.isEmpty()){
				histoTickets.setVisibility(View.GONE);
				noResult.setVisibility(View.VISIBLE);
			}else{
				noResult.setVisibility(View.GONE);
				histoTickets.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * A click on the already selected side does nothing. Otherwise both selectors are switched
	 * together, the title is changed, and the visible list is swapped using already loaded data,
	 * with no new query.
	 */
	private final View.OnClickListener OnSelectorClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.histo_mouv){
				if(!selectorMouv.isSelected()){
					title.setText(CommonsCore.getResourceString(R.string.histo_tab_mouvement));
					selectorMouv.switchState();
					selectorTicket.switchState();
					initListToShow();
				}
			}else if (v.getId() == R.id.histo_ticket){
				if(!selectorTicket.isSelected()){
					title.setText(CommonsCore.getResourceString(R.string.histo_tab_montant));
					selectorMouv.switchState();
					selectorTicket.switchState();
					initListToShow();
				}
			}
		}
	};

	private final View.OnClickListener datePickerOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The dialog always opens on the current date, not on the date already displayed.
			Calendar calendar = Calendar.getInstance();
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			int month = calendar.get(Calendar.MONTH);
			int year = calendar.get(Calendar.YEAR);
			if(v.getId() == R.id.date_picker_from){
				DatePickerDialog datePickerFromDialog = new DatePickerDialog(Historique.this, datePickerFromListener, year, month, day);
				datePickerFromDialog.show();
			}else if(v.getId() == R.id.date_picker_to){
				DatePickerDialog datePickerToDialog = new DatePickerDialog(Historique.this, datePickerToListener, year, month, day);
				datePickerToDialog.show();
			}
		}
	};

	private final DatePickerDialog.OnDateSetListener datePickerFromListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			String smallDay;
			String smallMonth;
			String smallYear;

			if(day < 10)
				smallDay ="0" + day;
			else
				smallDay = ""+ day;

			// DatePicker months are zero-based: March arrives as 2 and becomes "03". Day 7 becomes
			// "07" and day 15 stays "15".
			month++;
			if(month < 10)
				smallMonth ="0" + month;
			else
				smallMonth = ""+ month;

			smallYear = "" + year;

			// The new text becomes the range bound through the refresh's parse, so it must be
			// formatted with the same formatter.
			String date = LMBDateDisplay.toDisplayableDateString(smallDay,smallMonth,smallYear, formatter);
			dateFrom.setText(date);
			refreshTabContentHistoList();
		}
	};

	private final DatePickerDialog.OnDateSetListener datePickerToListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			String smallDay;
			String smallMonth;
			String smallYear;

			if(day < 10)
				smallDay ="0" + day;
			else
				smallDay = ""+ day;

			month++;
			if(month < 10)
				smallMonth ="0" + month;
			else
				smallMonth = ""+ month;

			smallYear = "" + year;

			String date = LMBDateDisplay.toDisplayableDateString(smallDay,smallMonth,smallYear, formatter);
			dateTo.setText(date);
			// Changing either bound reloads all three queries.
			refreshTabContentHistoList();
		}
	};

	/**
	 * Filters cash controls whose date falls between two calendar days, both included, by
	 * comparing eight-digit yyyyMMdd strings.
	 */
	public static class CaisseControleDateFilter extends AbstractFilter {
		private String from;
		private String to;
		/**
		 * The pattern and locale are fixed, so the bounds are always eight digits with no
		 * separators.
		 */
		private final static SimpleDateFormat formatter_yyyyMMdd = new SimpleDateFormat("yyyyMMdd", Locale.FRANCE);


		public CaisseControleDateFilter(Date from, Date to){
			// Any time of day in the bounds is dropped, so the whole of the end day is inside the
			// range.
			this.from = formatter_yyyyMMdd.format(from);
			this.to = formatter_yyyyMMdd.format(to);
		}

		@Override
		public String generateSqlitePart() {
			// The SQL rebuilds yyyyMMdd from characters 1-4, 6-7 and 9-10 of the stored date,
			// which expects a year-month-day layout with one-character separators. Fixed-width
			// digit strings compare in date order, so the text BETWEEN works. Null dates are
			// excluded.
			return  "(caisse_controles.date is not null and (substr(caisse_controles.date,1,4)||substr(caisse_controles.date,6,2)||substr(caisse_controles.date,9,2)) between '"+from+"' and '"+to+"')";
		}
	}

	@Override
	public void onNewItemsToDisplay(LMBMetaModel... added) {
		// Any item added by the refund processor reloads the whole current range.
		refreshTabContentHistoList();
	}

	@Override
	public void onUpdatedItems(LMBMetaModel... updated) {
		// Updated items also trigger a full reload so both lists reflect the change.
		refreshTabContentHistoList();
	}

	@Override
	public Context onContextRequested() {
		// Gives the refund processor this activity as its context.
		return this;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result is offered to the refund processor, and the boolean it returns controls the
		// second call to super.
		if(!refundProcessor.dispatchOnActivityResult(requestCode, resultCode, data)){
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
