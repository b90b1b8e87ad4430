/*
 * Wraps a server reply of the form code, message, datas, and exposes its parts through getters.
 * Both constructors reset the fields, then call parseResponse. A reply missing code or message
 * makes construction throw JSONException, and so does a success reply without a datas array.
 */
package fr.zalritia.core.json;

import fr.zalritia.datas.json.parcelable.JSONObjectParcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Analyseur de JSONObject respectant le format retourné par l'API server<br>
 * Format :<br>
 * <pre>{
 * 	"code": "200",
 * 	"message": "Ok"
 * 	"datas": [
 * 		{
 * 			"field1":"value1",
 * 			"field2":"value2",
 * 			"field3":"value3",
 * 			...
 * 		}
 * 	}
 * }</pre>
 *
 *
 */
public class APIJsonResponseParser {

	public static final String HCODE_KEY = "code";
	public static final String MESS_KEY = "message";
	public static final String DATAS_KEY = "datas";

	private int httpCode;
	private String message;

	private JSONObject response;

	/**
	 * Holds one JSONObject per element of the datas array, in array order.
	 */
	private List<JSONObject> datas;
	private List<LMBJsonObject> warnings;
	private List<LMBJsonObject> errors;

	public APIJsonResponseParser(String response) throws JSONException {
		JSONObject jsonObject = new JSONObjectParcelable(response);
		this.response = jsonObject;
		httpCode = 0;
		message = "";

		datas = new ArrayList<>(0);
		warnings = new ArrayList<>(0);
		errors = new ArrayList<>(0);

		parseResponse();
	}

	public APIJsonResponseParser(JSONObject response) throws JSONException {
		this.response = response;
		httpCode = 0;
		message = "";

		datas = new ArrayList<>(0);
		warnings = new ArrayList<>(0);
		errors = new ArrayList<>(0);

		parseResponse();
	}

	public List<JSONObject> getDatas() {
		return datas;
	}

	public List<LMBJsonObject> getWarnings() {
		return warnings;
	}

	public List<LMBJsonObject> getErrors() {
		return errors;
	}

	public int getHttpCode() {
		return httpCode;
	}

	public String getMessage() {
		return message;
	}

	private void parseResponse() throws JSONException {
		// getInt also accepts a numeric string, so "code": "200", as in the documented format,
		// yields 200.
		httpCode = response.getInt(HCODE_KEY);
		message = response.getString(MESS_KEY);
		// Only 200, 201 and 204 read datas; any other code, 404 for example, leaves datas empty,
		// and callers see only the code and message.
		if (httpCode == 200
				|| httpCode == 201
				|| httpCode == 204) {
			JSONArray infos = response.getJSONArray(DATAS_KEY);
			for (int j = 0; j < infos.length(); j++) {
				// Each element must be an object; a string or number in the array makes
				// getJSONObject throw.
				datas.add(infos.getJSONObject(j));
			}
		}
	}



}
