/*
 * Multimap from case-insensitive string keys to lists of values, stored under the lowercased key,
 * with a vector recording first-insertion order.
 */
package CalneTia;

import java.util.Hashtable;
import java.util.Vector;

public class MultiValueMap
{
  private Vector keys = new Vector();
  private Hashtable valuesByKey = new Hashtable();

  public void clear()
  {
    valuesByKey.clear();
    keys.setSize(0);
  }

  /**
   * Creates the list and records the key on first use; duplicate values are kept.
   */
  public void add(String key, String value)
  {
    key = key.toLowerCase();

    Vector values = getValues(key);
    if (values == null) {
      values = new Vector();
      valuesByKey.put(key, values);
      keys.add(key);
    }

    values.add(value);
  }

  /**
   * Replaces the values of the header with this one.
   */
  public void setHeader(String name, String value) {
    // Empties the existing list but keeps the key's place in keys.
    Vector values = getValues(name);
    if (values != null) {
      values.setSize(0);
    }
    add(name, value);
  }

  /**
   * Returns the live vector, so caller changes alter this map.
   */
  public Vector getKeys() {
    return keys;
  }

  public Vector getValues(String key) {
    key = key.toLowerCase();
    return (Vector)valuesByKey.get(key);
  }

  @Override
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    // Follows hashtable order, not insertion order; writes one CRLF-terminated line per value.
    KeyIterator it = Iterators.keysOf(valuesByKey);
    while (it.hasNext()) {
      String key = (String)it.next();
      Vector values = getValues(key);

      for (int i = 0; i < values.size(); i++) {
        String value = (String)values.elementAt(i);
        buffer.append(key + ": " + value + "\r\n");
      }
    }

    return buffer.toString();
  }
}
