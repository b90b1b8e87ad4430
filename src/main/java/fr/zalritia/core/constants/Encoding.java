/*
 * HTML entity strings for a few characters, for use in HTML text.
 */
package fr.zalritia.core.constants;

public class Encoding {
	public static class HTML {
		public static final String EURO = "&#8364;";
		public static final String Eaigu = "&eacute;";
		public static final String Egrav = "&egrave;";
		public static final String	Agrav = "&agrave;";
		public static final String	Ccedil = "&ccedil;";
	}
}
