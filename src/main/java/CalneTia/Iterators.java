/*
 * Wraps a Hashtable's key enumeration in a KeyIterator, whose constructor only this package can
 * call.
 */
package CalneTia;

import java.util.Hashtable;

/** Iterators over the legacy collections. */
public class Iterators {
    public static KeyIterator keysOf(Hashtable<?, ?> table) {
        return new KeyIterator(table.keys());
    }
}
