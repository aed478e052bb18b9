/*
 * Holds the last loaded ticket array by reference; load replaces it and getData returns that same
 * array.
 */
package CalneTia;

/** What resumes a TLS session later: the serialized session ticket, empty when there is none. */
public class SessionRecord {
    private byte[] data = ByteArrays.EMPTY;

    public void load(byte[] data) { this.data = data; }
    public byte[] getData() { return data; }
}
