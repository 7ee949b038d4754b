/*
 * Runs PhaseTwo.run end to end against an in-memory LDAP server and an in-memory H2 database, both
 * seeded anew before each test, and checks the directory entries, DBA_USERS rows, interface-table
 * rows and log lines it leaves. Each test edits the seed data, runs once and checks the outcome;
 * tables() and countEntries() take snapshots to prove that failed rows change nothing. An add
 * interceptor, turned on by m_mappingsTaken, makes mapping adds fail so that the undoing of
 * directory changes can be seen.
 */
package oracle.security.rdbms.server.UserMigrate.umu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.UUID;

import org.h2.tools.RunScript;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedAddRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchScope;

import oracle.security.rdbms.server.UserMigrate.util.MsgBundle;

/**
 * One test a job: the directory stand-in and the database stand-in are seeded from stubs/ as the
 * README does, and the program runs through its start.
 */
class PhaseTwoTest
{
  private static final String USERS = ",cn=users,dc=example,dc=com";
  /**
   * This is the DN getDBEntryDN builds for database SALES under the CONTEXT this test passes,
   * since DN lookups ignore case.
   */
  private static final String DB_ENTRY = "cn=sales,cn=OracleContext,dc=example,dc=com";
  private static final String DOMAIN = "cn=OracleDefaultDomain,cn=OracleDBSecurity,cn=Products,cn=OracleContext,dc=example,dc=com";
  /**
   * The per-row failure line; tests expect it after "<user>>>".
   */
  private static final String FAIL = MsgBundle.getMessage( "GUMAMSG_PROCESS_FAIL");

  @TempDir
  Path m_dir;
  private InMemoryDirectoryServer m_directory;
  private Connection m_db;
  /**
   * JUnit makes a new instance for each test, so each test gets its own UUID-named database and no
   * data leaks between tests.
   */
  private String m_dbName = "mem:" + UUID.randomUUID();
  private String m_err;
  /**
   * False by default, so mapping adds succeed unless a test turns this on.
   */
  private boolean m_mappingsTaken;

  @BeforeEach
  void start() throws Exception
  {
    // Two naming contexts, so entries under both cn=OracleContext and dc=example,dc=com can be
    // stored.
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig( "cn=OracleContext", "dc=example,dc=com");
    // A null schema turns schema checking off, so orclUser and the mapping object classes can be
    // stored without definitions.
    config.setSchema( null);
    config.addAdditionalBindCredentials( "cn=admin", "secret");
    // Port 0 lets the system pick a free port, which run() reads back through getListenPort.
    config.setListenerConfigs( InMemoryListenerConfig.createLDAPConfig( "ldap", 0));
    config.addInMemoryOperationInterceptor( new InMemoryOperationInterceptor()
    {
      @Override
      public void processAddRequest( InMemoryInterceptedAddRequest request) throws LDAPException
      {
        // another writer takes the cn=mapping<i> name between the program's probe and its add
        if (m_mappingsTaken == true && request.getRequest().getDN().startsWith( "cn=mapping") == true)
          throw new LDAPException( ResultCode.ENTRY_ALREADY_EXISTS, "entry already exists");
      }
    });
    m_directory = new InMemoryDirectoryServer( config);
    // true clears the server before the import, so each test starts from the same entries.
    m_directory.importFromLDIF( true, "stubs/directory.ldif");
    m_directory.startListening();
    // H2 drops an in-memory database when its last connection closes, so holding m_db open keeps
    // the seeded tables alive for the program's own connection.
    m_db = DriverManager.getConnection( "jdbc:h2:" + m_dbName);
    // The table is created from the main resources first, because the seed script inserts into it.
    RunScript.execute( m_db, new FileReader( "src/main/resources/interface_table.sql"));
    RunScript.execute( m_db, new FileReader( "stubs/database.sql"));
  }

  @AfterEach
  void stop() throws Exception
  {
    // Closing m_db drops this test's in-memory database.
    m_db.close();
    m_directory.shutDown( true);
  }

