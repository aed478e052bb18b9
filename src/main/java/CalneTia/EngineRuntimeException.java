/*
 * Wraps an EngineException with its message, keeping it as the cause so getCode stays reachable
 * through getCause.
 */
package CalneTia;

/**
 * Carries an EngineException out of calls that declare none.
 */
public class EngineRuntimeException extends RuntimeException {
    public EngineRuntimeException(EngineException cause) {
        super(cause.getMessage(), cause);
    }
}
