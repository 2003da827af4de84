/*
 * Tests BeanGenerator end to end. The first test generates beans for a whole schema and compiles
 * them. The second builds a small H2 schema with one audited column, then generates and compiles
 * one bean. It loads that bean through a new class loader and persists it, then reads back the
 * audit row it wrote. Both tests share compile, which runs the system Java compiler on the test
 * classpath and fails with the compiler's output.
 */
package com.renvilia.jdk.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.StatementDefinition.DDLStmtDefinition;
import com.renvilia.jdk.db.StatementDefinition.ReadStmtDefinition;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.ops.run.TestDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BeanGeneratorTest {
  /**
   * Configuration key prefix of the database whose tables the first test generates beans for.
   */
  private static final String KEY = "com.renvilia.obsidian.db.";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void generatesCompilingBeansForTheSchemaTheRunnerCreates() throws Exception {
    TestDatabase.create("beangeneratortest");
    // as in a JVM of its own, the generator loads the tables afresh, with keys and indexes
    Database.getDatabaseByKey(KEY).clearTableCache();

    File out = folder.newFolder("gen");
    // Writes generated sources under out for the "ops" package.
    new BeanGenerator(KEY, out.getPath(), "ops").generate();

    List<String> sources;
    try (Stream<java.nio.file.Path> files = Files.walk(out.toPath())) {
      // Paths are kept as strings so they can be compared with File.getPath values and passed
      // straight to javac.
      sources = files.map(Object::toString).filter(name -> name.endsWith(".java")).collect(Collectors.toList());
    }
    // The whole list is the failure message, so a missing bean shows what was generated instead.
    assertTrue(sources.toString(), sources.contains(new File(out, "com/renvilia/ops/bean/JobBean.java").getPath()));
    // one bean per scheduler table; the suite's and SEQUENCE_MANAGER are not in the ops package
    assertEquals(29, sources.size());

    // Compiling every source together proves the beans also compile against each other.
    compile(sources, folder.newFolder("classes"));
  }

  @Test
  public void persistingBeanWithAuditedColumnWritesAuditTrail() throws Exception {
    String key = "audittest.db.";
    // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after a connection closes, so the
    // tables survive until the reading connection opens later.
    System.setProperty(key + "url", "jdbc:h2:mem:audittest;DB_CLOSE_DELAY=-1");
    System.setProperty(key + "userId", "sa");
    System.setProperty(key + "password", "");
    Database db = Database.getDatabaseByKey(key);
    // Appended to every table: the revision and creation/update columns, all NOT NULL.
    String audit = ", REVISION BIGINT NOT NULL, CREATED_BY VARCHAR(50) NOT NULL, CREATED_DATE TIMESTAMP NOT NULL, "
        + "LAST_UPDATED_BY VARCHAR(50) NOT NULL, LAST_UPDATED_DATE TIMESTAMP NOT NULL";
    Connection conn = db.getConnection("test");
    try {
      // The table comment and the AUDITED comment on WIDGET.NAME are what mark NAME as audited;
      // COLOUR has no comment, which is why only NAME shows up in the trail later.
      for (String ddl : new String[]{
          "create table SEQUENCE_MANAGER (NAME VARCHAR(50) NOT NULL PRIMARY KEY, VALUE BIGINT NOT NULL" + audit + ")",
          "create table AUDIT_TRAIL (AUDIT_TRAIL_ID BIGINT NOT NULL PRIMARY KEY, ACTION VARCHAR(50) NOT NULL, "
              + "AUDIT_DATE TIMESTAMP NOT NULL, COLUMN_NAME VARCHAR(50) NOT NULL, ENTITY_NAME VARCHAR(50) NOT NULL, "
              + "ROW_ID BIGINT NOT NULL, TABLE_NAME VARCHAR(50) NOT NULL, VALUE VARCHAR(255)" + audit + ")",
          "create table WIDGET (WIDGET_ID BIGINT NOT NULL PRIMARY KEY, NAME VARCHAR(50), COLOUR VARCHAR(50)" + audit + ")",
          "comment on table WIDGET is 'audittest'", "comment on column WIDGET.NAME is 'AUDITED'"}) {
        conn.executeDDL(new DDLStmtDefinition(ddl));
      }
    } finally {
      conn.close();
    }
    // Persisting writes a WIDGET row and an AUDIT_TRAIL row, so each table gets its sequence row
    // first.
    db.getSequenceManager().createSequenceManagerRow("AUDIT_TRAIL");
    db.getSequenceManager().createSequenceManagerRow("WIDGET");

    // Registers the audittest package so the generator, given "audittest", puts beans under
    // com/renvilia/audittest/bean.
    PackageHierarchy.registerDependentChild(new PackageHierarchy.Package("com.renvilia.audittest", "audittest"), null);
    File out = folder.newFolder("gen");
    new BeanGenerator(key, out.getPath(), "audittest").generate();
    File classes = folder.newFolder("classes");
    // Only WidgetBean is compiled, because it is the only bean the test loads.
    compile(List.of(new File(out, "com/renvilia/audittest/bean/WidgetBean.java").getPath()), classes);

    // The parent is the test's class loader, so the generated class links to AbstractBean from the
    // same loader and the cast below works.
    try (URLClassLoader loader = new URLClassLoader(new URL[]{classes.toURI().toURL()}, getClass().getClassLoader())) {
      Class<?> widgetClass = loader.loadClass("com.renvilia.audittest.bean.WidgetBean");
      Object widget = widgetClass.getConstructor().newInstance();
      widgetClass.getMethod("setName", String.class).invoke(widget, "anvil");
      widgetClass.getMethod("setColour", String.class).invoke(widget, "red");
      // persist runs on db as user "alice", and that name is what the trail row records as
      // ENTITY_NAME.
      ThreadContext.runAutonomous(() -> {
        ((AbstractBean<?>) widget).persist();
        return null;
      }, db, "alice");
    }

    conn = db.getConnection("test");
    try {
      // only the audited column is recorded, as an insert by the connection's user
      List<Connection.Row> rows = conn.executeQueryDisconnected(
          new ReadStmtDefinition("select ACTION, TABLE_NAME, COLUMN_NAME, VALUE, ENTITY_NAME from AUDIT_TRAIL"));
      assertEquals(1, rows.size());
      // Expected values in select order: action I, table WIDGET, column NAME, new value anvil,
      // user alice.
      assertEquals("[I, WIDGET, NAME, anvil, alice]", rows.get(0).getValues().toString());
    } finally {
      conn.close();
    }
  }

  private static void compile(List<String> sources, File classes) {
    // Under Maven Surefire the test classpath is in surefire.test.class.path; elsewhere
    // java.class.path is used.
    String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    List<String> args = new ArrayList<String>();
    // -proc:none turns annotation processing off and -nowarn limits output to errors.
    args.addAll(List.of("-proc:none", "-nowarn", "-d", classes.getPath(), "-cp", classpath));
    args.addAll(sources);
    JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
    ByteArrayOutputStream errors = new ByteArrayOutputStream();
    // javac returns 0 on success; on failure the captured diagnostics become the assertion
    // message.
    assertEquals(errors.toString(), 0, javac.run(null, null, errors, args.toArray(new String[0])));
  }
}
