package fr.zalritia.rovercash.phone.ui.activity;

import fr.zalritia.rovercash.smartphone.ui.activity.configuration.PhoneConfigurationMenu;

/**
 * Settings tile of the phone Accueil. The phone configuration menu (terminals, printers,
 * preferences, applications) is the settings screen this set opens.
 */
public class Settings extends PhoneConfigurationMenu {
}
