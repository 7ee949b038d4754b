/*
 * Parses NAME=value arguments, checks that the required ones are present, opens a JDBC connection
 * with auto-commit off and a simple-bind LDAP context, opens the log and hands all three to
 * DBDirectoryModifier.updateDBDirectory. Database, directory and log failures arrive as their
 * wrapper exceptions, are printed on standard error and turn into exit status 1. The finally block
 * closes whatever was opened, whichever way the run ended. run returns the status, and main only
 * exits with it.
 */
package oracle.security.rdbms.server.UserMigrate.umu;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import oracle.security.rdbms.server.UserMigrate.util.CmdLineArgs;
import oracle.security.rdbms.server.UserMigrate.util.DBException;
import oracle.security.rdbms.server.UserMigrate.util.DIRException;
import oracle.security.rdbms.server.UserMigrate.util.LogException;
import oracle.security.rdbms.server.UserMigrate.util.LogFile;
import oracle.security.rdbms.server.UserMigrate.util.MsgBundle;
import oracle.security.rdbms.server.UserMigrate.util.Utility;

/**
 * The start of phase two: connects to the database and the directory, opens the log and runs
 * DBDirectoryModifier over the interface table.
 */
public class PhaseTwo
{
  /**
   * A missing entry from this list stops the run with the usage text; CONTEXT and TRACE are
   * optional.
   */
  private static final String[] REQUIRED = { "DBURL", "DBUSER", "DBPWD", "LDAPURL", "BINDDN", "BINDPWD", "LOGFILE" };
  private static final String USAGE = "usage: PhaseTwo DBURL=<jdbc url> DBUSER=<user> DBPWD=<password>"
                                      + " LDAPURL=<ldap://host:port> BINDDN=<dn> BINDPWD=<password>"
                                      + " LOGFILE=<path> [CONTEXT=<dn above cn=OracleContext>] [TRACE=TRUE]";

  public static void main( String[] args)
  {
    // Keeping the work in run lets PhaseTwoTest call it without ending the JVM.
    System.exit( run( args));
  }

  /**
   * Runs phase two and returns the exit status: 0 when the run completed, else 1.
   */
  public static int run( String[] args)
  {
    CmdLineArgs cmdLineArgs = new CmdLineArgs( args);
    for (String name : REQUIRED)
    {
      // Only an absent name fails: CmdLineArgs keeps "DBUSER=" as an empty string, which passes
      // here.
      if (cmdLineArgs.getValue( name) == null)
      {
        System.err.println( USAGE);
        return 1;
      }
    }
    // Tracing is set before any connection is made, so the traces of later steps are printed.
    Utility.setTrace( "TRUE".equalsIgnoreCase( cmdLineArgs.getValue( "TRACE")));

    // These start as null so that close in finally skips whatever was never opened.
    Connection dbConnection = null;
    DirContext dirContext = null;
    LogFile logFile = null;
    try
    {
      try
      {
        dbConnection = DriverManager.getConnection( cmdLineArgs.getValue( "DBURL"), cmdLineArgs.getValue( "DBUSER"), cmdLineArgs.getValue( "DBPWD"));
        // DBDirectoryModifier commits each row itself
        dbConnection.setAutoCommit( false);
      } catch( SQLException se)
      {
        // The SQL error text follows the database-error message after "::".
        throw new DBException( se, MsgBundle.getMessage("GUMAMSG_DB_ERROR") + "::" + se.getMessage());
      }
      try
      {
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put( Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put( Context.PROVIDER_URL, cmdLineArgs.getValue( "LDAPURL"));
        env.put( Context.SECURITY_AUTHENTICATION, "simple");
        env.put( Context.SECURITY_PRINCIPAL, cmdLineArgs.getValue( "BINDDN"));
        env.put( Context.SECURITY_CREDENTIALS, cmdLineArgs.getValue( "BINDPWD"));
        // With simple authentication the bind happens here, so a wrong BINDDN or BINDPWD fails as
        // a DIRException before any row is processed.
        dirContext = new InitialDirContext( env);
      } catch( NamingException ne)
      {
        throw new DIRException( ne, MsgBundle.getMessage("GUMAMSG_DIRECTORY_ERROR") + "::" + ne.getMessage());
      }
      logFile = new LogFile( cmdLineArgs.getValue( "LOGFILE"));
      new DBDirectoryModifier( dbConnection, dirContext, cmdLineArgs, logFile).updateDBDirectory();
      // Closing here, inside the try, turns a failed close into status 1; setting logFile to null
      // stops the finally block from closing it a second time.
      logFile.close();
      logFile = null;
      return 0;
    } catch( DBException | DIRException | LogException e)
    {
      System.err.println( e.getMessage());
      return 1;
    } finally
    {
      close( dbConnection, dirContext, logFile);
    }
  }

  /**
   * Closes what was opened, after a completed run or after the error that ended it.
   */
  private static void close( Connection dbConnection, DirContext dirContext, LogFile logFile)
  {
    // The log is closed first, then the directory, then the database; a failure here is only
    // traced, so it never changes the exit status.
    try
    {
      if (logFile != null)
        logFile.close();
      if (dirContext != null)
        dirContext.close();
      if (dbConnection != null)
        dbConnection.close();
    } catch( LogException | NamingException | SQLException e)
    {
      Utility.printTrace("PhaseTwo:close:" + e.getMessage());
    }
  }
}
