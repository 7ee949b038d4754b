/*
 * Moves database users whose interface-table row has PHASE_COMPLETED 'ONE' over to
 * directory-backed users, then marks each successful row 'TWO'. updateDBDirectory drives the run:
 * it checks the database, domain and interface table, reads each row, and validates it against
 * DBA_USERS and the directory. It then writes the directory entry or its orclPassword, optionally
 * adds a shared-schema mapping entry, and finally alters or drops the database user, undoing this
 * row's directory writes if the database step fails. The private helpers report recoverable
 * failures by returning false or -1 and leaving the text in m_errMsg, which the caller logs and
 * resets to null. The SecureRandom in m_random exists only between startRandomNumberGeneration and
 * stopRandomNumberGeneration, so password generation works only inside that window.
 */
package oracle.security.rdbms.server.UserMigrate.umu;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Locale;
import java.util.Vector;

import javax.naming.ContextNotEmptyException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.directory.Attribute;
import javax.naming.directory.AttributeModificationException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidAttributesException;
import javax.naming.directory.SearchResult;

import oracle.security.rdbms.server.UserMigrate.util.CmdLineArgs;
import oracle.security.rdbms.server.UserMigrate.util.DBException;
import oracle.security.rdbms.server.UserMigrate.util.DIRException;
import oracle.security.rdbms.server.UserMigrate.util.LogException;
import oracle.security.rdbms.server.UserMigrate.util.LogFile;
import oracle.security.rdbms.server.UserMigrate.util.MsgBundle;
import oracle.security.rdbms.server.UserMigrate.util.Utility;

/**
 * Works on a database connection and a directory context handed in by the caller; no method here
 * closes either of them, so their lifetime stays with the caller.
 */
public class DBDirectoryModifier extends BaseService
{
  private Connection      m_dbConnection;
  private DirContext      m_dirContext;
  private CmdLineArgs     m_cmdLineArgs;
  private LogFile         m_logFile;
  /**
   * Interface table name, read once in the constructor and concatenated directly into the SELECT
   * and UPDATE text used by updateDBDirectory.
   */
  private String          m_interfaceTableName;
  /**
   * Last recoverable failure text: a helper sets it before returning false or -1, and
   * updateDBDirectory writes it to the log and sets it back to null so a stale message is not
   * logged for a later row.
   */
  private String          m_errMsg;
  /**
   * Non-null only between startRandomNumberGeneration and stopRandomNumberGeneration;
   * getRandomNumber dereferences it, so generating a password outside that window throws
   * NullPointerException.
   */
  SecureRandom m_random;
  /**
   * Only stores the references; the interface table name is fetched from Utility at construction
   * time, so later changes there are not seen by this instance.
   */
  public DBDirectoryModifier( Connection dbConnection, DirContext dirContext, CmdLineArgs cmdLineArgs, LogFile logFile)
  {
    m_dbConnection          = dbConnection;
    m_dirContext            = dirContext;
    m_cmdLineArgs           = cmdLineArgs;
    m_logFile               = logFile;
    m_interfaceTableName    = Utility.getInterfaceTableName();
  }

  /**
   * Makes sure the entry at userDN lists orclUser among its objectClass values. Returns true if it
   * is already there or was added, false with m_errMsg set when the directory rejects the
   * modification, and turns any other naming error (such as a missing entry) into DIRException.
   */
  private boolean addOrclUser( String userDN) throws DIRException
  {
    try
    {
      Utility.printTrace("DBDirectoryModifier:addOrclUser:DN = " + userDN);

      // first check if objectclass "orcluser" is present?
      Attributes matchAttrs;
      // Reads all attributes of the entry; if the DN is absent the NamingException is rethrown as
      // DIRException by the last catch.
      matchAttrs = m_dirContext.getAttributes( userDN);
      if (matchAttrs != null)
      {
        Attribute attrib;
        attrib = matchAttrs.get( "objectClass");
        if ( attrib != null)
        {
          NamingEnumeration ne;
          ne = attrib.getAll();
          while( ne.hasMore())
          {
            String name = (String) ne.next();
            // The comparison ignores case, so "ORCLUSER" or "orcluser" also counts; returning here
            // skips the modification so the value is not added a second time.
            if ( name.equalsIgnoreCase("orclUser") == true)
              return true;
          }
        }
      }

      // Add ORCLUSER Object class
      BasicAttributes orclUserClass = new BasicAttributes( "objectClass", "orclUser", true);
      // ADD_ATTRIBUTE appends orclUser to the existing objectClass values instead of replacing
      // them, so classes such as person stay on the entry.
      m_dirContext.modifyAttributes( userDN, DirContext.ADD_ATTRIBUTE, orclUserClass);
    } catch(AttributeModificationException ame)
    {
      m_errMsg = ame.getMessage();
      return false;
    } catch(NamingException ne)
    {
      throw new DIRException( ne, MsgBundle.getMessage("GUMAMSG_DIRECTORY_ERROR")+ "::" + ne.getMessage());
    }

    return true;
  }

  /**
   * Calls addOrclUser first and stops with false if that fails, so orclPassword is written only to
   * entries that carry the orclUser class; a null password throws NullPointerException at the
   * prefix check.
   */
  private boolean setOrclPassword( String userDN, String password) throws DIRException
  {
    try
    {
      Utility.printTrace("DBDirectoryModifier:setOrclPassword:DN = " + userDN);

      if (addOrclUser( userDN) == false)
        return false;

      // Now Add orclPassword to the entry
      BasicAttributes orclPassword;
      String newPassword;
      // Values already starting with "{x-" are stored unchanged; any other value gets the "{x-
      // orcldbpwd}1.0:" prefix, e.g. "ABC123" is stored as "{x- orcldbpwd}1.0:ABC123".
      if (password.startsWith("{x-")==true)
        newPassword = password;
      else
        newPassword = "{x- orcldbpwd}1.0:"+ password;
      orclPassword = new BasicAttributes( "orclPassword", newPassword, true);
      // REPLACE_ATTRIBUTE overwrites any orclPassword values already on the entry, so the entry
      // ends up with just this one.
      m_dirContext.modifyAttributes( userDN, DirContext.REPLACE_ATTRIBUTE, orclPassword);
    } catch(AttributeModificationException ame)
    {
      m_errMsg = ame.getMessage();
      return false;
    } catch(NamingException ne)
    {
      throw new DIRException( ne, MsgBundle.getMessage("GUMAMSG_DIRECTORY_ERROR")+ "::" + ne.getMessage());
    }

    return true;
  }

