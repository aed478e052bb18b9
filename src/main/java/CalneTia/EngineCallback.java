/*
 * Receives an Engine's events. Engine.evaluate calls onMessage with each result while tracing,
 * onError then onDetail on a parse failure, and onDone after every evaluation, whether it
 * succeeded or failed.
 */
package CalneTia;

/**
 * Events an Engine reports while it evaluates. Each does nothing unless overridden, so a receiver
 * overrides only what it wants to hear.
 */
public interface EngineCallback {
    default void onRecord(String section, String record, int depth, String valuePath) {}
    default void onEntry(String section, String entry, String value) {}
    default void onDone() {}
    default void onRow(String table, String reserved, int index, String value) {}
    default void onError(int errorCode, String errorMessage) {}
    default void onPair(String name, String value) {}
    default void onFieldSet(String section, String set, String columnCursor, String value) {}
    default void onField(String section, String record, String value) {}
    default void onNamedValue(String section, String name, String value) {}
    default void onMessage(String message) {}
    default void onFieldValues(String section, String name, String value, String relation) {}
    /**
     * Engine passes code 1, the message's first line, the parser's stop position, the SQL,
     * "JSqlParser", the full message, state "42000" and 1.
     */
    default void onDetail(int errorCode, String errorMessage, int errorPosition, String statement,
            String driver, String vendor, String state, int driverErrorCode) {}
}
