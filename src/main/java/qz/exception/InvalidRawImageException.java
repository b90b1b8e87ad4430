package qz.exception;

/**
 * An image that cannot be turned into printer commands.
 */
public class InvalidRawImageException extends Exception {

    public InvalidRawImageException(String message) {
        super(message);
    }
}
