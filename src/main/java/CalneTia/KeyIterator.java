/*
 * Adapts an Enumeration to hasNext/next; next throws NoSuchElementException past the end, and the
 * package-private constructor is reached through Iterators.keysOf.
 */
package CalneTia;

import java.util.Enumeration;

/** Walks the keys of a Hashtable (see Iterators.keysOf). */
public class KeyIterator {
    private final Enumeration<?> keys;

    KeyIterator(Enumeration<?> keys) { this.keys = keys; }
    public boolean hasNext() { return keys.hasMoreElements(); }
    public Object next() { return keys.nextElement(); }
}
