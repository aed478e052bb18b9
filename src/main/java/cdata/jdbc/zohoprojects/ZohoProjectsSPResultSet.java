/*
 * Exposes a row cursor as a JDBC result set for stored-procedure output, passing the cursor and
 * connection unchanged to the base class.
 */
package cdata.jdbc.zohoprojects;

import CalneTia.BaseResultSet;
import CalneTia.CoreConnection;
import CalneTia.RowCursor;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ZohoProjectsSPResultSet extends BaseResultSet implements ResultSet {
  ZohoProjectsSPResultSet(RowCursor rowCursor, CoreConnection connection)
      throws SQLException {
    super(rowCursor, connection);
  }
}
