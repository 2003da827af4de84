/*
 * Sets up the scheduler's database on a connection. It runs the per-dialect SQL script after
 * splitting it on semicolons, joining function bodies back together and dropping filtered
 * statements. When the semaphore table is empty it then writes sequence rows, two semaphores and
 * the default parameters, commits, and reloads the parameter cache. Every run makes sure four
 * roles and the admin user exist, and seeds the notification templates once their table is
 * present. A static flag, set after table creation, lets the 1.4.1 and 1.5.1 upgraders skip their
 * DDL after a fresh creation in the same JVM.
 */
package com.renvilia.ops.run;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.SequenceManager;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.db.h2.H2Database;
import com.renvilia.jdk.db.mysql.MySQL5Database;
import com.renvilia.jdk.db.oracle.Oracle10Database;
import com.renvilia.jdk.db.pgsql.PostgreSQLDatabase;
import com.renvilia.jdk.db.sqlserver.SQLServerDatabase;
import com.renvilia.jdk.io.IOUtil;
import com.renvilia.jdk.run.DatabaseRunnable;
import com.renvilia.jdk.sys.Configurator;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.ops.bean.JobHistoryBean;
import com.renvilia.ops.bean.NotifTemplateBean;
import com.renvilia.ops.bean.SemaphoreBean;
import com.renvilia.ops.event.Category;
import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.ops.job.script.ScriptableJob;
import com.renvilia.ops.parameter.ParameterException;
import com.renvilia.ops.parameter.Parameters;
import com.renvilia.suite.bean.RoleBean;
import com.renvilia.suite.businessobject.AbstractBusinessObject;
import com.renvilia.suite.security.DBAuthenticator;
import com.renvilia.suite.security.DBUser;
import com.renvilia.suite.security.Role;
import com.renvilia.suite.security.User;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the scheduler schema and seed data on an empty database. Tables, sequences, semaphores
 * and parameters are created only on first use. Roles, the admin user and the default templates
 * (once their table exists) are checked and added on every run.
 */
public class DatabaseCreationRunner implements DatabaseRunnable
{
   /**
    * Set only after createTables returns without an exception, and never reset, so it stays true
    * for every later run in this JVM. The release upgraders read it through
    * hasInitializedDatabase.
    */
   private static boolean sInitializedDatabase = false;

   @Override
   public String getDatabaseKey() throws Database.DBException
   {
      return "com.renvilia.obsidian.db.";
   }

   /**
    * Maps each Database class to the file-name prefix of its script, so an H2Database resolves to
    * /h2_ops_data_model.sql. Lookup is by exact runtime class, so a class not listed here gives a
    * null prefix.
    */
   protected static Map<Class<? extends Database>, String> DATABASE_PREFIX_MAP = new HashMap<Class<? extends Database>, String>();

   /**
    * Names given to the two templates that createDefaultTemplates seeds.
    */
   public static final String OBSIDIAN_DEFAULT_OTHER_TEMPLATE = "Obsidian Default Other Template";
   public static final String OBSIDIAN_DEFAULT_JOB_TEMPLATE = "Obsidian Default Job Template";

   static
   {
      DATABASE_PREFIX_MAP.put(MySQL5Database.class, "mysql");
      DATABASE_PREFIX_MAP.put(PostgreSQLDatabase.class, "postgres");
      DATABASE_PREFIX_MAP.put(Oracle10Database.class, "oracle");
      DATABASE_PREFIX_MAP.put(H2Database.class, "h2");
      DATABASE_PREFIX_MAP.put(SQLServerDatabase.class, "sqlserver");
   }

   /**
    * Steps are ordered so that each finds what it needs: tables first, then base data, which reads
    * and writes the semaphore and parameter tables, then roles, which must exist before addUsers
    * assigns them.
    */
   @Override
   public void run(Connection conn) throws Exception
   {
      if (shouldCreate(conn))
      {
         createTables(conn);
         sInitializedDatabase = true;
      }

      // Checked separately from table creation. Tables that already exist but have no semaphore
      // rows still get their base data.
      if (shouldPopulateData(conn))
      {
         createBaseData(conn);
      }

      // addRole looks each role up by name and creates it only when missing, so repeated startups
      // do not duplicate roles. LimitedRead is ensured but not given to the admin user.
      DBAuthenticator auth = new DBAuthenticator();
      Role adminRole = addRole(conn, auth, "Admin");
      Role writeRole = addRole(conn, auth, "Write");
      Role apiRole = addRole(conn, auth, "API");
      addRole(conn, auth, "LimitedRead");

      addUsers(conn, auth, adminRole, writeRole, apiRole);

      // A database older than 2.0.0 has no template table yet; Release2Dot0Dot0Upgrader creates it
      // and then the templates.
      if (conn.getDatabase().getTable("$px$NOTIF_TEMPLATE") != null)
      {
         createDefaultTemplates();
      }
   }

