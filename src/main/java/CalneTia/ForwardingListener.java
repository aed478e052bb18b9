/*
 * Relays every engine callback to an optional EngineListener and owns an Engine that reports to
 * this object, so events raised while transform evaluates input reach that listener. With a null
 * listener every callback does nothing.
 */
package CalneTia;

public class ForwardingListener
  implements EngineCallback
{
  private Engine engine = null;
  private EngineListener listener = null;

  public ForwardingListener()
  {
    this(null);
  }

  public ForwardingListener(EngineListener listener)
  {
    this(listener, null);
  }

  public ForwardingListener(EngineListener listener, Object pData)
  {
    this.listener = listener;
    // An EngineException during setup is ignored, and the settings after the failing call are then
    // not applied.
    try {
      // The engine reports back to this object; when no pData is given, this object also serves as
      // the engine's data.
      this.engine = new Engine(this, pData == null ? this : pData);
      // initializing stays true while tracing, validation, caching and the timeout are switched
      // off, and is reset afterwards.
      this.engine.initializing = true;
      this.engine.setTraceEnabled(false);
      this.engine.setValidationEnabled(false);
      this.engine.setTimeout(0);
      this.engine.setCachingEnabled(false);
    }
    catch (EngineException ignore) {
    }
    this.engine.initializing = false;
  }

  /**
   * Evaluates input with the engine and rethrows EngineException unchecked as
   * EngineRuntimeException, so callers need not declare it.
   */
  public String transform(String input) {
    try {
      return this.engine.evaluate(input);
    } catch (EngineException e) {
      throw new EngineRuntimeException(e);
    }
  }

  @Override
  public void onRecord(String section, String record, int depth, String valuePath)
  {
    // Each callback passes its arguments through unchanged and in the same order; with no listener
    // the event is dropped.
    if (this.listener != null)
      this.listener.onRecord(section, record, depth, valuePath);
  }

  @Override
  public void onEntry(String section, String entry, String value) {
    if (this.listener != null)
      this.listener.onEntry(section, entry, value);
  }

  @Override
  public void onDone()
  {
    if (this.listener != null)
      this.listener.onDone();
  }

  @Override
  public void onRow(String table, String reserved, int index, String value) {
    if (this.listener != null)
      this.listener.onRow(table, reserved, index, value);
  }

  @Override
  public void onError(int errorCode, String errorMessage) {
    if (this.listener != null)
      this.listener.onError(errorCode, errorMessage);
  }

  @Override
  public void onPair(String name, String value) {
    if (this.listener != null)
      this.listener.onPair(name, value);
  }

  @Override
  public void onFieldSet(String section, String set, String columnCursor, String value)
  {
    if (this.listener != null)
      this.listener.onFieldSet(section, set, columnCursor, value);
  }

  @Override
  public void onField(String section, String record, String value) {
    if (this.listener != null)
      this.listener.onField(section, record, value);
  }

  @Override
  public void onNamedValue(String section, String name, String value) {
    if (this.listener != null)
      this.listener.onNamedValue(section, name, value);
  }

  @Override
  public void onMessage(String message) {
    if (this.listener != null)
      this.listener.onMessage(message);
  }

  @Override
  public void onFieldValues(String section, String name, String value, String relation)
  {
    if (this.listener != null)
      this.listener.onFieldValues(section, name, value, relation);
  }

  @Override
  public void onDetail(int errorCode, String errorMessage, int errorPosition, String statement, String driver, String vendor, String state, int driverErrorCode)
  {
    // All eight error details are handed on together, in the order they arrive.
    if (this.listener != null)
      this.listener.onDetail(errorCode, errorMessage, errorPosition, statement, driver, vendor, state, 
        driverErrorCode);
  }
}
