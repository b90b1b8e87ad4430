/*
 * Configuration variable holding a JSON array. A value is accepted only if it is a JSONArray whose
 * text also parses as a JSON array. Casting reparses any value's text, and the default value is a
 * new empty parcelable array.
 */
package fr.zalritia.core.config.variable;

import fr.zalritia.datas.json.parcelable.JSONArrayParcelable;

import org.json.JSONArray;

public class RoverCashJsonArrayVariable extends RoverCashVariable<JSONArray> {

    public RoverCashJsonArrayVariable(String key, RoverCashScope scope) {
        super(key, scope, JSONArray.class);
    }

    @Override
    public JSONArray getDefaultValue() {
        return new JSONArrayParcelable();
    }

    @Override
    public boolean isConsistent(Object value) {
        return super.isConsistent(value) && RoverCashVariable.JSONArrayUtils.isConsistent(value);
    }

    @Override
    public JSONArray castValue(Object value) {
        return RoverCashVariable.JSONArrayUtils.castValue(value);
    }
}
