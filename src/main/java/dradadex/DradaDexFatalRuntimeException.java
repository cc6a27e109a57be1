package dradadex;

/**
 * Thrown when the library meets an error it cannot recover from, such as a
 * missing configuration value or an unsupported service.
 */
public class DradaDexFatalRuntimeException extends RuntimeException {

    public DradaDexFatalRuntimeException(String message) {
        super(message);
    }

    public DradaDexFatalRuntimeException(Throwable cause) {
        super(cause);
    }
}
