/*
 * Extends the environment lookup with one shared database connection and a single-key read from a
 * .rec file.
 */
package mellevex.imsession;

import mellevex.util.IMProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public
class IMEnv extends IMEnvBase {

  private static Connection db;

  // one connection a run, to the JDBC URL in DB_URL
  public static synchronized Connection
  getDB() throws SQLException {
    // Opens a new connection only when none is open, so later callers share it; synchronized keeps
    // two threads from opening two.
    if (db == null || db.isClosed()) {
      db = DriverManager.getConnection(getEnv("DB_URL"));
    }
    return db;
  }

  public static String
  getConfigProperty(String recFile, String key, String defaultValue) {
    IMProperties props = new IMProperties();
    // A failed read is ignored, so a missing file yields defaultValue.
    props.recRead(recFile);
    return props.getProperty(key, defaultValue);
  }
}
