/*
 * Checks that transform rewrites SQL with upper-case keywords and spaces after commas and around
 * operators, leaving bracketed names and literals alone. It also checks which listener events it
 * fires: one onDone per successful call, even for an empty string, then onError, onDetail and
 * onDone before a syntax error surfaces as EngineRuntimeException wrapping an EngineException with
 * code 1.
 */
package CalneTia;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class ForwardingListenerTest {
    @Test
    void nativeSqlAndListenerEvents() {
        assertEquals("INSERT INTO t (a, b) VALUES (1, 'x')",
                new ForwardingListener().transform("insert into t(a,b) values(1,'x')"));
        List<String> heard = new ArrayList<>();
        ForwardingListener f = new ForwardingListener(new EngineListener() {
            public void onError(int code, String message) { heard.add("error " + code); }
            public void onDetail(int code, String message, int position, String statement,
                    String driver, String vendor, String state, int driverCode) {
                heard.add("detail " + position + " " + statement + " " + state);
            }
            public void onDone() { heard.add("done"); }
        });
        assertEquals("SELECT a, [b c] FROM t WHERE id = 5 AND n = 'x'",
                f.transform("select a,[b c] from t where id=5 and n='x'"));
        assertEquals("", f.transform(""));
        String sql = "SELECT *\nFROM t WHERE ) x";
        EngineRuntimeException e = assertThrows(EngineRuntimeException.class, () -> f.transform(sql));
        assertEquals(1, ((EngineException) e.getCause()).getCode());
        // The first transform had no listener, so it adds nothing here. The position is 1-based:
        // "SELECT *\n" and "FROM t " take 16 characters before WHERE, giving 17.
        assertEquals(List.of("done", "done", "error 1", "detail " + (sql.indexOf("WHERE") + 1) + " " + sql + " 42000", "done"),
                heard);
    }
}
