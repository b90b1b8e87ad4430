/*
 * Saves, restores and clears the contents of an Activity's annotated widgets in the app's default
 * SharedPreferences, finding them by reflection over the fields declared by the activity's own
 * class, so inherited fields are not covered. Each field marked StrongEditText stores its text,
 * and each marked StrongSpinner stores its selected position as a decimal string. The key is
 * "<simple class name>$<field name>", so activities with the same simple name share keys. save
 * must run before restore for anything to come back, and restore must run after the widget fields
 * are assigned. purge writes empty strings under the same keys.
 */
package fr.zalritia.rovercash.tablet.ui.persistency;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Spinner;

import fr.zalritia.core.CommonsCore;

import java.lang.reflect.Field;

import org.apache.commons.lang3.StringUtils;

public class FieldPersistency {
    /**
     * Writes "" for every annotated field, one commit each. A later restore then clears text
     * fields and leaves spinners alone, because parsing "" fails inside restore.
     */
    public static void purge(Activity activity) {
        String prefix = activity.getClass().getSimpleName();
        for (Field field : activity.getClass().getDeclaredFields()) {
            field.setAccessible(true); // making our private fields available

            if (field.isAnnotationPresent(StrongEditText.class)) {
                setValue(prefix + "$" + field.getName(), "");
            } else if (field.isAnnotationPresent(StrongSpinner.class)) {
                setValue(prefix + "$" + field.getName(), "");

            }
        }
    }

    /**
     * Each field has its own try block, so a null or wrongly typed widget is skipped without
     * stopping the others.
     */
    public static void save(Activity activity) {
        String prefix = activity.getClass().getSimpleName();
        for (Field field : activity.getClass().getDeclaredFields()) {
            field.setAccessible(true); // making our private fields available

            if (field.isAnnotationPresent(StrongEditText.class)) {
                try {
                    EditText e_current = (EditText) field.get(activity);
                    setValue(prefix + "$" + field.getName(), e_current.getText().toString());
                } catch (Exception e) {

                }
            } else if (field.isAnnotationPresent(StrongSpinner.class)) {
                try {
                    Spinner s_current = (Spinner) field.get(activity);
                    // Stored as text, for example "3". A spinner with nothing selected gives
                    // AdapterView's invalid position, -1.
                    setValue(prefix + "$" + field.getName(), "" + s_current.getSelectedItemPosition());
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * A missing key reads as "", which empties an EditText and makes Integer.parseInt throw for a
     * Spinner, leaving its selection unchanged.
     */
    public static void restore(Activity activity) {
        String prefix = activity.getClass().getSimpleName();
        for (Field field : activity.getClass().getDeclaredFields()) {
            field.setAccessible(true); // making our private fields available

            if (field.isAnnotationPresent(StrongEditText.class)) {
                try {
                    EditText e_current = (EditText) field.get(activity);
                    String data = getValue(prefix + "$" + field.getName());
                    e_current.setText(data);
                } catch (Exception e) {

                }
            } else if (field.isAnnotationPresent(StrongSpinner.class)) {
                try {
                    Spinner s_current = (Spinner) field.get(activity);
                    int data = Integer.parseInt(getValue(prefix + "$" + field.getName()));
                    // Only a position inside the current adapter is applied. For example, a saved
                    // 5 with an adapter of 3 items is ignored.
                    if (data != -1 && data >= 0 && s_current.getAdapter() != null && data < s_current.getAdapter().getCount()) {
                        s_current.setSelection(data);
                    }
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Blank or whitespace-only stored values come back as "", and so does any failure reaching the
     * preferences, so callers never receive null.
     */
    private static String getValue(String key) {
        String app_name = CommonsCore.getDefaultPrefsName();
        String return_value;
        try {
            SharedPreferences sharedPref = CommonsCore.getContext().getSharedPreferences(
                    app_name, Context.MODE_PRIVATE);
            return_value = sharedPref.getString(key, "");
            if (!StringUtils.isNotBlank(return_value)) {
                return_value = "";
            }
        } catch (Exception e) {
            return_value = "";
        }

        return return_value;
    }

    /**
     * commit writes synchronously and returns whether it succeeded. The callers shown ignore that
     * result.
     */
    private static boolean setValue(String key, String value) {
        String app_name = CommonsCore.getDefaultPrefsName();
        SharedPreferences sharedPref = CommonsCore.getContext().getSharedPreferences(
                app_name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        return editor.commit();
    }
}
