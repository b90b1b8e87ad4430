/*
 * Contract for items that expose an id, a label and a default checked state.
 */
package fr.zalritia.core.ui;

public interface Checkable {
    long getId();
    String getLabel();
    boolean isCheckedByDefault();
}