   /**
    * Both templates are added only when the template table has no rows at all. If any template
    * exists, even one made by a user, nothing is added.
    */
   static void createDefaultTemplates() throws Database.DBException, IOException
   {
      if (NotifTemplateBean.getAllNotifTemplateBeanRows().isEmpty())
      {
         createTemplate(OBSIDIAN_DEFAULT_JOB_TEMPLATE, Category.JOB.name(), "/job_default.txt");
         createTemplate(OBSIDIAN_DEFAULT_OTHER_TEMPLATE, "ALL", "/default.txt");
      }
   }

   /**
    * A missing JOB table is taken to mean an empty database, and nothing else is checked. If JOB
    * exists but other tables are missing, this class does not create them.
    */
   protected boolean shouldCreate(Connection conn) throws Database.DBException
   {
      return conn.getDatabase().getTable("$px$JOB") == null;
   }

   protected void createTables(Connection conn) throws Exception
   {
      String prefix = DATABASE_PREFIX_MAP.get(conn.getDatabase().getClass());
      List<URL> resourcePaths = new ArrayList<URL>();
      // Only one script is queued, for example /mysql_ops_data_model.sql for MySQL5Database. The
      // outer loop handles each URL in the list the same way.
      resourcePaths.add(getClass().getResource("/" + prefix + "_ops_data_model.sql"));
      for (URL path : resourcePaths)
      {
         String fileText = IOUtil.streamAsString(path.openStream());
         List<String> stmts = StringUtil.split(fileText, ";");
         // Splitting on every semicolon also cuts stored function bodies apart, so this pass joins
         // each one back into a single statement before anything is executed.
         for (int i = 0; i < stmts.size(); i++)
         {
            String stmt = stmts.get(i);
            // A piece containing " FUNCTION " (any case) starts a function. That piece and the
            // ones after it are removed at index i and appended, each with its semicolon restored,
            // until a piece containing the dialect's terminator T is reached. The joined text is
            // then reinserted at i. Example: [CREATE FUNCTION f BEGIN a, b, END T, next] becomes
            // [CREATE FUNCTION f BEGIN a;b;END T;, next]. The script must contain T after each
            // function; otherwise remove runs past the end of the list and throws.
            if (stmt.toUpperCase().contains(" FUNCTION "))
            {
               stmts.remove(i);
               StringBuilder wholeFunction = new StringBuilder(stmt);
               wholeFunction.append(";");
               stmt = stmts.remove(i);
               String functionTerminator = conn.getDatabase().getFunctionTerminator();
               while (!stmt.contains(functionTerminator))
               {
                  wholeFunction.append(stmt);
                  wholeFunction.append(";");
                  stmt = stmts.remove(i);
               }
               wholeFunction.append(stmt);
               wholeFunction.append(";");
               stmts.add(i, wholeFunction.toString());
            }
         }
         // Pieces that are blank after trimming, such as the text after the last semicolon, are
         // skipped.
         for (String stmt : stmts)
         {
            stmt = stmt.trim();
            if (stmt.length() > 0)
            {
               if (shouldExecuteDDL(stmt))
               {
                  conn.executeDDL(new StatementDefinition.DDLStmtDefinition(stmt));
               }
            }
         }
      }
   }

   /**
    * Once createBaseData has written its two semaphores, this returns false on every later run.
    */
   private boolean shouldPopulateData(Connection conn) throws Database.DBException
   {
      return SemaphoreBean.getAllSemaphoreBeanRows().isEmpty();
   }

