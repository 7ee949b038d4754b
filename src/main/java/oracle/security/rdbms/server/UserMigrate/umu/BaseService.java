/*
 * Supplies the database and directory look-ups of the migration services, and a password-verifier
 * computation. Directory DNs are built by getOracleContextDN, which appends the optional context
 * location, so every DN names the same cn=OracleContext the caller points at. A directory failure
 * other than a missing entry becomes a DIRException carrying the directory-error message, while
 * the database methods pass SQLException through. No fields are kept, so the methods can be called
 * in any order.
 */
package oracle.security.rdbms.server.UserMigrate.umu;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.naming.InvalidNameException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;

import oracle.security.rdbms.server.UserMigrate.util.DIRException;
import oracle.security.rdbms.server.UserMigrate.util.MsgBundle;
import oracle.security.rdbms.server.UserMigrate.util.Utility;

/**
 * The database and directory look-ups that the migration services share.
 */
public class BaseService
{
  /**
   * Reads NAME from the first row of V$DATABASE; this is the dbName that getDBEntryDN,
   * isDBRegistered and getDomainForDB take.
   */
  protected String getDBName( Connection dbConnection) throws SQLException
  {
    Statement stmt = dbConnection.createStatement();
    ResultSet rs = stmt.executeQuery( "SELECT NAME FROM V$DATABASE");
    rs.next();
    String dbName = rs.getString( 1);
    rs.close();
    stmt.close();
    return dbName;
  }

  /**
   * The DN of the database entry: cn=<dbName>,cn=OracleContext,<contextLoc>, or
   * cn=<dbName>,cn=OracleContext when the context location is empty.
   */
  private String getDBEntryDN( String dbName, String contextLoc)
  {
    return getOracleContextDN( "cn=" + dbName + ",cn=OracleContext", contextLoc);
  }

  /**
   * An empty contextLoc, which CmdLineArgs gives when CONTEXT is absent, yields a DN directly
   * under the root; for example "cn=Common,cn=Products,cn=OracleContext" with "dc=example,dc=com"
   * gives "cn=Common,cn=Products,cn=OracleContext,dc=example,dc=com".
   */
  private String getOracleContextDN( String rdns, String contextLoc)
  {
    if (contextLoc.length() == 0)
      return rdns;
    return rdns + "," + contextLoc;
  }

  /**
   * True only when the database entry itself exists; it does not look at domain membership.
   */
  protected boolean isDBRegistered( DirContext dirContext, String dbName, String contextLoc) throws DIRException
  {
    return isDNExists( dirContext, getDBEntryDN( dbName, contextLoc));
  }

  /**
   * Returns the DN of the enterprise domain whose uniqueMember holds the database entry, or null
   * when no domain does.
   */
  protected String getDomainForDB( DirContext dirContext, String dbName, String contextLoc) throws DIRException
  {
    String dbDN = getDBEntryDN( dbName, contextLoc);
    String domainsDN = getOracleContextDN( "cn=OracleDBSecurity,cn=Products,cn=OracleContext", contextLoc);
    Utility.printTrace("BaseService:getDomainForDB:domains = " + domainsDN);
    try
    {
      SearchControls controls = new SearchControls();
      // One level below the container, so only the domain entries themselves are searched, not
      // entries nested in them.
      controls.setSearchScope( SearchControls.ONELEVEL_SCOPE);
      controls.setReturningAttributes( new String[] { "uniqueMember" });
      // The filter skips domains with no members, so the get("uniqueMember") below always finds
      // the attribute.
      NamingEnumeration<SearchResult> domains = dirContext.search( domainsDN, "(uniqueMember=*)", controls);
      while (domains.hasMore())
      {
        SearchResult domain = domains.next();
        NamingEnumeration<?> members = domain.getAttributes().get( "uniqueMember").getAll();
        while (members.hasMore())
        {
          // Compares parsed names, so a member "CN=Sales, cn=OracleContext, dc=example, dc=com"
          // matches "cn=SALES,cn=OracleContext,dc=example,dc=com"; the first matching domain wins.
          if (equalDN( (String) members.next(), dbDN) == true)
            return domain.getNameInNamespace();
        }
      }
    } catch( NameNotFoundException nnfe)
    {
      // A missing container is reported as no domain, just like a container with no matching
      // member.
      return null;
    } catch( NamingException ne)
    {
      throw new DIRException( ne, MsgBundle.getMessage("GUMAMSG_DIRECTORY_ERROR") + "::" + ne.getMessage());
    }
    return null;
  }

  /**
   * Only the first value counts; null when the entry or the attribute is absent, since
   * getAttributeValues returns an empty Vector then.
   */
  protected String getNicknameAttribute( DirContext dirContext) throws DIRException
  {
    Vector<String> values = getAttributeValues( dirContext, "cn=Common,cn=Products,cn=OracleContext", "orclCommonNickNameAttribute");
    return values.isEmpty() ? null : values.get( 0);
  }

  /**
   * All values are returned in the directory's order; an absent entry or attribute gives an empty
   * Vector, not null.
   */
  protected Vector<String> getUserSearchBases( DirContext dirContext, String contextLoc) throws DIRException
  {
    return getAttributeValues( dirContext, getOracleContextDN( "cn=Common,cn=Products,cn=OracleContext", contextLoc), "orclCommonUserSearchBase");
  }

  protected boolean isInterfaceTable( Connection dbConnection) throws SQLException
  {
    // Null catalog and schema patterns search every schema, so any table with this name counts.
    ResultSet rs = dbConnection.getMetaData().getTables( null, null, Utility.getInterfaceTableName(), null);
    boolean found = rs.next();
    rs.close();
    return found;
  }