  /**
   * Undo step for setOrclPassword, used by updateDBDirectory when a later mapping or database step
   * fails for the same row; a rejected removal returns false with m_errMsg set.
   */
  private boolean unsetOrclPassword( String userDN) throws DIRException
  {
    try
    {
      Utility.printTrace("DBDirectoryModifier:unsetOrclPassword:DN = " + userDN);

      // Remove orclPassword from the entry
      BasicAttributes orclPassword;
      orclPassword = new BasicAttributes( "orclPassword", null, true);
      m_dirContext.modifyAttributes( userDN, DirContext.REMOVE_ATTRIBUTE, orclPassword);
    } catch(AttributeModificationException ame)
    {
      m_errMsg = ame.getMessage();
      return false;
    } catch(NamingException ne)
    {
      throw new DIRException( ne, MsgBundle.getMessage("GUMAMSG_DIRECTORY_ERROR")+ "::" + ne.getMessage());
    }

    return true;
  }

  /**
   * Returns the index i of the newly created cn=mappingI entry under baseDN, -2 when an entry with
   * the same DN and schema already exists, or -1 for an unknown level or a rejected creation.
   * m_errMsg is set only in the catch cases, not for an unknown level.
   */
  private int addMappingObject( String baseDN, String mappingLevel, String userDN, String sharedSchema) throws DIRException
  {
    String className;
    String schemaName;

    schemaName = sharedSchema.toLowerCase(Locale.US);

    Utility.printTrace("DBDirectoryModifier:addMappingObject:baseDN = " + baseDN + ":mappingLevel = "+ mappingLevel);
    Utility.printTrace("DBDirectoryModifier:addMappingObject:userDN = " + userDN + ":schema = "+ schemaName);
    try
    {
      // select the mapping object class
      if ( mappingLevel.equalsIgnoreCase("ENTRY") == true)
        className = "orclDBEntryLevelMapping";
      else if ( mappingLevel.equalsIgnoreCase("SUBTREE") == true)
        className = "orclDBSubtreeLevelMapping";
      else
        return -1;

      // check whether this entry already exists
      {
        Attributes needle = new BasicAttributes( true);
        needle.put( new BasicAttribute("objectClass", className));
        // This search form looks only at entries directly under baseDN that carry the chosen
        // mapping objectClass; mappings of the other level are not compared.
        NamingEnumeration matchEntries = m_dirContext.search(baseDN, needle);
        while (matchEntries.hasMore())
        {
          SearchResult sr = (SearchResult)matchEntries.next();
          Attributes attrs = sr.getAttributes();
          Attribute dnattribute;
          Attribute userattribute;
          if (attrs == null)
            continue;
          dnattribute = attrs.get("orclDBDistinguishedName");
          userattribute = attrs.get("orclDBNativeUser");
          if ((dnattribute != null) && (userattribute != null))
          {
            String dn = (String)dnattribute.get();
            String user = (String)userattribute.get();
            // A mapping is a duplicate only when both its native user matches the schema ignoring
            // case and its DN matches userDN per equalDN; entries missing either attribute are
            // skipped.
            if ((user.equalsIgnoreCase( schemaName) == true) && (equalDN( dn, userDN) == true))
            {
              Utility.printTrace("DBDirectoryModifier:addMappingObject:already Exists");
              Utility.printTrace("DBDirectoryModifier:addMappingObject:Existing Entry:" + user + ":" + dn);
              Utility.printTrace("DBDirectoryModifier:addMappingObject:Searching For:" + schemaName + ":" + userDN);
              // The caller treats -2 as neither failure nor creation, so it leaves mappingCreated
              // at 0 and a later rollback never deletes this pre-existing mapping.
              return -2;
            }
          }
        }
      }

      // Now the entry does not exist
      // we can go ahead and make the entry
      Attribute oc = new BasicAttribute( "objectClass");
      oc.add( "top");
      oc.add( className);
      Attribute distinguishedName = new BasicAttribute( "orclDBDistinguishedName", userDN);
      Attribute nativeUser = new BasicAttribute( "orclDBNativeUser", schemaName);
      Attributes entry = new BasicAttributes(true);
      entry.put( oc);
      entry.put( distinguishedName);
      entry.put( nativeUser);

      // add cn=mappingX
      int i = 0;
      // Probes cn=mapping0, cn=mapping1 and so on until isDNExists reports the name free; e.g.
      // with mapping0 and mapping1 present it creates cn=mapping2 and returns 2, which the caller
      // keeps to rebuild the DN for a rollback.
      String mappingDN = "cn=mapping" + i + ","+ baseDN;
      while ( true)
      {
        if ( isDNExists( m_dirContext, mappingDN) == false)
          break;
        i++;
        mappingDN = "cn=mapping" + i + ","+ baseDN;
      }

      // add object
      DirContext newObj = m_dirContext.createSubcontext( mappingDN, entry);
      // Only the entry is needed, so the context returned for it is closed at once.
      newObj.close();
      Utility.printTrace("DBDirectoryModifier:addMappingObject:Added = " + mappingDN);
      return i;
    } catch( NameAlreadyBoundException nabe)
    {
      m_errMsg = nabe.getMessage();
      return -1;
    } catch(InvalidAttributesException iae)
    {
      m_errMsg = iae.getMessage();
      return -1;
    } catch(NamingException ne)
    {
      throw new DIRException( ne, MsgBundle.getMessage("GUMAMSG_DIRECTORY_ERROR")+ "::" + ne.getMessage());
    }
  }

