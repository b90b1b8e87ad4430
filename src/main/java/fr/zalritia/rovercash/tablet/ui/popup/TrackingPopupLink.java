package fr.zalritia.rovercash.tablet.ui.popup;

/**
 * Class pour une action après un clic sur l'objet
 */
public interface TrackingPopupLink {
    /**
     * Called when the row is tapped, before the popup is cancelled.
     */
    void onClick();
}