  /** Runs the program through its start, keeping what it printed on standard error in m_err. */
  private int run() throws Exception
  {
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    PrintStream stderr = System.err;
    // Auto-flush makes every println reach the buffer before m_err is read.
    System.setErr( new PrintStream( err, true));
    try
    {
      // The DBURL carries the same database name as m_db. CONTEXT places cn=OracleContext under
      // dc=example,dc=com, which matches DB_ENTRY and DOMAIN.
      return PhaseTwo.run( new String[] { "DBURL=jdbc:standin:h2:" + m_dbName, "DBUSER=", "DBPWD=",
                                          "LDAPURL=ldap://localhost:" + m_directory.getListenPort(), "BINDDN=cn=admin",
                                          "BINDPWD=secret", "CONTEXT=dc=example,dc=com", "LOGFILE=" + m_dir.resolve( "run.log") });
    } finally
    {
      // Restored in finally, so a run that throws does not leave System.err redirected for later
      // tests.
      System.setErr( stderr);
      m_err = err.toString();
    }
  }

  private String log() throws Exception
  {
    return Files.readString( m_dir.resolve( "run.log"));
  }

  private void sql( String sql, String... values) throws Exception
  {
    PreparedStatement stmt = m_db.prepareStatement( sql);
    for (int i = 0; i < values.length; i++)
      stmt.setString( i + 1, values[i]);
    stmt.execute();
    stmt.close();
  }

  private String query( String sql, String value) throws Exception
  {
    PreparedStatement stmt = m_db.prepareStatement( sql);
    stmt.setString( 1, value);
    ResultSet rs = stmt.executeQuery();
    String result = rs.next() ? rs.getString( 1) : null;
    stmt.close();
    return result;
  }

  /**
   * The column name is spliced into the SQL, so callers pass only fixed column names; the user
   * name is bound.
   */
  private String row( String user, String column) throws Exception
  {
    return query( "SELECT " + column + " FROM USER_MIGRATION_INTERFACE WHERE USERNAME = ?", user);
  }

  private String dbUser( String user, String column) throws Exception
  {
    return query( "SELECT " + column + " FROM DBA_USERS WHERE USERNAME = ?", user);
  }

  /**
   * Each new row starts at PHASE_COMPLETED 'ONE', so the run picks it up; the arguments fill the
   * listed columns in order, and a null leaves that column NULL.
   */
  private void addRow( String user, String type, String verifier, String dn, String dnFlag, String shared,
                       String mappingType, String mappingLevel, String cascade, String pwdFlag) throws Exception
  {
    sql( "INSERT INTO USER_MIGRATION_INTERFACE (USERNAME, OLD_SCHEMA_TYPE, PASSWORD_VERIFIER, USERDN, USERDN_EXIST_FLAG, SHARED_SCHEMA,"
         + " MAPPING_TYPE, MAPPING_LEVEL, CASCADE_FLAG, DBPASSWORD_EXIST_FLAG, PHASE_COMPLETED) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'ONE')",
         user, type, verifier, dn, dnFlag, shared, mappingType, mappingLevel, cascade, pwdFlag);
  }

  /**
   * A plain person that already holds an orclPassword, for rows whose user is in the directory
   * with a password set.
   */
  private void addPersonWithOrclPassword( String name) throws Exception
  {
    m_directory.add( "dn: cn=" + name + USERS, "objectClass: person", "cn: " + name, "sn: " + name,
                     "orclPassword: {x- orcldbpwd}1.0:0123456789ABCDEF");
  }

  /**
   * Each row of both tables becomes one line, ordered by the first column, with cells joined by
   * '|'; equal strings before and after a run mean neither table changed.
   */
  private String tables() throws Exception
  {
    StringBuilder text = new StringBuilder();
    for (String table : new String[] { "DBA_USERS", "USER_MIGRATION_INTERFACE" })
    {
      Statement stmt = m_db.createStatement();
      ResultSet rs = stmt.executeQuery( "SELECT * FROM " + table + " ORDER BY 1");
      while (rs.next())
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
          text.append( rs.getString( i)).append( i == rs.getMetaData().getColumnCount() ? "\n" : "|");
      stmt.close();
    }
    return text.toString();
  }