  /**
   * The schema type that a DBA_USERS PASSWORD value stands for.
   */
  protected String getSchemaType( String password)
  {
    // Calling equals on the literal keeps this null-safe: null and any verifier text both give
    // LOCAL.
    if ("GLOBAL".equals( password) == true)
      return "GLOBAL";
    if ("EXTERNAL".equals( password) == true)
      return "EXTERNAL";
    return "LOCAL";
  }

  protected boolean isSharedSchema( Connection dbConnection, String schema) throws SQLException
  {
    PreparedStatement stmt = dbConnection.prepareStatement( "SELECT USERNAME FROM DBA_USERS WHERE USERNAME = ?");
    // The Locale.US upper-casing lets a lower-case name such as "appuser" find APPUSER whatever
    // the default locale; the name is bound, not spliced into the SQL.
    stmt.setString( 1, schema.toUpperCase( Locale.US));
    ResultSet rs = stmt.executeQuery();
    boolean found = rs.next();
    rs.close();
    stmt.close();
    return found;
  }

  protected boolean isDNExists( DirContext dirContext, String dn) throws DIRException
  {
    try
    {
      // "1.1" asks for no attributes, so only the entry's existence is checked; a missing entry
      // gives false, other directory errors a DIRException.
      dirContext.getAttributes( dn, new String[] { "1.1" });
    } catch( NameNotFoundException nnfe)
    {
      return false;
    } catch( NamingException ne)
    {
      throw new DIRException( ne, MsgBundle.getMessage("GUMAMSG_DIRECTORY_ERROR") + "::" + ne.getMessage());
    }
    return true;
  }

  /**
   * The first orclPassword value, or null when the entry or attribute is absent.
   */
  protected String getOrclPassword( DirContext dirContext, String dn) throws DIRException
  {
    Vector<String> values = getAttributeValues( dirContext, dn, "orclPassword");
    return values.isEmpty() ? null : values.get( 0);
  }

  /**
   * The values of one attribute of an entry; empty when the entry or the attribute is absent.
   */
  private Vector<String> getAttributeValues( DirContext dirContext, String dn, String attrName) throws DIRException
  {
    Vector<String> values = new Vector<String>();
    try
    {
      // get returns null when the entry lacks the attribute, which leaves the Vector empty.
      Attribute attr = dirContext.getAttributes( dn, new String[] { attrName }).get( attrName);
      if (attr != null)
      {
        NamingEnumeration<?> ne = attr.getAll();
        while (ne.hasMore())
          values.add( (String) ne.next());
      }
    } catch( NameNotFoundException nnfe)
    {
      // A missing entry is only traced, so callers cannot tell it from a missing attribute.
      Utility.printTrace("BaseService:getAttributeValues:no entry " + dn);
    } catch( NamingException ne)
    {
      throw new DIRException( ne, MsgBundle.getMessage("GUMAMSG_DIRECTORY_ERROR") + "::" + ne.getMessage());
    }
    return values;
  }

  /**
   * True when both are the same LDAP name, case and spacing aside; false for null or a malformed
   * name.
   */
  protected boolean equalDN( String dn1, String dn2)
  {
    // Null is caught before parsing, because LdapName does not accept it.
    if ((dn1 == null) || (dn2 == null))
      return false;
    try
    {
      // LdapName equality ignores case and the spacing around commas, as the "cn=Bob,cn=Users,
      // dc=Example,dc=com" case in BaseServiceTest shows; a different number of RDNs never
      // matches.
      return new LdapName( dn1).equals( new LdapName( dn2));
    } catch( InvalidNameException ine)
    {
      return false;
    }
  }

  /**
   * The DES verifier that DBA_USERS.PASSWORD holds for a local user: the upper-cased user name and
   * password in UTF-16BE, zero-padded to whole blocks, enciphered in CBC mode with a fixed key;
   * the last block is the key of a second pass, whose last block is the verifier in hex.
   */
  protected String create03logonVerifier( String userName, String password)
  {
    // "SCOTT" and "TIGER" give "SCOTTTIGER", 10 characters and so 20 bytes; upper-casing first
    // makes the result case-insensitive.
    byte[] text = (userName + password).toUpperCase( Locale.US).getBytes( StandardCharsets.UTF_16BE);
    // DES/CBC/NoPadding needs whole 8-byte blocks: (20 + 7) / 8 * 8 = 24, so 4 zero bytes are
    // added; an already aligned length is left unchanged.
    text = Arrays.copyOf( text, (text.length + 7) / 8 * 8);
    byte[] key = HexFormat.of().parseHex( "0123456789ABCDEF");
    try
    {
      // Pass 0 runs with the fixed key; its last 8 ciphertext bytes become the key of pass 1 over
      // the same text, and that pass's last 8 bytes are the result.
      for (int pass = 0; pass < 2; pass++)
      {
        Cipher cipher = Cipher.getInstance( "DES/CBC/NoPadding");
        // A zero IV on each pass makes the output depend only on the text and the key.
        cipher.init( Cipher.ENCRYPT_MODE, new SecretKeySpec( key, "DES"), new IvParameterSpec( new byte[8]));
        byte[] cipherText = cipher.doFinal( text);
        key = Arrays.copyOfRange( cipherText, cipherText.length - 8, cipherText.length);
      }
    } catch( GeneralSecurityException gse)
    {
      // A missing algorithm or a rejected key becomes unchecked, so callers declare nothing.
      throw new IllegalStateException( gse);
    }
    // The 8 key bytes become 16 upper-case hex digits.
    return HexFormat.of().withUpperCase().formatHex( key);
  }
}
