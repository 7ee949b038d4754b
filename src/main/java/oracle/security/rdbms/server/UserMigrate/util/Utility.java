package oracle.security.rdbms.server.UserMigrate.util;

public class Utility
{
  private static final String INTERFACE_TABLE_NAME = "USER_MIGRATION_INTERFACE";
  private static boolean m_trace = false;

  public static String getInterfaceTableName()
  {
    return INTERFACE_TABLE_NAME;
  }

  public static void setTrace( boolean trace)
  {
    m_trace = trace;
  }

  /**
   * Prints the line only when tracing was asked for on the command line.
   */
  public static void printTrace( String line)
  {
    if (m_trace == true)
      System.out.println( line);
  }
}
