/*
 * A HashMap of JSON values with typed readers. Each getValueAsX reads the value through
 * getValueAsString and converts it. A conversion failure becomes LMBJsonparsedTypeException,
 * naming the target type and the offending text. The static test method parses a fixed sample
 * string with LMBJsonParser and logs every resulting entry.
 */
package fr.zalritia.core.json;

import fr.zalritia.core.json.exception.LMBJsonparsedTypeException;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.json.parcelable.JSONObjectParcelable;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LMBJsonObject extends HashMap<String, Object> {
	
	private static final String test = "{\"key\":\"value1\", \"table\":[\"111\", 222, {\"skey\":\"svalue\"}], \"sobject\":{\"key00\":\"value00\"}}";
	
	public static void test() throws JSONException {
		LMBJsonObject test = LMBJsonParser.parse(new LMBJsonObject(), "", new JSONObjectParcelable(LMBJsonObject.test));
		LMBLog.d("test", LMBJsonObject.test);
		Iterator<Map.Entry<String, Object>> it = test.entrySet().iterator();
	    while (it.hasNext()) {
	        Map.Entry<String, Object> pairs = it.next();
	        LMBLog.d(pairs.getKey(), pairs.getValue().toString());
	    }
	}
	

	public Object getValue(String key){
		return super.get(key);
	}
	
	/**
	 * A missing key or a stored null makes both this and getClassNameOf throw
	 * NullPointerException.
	 */
	public Class<?> getClassOf(String key) {
		return get(key).getClass();
	}
	
	public String getClassNameOf(String key) {
		return get(key).getClass().getName();
	}

	public JSONObject getJSONObject(String key) throws LMBJsonparsedTypeException {
		// A missing key also fails the instanceof test, so it raises the type exception instead of
		// returning null.
		if (!(get(key) instanceof JSONObject))
			throw new LMBJsonparsedTypeException(JSONObject.class, String.class, getValue(key));
		else
			return (JSONObject)get(key);
	}
	
	public String getValueAsString(String key) throws LMBJsonparsedTypeException {
		// String.valueOf turns a missing key into the text "null", which the numeric readers below
		// then fail to parse.
		if (get(key) instanceof JSONObject)
			throw new LMBJsonparsedTypeException(String.class, JSONObject.class, getValue(key));
		else
			return String.valueOf(get(key));
	}
	
	public Integer getValueAsInt(String key) throws LMBJsonparsedTypeException {
		int value;
		String textValue = getValueAsString(key);
		try {			
			// Only plain integers parse: "12" gives 12, while "12.0" or a value beyond the int
			// range throws.
			value = Integer.parseInt(textValue);
		}catch (NumberFormatException nfe) {
			throw new LMBJsonparsedTypeException(Integer.class, String.class, textValue);
		}
		return value;
	}
	
	public Date getValueAsDate(String key, String datePattern) throws LMBJsonparsedTypeException {
		Date value;
		String textValue = getValueAsString(key);
		
		try {
			// The French locale governs month and day names in the pattern; parse reads from the
			// start of the text and may ignore trailing characters.
			DateFormat df = new SimpleDateFormat (datePattern, Locale.FRANCE);
			value = df.parse(textValue);
		} catch (ParseException pex) {
			throw new LMBJsonparsedTypeException(Date.class, String.class, textValue);
		}
		
		return value;
	}
	
	public float getValueAsFloat(String key) throws LMBJsonparsedTypeException {
		float value;
		String textValue = getValueAsString(key);
		try {			
			// A decimal comma fails: "1,5" throws, while "1.5" gives 1.5.
			value = Float.parseFloat(textValue);
		}catch (NumberFormatException nfe) {
			throw new LMBJsonparsedTypeException(Float.class, String.class, textValue);
		}
		return value;
	}
	
	public BigDecimal getValueAsBigDecimal(String key) throws LMBJsonparsedTypeException {
		BigDecimal value;
		String textValue = getValueAsString(key);
		try {			
			// BigDecimal keeps the written scale, so "12.50" and "12.5" give values with different
			// scales.
			value = new BigDecimal(textValue);
		}catch (NumberFormatException nfe) {
			throw new LMBJsonparsedTypeException(BigDecimal.class, String.class, textValue);
		}
		return value;
	}
}