  /**
   * Undo step for addMappingObject. An absent entry, a non-context name or an entry with children
   * returns false with m_errMsg set; any other naming error becomes DIRException.
   */
  private boolean removeMappingObject( String objDN) throws DIRException
  {
    try
    {
      Utility.printTrace("DBDirectoryModifier:removeMappingObject:objDN = " + objDN);
      m_dirContext.destroySubcontext( objDN);
    }
    catch( NameNotFoundException nnfe)
    {
      m_errMsg = nnfe.getMessage();
      return false;
    }
    catch( NotContextException nce)
    {
      m_errMsg = nce.getMessage();
      return false;
    }
    catch( ContextNotEmptyException cnee)
    {
      m_errMsg = cnee.getMessage();
      return false;
    }
    catch(NamingException ne)
    {
      throw new DIRException( ne, MsgBundle.getMessage("GUMAMSG_DIRECTORY_ERROR")+ "::" + ne.getMessage());
    }
    return true;
  }

  /**
   * Creates a new entry at userdn with classes top, person, organizationalPerson, inetOrgPerson
   * and orclUser. cn, sn and the nickname attribute all hold the lowercased user name,
   * userPassword holds dirPassword and orclPassword holds the prefixed verifier. An existing name
   * or attributes the directory rejects give false with m_errMsg set.
   */
  private boolean createEnterpriseUser( String userdn, String password, String username, String nickNameAttr, String dirPassword) throws DIRException
  {
    try
    {
      Utility.printTrace("DBDirectoryModifier:createEnterpriseUser:username = " + username+ ":userdn = " + userdn);
      String newPassword;

      // Same prefix rule as setOrclPassword: values starting with "{x-" are kept, others get "{x-
      // orcldbpwd}1.0:" in front.
      if (password.startsWith("{x-")==true)
        newPassword = password;
      else
        newPassword = "{x- orcldbpwd}1.0:"+ password;

      // Lowercased after the trace line, so the trace shows the name as passed in while the entry
      // stores it in lowercase.
      username = username.toLowerCase(Locale.US);
      Attribute oc = new BasicAttribute( "objectClass");
      oc.add( "top");
      oc.add( "person");
      oc.add( "organizationalPerson");
      oc.add( "inetOrgPerson");
      oc.add( "orclUser");
      Attribute cn = new BasicAttribute( "cn", username);
      Attribute sn = new BasicAttribute( "sn", username);
      Attribute userPassword = new BasicAttribute( "userPassword", dirPassword);
      Attribute orclPassword = new BasicAttribute( "orclPassword", newPassword);
      // The attribute ID comes from the caller, which reads it with getNicknameAttribute, so the
      // attribute written here depends on the directory's settings.
      Attribute nickName = new BasicAttribute( nickNameAttr, username);
      Attributes entry = new BasicAttributes(true);
      entry.put( oc);
      entry.put( cn);
      entry.put( sn);
      entry.put( userPassword);
      entry.put( orclPassword);
      entry.put( nickName);

      // add object
      DirContext newObj = m_dirContext.createSubcontext( userdn, entry);
      newObj.close();
    } catch( NameAlreadyBoundException nabe)
    {
      m_errMsg = nabe.getMessage();
      return false;
    } catch(InvalidAttributesException iae)
    {
      m_errMsg = iae.getMessage();
      return false;
    } catch(NamingException ne)
    {
      throw new DIRException( ne, MsgBundle.getMessage("GUMAMSG_DIRECTORY_ERROR")+ "::" + ne.getMessage());
    }
    return true;
  }

  /**
   * Undo step for createEnterpriseUser. It deletes the whole entry; an absent entry, a non-context
   * name or an entry with children returns false with m_errMsg set.
   */
  private boolean removeEnterpriseUser( String userdn) throws DIRException
  {
    try
    {
      Utility.printTrace("DBDirectoryModifier:createEnterpriseUser:userdn = " + userdn);
      m_dirContext.destroySubcontext( userdn);
    }
    catch( NameNotFoundException nnfe)
    {
      m_errMsg = nnfe.getMessage();
      return false;
    }
    catch( NotContextException nce)
    {
      m_errMsg = nce.getMessage();
      return false;
    }
    catch( ContextNotEmptyException cnee)
    {
      m_errMsg = cnee.getMessage();
      return false;
    }
    catch(NamingException ne)
    {
      throw new DIRException( ne, MsgBundle.getMessage("GUMAMSG_DIRECTORY_ERROR")+ "::" + ne.getMessage());
    }
    return true;
  }

  /**
   * Must run before any generatePassword call; updateDBDirectory calls it once before its row
   * loop.
   */
  private void startRandomNumberGeneration()
  {
    Utility.printTrace("DBDirectoryModifier:startRandomNumberGeneration");
    m_random = new SecureRandom();
  }

  /**
   * After this the generator reference is null, so a later getRandomNumber call would throw
   * NullPointerException.
   */
  private void stopRandomNumberGeneration()
  {
    Utility.printTrace("DBDirectoryModifier:stopRandomNumberGeneration");
    m_random = null;
  }

  /**
   * Generates a Random number
   * @return random number
   */
  private int getRandomNumber()
  {
    // Negative draws are flipped in sign, e.g. -17 becomes 17, so the modulo steps in
    // generatePassword normally see a value that is not negative.
    int result=0;
    result = m_random.nextInt();
    if ( result < 0)
      result = result * (-1);
    return result;
  }

  /**
   * Generates a 8 chars long alphanumeric randompassword
   * starting with a character.
   * @return  password
   */
  private String generatePassword()
  {
    // Builds seven letters followed by one digit, eight characters in all; e.g. draws 3 and 30
    // give 'd' and 'E', and a final digit draw gives something like "dEqWxyz4".
    StringBuffer genpassword = new StringBuffer(8);

    // The loop adds exactly one character per pass until the length reaches 7, which leaves room
    // for the trailing digit.
    while(genpassword.length()<7)
    {
      int charval;
      // Modulo 52 picks one of 52 letters: 0..25 map to 'a'..'z' and 26..51 map to 'A'..'Z', e.g.
      // 30 gives 'A' + 4 = 'E'.
      charval = getRandomNumber()%52;

      if(charval < 26)
        genpassword.append((char)('a' + charval));
      else
        genpassword.append((char)('A' + charval - 26));
    }

    int digit;
    // Two modulo steps reduce the draw to a single digit, e.g. 37 % 19 = 18, then 18 % 10 = 8,
    // giving '8'.
    digit = (getRandomNumber())%19;
    digit = digit%10;
    genpassword.append((char)(digit + '0'));
    return genpassword.toString();
  }