  /**
   * The DONE row, already at TWO, gets no log line, so only phase-one rows are processed. The log
   * lines are sorted so the check does not depend on processing order, and the count shows that
   * every row ends at TWO.
   */
  @Test
  void runProcessesEveryRowAtPhaseOne() throws Exception
  {
    sql( "INSERT INTO USER_MIGRATION_INTERFACE (USERNAME, PHASE_COMPLETED) VALUES ('DONE', 'TWO')");
    assertEquals( 0, run());
    String success = MsgBundle.getMessage( "GUMAMSG_PROCESS_SUCCESS");
    assertEquals( "ALICE>>" + success + "\nBOB>>" + success + "\nSCOTT>>" + success,
                  String.join( "\n", log().lines().sorted().toList()));
    assertEquals( "0", query( "SELECT COUNT(*) FROM USER_MIGRATION_INTERFACE WHERE PHASE_COMPLETED <> ?", "TWO"));
  }

  @Test
  void runStopsWithTheReasonWhenTheSetupIsIncomplete() throws Exception
  {
    // With only DBURL given, the missing required arguments end the run with 1 before any
    // connection is made.
    assertEquals( 1, PhaseTwo.run( new String[] { "DBURL=jdbc:standin:h2:" + m_dbName }));

    // Each step below breaks one precondition, runs, checks the message on standard error and then
    // restores the state, so the next run gets as far as the next check; the message gives the
    // database name in lower case.
    sql( "UPDATE \"V$DATABASE\" SET NAME = 'OTHER'");
    assertEquals( 1, run());
    assertTrue( m_err.contains( MsgBundle.getMessage( "GUMAMSG_DB_NOTREGISTERED") + "::DB-NAME = other"), m_err);
    sql( "UPDATE \"V$DATABASE\" SET NAME = 'SALES'");

    m_directory.modify( DOMAIN, new Modification( ModificationType.DELETE, "uniqueMember"));
    assertEquals( 1, run());
    assertTrue( m_err.contains( MsgBundle.getMessage( "GUMAMSG_DB_NOTINDOMAIN")), m_err);
    // The member comes back with different case and spacing, yet the next run gets past the domain
    // check, since getDomainForDB matches members with equalDN.
    m_directory.modify( DOMAIN, new Modification( ModificationType.ADD, "uniqueMember", "CN=Sales, cn=OracleContext, dc=example, dc=com"));

    sql( "DROP TABLE USER_MIGRATION_INTERFACE");
    assertEquals( 1, run());
    assertTrue( m_err.contains( MsgBundle.getMessage( "GUMAMSG_DBOBJECT_ABSENT") + "::TABLE = USER_MIGRATION_INTERFACE"), m_err);
  }

  /**
   * A phase-one row whose user has no directory entry gets a new entry with these object classes
   * and name attributes. Its orclPassword holds the hex BaseServiceTest expects for this name with
   * TIGER, its userPassword equals the stored DIRPASSWORD, and the database user is switched to
   * GLOBAL with the DN as EXTERNAL_NAME.
   */
  @Test
  void newDirectoryUserAndGlobalDatabaseUser() throws Exception
  {
    assertEquals( 0, run());
    Entry scott = m_directory.getEntry( "cn=scott" + USERS);
    for (String objectClass : new String[] { "top", "person", "organizationalPerson", "inetOrgPerson", "orclUser" })
      assertTrue( scott.hasObjectClass( objectClass), objectClass);
    assertEquals( "scott", scott.getAttributeValue( "cn"));
    assertEquals( "scott", scott.getAttributeValue( "sn"));
    assertEquals( "scott", scott.getAttributeValue( "uid"));
    assertEquals( "{x- orcldbpwd}1.0:F894844C34402B67", scott.getAttributeValue( "orclPassword"));
    assertNotNull( row( "SCOTT", "DIRPASSWORD"));
    assertEquals( row( "SCOTT", "DIRPASSWORD"), scott.getAttributeValue( "userPassword"));
    assertEquals( "GLOBAL", dbUser( "SCOTT", "PASSWORD"));
    assertEquals( "cn=scott" + USERS, dbUser( "SCOTT", "EXTERNAL_NAME"));
    assertEquals( "TWO", row( "SCOTT", "PHASE_COMPLETED"));
  }