   /**
    * Everything here is written before a single commit at the end. After that commit the parameter
    * cache is reloaded so later reads see the new values.
    */
   protected void createBaseData(Connection conn) throws Exception
   {
      createSequences(conn);

      createSemaphore("JOB_SPAWNER");
      createSemaphore("DESIGNATOR");

      // These setSingleValue calls write their values with no existence check. The create*Config
      // helpers called below first check for a stored value.
      Parameters.get().setSingleValue("jobSchedulerEnabled", Boolean.class, Boolean.TRUE, Category.JOB, true, "This flag controls whether any jobs get queued/run.");
      ScriptableJob.ensureScriptableParameterIsCurrent(Boolean.TRUE);
      Parameters.get().setSingleValue("jobShutdownWaitTimeSeconds", Integer.class, 60, Category.JOB, true, "This value determines the amount of time (in seconds) to wait for jobs to complete when a shutdown request is received. " + "Graceful shutdown may take slightly longer than this value. Set to -1 for infinite wait.");
      Parameters.get().setSingleValue("jobSleepTimeSeconds", Integer.class, 10, Category.JOB, true, "This value determines the amount of time (in seconds) to sleep between iterations of looking for jobs to queue or newly queued jobs to run. " + "Recovery of ABANDONED/DIED jobs will also be handled on this interval.");
      Parameters.get().setSingleValue("jobHeartbeatWaitTimeSeconds", Integer.class, 60, Category.JOB, true, "This value determines the amount of time (in seconds) to wait for an update to a running job before marking it as DIED.");
      Parameters.get().setSingleValue("maxJobThreads", Integer.class, 1000, Category.JOB_SPAWNER, true, "This value determines the maximum number of threads that will be spawned for running jobs. Changes to this value require a server restart.");

      Parameters.get().setSingleValue("notificationFromEmail", String.class, "notifications@scheduler.example", Category.DISPATCH, true, "Notification emails will be sent from this address.");
      createPackageScannerPrefixParam();
      Parameters.get().setSingleValue("notificationHostUrl", String.class, "Obsidian Scheduler", Category.DISPATCH, true, "Notification emails will include a link to this URL.");

      Parameters.get().setSingleValue("clientKeyServerUrl", String.class, "https://licence.keyserver.example/licence", Category.LICENCE, true, "Address of the primary key server. If running a proxy, this should be the address of the proxy server.");
      Parameters.get().setSingleValue("clientKeyServerUrlBackup", String.class, "https://licence2.keyserver.example/licence", Category.LICENCE, true, "Address of the secondary, backup key server. If running a proxy as your primary, this can be the address of the Examplesoft master key server.");
      Parameters.get().setSingleValue("allowSelfSignedCert", Boolean.class, Boolean.TRUE, Category.LICENCE, true, "This value determines whether we'll ignore self-signed certificates in communicating with the licence server.");

      // The licence key and name come from configuration when set. A missing or empty property
      // falls back to a fixed default.
      String licenceKey = Configurator.getConfigurator().getProperty("com.renvilia.obsidian.licence.key");
      if (StringUtil.isEmpty(licenceKey))
      {
         licenceKey = "STARTER_KEY_PLACEHOLDER";
      }
      String licenceName = Configurator.getConfigurator().getProperty("com.renvilia.obsidian.licence.name");
      if (StringUtil.isEmpty(licenceName))
      {
         licenceName = "n/a";
      }

      Parameters.get().setSingleValue("registeredName", String.class, licenceName, Category.LICENCE, true, "Registered company name of Obsidian licence holder");
      Parameters.get().setSingleValue("clientKey", String.class, licenceKey, Category.LICENCE, true, "As provided by Examplesoft. Specify your licence key here.");
      Parameters.get().setSingleValue("clientKeyRefreshMinutes", Integer.class, 10, Category.LICENCE, true, "Indicates how often in minutes an instance attempts to renew its key. " + "Changes to this value require a server restart.");
      Parameters.get().setSingleValue("clientKeyLeaseLengthMultiple", Integer.class, 12, Category.LICENCE, true, "This indicates the multiple of the key refresh time that is used for key lease length. With lower multiples, instances are more susceptible to network outages, while higher multiples will cause a key to be locked to a specific instance for a longer time. " + "Changes to this value require a server restart.");

      // Adds one flag per resubmittable state, named from the display name with its spaces
      // removed. A display name "Some State" gives allowSomeStateJobsToBeResubmitted.
      for (JobHistoryBean.Status status : JobConfigurator.RESUBMITTABLE_TERMINATION_STATES)
      {
         String displayName = status.getDisplayName().replaceAll(" ", "");
         Parameters.get().setSingleValue(String.format("allow%sJobsToBeResubmitted", displayName), Boolean.class, Boolean.TRUE, Category.JOB, true, String.format("Determines whether jobs in the termination state [%s] can be resubmitted.", status.getDisplayName()));
      }
      Parameters.get().setSingleValue("maxRecords", Integer.class, 2500, Category.DASHBOARD, true, "This value determines the maximum number of records that will be returned in dashboard lookups including log search and job history.");
      Parameters.get().setSingleValue("allowRememberMe", Boolean.class, Boolean.TRUE, Category.DASHBOARD, true, "This value determines if the remember me option is allowed for logins.");
      Parameters.get().setSingleValue("globalParamEditAdminRequired", Boolean.class, false, Category.DASHBOARD, true, "Indicates if global parameters are editable by Admin users only. If false, Write users may edit global parameters.");
      Parameters.get().setSingleValue("globalParamReadAdminRequired", Boolean.class, false, Category.DASHBOARD, true, "Indicates if global parameter values are visible to Admin users only. If false, Write and Read users may view global parameter values.");
      Parameters.get().setSingleValue("allowAnonymousRestCalls", Boolean.class, false, Category.DASHBOARD, true, "Indicates whether REST calls can be made anonymously without an API user supplied in an Authorization header.");

      // A fresh database gets true, so ad hoc jobs respect fixed-host restrictions.
      createFixedHostRespectForAdHocJobsConfig(true);
      createQueueJobOnRejectionConfig();
      createForkedJobConfig();
      createClasspathScanFrequencyConfig();
      createGlobalSubstitutionConfig();

      // The cache is reloaded only after the commit, so it is rebuilt from the parameters just
      // written.
      conn.commit();
      Parameters.get().reloadCache();
   }

