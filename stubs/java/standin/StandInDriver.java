package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the database server, for trying and testing the program here; not part of it.
 * A JDBC driver for URLs jdbc:standin:<rest> that opens jdbc:<rest> (H2) and hands it all SQL but
 * the user statements sent through Statement.executeUpdate, which it carries out on the H2 tables
 * DBA_USERS (USERNAME, PASSWORD, EXTERNAL_NAME) and the H2 schema named after the user:
 * ALTER USER u IDENTIFIED GLOBALLY AS '<dn>', DROP USER u and DROP USER u CASCADE.
 */
public class StandInDriver implements Driver
{
  private static final String PREFIX = "jdbc:standin:";
  private static final Pattern ALTER_USER = Pattern.compile( "\\s*ALTER\\s+USER\\s+(\\S+)\\s+IDENTIFIED\\s+GLOBALLY\\s+AS\\s+'(.*)'\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Pattern DROP_USER = Pattern.compile( "\\s*DROP\\s+USER\\s+(\\S+)(\\s+CASCADE)?\\s*", Pattern.CASE_INSENSITIVE);

  static
  {
    try
    {
      DriverManager.registerDriver( new StandInDriver());
    } catch( SQLException se)
    {
      throw new ExceptionInInitializerError( se);
    }
  }

  public Connection connect( String url, Properties info) throws SQLException
  {
    if (acceptsURL( url) == false)
      return null;
    Connection connection = DriverManager.getConnection( "jdbc:" + url.substring( PREFIX.length()), info);
    return (Connection) wrap( Connection.class, (proxy, method, args) ->
    {
      Object result = invoke( connection, method, args);
      if (method.getName().equals( "createStatement") == false)
        return result;
      return wrap( Statement.class, (stmtProxy, stmtMethod, stmtArgs) ->
      {
        if ((stmtMethod.getName().equals( "executeUpdate") == true) && (stmtArgs.length == 1)
            && (executeUserStatement( connection, (String) stmtArgs[0]) == true))
          return 0;
        return invoke( result, stmtMethod, stmtArgs);
      });
    });
  }

  private static Object wrap( Class<?> type, InvocationHandler handler)
  {
    return Proxy.newProxyInstance( StandInDriver.class.getClassLoader(), new Class<?>[] { type }, handler);
  }

  private static Object invoke( Object target, Method method, Object[] args) throws Throwable
  {
    try
    {
      return method.invoke( target, args);
    } catch( InvocationTargetException ite)
    {
      throw ite.getCause();
    }
  }

  /**
   * Carries out a user statement and returns true; returns false for any other SQL.
   */
  private static boolean executeUserStatement( Connection connection, String sql) throws SQLException
  {
    Matcher alter = ALTER_USER.matcher( sql);
    Matcher drop = DROP_USER.matcher( sql);
    if (alter.matches() == true)
    {
      PreparedStatement stmt = connection.prepareStatement( "UPDATE DBA_USERS SET PASSWORD = 'GLOBAL', EXTERNAL_NAME = ? WHERE USERNAME = ?");
      stmt.setString( 1, alter.group( 2).replace( "''", "'"));
      updateUser( stmt, alter.group( 1).toUpperCase( Locale.US), 2);
      return true;
    }
    if (drop.matches() == false)
      return false;
    String user = drop.group( 1).toUpperCase( Locale.US);
    boolean cascade = drop.group( 2) != null;
    if (cascade == false)
    {
      PreparedStatement stmt = connection.prepareStatement( "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ?");
      stmt.setString( 1, user);
      ResultSet rs = stmt.executeQuery();
      rs.next();
      int tables = rs.getInt( 1);
      stmt.close();
      if (tables > 0)
        throw new SQLException( "cannot drop user " + user + ": it owns " + tables + " table(s); use CASCADE");
    }
    updateUser( connection.prepareStatement( "DELETE FROM DBA_USERS WHERE USERNAME = ?"), user, 1);
    if (cascade == true)
    {
      Statement stmt = connection.createStatement();
      stmt.executeUpdate( "DROP SCHEMA IF EXISTS \"" + user.replace( "\"", "\"\"") + "\" CASCADE");
      stmt.close();
    }
    return true;
  }

  /**
   * Runs an update of the user's DBA_USERS row, the user name being parameter userIndex; an
   * unknown user is an SQLException.
   */
  private static void updateUser( PreparedStatement stmt, String user, int userIndex) throws SQLException
  {
    stmt.setString( userIndex, user);
    int count = stmt.executeUpdate();
    stmt.close();
    if (count == 0)
      throw new SQLException( "user " + user + " does not exist");
  }

  public boolean acceptsURL( String url)
  {
    return (url != null) && url.startsWith( PREFIX);
  }

  public DriverPropertyInfo[] getPropertyInfo( String url, Properties info)
  {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion()
  {
    return 1;
  }

  public int getMinorVersion()
  {
    return 0;
  }

  public boolean jdbcCompliant()
  {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException();
  }
}