  /**
   * Runs DROP USER with the name concatenated into the statement text; the statement is closed in
   * finally even when the update throws, and any SQLException becomes false with m_errMsg set.
   */
  private boolean dropSchema( String user)
  {
    try
    {
      Utility.printTrace("DBDirectoryModifier:dropSchema:user = " + user);
      Statement stmt = m_dbConnection.createStatement();
      try
      {
        stmt.executeUpdate( "DROP USER " + user);
      } finally
      {
        stmt.close();
      }
    } catch( SQLException se)
    {
      m_errMsg = se.getMessage();
      return false;
    }
    return true;
  }

  /**
   * Same as dropSchema but with CASCADE, so Oracle also drops the objects the user owns.
   */
  private boolean dropSchemaCascade( String user)
  {
    try
    {
      Utility.printTrace("DBDirectoryModifier:dropSchemaCascade:user = " + user);
      Statement stmt = m_dbConnection.createStatement();
      try
      {
        stmt.executeUpdate( "DROP USER " + user + " CASCADE");
      } finally
      {
        stmt.close();
      }
    } catch( SQLException se)
    {
      m_errMsg = se.getMessage();
      return false;
    }
    return true;
  }

  /**
   * Makes the database user identified globally by userdn. If DBA_USERS already shows PASSWORD
   * "GLOBAL" with an EXTERNAL_NAME that equalDN matches, it returns true without running ALTER.
   * Any SQLException gives false with m_errMsg set.
   */
  private boolean alterSchema( String user, String userdn)
  {
    try
    {
      Utility.printTrace("DBDirectoryModifier:alterSchema:alteringUser = " + user);
      Utility.printTrace("DBDirectoryModifier:alterSchema:alteringGloballyAs = " + userdn);
      String externalName;

      // Check if this user is already a global user mapped to the same schema
      {
        String pw=null;
        String external=null;
        PreparedStatement stmt1 = m_dbConnection.prepareStatement( "SELECT PASSWORD, EXTERNAL_NAME FROM DBA_USERS WHERE USERNAME = ?");
        stmt1.setString( 1, user);
        ResultSet rs1 = stmt1.executeQuery();
        // When no DBA_USERS row exists, control falls through to the ALTER, whose failure is then
        // reported through the SQLException catch.
        if (rs1.next()==true)
        {
          pw = rs1.getString("PASSWORD");
          external = rs1.getString("EXTERNAL_NAME");
          if ((pw.equals("GLOBAL")==true) && (equalDN( external, userdn)==true))
          {
            rs1.close();
            stmt1.close();
            return true;
          }
        }
        rs1.close();
        stmt1.close();
      }

      // alter user; quotes inside the DN are doubled for the SQL literal
      externalName = "'"+ userdn.replace("'", "''") + "'";
      Statement stmt = m_dbConnection.createStatement();
      try
      {
        stmt.executeUpdate( "ALTER USER " + user + " IDENTIFIED GLOBALLY AS " + externalName);
      } finally
      {
        stmt.close();
      }
    } catch( SQLException se)
    {
      m_errMsg = se.getMessage();
      return false;
    }
    return true;
  }

