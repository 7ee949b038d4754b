/*
 * Checks three pure BaseService methods with no connection: the verifier against fixed values, the
 * schema type chosen from a DBA_USERS password value, and DN comparison.
 */
package oracle.security.rdbms.server.UserMigrate.umu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BaseServiceTest
{
  private BaseService m_service = new BaseService();

  @Test
  void verifierMatchesTheKnownValues()
  {
    // The lower-case pair gives the same value because the name and password are upper-cased
    // before encoding.
    assertEquals( "F894844C34402B67", m_service.create03logonVerifier( "SCOTT", "TIGER"));
    assertEquals( "F894844C34402B67", m_service.create03logonVerifier( "scott", "tiger"));
    assertEquals( "D4DF7931AB130E37", m_service.create03logonVerifier( "SYSTEM", "MANAGER"));
  }

  @Test
  void schemaTypeFollowsThePasswordColumn()
  {
    assertEquals( "GLOBAL", m_service.getSchemaType( "GLOBAL"));
    assertEquals( "EXTERNAL", m_service.getSchemaType( "EXTERNAL"));
    // Anything but GLOBAL or EXTERNAL, a verifier or null included, counts as LOCAL.
    assertEquals( "LOCAL", m_service.getSchemaType( "F894844C34402B67"));
    assertEquals( "LOCAL", m_service.getSchemaType( null));
  }

  @Test
  void equalDNComparesNamesNotText()
  {
    // Case and the space after a comma don't matter, but a missing RDN does; null or a malformed
    // name gives false rather than an exception.
    assertTrue( m_service.equalDN( "cn=Bob,cn=Users, dc=Example,dc=com", "CN=bob,cn=users,dc=example,dc=com"));
    assertFalse( m_service.equalDN( "cn=bob,cn=users,dc=example,dc=com", "cn=bob,dc=example,dc=com"));
    assertFalse( m_service.equalDN( null, "cn=bob"));
    assertFalse( m_service.equalDN( "not a name", "cn=bob"));
  }
}
