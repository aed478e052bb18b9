/*
 * A RuntimeException with a numeric code: Engine uses 1 for parse failures, and ProcessingStream
 * uses 123 for failed reads and writes, keeping the IOException as cause.
 */
package CalneTia;

/**
 * Unchecked error of the engine and stream layers, carrying a numeric code.
 */
public class EngineException extends RuntimeException {
    private final int code;

    public EngineException(int code, String message) {
        super(message);
        this.code = code;
    }

    public EngineException(Throwable cause, int code, String message) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
