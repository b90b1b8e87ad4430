package fr.zalritia.core.ui.typeface;

/**
 * Classe permettant de gérer l'extraction des différents styles de textViews
 * dans un projet. <br>
 * <br>
 * Pour créer un extractor pour un projet, il faudra créer une classe en
 * extendant cette classe et en définissant l'ensemble des styles disponibles.
 */
public abstract class TextStyleExtractor {

	/**
	 * Retourne le tableau contenant les objets TextStyle disponibles.
	 */
	public abstract TextStyle[] getTextStyles();

	/**
	 * Retourne le style de texte dont le nom est spécifié en paramètre.
	 * 
	 * @param name
	 *            le nom du style recherché.
	 * @return le style trouvé, ou null si aucun ne correspond.
	 */
	public TextStyle getTextStyle(String name) {
		TextStyle[] styles = getTextStyles();
		for (TextStyle textStyle : styles) {
			// The match is exact and case-sensitive, and the first hit wins, so a later style with
			// a duplicate name is never returned. A style whose getName() is null throws here.
			if (textStyle.getName().equals(name)) {
				return textStyle;
			}
		}
		// Also reached when the array is empty.
		return null;
	}

}
