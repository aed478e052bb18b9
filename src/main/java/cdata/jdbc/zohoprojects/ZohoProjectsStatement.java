/*
 * A JDBC statement that leaves execution to its base class and supplies the result-set type used
 * for procedure rows.
 */
package cdata.jdbc.zohoprojects;

import CalneTia.BaseStatement;
import CalneTia.CoreConnection;
import CalneTia.RowCursor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ZohoProjectsStatement extends BaseStatement implements Statement {
  public ZohoProjectsStatement(CoreConnection connection, int resultSetType,
      int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    // The caller's type, concurrency and holdability settings pass through unchanged, after the
    // fixed value 2.
    super(connection, 2, resultSetType, resultSetConcurrency,
        resultSetHoldability);
  }

  /**
   * Overrides the base-class hook for procedure rows, building the result set on this statement's
   * own connection.
   */
  @Override
  protected ResultSet createProcedureResultSet(RowCursor rows) throws SQLException {
    return new ZohoProjectsSPResultSet(rows, getCoreConnection());
  }
}
