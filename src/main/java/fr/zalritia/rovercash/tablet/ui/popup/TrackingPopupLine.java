/*
 * Holds the label, icon and optional click action for one row of a TrackingPopup, which its
 * adapter and item click handler read.
 */
package fr.zalritia.rovercash.tablet.ui.popup;

import android.graphics.drawable.Drawable;

/**
 * Class d'une ligne de la popup en Tracking
 */
public class TrackingPopupLine {

    private String libelle;
    private Drawable icon;
    /**
     * May be null; TrackingPopup then only closes when the row is tapped.
     */
    private TrackingPopupLink action;

    public TrackingPopupLine(String libelle, Drawable icon, TrackingPopupLink action) {
        this.libelle = libelle;
        this.icon = icon;
        this.action = action;
    }

    public String getLibelle() {
        return libelle;
    }

    public void setLibelle(String libelle) {
        this.libelle = libelle;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public TrackingPopupLink getAction() {
        return action;
    }

    public void setAction(TrackingPopupLink action) {
        this.action = action;
    }
}
