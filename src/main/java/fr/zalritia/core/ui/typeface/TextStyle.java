package fr.zalritia.core.ui.typeface;

/**
 * The name is the key that TextStyleExtractor.getTextStyle matches exactly.
 */
public interface TextStyle {

	/**
	 * Retourne le nom donné au style.
	 */
	String getName();

	/**
	 * Retourne le nom de la typo à utiliser.
	 */
	String getFontName();

}
