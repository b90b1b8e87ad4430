/*
 * Declares no members of its own, so it behaves exactly like ArticleDeclinaisonPopup.
 */
package fr.zalritia.rovercash.tablet.ui.popup;

public class ArticleDeclinaisonPopupPortrait extends ArticleDeclinaisonPopup {
}