   /**
    * Each create*Config helper writes its parameter only when getSingle, with a null default,
    * returns null, meaning no value is stored. Calling a helper again leaves an existing value,
    * including one changed by an admin, untouched.
    */
   public static void createClasspathScanFrequencyConfig() throws Database.DBException, ParameterException
   {
      if (Parameters.get().getSingle(Integer.class, "classpathScanFrequency", null) == null)
      {
         Parameters.get().setSingleValue("classpathScanFrequency", Integer.class, 2, Category.JOB, true, "Indicates how often classpath scanning will performed (in minutes). For instances using job forking, this value can be set higher to reduce overhead. Changes require a restart to become effective.");
      }
   }

   public static void createForkedJobConfig() throws Database.DBException, ParameterException
   {
      if (Parameters.get().getSingle(Boolean.class, "jvmJobForkingEnabled", null) == null)
      {
         Parameters.get().setSingleValue("jvmJobForkingEnabled", Boolean.class, false, Category.JOB_SPAWNER, true, "Indicates whether JVM Job Forking is enabled.");
      }
   }

   public static void createPackageScannerPrefixParam() throws Database.DBException, ParameterException
   {
      if (Parameters.get().getSingle(String.class, "packageScannerPrefix", null) == null)
      {
         Parameters.get().setSingleValue("packageScannerPrefix", String.class, "com.renvilia.ops.", Category.JOB, true, "To enable classpath scanning to find available Obsidian jobs, use this parameter to specify at least one classpath prefix as a comma delimited list. Changes to this value will trigger re-scanning of the classpath.");
      }
   }

   /**
    * Unlike its sibling helpers, this one takes its default from the caller; createBaseData passes
    * true.
    */
   public static void createFixedHostRespectForAdHocJobsConfig(boolean value) throws Database.DBException, ParameterException
   {
      if (Parameters.get().getSingle(Boolean.class, "adHocJobsRespectFixedHostsRestrictions", null) == null)
      {
         Parameters.get().setSingleValue("adHocJobsRespectFixedHostsRestrictions", Boolean.class, value, Category.JOB, Boolean.TRUE, "This value determines whether the Fixed Hosts restriction assigned to a job is respected for ad hoc jobs.");
      }
   }

   /**
    * The table cache is cleared so that getTableNames includes the tables just created. Each name
    * loses the configured prefix (a case-sensitive match, done before upper-casing) and is
    * upper-cased, then gets a sequence row. With prefix ops_, the table ops_job becomes JOB. The
    * SEQUENCE_MANAGER table itself gets no row.
    */
   protected void createSequences(Connection conn) throws Database.DBException, Exception
   {
      SequenceManager seq = conn.getDatabase().getSequenceManager();
      conn.getDatabase().clearTableCache(); // need to refresh any lookups...
      for (String table : conn.getDatabase().getTableNames())
      {
         if (!StringUtil.isEmpty(conn.getDatabase().getTablePrefix()) && table.startsWith(conn.getDatabase().getTablePrefix()))
         {
            table = table.substring(conn.getDatabase().getTablePrefix().length());
         }
         table = table.toUpperCase();
         if (!"SEQUENCE_MANAGER".equals(table))
         {
            seq.createSequenceManagerRow(table);
         }
      }
   }

   /**
    * Matches substrings of the whole lower-cased statement. Any statement that merely mentions
    * licence, coupon or one of the suite table names, for example in a constraint name, is dropped
    * as well.
    */
   protected boolean shouldExecuteDDL(String stmt)
   {
      stmt = stmt.toLowerCase();
      return !stmt.contains("licence") && !stmt.contains("coupon") && !isUnusedSuiteTable(stmt);
   }