  /**
   * Passwords given in the row are used as they are: the verifier comes from DBPASSWORD and the
   * userPassword from DIRPASSWORD.
   */
  @Test
  void passwordsComeFromTheRowElseAreGenerated() throws Exception
  {
    BaseService service = new BaseService();
    sql( "UPDATE USER_MIGRATION_INTERFACE SET DBPASSWORD = 'lion', DIRPASSWORD = 'dir-Pw1' WHERE USERNAME = 'SCOTT'");
    sql( "INSERT INTO DBA_USERS VALUES ('EVE', 'EXTERNAL', NULL)");
    addRow( "EVE", "EXTERNAL", null, "cn=eve" + USERS, "F", null, null, null, null, null);
    assertEquals( 0, run());

    Entry scott = m_directory.getEntry( "cn=scott" + USERS);
    assertEquals( "{x- orcldbpwd}1.0:" + service.create03logonVerifier( "SCOTT", "lion"), scott.getAttributeValue( "orclPassword"));
    assertEquals( "dir-Pw1", scott.getAttributeValue( "userPassword"));
    assertEquals( "lion", row( "SCOTT", "DBPASSWORD"));
    assertEquals( "dir-Pw1", row( "SCOTT", "DIRPASSWORD"));

    // The EVE row gives neither password, so one is generated, seven letters and then a digit, and
    // reused for the verifier, the userPassword and DIRPASSWORD.
    String generated = row( "EVE", "DBPASSWORD");
    assertTrue( generated.matches( "[a-zA-Z]{7}[0-9]"), generated);
    Entry eve = m_directory.getEntry( "cn=eve" + USERS);
    assertEquals( "{x- orcldbpwd}1.0:" + service.create03logonVerifier( "EVE", generated), eve.getAttributeValue( "orclPassword"));
    assertEquals( generated, eve.getAttributeValue( "userPassword"));
    assertEquals( generated, row( "EVE", "DIRPASSWORD"));
  }

  /**
   * The seeded ALICE entry gains orclUser and an orclPassword while its own userPassword is kept.
   * CAROL's entry already holds an orclPassword, so the entry gets no orclUser and keeps its old
   * value, yet the database user still receives the DN as EXTERNAL_NAME and the row reaches TWO.
   */
  @Test
  void existingDirectoryUserGainsThePasswordOnlyWhenItHasNone() throws Exception
  {
    addPersonWithOrclPassword( "carol");
    sql( "INSERT INTO DBA_USERS VALUES ('CAROL', '125B78029D1C1B63', NULL)");
    addRow( "CAROL", "LOCAL", "125B78029D1C1B63", "cn=carol" + USERS, "T", null, null, null, null, "T");
    assertEquals( 0, run());

    Entry alice = m_directory.getEntry( "cn=alice" + USERS);
    assertTrue( alice.hasObjectClass( "orclUser"));
    assertEquals( "{x- orcldbpwd}1.0:20E77F3CFF3C5E07", alice.getAttributeValue( "orclPassword"));
    assertEquals( "alice-directory-password", alice.getAttributeValue( "userPassword"));
    assertEquals( "GLOBAL", dbUser( "ALICE", "PASSWORD"));
    assertEquals( "TWO", row( "ALICE", "PHASE_COMPLETED"));

    Entry carol = m_directory.getEntry( "cn=carol" + USERS);
    assertFalse( carol.hasObjectClass( "orclUser"));
    assertEquals( "{x- orcldbpwd}1.0:0123456789ABCDEF", carol.getAttributeValue( "orclPassword"));
    assertEquals( "cn=carol" + USERS, dbUser( "CAROL", "EXTERNAL_NAME"));
    assertEquals( "TWO", row( "CAROL", "PHASE_COMPLETED"));
  }

