package dradadex;

/**
 * Thrown when a message or call cannot be handled, but the library can go on.
 */
public class DradaDexWarningRuntimeException extends RuntimeException {

    public DradaDexWarningRuntimeException(String message) {
        super(message);
    }
}
