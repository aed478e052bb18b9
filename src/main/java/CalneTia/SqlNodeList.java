package CalneTia;

import java.util.ArrayList;

/**
 * An ordered list of parsed SQL nodes.
 */
public class SqlNodeList<T> extends ArrayList<T> {
}
