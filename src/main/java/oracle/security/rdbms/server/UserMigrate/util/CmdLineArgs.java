package oracle.security.rdbms.server.UserMigrate.util;

import java.util.HashMap;
import java.util.Locale;

/**
 * The NAME=value arguments of the command line. Names are case-insensitive; a value may be empty.
 */
public class CmdLineArgs
{
  private HashMap<String, String> m_values = new HashMap<String, String>();

  public CmdLineArgs( String[] args)
  {
    for (String arg : args)
    {
      int i = arg.indexOf('=');
      if (i > 0)
        m_values.put( arg.substring(0, i).toUpperCase(Locale.US), arg.substring(i + 1));
    }
  }

  /**
   * Returns the value given for the name, or null when the name was not given.
   */
  public String getValue( String name)
  {
    return m_values.get( name);
  }

  /**
   * The DN under which the directory's cn=OracleContext sits; empty for the root context.
   */
  public String getOracleContextLoc()
  {
    String contextLoc = m_values.get( "CONTEXT");
    return (contextLoc == null) ? "" : contextLoc;
  }
}