  /**
   * Main entry point, which throws DBException or DIRException before touching any row if the
   * database is not registered, has no domain, or lacks the interface table. After that, a row
   * that fails validation or a directory or database step is logged as failed and skipped. An
   * SQLException anywhere, including while reading rows, ends the whole run as DBException.
   */
  public void updateDBDirectory() throws DBException, DIRException, LogException
  {
    try
    {
      ResultSet rs;
      Statement stmt;
      PreparedStatement pstmt;

      // get Constants
      rs = null;
      stmt = null;
      pstmt = null;
      String dbName = getDBName(m_dbConnection);
      // The lowercased name is used both for the registration and domain lookups and for building
      // the DB-level mapping base DN later.
      dbName = dbName.toLowerCase( Locale.US);
      String oracleContextLoc = m_cmdLineArgs.getOracleContextLoc();

      // check if database is already registered
      if ( isDBRegistered( m_dirContext, dbName, oracleContextLoc) == false)
        throw new DBException( null, MsgBundle.getMessage("GUMAMSG_DB_NOTREGISTERED") + "::DB-NAME = " + dbName);

      // get domain
      String domainDN = getDomainForDB( m_dirContext, dbName, oracleContextLoc);
      if (domainDN == null)
        throw new DIRException( null, MsgBundle.getMessage("GUMAMSG_DB_NOTINDOMAIN") + "::DB-NAME = " + dbName);
      Utility.printTrace("DBDirectoryModifier:updateDBDirectory:domain DN = "+domainDN);

      // get nickname attribute
      String nickNameAttr = getNicknameAttribute( m_dirContext);
      Utility.printTrace("DBDirectoryModifier:updateDBDirectory:nickName Attr = "+nickNameAttr);

      // get userSearchBases
      Vector userSearchBases = getUserSearchBases( m_dirContext, oracleContextLoc);
      Utility.printTrace("DBDirectoryModifier:updateDBDirectory:userSearchBases = "+userSearchBases);
      // check the interface table for the DB
      if ( isInterfaceTable( m_dbConnection) == false)
        throw new DBException( null, MsgBundle.getMessage("GUMAMSG_DBOBJECT_ABSENT") + "::TABLE = " + m_interfaceTableName);

      // consider only those users who have completed phase one
      stmt = m_dbConnection.createStatement();
      // Only rows with PHASE_COMPLETED 'ONE' are read, so rows already marked 'TWO' by an earlier
      // successful run are not processed again.
      rs = stmt.executeQuery( "SELECT " +
                              "USERNAME," +
                              "OLD_SCHEMA_TYPE," +
                              "PASSWORD_VERIFIER," +
                              "USERDN," +
                              "USERDN_EXIST_FLAG," +
                              "SHARED_SCHEMA," +
                              "MAPPING_TYPE," +
                              "MAPPING_LEVEL," +
                              "CASCADE_FLAG," +
                              "DBPASSWORD_EXIST_FLAG," +
                              "DBPASSWORD," +
                              "DIRPASSWORD," +
                              "PHASE_COMPLETED," +
                              "NEEDS_ATTENTION_FLAG," +
                              "ATTENTION_DESCRIPTION " +
                              "FROM " + m_interfaceTableName + " WHERE " +
                              "PHASE_COMPLETED = 'ONE'");

      // prepare statement to update the table
      {
        // One prepared statement is reused for every successful row; its parameters are 1
        // DBPASSWORD, 2 DIRPASSWORD, 3 PHASE_COMPLETED and 4 USERNAME.
        String updateQuery = "UPDATE " + m_interfaceTableName + " SET " +
                             "DBPASSWORD = ? ," +
                             "DIRPASSWORD = ? ," +
                             "PHASE_COMPLETED = ? " +
                             " WHERE USERNAME = ? ";
        pstmt = m_dbConnection.prepareStatement( updateQuery);
      }

      String userName;
      String schemaType;
      String passwordVerifier;
      String userDN;
      String userDNExistFlag;
      String sharedSchema;
      String mappingType;
      String mappingLevel;
      String cascadeFlag;
      String dbpwdExistFlag;
      String dbpwd;
      String dirpwd;
      // Started before the loop because any row may need generatePassword.
      startRandomNumberGeneration();
      int currentMappingIndex=0;
      int userIsCreated;
      int dbPasswordSet;
      int mappingCreated;
      int isOperationFailed;
      String finalPassword;
      String finalDirPassword;
      String mappingBaseDN=null;
      // Each row resets userIsCreated, dbPasswordSet and mappingCreated, which record exactly
      // which directory writes this row made and so which ones to undo. mappingBaseDN and
      // currentMappingIndex carry over between rows but are only used for undo when mappingCreated
      // is set in the same row.
      while( rs.next())
      {
        userIsCreated = 0;
        dbPasswordSet = 0;
        mappingCreated = 0;
        userName = rs.getString( "USERNAME");
        schemaType = rs.getString( "OLD_SCHEMA_TYPE");
        passwordVerifier = rs.getString( "PASSWORD_VERIFIER");
        userDN = rs.getString( "USERDN");
        userDNExistFlag = rs.getString("USERDN_EXIST_FLAG");
        sharedSchema = rs.getString("SHARED_SCHEMA");
        mappingType = rs.getString("MAPPING_TYPE");
        mappingLevel = rs.getString("MAPPING_LEVEL");
        cascadeFlag = rs.getString("CASCADE_FLAG");
        dbpwdExistFlag = rs.getString("DBPASSWORD_EXIST_FLAG");
        dbpwd = rs.getString("DBPASSWORD");
        dirpwd = rs.getString("DIRPASSWORD");
        Utility.printTrace("DBDirectoryModifier:updateDBDirectory:username = "+userName);
        // The uppercased name is used for the DBA_USERS lookup, the DROP or ALTER statements, the
        // log lines and the final UPDATE's WHERE clause.
        userName = userName.toUpperCase(Locale.US);
        // A lookup statement is prepared per row, and every path below closes it and its result
        // set before moving on.
        PreparedStatement substmt = m_dbConnection.prepareStatement("SELECT PASSWORD FROM DBA_USERS WHERE USERNAME = ?");
        substmt.setString( 1, userName);
        ResultSet subrs = substmt.executeQuery();
        // check if this database user exists
        if (subrs.next()==false)
        {
          m_logFile.writeLog( userName + ">>" + MsgBundle.getMessage("GUMAMSG_INVALID_VALUE") + "::USERNAME = " + userName + "\n");
          m_logFile.writeLog( userName + ">>" + MsgBundle.getMessage("GUMAMSG_PROCESS_FAIL") + "\n");
          subrs.close();
          substmt.close();
          continue;
        }
        else
        {
          Utility.printTrace("DBDirectoryModifier:updateDBDirectory:DB user exists");
          String rsPassword;
          // check validity of fields
          {
            // if dbpwd is null then check others with dbpassword attribute of the database user
            if (dbpwd == null)
            {
              Utility.printTrace("DBDirectoryModifier:updateDBDirectory:dbPassword is null");
              rsPassword = subrs.getString("PASSWORD");
              String dbSchemaType = getSchemaType( rsPassword);
              if (dbSchemaType.equalsIgnoreCase(schemaType) == false)
              {
                m_logFile.writeLog( userName + ">>" + MsgBundle.getMessage("GUMAMSG_INVALID_VALUE") + "::OLD_SCHEMA_TYPE = " + schemaType + "\n");
                m_logFile.writeLog( userName + ">>" + MsgBundle.getMessage("GUMAMSG_PROCESS_FAIL") + "\n");
                subrs.close();
                substmt.close();
                continue;
              }
              if (dbSchemaType.equalsIgnoreCase("LOCAL"))
              {
                Utility.printTrace("DBDirectoryModifier:updateDBDirectory:local user");
                // for local schemas the stored password must match the password verifier
                if ((passwordVerifier == null) || (passwordVerifier.equals(rsPassword)==false))
                {
                  m_logFile.writeLog( userName + ">>" + MsgBundle.getMessage("GUMAMSG_INVALID_VALUE") + "::PASSWORD_VERIFIER = " + passwordVerifier + "\n");
                  m_logFile.writeLog( userName + ">>" + MsgBundle.getMessage("GUMAMSG_PROCESS_FAIL") + "\n");
                  subrs.close();
                  substmt.close();
                  continue;
                }
              } // end of if(local)
            } // end of if(dbPwd==null)
          } // end of common field checks

          // check validity of optional fields
          {
            // check SHARED-SCHEMA and its related fields
            if (sharedSchema!=null)
            {
              Utility.printTrace("DBDirectoryModifier:updateDBDirectory:shared schema is not null");
              if ( isSharedSchema( m_dbConnection, sharedSchema) == false)
              {
                m_logFile.writeLog( userName + ">>" + MsgBundle.getMessage("GUMAMSG_INVALID_VALUE") + "::SHARED-SCHEMA = " + sharedSchema + "\n");
                m_logFile.writeLog( userName + ">>" + MsgBundle.getMessage("GUMAMSG_DBOBJECT_ABSENT") + "::SHARED-SCHEMA = " + sharedSchema + "\n");
                m_logFile.writeLog( userName + ">>" + MsgBundle.getMessage("GUMAMSG_PROCESS_FAIL") + "\n");
                subrs.close();
                substmt.close();
                continue;
              }

              if ((mappingType==null) || ((mappingType.equalsIgnoreCase("DB")==false) && (mappingType.equalsIgnoreCase("DOMAIN")==false)))
              {
                m_logFile.writeLog( userName + ">>" + MsgBundle.getMessage("GUMAMSG_INVALID_VALUE") + "::MAPPING_TYPE = " + mappingType + "\n");
                m_logFile.writeLog( userName + ">>" + MsgBundle.getMessage("GUMAMSG_PROCESS_FAIL") + "\n");
                subrs.close();
                substmt.close();
                continue;
              }

              if ((mappingLevel==null) || ((mappingLevel.equalsIgnoreCase("SUBTREE")==false) && (mappingLevel.equalsIgnoreCase("ENTRY")==false)))
              {
                m_logFile.writeLog( userName + ">>" + MsgBundle.getMessage("GUMAMSG_INVALID_VALUE") + "::MAPPING_LEVEL = " + mappingLevel + "\n");
                m_logFile.writeLog( userName + ">>" + MsgBundle.getMessage("GUMAMSG_PROCESS_FAIL") + "\n");
                subrs.close();
                substmt.close();
                continue;
              }

              if ((cascadeFlag==null) || ((cascadeFlag.equalsIgnoreCase("T")==false) && (cascadeFlag.equalsIgnoreCase("F")==false)))
              {
                m_logFile.writeLog( userName + ">>" + MsgBundle.getMessage("GUMAMSG_INVALID_VALUE") + "::CASCADE_FLAG = " + cascadeFlag + "\n");
                m_logFile.writeLog( userName + ">>" + MsgBundle.getMessage("GUMAMSG_PROCESS_FAIL") + "\n");
                subrs.close();
                substmt.close();
                continue;
              }
            } // end of if(sharedschema!=null)

            // check USERDN exists flag
            // 1. if USERDN exists flag is set, the DN must exist and DBPASSWORD_EXIST_FLAG must match the orclPassword attribute
            // 2. if USERDN exists flag is unset, the DN must not exist
            if ((userDNExistFlag!=null) && (userDNExistFlag.equalsIgnoreCase("T")==true))
            {
              Utility.printTrace("DBDirectoryModifier:updateDBDirectory:userDN exists flag set");
              rsPassword = null;
              // DN should exist
              if ((userDN==null) || (isDNExists( m_dirContext, userDN) == false))
              {
                m_logFile.writeLog( userName + ">>" + MsgBundle.getMessage("GUMAMSG_INVALID_VALUE") + "::USERDN_EXIST_FLAG = " + userDNExistFlag + "\n");
                m_logFile.writeLog( userName + ">>" + MsgBundle.getMessage("GUMAMSG_NO_ENTRY") + "::DN = " + userDN + "\n");
                m_logFile.writeLog( userName + ">>" + MsgBundle.getMessage("GUMAMSG_PROCESS_FAIL") + "\n");
                subrs.close();
                substmt.close();
                continue;
              }
              // Reads the entry's current orclPassword; null means the entry has none, and that
              // drives the DBPASSWORD_EXIST_FLAG check below.
              rsPassword = getOrclPassword( m_dirContext, userDN);

              // check for validity ORCLPASSWORD, DIRPWD, DBPWD
              if (dirpwd != null)
                m_logFile.writeLog( userName + ">>" + MsgBundle.getMessage("GUMAMSG_ENTRY_FOUND") + "::DN = " + userDN + "::" + MsgBundle.getMessage("GUMAMSG_VALUE_IGNORE") + ":DIRPASSWORD" + "\n");
              if ((rsPassword != null) && (dbpwd != null))
                m_logFile.writeLog( userName + ">>" + MsgBundle.getMessage("GUMAMSG_ENTRY_FOUND") + "::DN = " + userDN + "::" + MsgBundle.getMessage("GUMAMSG_ATTR_EXISTS") + ":orclPassword::" + MsgBundle.getMessage("GUMAMSG_VALUE_IGNORE") + ":DBPASSWORD" + "\n");
              // The flag must describe the entry truthfully: T when orclPassword is present and F
              // when it is absent. E.g. orclPassword present with flag F is rejected, and any
              // other value such as "X" fails whichever branch applies.
              if (dbpwdExistFlag ==null)
              {
                m_logFile.writeLog( userName + ">>" + MsgBundle.getMessage("GUMAMSG_INVALID_VALUE") + "::DBPASSWORD_EXIST_FLAG = " + dbpwdExistFlag + "\n");
                m_logFile.writeLog( userName + ">>" + MsgBundle.getMessage("GUMAMSG_PROCESS_FAIL") + "\n");
                subrs.close();
                substmt.close();
                continue;
              }
              else if ((rsPassword != null) && (!dbpwdExistFlag.equalsIgnoreCase("T")))
              {
                m_logFile.writeLog( userName + ">>" + MsgBundle.getMessage("GUMAMSG_INVALID_VALUE") + "::DBPASSWORD_EXIST_FLAG = " + dbpwdExistFlag + "\n");
                m_logFile.writeLog( userName + ">>" + MsgBundle.getMessage("GUMAMSG_ATTR_EXISTS") + "::orclPassword" + "\n");
                m_logFile.writeLog( userName + ">>" + MsgBundle.getMessage("GUMAMSG_PROCESS_FAIL") + "\n");
                subrs.close();
                substmt.close();
                continue;
              }
              else if ((rsPassword == null) && (!dbpwdExistFlag.equalsIgnoreCase("F")))
              {
                m_logFile.writeLog( userName + ">>" + MsgBundle.getMessage("GUMAMSG_INVALID_VALUE") + "::DBPASSWORD_EXIST_FLAG = " + dbpwdExistFlag + "\n");
                m_logFile.writeLog( userName + ">>" + MsgBundle.getMessage("GUMAMSG_ATTR_NOTSET") + "::orclPassword" + "\n");
                m_logFile.writeLog( userName + ">>" + MsgBundle.getMessage("GUMAMSG_PROCESS_FAIL") + "\n");
                subrs.close();
                substmt.close();
                continue;
              }
            } // end of if(userdn exists flag == T)
            else if ((userDNExistFlag!=null) && (userDNExistFlag.equalsIgnoreCase("F")==true))
            {
              Utility.printTrace("DBDirectoryModifier:updateDBDirectory:userDNexists flag unset:" + userName);
              rsPassword = null;
              if (userDN == null)
              {
                // userDN Needs to be specified since userDN exists flag is "F"
                m_logFile.writeLog( userName + ">>" + MsgBundle.getMessage("GUMAMSG_INVALID_VALUE") + "::USERDN = " + userDN + "\n");
                m_logFile.writeLog( userName + ">>" + MsgBundle.getMessage("GUMAMSG_PROCESS_FAIL") + "\n");
                subrs.close();
                substmt.close();
                continue;
              }
              else if (isDNExists( m_dirContext, userDN) == true)
              {
                // old userDN exists flag is "F" but userDN exists in the directory
                m_logFile.writeLog( userName + ">>" + MsgBundle.getMessage("GUMAMSG_INVALID_VALUE") + "::USERDN_EXIST_FLAG = " + userDNExistFlag + "\n");
                m_logFile.writeLog( userName + ">>" + MsgBundle.getMessage("GUMAMSG_ENTRY_FOUND") + "::DN = " + userDN + "\n");
                m_logFile.writeLog( userName + ">>" + MsgBundle.getMessage("GUMAMSG_PROCESS_FAIL") + "\n");
                subrs.close();
                substmt.close();
                continue;
              }
            } // end of else(userdn exists flag == F)
            else
            {
              // Any other USERDN_EXIST_FLAG value, including null, is rejected here, which keeps
              // the later userDNExistFlag.equalsIgnoreCase call from meeting null.
              m_logFile.writeLog( userName + ">>" + MsgBundle.getMessage("GUMAMSG_INVALID_VALUE") + "::USERDN_EXIST_FLAG = " + userDNExistFlag + "\n");
              m_logFile.writeLog( userName + ">>" + MsgBundle.getMessage("GUMAMSG_PROCESS_FAIL") + "\n");
              subrs.close();
              substmt.close();
              continue;
            }
          } // end of user dn exists flag check

          // The lookup is closed before any directory or database writes for the row begin.
          subrs.close();
          substmt.close();
        }

        // at this point all the validity checks are done
        // go ahead to update the directory and database

        // update directory
        finalPassword = null;
        finalDirPassword = null;
        // For an existing entry, orclPassword is set only when the flag says it is absent; when
        // the flag is T the entry is left as is and dbPasswordSet stays 0.
        if (userDNExistFlag.equalsIgnoreCase("T")==true)
        {
          // add orclPassword
          if (dbpwdExistFlag.equalsIgnoreCase("F")==true)
          {
            // Verifier choice: a supplied DBPASSWORD is turned into a verifier with
            // create03logonVerifier. Otherwise a LOCAL user reuses PASSWORD_VERIFIER, already
            // checked against DBA_USERS. Any other schema type gets a fresh 8-character password
            // and its verifier.
            String verifier;
            if (dbpwd != null)
              verifier = create03logonVerifier( userName, dbpwd);
            else if (schemaType.equalsIgnoreCase("LOCAL")==true)
              verifier = passwordVerifier;
            else
            {
              finalPassword = generatePassword();
              verifier = create03logonVerifier( userName, finalPassword);
            }

            // This is the row's first directory write, so on failure there is nothing to undo and
            // the row is just logged as failed.
            if (setOrclPassword( userDN, verifier)==false)
            {
              m_logFile.writeLog( userName + ">>" + m_errMsg + "\n");
              m_errMsg = null;
              m_logFile.writeLog( userName + ">>" + MsgBundle.getMessage("GUMAMSG_PROCESS_FAIL") + "\n");
              continue;
            }
            Utility.printTrace("DBDirectoryModifier:updateDBDirectory:orclPassword populated");
            dbPasswordSet = 1;
          }
        } // end of if(user exists)
        else
        {
          // New entry: the verifier is chosen by the same three rules as for an existing entry
          // without orclPassword.
          String verifier;
          if (dbpwd != null)
            verifier = create03logonVerifier( userName, dbpwd);
          else if (schemaType.equalsIgnoreCase("LOCAL")==true)
            verifier = passwordVerifier;
          else
          {
            finalPassword = generatePassword();
            verifier = create03logonVerifier( userName, finalPassword);
          }

          // directory password: DIRPWD, else the generated DB password, else a new one
          if (dirpwd !=null)
            finalDirPassword = dirpwd;
          else if (finalPassword != null)
            finalDirPassword = finalPassword;
          else
            finalDirPassword = generatePassword();

          // create enterprise user
          if ( createEnterpriseUser( userDN, verifier, userName, nickNameAttr, finalDirPassword) == false)
          {
            m_logFile.writeLog( userName + ">>" + m_errMsg + "\n");
            m_errMsg = null;
            m_logFile.writeLog( userName + ">>" + MsgBundle.getMessage("GUMAMSG_PROCESS_FAIL") + "\n");
            continue;
          }
          Utility.printTrace("DBDirectoryModifier:updateDBDirectory:create user in the directory:" + userDN);
          userIsCreated = 1;
        } // end of else(user does not exist)

        // update mapping table
        if (sharedSchema!=null)
        {
          // DB-level mappings go under "cn=<db>,cn=OracleContext,<loc>", and an empty location
          // drops the trailing comma, e.g. "cn=orcl,cn=OracleContext," becomes
          // "cn=orcl,cn=OracleContext". DOMAIN-level mappings go under the database's domain DN.
          if (mappingType.equalsIgnoreCase("DB")==true)
          {
            mappingBaseDN = "cn=" + dbName + ",cn=OracleContext,"+ oracleContextLoc;
            if (oracleContextLoc.length()==0)
              mappingBaseDN = mappingBaseDN.substring(0, mappingBaseDN.length()-1);
          }
          else
            mappingBaseDN = domainDN;

          // On -1 the row's single directory write is undone: the created entry is deleted, or the
          // orclPassword just set is removed. A failed undo also logs its own message. A result of
          // -2 lets the row continue without mappingCreated.
          currentMappingIndex = addMappingObject( mappingBaseDN, mappingLevel, userDN, sharedSchema);
          if ( currentMappingIndex == -1)
          {
            m_logFile.writeLog( userName + ">>" + m_errMsg + "\n");
            m_errMsg = null;
            // At most one of userIsCreated and dbPasswordSet can be 1, since they are set in the
            // two exclusive branches above.
            if (userIsCreated == 1)
            {
              if (removeEnterpriseUser( userDN)==true)
              {
                m_logFile.writeLog( userName + ">>" + MsgBundle.getMessage("GUMAMSG_PROCESS_FAIL") + "\n");
                continue;
              }
              else
              {
                m_logFile.writeLog( userName + ">>" + m_errMsg + "\n");
                m_errMsg = null;
                m_logFile.writeLog( userName + ">>" + MsgBundle.getMessage("GUMAMSG_PROCESS_FAIL") + "\n");
                continue;
              }
            }
            else if (dbPasswordSet == 1)
            {
              if ( unsetOrclPassword( userDN) == true)
              {
                m_logFile.writeLog( userName + ">>" + MsgBundle.getMessage("GUMAMSG_PROCESS_FAIL") + "\n");
                continue;
              }
              else
              {
                m_logFile.writeLog( userName + ">>" + m_errMsg + "\n");
                m_errMsg = null;
                m_logFile.writeLog( userName + ">>" + MsgBundle.getMessage("GUMAMSG_PROCESS_FAIL") + "\n");
                continue;
              }
            }
            // Reached when the mapping failed but this row had made no other directory change
            // (existing entry whose orclPassword was already set).
            m_logFile.writeLog( userName + ">>" + MsgBundle.getMessage("GUMAMSG_PROCESS_FAIL") + "\n");
            continue;
          } // end of mapping creation failure
          else if (currentMappingIndex >= 0)
            mappingCreated = 1;
        } // end of update of mapping table

        // alter user or drop user
        isOperationFailed = 0;
        // Without a shared schema the database user is kept and made global for userDN; with one,
        // the database user is dropped, with CASCADE when CASCADE_FLAG is T.
        if ( sharedSchema == null)
        {
          //alter
          Utility.printTrace("DBDirectoryModifier:updateDBDirectory:Altering the User: " + userName);
          if (alterSchema( userName, userDN) == false)
          {
            isOperationFailed = 1;
            m_logFile.writeLog( userName + ">>" + m_errMsg + "\n");
            m_errMsg = null;
          }
        }
        else
        {
          // drop user cascade
          if (cascadeFlag.equalsIgnoreCase("T")==true)
          {
            Utility.printTrace("DBDirectoryModifier:updateDBDirectory:Dropping the User(CASCADE): " + userName);
            if ( dropSchemaCascade( userName) == false)
            {
              isOperationFailed = 1;
              m_logFile.writeLog( userName + ">>" + m_errMsg + "\n");
              m_errMsg = null;
            }
          }
          else
          {

            Utility.printTrace("DBDirectoryModifier:updateDBDirectory:Dropping the User: " + userName);
            if ( dropSchema( userName) == false)
            {
              isOperationFailed = 1;
              m_logFile.writeLog( userName + ">>" + m_errMsg + "\n");
              m_errMsg = null;
            }
          }
        }
        // On a failed database step the directory is restored: the new entry is deleted or the new
        // orclPassword removed, then the mapping entry is deleted using the DN rebuilt from
        // currentMappingIndex and mappingBaseDN. Each undo failure is logged, and the row is still
        // reported as failed.
        if (isOperationFailed==1)
        {
          Utility.printTrace("DBDirectoryModifier:updateDBDirectory:DB Operation Failed: " + userName);
          if (userIsCreated == 1)
          {
            if (removeEnterpriseUser( userDN)== false)
            {
              m_logFile.writeLog( userName + ">>" + m_errMsg + "\n");
              m_errMsg = null;
            }
          }
          else if (dbPasswordSet == 1)
          {
            if (unsetOrclPassword( userDN)==false)
            {
              m_logFile.writeLog( userName + ">>" + m_errMsg + "\n");
              m_errMsg = null;
            }
          }
          if (mappingCreated == 1)
          {
            if (removeMappingObject( "cn=mapping" + currentMappingIndex+ "," + mappingBaseDN) == false)
            {
              m_logFile.writeLog( userName + ">>" + m_errMsg + "\n");
              m_errMsg = null;
            }
          }

          // log failure message
          m_logFile.writeLog( userName + ">>" + MsgBundle.getMessage("GUMAMSG_PROCESS_FAIL") + "\n");
          continue;
        }
        else
        {
          // commit Transaction
          m_dbConnection.commit();
          Utility.printTrace("DBDirectoryModifier:updateDBDirectory:phase two is successful: " + userName);
          m_logFile.writeLog( userName + ">>" + MsgBundle.getMessage("GUMAMSG_PROCESS_SUCCESS") + "\n");

          // update DBPASSWORD, DIRPASSWORD and PHASE_COMPLETED in the interface table
          if ( finalPassword == null)
          {
            if (dbpwd != null)
              pstmt.setString(1, dbpwd);
            else
              pstmt.setNull( 1, Types.VARCHAR);
          }
          else
            pstmt.setString(1, finalPassword);

          // DIRPASSWORD is filled only when a new entry was created; for an existing entry it is
          // set to NULL even if the row had supplied one.
          if (finalDirPassword == null)
            pstmt.setNull( 2, Types.VARCHAR);
          else
            pstmt.setString(2, finalDirPassword);

          pstmt.setString(3, "TWO");
          pstmt.setString(4, userName);
          pstmt.executeUpdate();
          // Committing after each row makes the 'TWO' marker durable at once, so if the run stops
          // later the rows already marked are not read again on the next run.
          m_dbConnection.commit();
        }
      } // end of while
      // Reached only after every row has been handled; it closes the shared statements and drops
      // the random generator.
      rs.close();
      stmt.close();
      pstmt.close();
      stopRandomNumberGeneration();

    } catch( SQLException se)
    {
      // Only SQL errors are wrapped here; DIRException and LogException from the directory and log
      // calls pass through unchanged.
      throw new DBException( se, MsgBundle.getMessage("GUMAMSG_DB_ERROR") + "::" + se.getMessage());
    }
  }
}
