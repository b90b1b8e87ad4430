package qz;

/**
 * The printer command language an image is turned into.
 */
public enum LanguageType {
    ESCP
}
