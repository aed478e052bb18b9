/*
 * Registers itself with DriverManager when the class loads, so loading the class is enough for
 * getConnection to find it. connect copies the caller's Properties, adds the Name=Value pairs
 * after the prefix, and passes the full URL and the merged set to CoreConnection. A pair in the
 * URL overrides a property of the same name.
 */
package cdata.jdbc.zohoprojects;

import CalneTia.CoreConnection;

import java.sql.*;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Takes jdbc:zohoprojects: URLs whose rest is Name=Value; pairs (URL, the service's base URL, and
 * ProjectId among them) and opens the connection.
 */
public class ZohoProjectsDriver implements Driver {
  private static final String PREFIX = "jdbc:zohoprojects:";

  static {
    try {
      DriverManager.registerDriver(new ZohoProjectsDriver());
    } catch (SQLException e) {
      // A failed registration becomes a class-initialization error.
      throw new ExceptionInInitializerError(e);
    }
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException {
    // Returning null for a URL without the prefix lets DriverManager try other drivers.
    if (!acceptsURL(url)) {
      return null;
    }
    Properties properties = new Properties();
    // Works on a copy, so the caller's Properties are never changed.
    properties.putAll(info);
    for (String pair : url.substring(PREFIX.length()).split(";")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        properties.setProperty(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
      }
    }
    return new CoreConnection(url, properties);
  }

  @Override
  public boolean acceptsURL(String url) {
    return url != null && url.startsWith(PREFIX);
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  @Override
  public int getMajorVersion() {
    return 1;
  }

  @Override
  public int getMinorVersion() {
    return 0;
  }

  @Override
  public boolean jdbcCompliant() {
    return false;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}
