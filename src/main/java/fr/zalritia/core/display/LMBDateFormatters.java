/*
 * Holds one SimpleDateFormat per pattern as a static constant and hands it out through getters, so
 * every caller shares the same instance and a change made through one getter is seen by all. The
 * request patterns are year-first. The French, US and UK families each have a date-only and a
 * date-and-time form, and getDateFormatter and getDateAndTimeFormatter choose between them from
 * the DATE_FORMATTER setting read on each call.
 */
package fr.zalritia.core.display;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class LMBDateFormatters{
	
	/**
	 * The kk field counts hours from 1 to 24, so midnight prints as 24 here and in every time
	 * pattern below. This pattern is also the fallback when the configured formatter name is
	 * unknown.
	 */
	private static final SimpleDateFormat formatterForRequest = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss",Locale.FRANCE);
	/**
	 * Ten characters wide, which matches the length test StringToDate uses to choose it for
	 * parsing.
	 */
	private static final SimpleDateFormat simpleDateRequestFormatter = new SimpleDateFormat("yyyy-MM-dd",Locale.FRANCE);
	/**
	 * Time only, with seconds here and without on the next line, for the time half of displayed
	 * values.
	 */
	private static final SimpleDateFormat fullTimeFormatter = new SimpleDateFormat("kk:mm:ss",Locale.FRANCE);
	private static final SimpleDateFormat timeFormatter = new SimpleDateFormat("kk:mm",Locale.FRANCE);

	public static SimpleDateFormat getFormatterForRequest() {
		return formatterForRequest;
	}
	
	public static SimpleDateFormat getSimpleDateRequestFormatter() {
		return simpleDateRequestFormatter;
	}
	
	public static SimpleDateFormat getFullTimeFormatter() {
		return fullTimeFormatter;
	}
	
	public static SimpleDateFormat getTimeFormatter() {
		return timeFormatter;
	}
	
	
	// Formatter
	private static final SimpleDateFormat FRENCH_DATE_FORMATTER = new SimpleDateFormat("dd/MM/yyyy",Locale.FRANCE);
	private static final SimpleDateFormat FRENCH_DATE_AND_TIME_FORMATTER = new SimpleDateFormat("dd/MM/yyyy kk:mm:ss",Locale.FRANCE);
	/**
	 * Two-digit year, so only the last two digits of the year are written. The UK patterns below
	 * are year-first and match the request patterns apart from locale.
	 */
	private static final SimpleDateFormat US_DATE_FORMATTER = new SimpleDateFormat("MM-dd-yy",Locale.US);
	private static final SimpleDateFormat US_DATE_AND_TIME_FORMATTER = new SimpleDateFormat("MM-dd-yy kk:mm:ss",Locale.US);
	private static final SimpleDateFormat UK_DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd",Locale.UK);
	private static final SimpleDateFormat UK_DATE_AND_TIME_FORMATTER = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss",Locale.UK);

	public static SimpleDateFormat getFrenchDateFormatter() {
		return FRENCH_DATE_FORMATTER;
	}
	public static SimpleDateFormat getFrenchDateAndTimeFormatter() {
		return FRENCH_DATE_AND_TIME_FORMATTER;
	}
	public static SimpleDateFormat getUsDateFormatter() {
		return US_DATE_FORMATTER;
	}
	public static SimpleDateFormat getUsDateAndTimeFormatter() {
		return US_DATE_AND_TIME_FORMATTER;
	}
	public static SimpleDateFormat getUkDateFormatter() {
		return UK_DATE_FORMATTER;
	}
	public static SimpleDateFormat getUkDateAndTimeFormatter() {
		return UK_DATE_AND_TIME_FORMATTER;
	}

	/**
	 * Uses the same name matching as getDateFormatter below; any other value returns the request
	 * formatter, which already includes the time.
	 */
	public static SimpleDateFormat getDateAndTimeFormatter() {
		MappingManager mappingManager = new MappingManager();
		String dateFormatter = mappingManager.getVariableValue(RoverCashConfig.Variables.DATE_FORMATTER);

		if(dateFormatter.matches("french_formatter")){
			return LMBDateFormatters.getFrenchDateAndTimeFormatter();
		}else if (dateFormatter.matches("us_formatter")) {
			return LMBDateFormatters.getUsDateAndTimeFormatter();
		}else if (dateFormatter.matches("uk_formatter")) {
			return LMBDateFormatters.getUkDateAndTimeFormatter();
		}else {
			return LMBDateFormatters.getFormatterForRequest();
		}
	}

	public static SimpleDateFormat getDateFormatter() {
		MappingManager mappingManager = new MappingManager();
		String dateFormatter = mappingManager.getVariableValue(RoverCashConfig.Variables.DATE_FORMATTER);

		if(dateFormatter.matches("french_formatter")){
			return LMBDateFormatters.getFrenchDateFormatter();
		}else if (dateFormatter.matches("us_formatter")) {
			return LMBDateFormatters.getUsDateFormatter();
		}else if (dateFormatter.matches("uk_formatter")) {
			return LMBDateFormatters.getUkDateFormatter();
		}else {
			return LMBDateFormatters.getFormatterForRequest();
		}
	}
}
