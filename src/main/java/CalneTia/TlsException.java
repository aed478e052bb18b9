/*
 * The cause constructor reuses the cause's message, so a cause without a message gives a null
 * message.
 */
package CalneTia;

/**
 * Unchecked TLS failure.
 */
public class TlsException extends RuntimeException {
    public TlsException(String message) {
        super(message);
    }

    public TlsException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
