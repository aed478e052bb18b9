/*
 * Shows that keys match ignoring case and keep duplicate values in order under one key listed as
 * last spelled, that each value prints as a "key: value" line ending in CRLF, and that clear
 * leaves nothing.
 */
package CalneTia;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.junit.jupiter.api.Test;

class MultiValueMapTest {
    @Test
    void keysIgnoreCaseAndPrintAsLines() {
        MultiValueMap m = new MultiValueMap();
        m.add("Accept", "text/html");
        m.add("accept", "text/html");
        assertEquals(List.of("text/html", "text/html"), m.getValues("ACCEPT"));
        assertEquals(List.of("accept"), m.getKeys());
        assertEquals("accept: text/html\r\naccept: text/html\r\n", m.toString());
        m.clear();
        assertNull(m.getValues("Accept"));
        assertEquals("", m.toString());
    }
}
