/*
 * Runtime-kept marker that FieldPersistency looks for on an Activity's EditText fields to persist
 * their text.
 */
package fr.zalritia.rovercash.tablet.ui.persistency;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface StrongEditText {
}
