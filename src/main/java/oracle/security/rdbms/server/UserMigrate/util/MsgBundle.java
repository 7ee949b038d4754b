package oracle.security.rdbms.server.UserMigrate.util;

import java.util.ResourceBundle;

/**
 * The texts of the messages, read from the Messages properties bundle beside this class.
 */
public class MsgBundle
{
  private static final ResourceBundle m_bundle = ResourceBundle.getBundle( "oracle.security.rdbms.server.UserMigrate.util.Messages");

  public static String getMessage( String key)
  {
    return m_bundle.getString( key);
  }
}