   /**
    * Lower-cases its input itself, so it gives the same answer when called with mixed-case text.
    */
   protected boolean isUnusedSuiteTable(String stmt)
   {
      stmt = stmt.toLowerCase();
      return stmt.contains("audit_trail") || stmt.contains("attachment") || stmt.contains("domain_element") || stmt.contains("role_action_map");
   }

   protected void addUsers(Connection conn, DBAuthenticator auth, Role admin, Role writer, Role api) throws Exception
   {
      // The admin user holds the Admin, Write and API roles.
      Set<Role> roles = new HashSet<Role>();
      roles.add(admin);
      roles.add(writer);
      roles.add(api);
      // An existing admin user is left as is, roles and password included. A new one gets the
      // configured password.
      addUser(conn, auth, new User("admin", roles, null, null, null, true), Configurator.getConfigurator().getProperty("com.renvilia.obsidian.admin.password"));
   }

   /**
    * A user is created only when the lookup throws ObjectNotFoundException. Any other exception
    * propagates, and the user is not added.
    */
   protected void addUser(Connection conn, DBAuthenticator auth, User user, String password) throws Exception
   {
      try
      {
         DBUser.getDBUser(conn, user.getUserId());
      }
      catch (AbstractBusinessObject.ObjectNotFoundException e)
      {
         auth.addUser(conn, user, password);
      }
   }

   /**
    * A role that exists is rebuilt from the stored row's primary key and name. A role name that
    * raises NoDataFoundException is created through the authenticator instead.
    */
   private Role addRole(Connection conn, DBAuthenticator auth, String roleName) throws Exception
   {
      try
      {
         RoleBean r = RoleBean.getRoleBeanByRoleName(roleName);
         return new Role(r.getPrimaryKeyId().toString(), r.getRoleName());
      }
      catch (Database.NoDataFoundException e)
      {
         return auth.addRole(conn, roleName);
      }
   }

   /**
    * Inserts a row with no existence check. run only reaches this when the semaphore table is
    * empty, so each name is written once.
    */
   private void createSemaphore(String name) throws Database.DBException
   {
      SemaphoreBean jobSpawnSemaphore = new SemaphoreBean();
      jobSpawnSemaphore.setName(name);
      jobSpawnSemaphore.persist();
   }

   static void createQueueJobOnRejectionConfig() throws Database.DBException, ParameterException
   {
      if (Parameters.get().getSingle(Boolean.class, "queueJobsOnPoolRejection", null) == null)
      {
         Parameters.get().setSingleValue("queueJobsOnPoolRejection", Boolean.class, false, Category.JOB_SPAWNER, true, "Indicates whether jobs will be queued when the thread pool has no threads available for execution.");
      }
   }

   static void createGlobalSubstitutionConfig() throws Database.DBException, ParameterException
   {
      if (Parameters.get().getSingle(Boolean.class, "useGlobalSubstitutions", null) == null)
      {
         Parameters.get().setSingleValue("useGlobalSubstitutions", Boolean.class, false, Category.JOB, true, "Indicates if text substitution mode is used with global parameter references. When enabled, global parameters may be referenced anywhere inside a parameter value, and will be substituted with the first configured value." + " Otherwise, parameter values referencing global parameters must contain only the reference (e.g. \"{{globalName}}\"), which is expanded to use all configured values.");
      }
   }

   static void createInterruptableForkedJobConfig() throws Database.DBException, ParameterException
   {
      if (Parameters.get().getSingle(Boolean.class, "jvmForkedJobsCanBeInterrupted", null) == null)
      {
         Parameters.get().setSingleValue("jvmForkedJobsCanBeInterrupted", Boolean.class, false, Category.JOB_SPAWNER, true, "Indicates whether forked jobs that implement an appropriate Interruptable interface may be interrupted. Only applies to forked jobs.");
      }
   }

   /**
    * Creates an active, default email template whose category is either JOB or ALL. The body is
    * read from a classpath resource given from the root, for example /job_default.txt.
    */
   private static void createTemplate(final String name, final String cat, final String resource) throws IOException, Database.DBException
   {
      NotifTemplateBean template = new NotifTemplateBean();
      template.setName(name);
      template.setSubject("Obsidian [{{hostName}}] {{subject}}");
      template.setAddressType(NotifTemplateBean.AddressType.EMAIL);
      template.setCategory(cat);
      template.setDefaultTemplate(true);
      template.setActive(true);
      template.setBody(IOUtil.streamAsString(DatabaseCreationRunner.class.getResourceAsStream(resource)));
      template.persist();
   }

   /**
    * True only if createTables has completed at some point in this JVM.
    */
   public static boolean hasInitializedDatabase()
   {
      return sInitializedDatabase;
   }
}
