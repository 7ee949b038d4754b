package oracle.security.rdbms.server.UserMigrate.util;

/**
 * A directory error, or a directory state that stops the run. The cause may be null.
 */
public class DIRException extends Exception
{
  public DIRException( Throwable cause, String message)
  {
    super( message, cause);
  }
}
