package fr.zalritia.core.json.exception;

/**
 * Thrown when a parsed JSON value cannot be read as the requested type.
 */
public class LMBJsonparsedTypeException extends Exception {

    public LMBJsonparsedTypeException(Class<?> expectedType, Class<?> foundType, Object value) {
        super("Expected " + expectedType.getSimpleName() + " but found " + foundType.getSimpleName() + " : " + value);
    }
}
