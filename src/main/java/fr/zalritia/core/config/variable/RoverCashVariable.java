/*
 * Describes one typed configuration variable by its key, its scope and a Class object used at run
 * time to check and cast values. Subclasses override the hooks for the default value, the
 * consistency check and casting. The static nested helpers turn loosely typed stored values into
 * Boolean, Integer, Long or JSONArray, using fixed fallbacks for null. They also test integer
 * strings and search string arrays. isConsistent and onValueSet both write debug logs through
 * LMBLog as a side effect.
 */
package fr.zalritia.core.config.variable;

import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.json.parcelable.JSONArrayParcelable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class RoverCashVariable<T> {

    private String mKey;
    private RoverCashScope mScope;
    /**
     * Runtime class standing in for T, which generics erase; isConsistent and castValue depend on
     * it.
     */
    private Class<? extends T> mMeta;

    public RoverCashVariable(String key, RoverCashScope scope, Class<? extends T> meta) {
        this.mKey    = key;
        this.mScope  = scope;
        this.mMeta   = meta;
    }

    public final String getKey() {
        return mKey;
    }

    public final RoverCashScope getScope() {
        return mScope;
    }

    public final Class<? extends T> getMeta() {
        return mMeta;
    }

    /**
     * Accepts only instances of the meta class. The value must be non-null, since the log message
     * calls value.getClass() before the check runs.
     */
    public boolean isConsistent(Object value) {
        LMBLog.d(this.getClass().getSimpleName(), "Configuration variable " + getKey() + " (" + getScope() + ") of type " + getMeta().getSimpleName() + " request new value of type " + value.getClass().getSimpleName() + " (value : " + value + ") : " + ((getMeta().isInstance(value))? "consistent" : "not consistent"));
        return getMeta().isInstance(value);
    }

    public void onValueSet(Object value) {
        LMBLog.d(this.getClass().getSimpleName(), "Configuration variable " + getKey() + " (" + getScope() + ") has new value " + value);
    }

    /**
     * The base default is null; subclasses such as the JSON array variable override it.
     */
    public T getDefaultValue() {
        return null;
    }


    /**
     * On a type mismatch the ClassCastException is logged and null is returned instead of thrown.
     * A null value casts to null.
     */
    public T castValue(Object value) {
        T casted = null;
        try {
            casted = getMeta().cast(value);
        }
        catch (ClassCastException e) {
            LMBLog.exception("Exception", e.getMessage(), e);
        }
        return casted;
    }


    public static class BooleanUtils {
        public static Boolean castValue(Object value) {
            // Null maps to false. A non-Boolean goes through Boolean.parseBoolean on its text, so
            // only "true" in any letter case gives true and "yes" gives false.
            return (value == null)? false : ((value instanceof Boolean)? (Boolean) value : Boolean.parseBoolean(value.toString()));
        }
    }


    public static class IntegerUtils {
        public static Integer castValue(Object value) {
            // Null maps to -1. Other non-Integer values are parsed from their text, so "12" gives
            // 12 while "abc" throws NumberFormatException.
            return (value == null)? -1 : ((value instanceof Integer)? (Integer) value : Integer.parseInt(value.toString()));
        }

        /**
         * Allows an optional leading minus, then only ASCII digits, with no range check. "-42" is
         * true, "-" and "" are false, and a digit string beyond int range still returns true.
         */
        public static boolean isInteger(String s) {
            boolean isInteger = false;
            if (s != null) {
                int len = s.length();
                if (len != 0) {
                    int i = 0;
                    if (s.charAt(0) == '-') {
                        if (len == 1) {
                            return false;
                        }
                        i = 1;
                    }
                    for (; i < len; i++) {
                        char c = s.charAt(i);
                        if ((c < '0') || (c > '9')) {
                            return false;
                        }
                    }
                    isInteger = true;
                }
            }
            return isInteger;
        }
    }


    public static class LongUtils {
        public static Long castValue(Object value) {
            // Same rules as IntegerUtils.castValue but for Long: null gives -1L and any other text
            // goes to Long.parseLong.
            return (value == null)? -1L : ((value instanceof Long)? (Long) value : Long.parseLong(value.toString()));
        }
    }


    public static class StringArrayUtils {
        /**
         * StringUtils.equals makes the match null-safe for str and for elements, so a null str
         * matches a null element. arr itself must not be null.
         */
        public static boolean isInArray(String str, String[] arr) {
            for (String s : arr) {
                if (StringUtils.equals(str, s)) {
                    return true;
                }
            }
            return false;
        }
    }


    public static class JSONArrayUtils {

        /**
         * Consistent when the value's text parses as a JSON array, so "[1,2]" passes and "{}"
         * fails. The value must not be null.
         */
        public static boolean isConsistent(Object value) {
            boolean consistent;
            try {
                new JSONArrayParcelable(value.toString());
                consistent = true;
            }
            catch (JSONException e) {
                consistent = false;
            }
            return consistent;
        }

        /**
         * Never returns null. A null value, a blank string and unparsable text each yield a new
         * empty array; the last case also logs an error.
         */
        public static JSONArray castValue(Object value) {
            JSONArray casted;
            if (value == null) {
                casted = new JSONArrayParcelable();
            }
            else if (value instanceof String && StringUtils.isBlank(value.toString())) {
                casted = new JSONArrayParcelable();
            }
            else {
                try {
                    casted = new JSONArrayParcelable(value.toString());
                }
                catch (JSONException e) {
                    LMBLog.e("JSONArrayUtils", "Cannot cast value as JSONArray : " + value);
                    casted = new JSONArrayParcelable();
                }
            }
            return casted;
        }
    }
}