  /**
   * The seeded BOB row gets an entry-level mapping named mapping0 under the database entry, with
   * the row's SHARED_SCHEMA value as native user; the user is then dropped and no table remains in
   * schema BOB. CAROL's subtree mapping is not added again, because the domain's mapping0 already
   * holds an equal DN and a native user that differs only in case, so no mapping1 appears.
   */
  @Test
  void sharedSchemaMapsTheUserAndDropsIt() throws Exception
  {
    // an equal mapping in the domain is reused; CAROL owns no table, so a plain DROP USER will do
    m_directory.add( "dn: cn=mapping0," + DOMAIN, "objectClass: orclDBSubtreeLevelMapping",
                     "orclDBDistinguishedName: CN=Carol, cn=users, dc=example, dc=com", "orclDBNativeUser: APPUSER");
    sql( "INSERT INTO DBA_USERS VALUES ('CAROL', '125B78029D1C1B63', NULL)");
    addRow( "CAROL", "LOCAL", "125B78029D1C1B63", "cn=carol" + USERS, "F", "appuser", "DOMAIN", "SUBTREE", "F", null);
    assertEquals( 0, run());

    Entry mapping = m_directory.getEntry( "cn=mapping0," + DB_ENTRY);
    assertTrue( mapping.hasObjectClass( "orclDBEntryLevelMapping"));
    assertEquals( "cn=bob" + USERS, mapping.getAttributeValue( "orclDBDistinguishedName"));
    assertEquals( "appuser", mapping.getAttributeValue( "orclDBNativeUser"));
    assertNull( dbUser( "BOB", "USERNAME"));
    assertEquals( "0", query( "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ?", "BOB"));
    assertEquals( "TWO", row( "BOB", "PHASE_COMPLETED"));

    assertNull( m_directory.getEntry( "cn=mapping1," + DOMAIN));
    assertNotNull( m_directory.getEntry( "cn=carol" + USERS));
    assertNull( dbUser( "CAROL", "USERNAME"));
    assertEquals( "TWO", row( "CAROL", "PHASE_COMPLETED"));
  }

  @Test
  void badRowsAreLoggedAndLeftAsTheyAre() throws Exception
  {
    // The seeded rows are removed, so only the bad rows below are processed.
    sql( "DELETE FROM USER_MIGRATION_INTERFACE");
    addPersonWithOrclPassword( "dave");
    String alice = "cn=alice" + USERS;
    String[][] rows = {
      // user, OLD_SCHEMA_TYPE, PASSWORD_VERIFIER, USERDN, USERDN_EXIST_FLAG, SHARED_SCHEMA, MAPPING_TYPE,
      // MAPPING_LEVEL, CASCADE_FLAG, DBPASSWORD_EXIST_FLAG, what the log gives as the reason
      { "NOONE", "LOCAL", "ABC", "cn=noone" + USERS, "F", null, null, null, null, null, "USERNAME = NOONE" },
      { "R1", "GLOBAL", "ABC", "cn=r1" + USERS, "F", null, null, null, null, null, "OLD_SCHEMA_TYPE = GLOBAL" },
      { "R2", "LOCAL", "WRONG", "cn=r2" + USERS, "F", null, null, null, null, null, "PASSWORD_VERIFIER = WRONG" },
      { "R3", "LOCAL", "ABC", "cn=r3" + USERS, "F", "NOSUCH", "DB", "ENTRY", "T", null, "SHARED-SCHEMA = NOSUCH" },
      { "R4", "LOCAL", "ABC", "cn=r4" + USERS, "F", "APPUSER", "TABLE", "ENTRY", "T", null, "MAPPING_TYPE = TABLE" },
      { "R5", "LOCAL", "ABC", "cn=r5" + USERS, "F", "APPUSER", "DB", "ROOT", "T", null, "MAPPING_LEVEL = ROOT" },
      { "R6", "LOCAL", "ABC", "cn=r6" + USERS, "F", "APPUSER", "DB", "ENTRY", "Y", null, "CASCADE_FLAG = Y" },
      { "R7", "LOCAL", "ABC", "cn=r7" + USERS, "T", null, null, null, null, "F", "USERDN_EXIST_FLAG = T" },
      { "R8", "LOCAL", "ABC", alice, "F", null, null, null, null, null, "USERDN_EXIST_FLAG = F" },
      { "R9", "LOCAL", "ABC", "cn=dave" + USERS, "T", null, null, null, null, "F", "DBPASSWORD_EXIST_FLAG = F" },
      { "R10", "LOCAL", "ABC", alice, "T", null, null, null, null, "T", "DBPASSWORD_EXIST_FLAG = T" },
      { "R11", "LOCAL", "ABC", alice, "Y", null, null, null, null, "F", "USERDN_EXIST_FLAG = Y" } };
    for (String[] r : rows)
    {
      // NOONE gets no DBA_USERS row, so its USERNAME is what fails; each R row gets one with
      // verifier ABC, so R2's WRONG is the mismatch and the other columns fail on their own
      // values.
      if (r[0].startsWith( "R") == true)
        sql( "INSERT INTO DBA_USERS VALUES (?, 'ABC', NULL)", r[0]);
      addRow( r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7], r[8], r[9]);
    }
    String before = tables();
    int entries = m_directory.countEntries();

