package oracle.security.rdbms.server.UserMigrate.util;

/**
 * A database error, or a database state that stops the run. The cause may be null.
 */
public class DBException extends Exception
{
  public DBException( Throwable cause, String message)
  {
    super( message, cause);
  }
}
