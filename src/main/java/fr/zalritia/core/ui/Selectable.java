/*
 * Contract for items that expose an id and a display label.
 */
package fr.zalritia.core.ui;

public interface Selectable {
    long getId();
    String getLabel();
}