    // Bad rows do not stop the run: it still returns 0, and each row logs its reason and then the
    // failure line.
    assertEquals( 0, run());
    String log = log();
    for (String[] r : rows)
    {
      assertTrue( log.contains( r[0] + ">>" + MsgBundle.getMessage( "GUMAMSG_INVALID_VALUE") + "::" + r[10] + "\n"), r[0]);
      assertTrue( log.contains( r[0] + ">>" + FAIL + "\n"), r[0]);
    }
    // Neither table nor the number of entries changes, and the alice entry that R8, R10 and R11
    // name gains no orclUser.
    assertEquals( before, tables());
    assertEquals( entries, m_directory.countEntries());
    assertFalse( m_directory.getEntry( alice).hasObjectClass( "orclUser"));
  }

  /**
   * With CASCADE_FLAG F the drop of BOB is refused, and the database's message goes to the log.
   * The new bob entry, alice's orclPassword and every mapping under DB_ENTRY are gone afterwards,
   * both rows fail, both tables are as before, and the run still returns 0.
   */
  @Test
  void failedDatabaseStepUndoesTheDirectoryChanges() throws Exception
  {
    // both users own a table, and a plain DROP USER is refused
    sql( "DELETE FROM USER_MIGRATION_INTERFACE WHERE USERNAME = 'SCOTT'");
    sql( "UPDATE USER_MIGRATION_INTERFACE SET SHARED_SCHEMA = 'APPUSER', MAPPING_TYPE = 'DB', MAPPING_LEVEL = 'ENTRY', CASCADE_FLAG = 'F'"
         + " WHERE USERNAME IN ('ALICE', 'BOB')");
    sql( "CREATE SCHEMA ALICE");
    sql( "CREATE TABLE ALICE.T (X INT)");
    String before = tables();
    assertEquals( 0, run());

    assertNull( m_directory.getEntry( "cn=bob" + USERS));
    assertNull( m_directory.getEntry( "cn=alice" + USERS).getAttributeValue( "orclPassword"));
    assertEquals( 0, m_directory.search( DB_ENTRY, SearchScope.ONE, "(objectClass=*)").getEntryCount());
    assertTrue( log().contains( "BOB>>cannot drop user BOB"), log());
    assertTrue( log().contains( "BOB>>" + FAIL + "\n"));
    assertTrue( log().contains( "ALICE>>" + FAIL + "\n"));
    assertEquals( before, tables());
  }

  /**
   * With the interceptor on, every cn=mapping add fails as if the name were taken, even with
   * CASCADE_FLAG T. All three rows fail, their directory changes are undone, carol keeps her
   * earlier orclPassword, and the database users stay as they were.
   */
  @Test
  void failedMappingUndoesTheDirectoryChangesAndKeepsTheUser() throws Exception
  {
    m_mappingsTaken = true;
    sql( "DELETE FROM USER_MIGRATION_INTERFACE WHERE USERNAME = 'SCOTT'");
    sql( "UPDATE USER_MIGRATION_INTERFACE SET SHARED_SCHEMA = 'APPUSER', MAPPING_TYPE = 'DB', MAPPING_LEVEL = 'ENTRY', CASCADE_FLAG = 'T'"
         + " WHERE USERNAME IN ('ALICE', 'BOB')");
    addPersonWithOrclPassword( "carol");
    sql( "INSERT INTO DBA_USERS VALUES ('CAROL', '125B78029D1C1B63', NULL)");
    addRow( "CAROL", "LOCAL", "125B78029D1C1B63", "cn=carol" + USERS, "T", "APPUSER", "DB", "ENTRY", "T", "T");
    String before = tables();
    assertEquals( 0, run());

    assertNull( m_directory.getEntry( "cn=bob" + USERS));
    assertNull( m_directory.getEntry( "cn=alice" + USERS).getAttributeValue( "orclPassword"));
    assertEquals( "{x- orcldbpwd}1.0:0123456789ABCDEF", m_directory.getEntry( "cn=carol" + USERS).getAttributeValue( "orclPassword"));
    for (String user : new String[] { "ALICE", "BOB", "CAROL" })
      assertTrue( log().contains( user + ">>" + FAIL + "\n"), user);
    assertEquals( before, tables());
  }
}
