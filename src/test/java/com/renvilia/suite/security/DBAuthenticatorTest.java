/*
 * Authenticates users against a database created once for this class, which the tests expect to
 * hold an admin user with password changeme. Tests open and close their own connection where they
 * need one. They check a successful login with its roles, refusals with their messages, and that a
 * rollback restores a saved user's revision.
 */
package com.renvilia.suite.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.StatementDefinition.Revision;
import com.renvilia.ops.run.TestDatabase;
import com.renvilia.suite.Constant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class DBAuthenticatorTest {

  /** A fresh in-memory database made by the runner. */
  @BeforeClass
  public static void createDatabase() {
    TestDatabase.create("authtest");
  }

  @Test
  public void authenticatesSeededAdminWithItsRoles() throws Exception {
    User user = new DBAuthenticator().authenticate("admin", "changeme");

    assertEquals("admin", user.getUserId());
    List<String> roles = new ArrayList<String>();
    for (Role role : user.getRoles()) {
      roles.add(role.getRoleName());
    }
    // Sorting fixes the order to compare; in String order uppercase sorts before lowercase, so API
    // comes before Admin.
    Collections.sort(roles);
    assertEquals("[API, Admin, Write]", roles.toString());
  }

  @Test
  public void refusesWrongPassword() {
    try {
      new DBAuthenticator().authenticate("admin", "changeme2");
      fail();
    } catch (Authenticator.AuthenticationFailedException e) {
      assertEquals("Username or password incorrect.", e.getMessage());
    }
  }

  @Test
  public void refusesInactiveUser() throws Exception {
    Connection conn = Constant.getDatabase().getConnection("test");
    try {
      new DBAuthenticator().addUser(conn, new User("idle", Collections.<Role>emptySet(), null, null, null, false), "secret");
      // authenticate is given no connection, so the new user must be committed before it can be
      // found there.
      conn.commit();
    } finally {
      conn.close();
    }
    try {
      new DBAuthenticator().authenticate("idle", "secret");
      fail();
    } catch (Authenticator.AuthenticationFailedException e) {
      assertEquals("User inactive.", e.getMessage());
    }
  }

  @Test
  public void userSavedTwiceThenRolledBackKeepsItsRevision() throws Exception {
    Connection conn = Constant.getDatabase().getConnection("test");
    try {
      DBUser user = DBUser.getDBUser(conn, "admin");
      Revision before = user.getRevision();
      user.persist(conn);
      user.persist(conn);
      // After the rollback, the revision must equal the one read before both persists.
      conn.rollback();

      assertEquals(before, user.getRevision());
    } finally {
      conn.close();
    }
  }
}
