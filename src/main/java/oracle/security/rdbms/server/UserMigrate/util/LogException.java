package oracle.security.rdbms.server.UserMigrate.util;

/**
 * The log file could not be opened, written or closed. The cause may be null.
 */
public class LogException extends Exception
{
  public LogException( Throwable cause, String message)
  {
    super( message, cause);
  }
}
