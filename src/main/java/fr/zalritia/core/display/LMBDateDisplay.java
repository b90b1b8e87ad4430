/*
 * Turns dates or date strings into display text, using configuration read through MappingManager
 * on each call. String inputs go through StringToDate, which picks a parse pattern by length. The
 * Date overloads choose a date pattern from the DATE_FORMATTER setting and a time pattern with or
 * without seconds. getDisplayableDateFormatted combines these according to the
 * ROVERCASH_DATE_DISPLAY setting.
 */
package fr.zalritia.core.display;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LMBDateDisplay {
	
	public static String getDisplayableDateFormatted(String date){
		return getDisplayableDateFormatted(StringToDate(date));
	}
	
	public static String getDisplayableDateFormatted(Date date){

		MappingManager mappingManager = new MappingManager();
		String dateDisplay = mappingManager.getVariableValue(RoverCashConfig.Variables.ROVERCASH_DATE_DISPLAY);

		// An unknown display mode falls through to an empty string. In the date-or-time mode, a
		// date on today's calendar day shows only its time with seconds; any other date shows only
		// its date.
		if(dateDisplay.matches("rovercash_display_only_date")){
			return getDisplayableDate(date);
		}else if (dateDisplay.matches("rovercash_date_and_time")) {
			return getDisplayableDateAndTime(date, true);
		}else if (dateDisplay.matches("rovercash_date_or_time")) {
			if(isToday(date)){
				return getDisplayableTime(date, true);
			}else{
				return getDisplayableDate(date);
			}
		}
		return "";
	}
	
	public static String getDisplayableDate(Date date){
		MappingManager mappingManager = new MappingManager();
		String dateFormatter = mappingManager.getVariableValue(RoverCashConfig.Variables.DATE_FORMATTER);

		// Any value other than the three known names falls back to the yyyy-MM-dd kk:mm:ss request
		// pattern, so the result then also contains the time.
		if(dateFormatter.matches("french_formatter")){
			return LMBDateFormatters.getFrenchDateFormatter().format(date);
		}else if (dateFormatter.matches("us_formatter")) {
			return LMBDateFormatters.getUsDateFormatter().format(date);
		}else if (dateFormatter.matches("uk_formatter")) {
			return LMBDateFormatters.getUkDateFormatter().format(date);
		}else {
			return LMBDateFormatters.getFormatterForRequest().format(date);
		}
	}
	
	public static String getDisplayableDate(String date){
		return getDisplayableDate(StringToDate(date));
	}
	
	public static String getDisplayableTime(String date){
		return getDisplayableTime(date, true);
	}
	
	public static String getDisplayableTime(String date, boolean withSecond){
		return getDisplayableTime(StringToDate(date), withSecond);
	}
	
	public static String getDisplayableTime(Date date, boolean withSecond){
		if(withSecond){
			return LMBDateFormatters.getFullTimeFormatter().format(date);
		}else{
			return LMBDateFormatters.getTimeFormatter().format(date);
		}
	}
	
	public static String getDisplayableDateAndTime(String date){
		return getDisplayableDateAndTime(date,true);
	}
	
	public static String getDisplayableDateAndTime(String date, boolean withSecond){
		return getDisplayableDateAndTime(StringToDate(date),withSecond);
	}
		
	public static String getDisplayableDateAndTime(Date date, boolean withSecond){
		return getDisplayableDate(date)
				+" "+getDisplayableTime(date, withSecond);
	}
	
	public static String getDisplayableDate(SimpleDateFormat formatter, String date){
		return formatter.format(StringToDate(date));
	}
	
	public static Date StringToDate(String date){
		Date parsedDate;
		try {
			// Strings of at most 10 characters are read as yyyy-MM-dd, longer ones as yyyy-MM-dd
			// kk:mm:ss. A null string throws. Text that fails to parse is logged and replaced by
			// the current moment, so callers never receive a ParseException.
			if(date.length() <= 10){
				parsedDate = LMBDateFormatters.getSimpleDateRequestFormatter().parse(date);
			}else{
				parsedDate = LMBDateFormatters.getFormatterForRequest().parse(date);
			}
		} catch (ParseException e) {
			e.printStackTrace();
			parsedDate = new Date();
		}
		return parsedDate;
	}
	

	public static String toDisplayableDateString(String day, String month, String year, SimpleDateFormat formatter) {
		// With a four-digit year and two-digit month and day, this string is exactly 10
		// characters, so StringToDate parses it with the yyyy-MM-dd pattern.
		String date = year+"-"+month+"-"+day;
		Date dateToDisplay = StringToDate(date);
		return formatter.format(dateToDisplay);
	}

	private static boolean isToday(Date date) {
		// Both sides are formatted as dd/MM/yyyy, so only the calendar day is compared and the
		// time of day is ignored.
		String today = LMBDateFormatters.getFrenchDateFormatter().format(Calendar.getInstance().getTime());
		String dateStr = LMBDateFormatters.getFrenchDateFormatter().format(date.getTime());
		return today.matches(dateStr);
	}

}
