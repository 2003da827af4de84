/*
 * Generates one Java bean source file per database table, built from the schema of the database
 * found by key. main registers extra package pairs, builds the generator and calls generate.
 * generate picks the tables whose comment names the target package, and tables of a package for
 * which mPackageForGen.isPackageAncestor holds that are linked to the target package by a foreign
 * key. For each picked table, processTableForPackage writes the class text into mStringBuilder,
 * inserts the collected IMPORTS at a saved offset and writes the file. mStringBuilder, IMPORTS,
 * mIndent, mParents and mChildren hold one bean's state, so the foreign key sets must be filled
 * before the persist, delete, handle and toMap methods read them.
 */
package com.renvilia.jdk.bean;

import com.renvilia.jdk.collection.ArrayUtil;
import com.renvilia.jdk.collection.BeanIdentityList;
import com.renvilia.jdk.db.Column;
import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.Direction;
import com.renvilia.jdk.db.ForeignKey;
import com.renvilia.jdk.db.Index;
import com.renvilia.jdk.db.PrimaryKey;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.db.Table;
import com.renvilia.jdk.io.Directory;
import com.renvilia.jdk.io.File;
import com.renvilia.jdk.lang.ClassUtil;
import com.renvilia.jdk.lang.DateFormat;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.lang.LangUtil;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.util.StringUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Generator for beans based on the schema of a database. The args are as follows:
 * <ol>
 * <li id="arg1">The key of the database to read the schema from</li>
 * <li id="arg2">The path to output the generated beans to</li>
 * <li id="arg3">The package comment of the package to generate the beans into</li>
 * <li id="arg4">Optional pairs of the form [package] [parent package] registering a dependent package and the package it
 * depends on</li>
 * </ol>
 */
public class BeanGenerator {

   private static final Logger LOGGER = Logger.get();
   /**
    * Used for the child collection members and methods; unlike the names below, its import is
    * added by addFKGetterAndReadDef when child getters are generated, not by initializeMembers.
    */
   private static final String BEAN_IDENTITY_CLASS_NAME = BeanIdentityList.class.getSimpleName();
   /**
    * Simple names of library classes that are spliced unqualified into the generated source;
    * initializeMembers adds the matching fully qualified names to IMPORTS so the generated file
    * can use them.
    */
   private static final String COLLECTION_EX_CLASS_NAME = Database.CollectionException.class.getSimpleName();
   private static final String DB_EX_CLASS_NAME = Database.DBException.class.getSimpleName();
   private static final String DB_TYPE_CLASS_NAME = Connection.DBType.class.getSimpleName();
   private static final String OPT_STMT_CLASS_NAME = StatementDefinition.OptimisticStmtDefinition.class.getSimpleName();
   private static final String READ_DEF_CLASS_NAME = StatementDefinition.ReadStmtDefinition.class.getSimpleName();
   private static final String ROW_CLASS_NAME = Connection.Row.class.getSimpleName();

   private static final String LANG_UTIL_CLASS_NAME = LangUtil.class.getSimpleName();
   private static final String ARRAY_UTIL_CLASS_NAME = ArrayUtil.class.getSimpleName();
   private static final String REVISION_CLASS_NAME = StatementDefinition.Revision.class.getSimpleName();
   private static final String COLUMN_METHOD_CLASS_NAME = AbstractBean.ColumnMethod.class.getSimpleName();
   private static final String ABSTRACT_BEAN_CLASS_NAME = AbstractBean.class.getSimpleName();
   private static final String TABLE_NAME_CLASS_NAME = AbstractBean.TableName.class.getSimpleName();
   /**
    * Prefix for calls on the thread's context in generated code, e.g. THREAD_CONTEXT_CONNECTION +
    * "getSingleRow(" gives ThreadContext.get().getSingleRow(.
    */
   private static final String THREAD_CONTEXT_CONNECTION = ThreadContext.class.getSimpleName() + ".get().";
   /**
    * Formats the creation timestamp that replaces the FULLDATE placeholder of the header.
    */
   private static final DateFormat DATE_FORMAT = new DateFormat("MMM dd, yyyy hh:mm:ss a");
   /**
    * Template for the file header; addHeader replaces YYYY with the current year and FULLDATE with
    * the formatted current time before it is written first into each bean.
    */
   private static final String HEADER_COMMENT = "/**\r\n * These  coded instructions, statements, and computer programs  \r\n" //
      + " * contain  unpublished   proprietary   information  of  Acme \r\n" //
      + " * Widgets Ltd, and are protected by Federal copyright \r\n" //
      + " * law.  They  may not be disclosed to third parties  or copied  \r\n" //
      + " * or duplicated in any form, in whole or in part,  without the  \r\n" //
      + " * prior written consent of Acme Widgets Ltd.\r\n" //
      + " *\r\n" //
      + " * Copyright ©YYYY Acme Widgets Ltd. All rights reserved.\r\n" // $NON-NLS
      + " * \r\n" //
      + " * Created: FULLDATE \r\n" //
      + " */\n";
   /**
    * Prefix of every generated private static constant, such as the INSERT_DEF, UPDATE_DEF and
    * DELETE_DEF statement definitions and the index read definitions.
    */
   private static final String PRIVATE_STATIC_FINAL = "private static final "; //$NON-NLS$

   /**
    * Its length is also used when trimming the trailing separator from the listing of generated
    * tables.
    */
   private static final String LINE_FEED = "\n"; //$NON-NLS$

   /* imports */
   private final TreeSet<String> IMPORTS = new TreeSet<String>(Collections.reverseOrder());

   /**
    * Database found by the key given to the constructor; its reserved words, escape string and
    * foreign key lookups are used while generating.
    */
   private Database mDatabase;
   /**
    * All tables of the database, read once in the constructor and visited in generate.
    */
   private Collection<Table> mTables;
   private String mBasePath;
   /**
    * Current indentation level for appendLine; raised for the class body and for generated method
    * bodies, lowered again after each body.
    */
   private IndendationHelper mIndent = new IndendationHelper();
   private boolean mGenerateRowTransformHelper;
   /**
    * Holds the source text of the bean being generated; generate clears it before each table and
    * writeSourceFile writes its content.
    */
   private StringBuilder mStringBuilder = new StringBuilder(40000);
   /**
    * Foreign keys from the current table to its parents, filled by appendFKGettersAndSetters; a
    * non-empty set makes the generated persist call handleParents and causes handleParents to be
    * generated.
    */
   private Set<ForeignKey> mParents = new HashSet<ForeignKey>();
   /**
    * Foreign keys from other tables to the current one that passed the checks in
    * addForeignKeyChildGetters; they drive the generated handleChildren, the cascading part of
    * persistDelete and the child part of toMap.
    */
   private Set<ForeignKey> mChildren = new HashSet<ForeignKey>();
   /**
    * Package the beans are generated into, found by the package comment given on the command line;
    * it decides which tables are generated and where files are written.
    */
   private PackageHierarchy.Package mPackageForGen;

   /**
    * Adds the binary class name, so nested classes appear with '$' here and are turned into '.' in
    * insertImports.
    */
   private void addClassToImports(Class<?> clazz) {
      IMPORTS.add(clazz.getName());
   }

   /**
    * Adds an import by name, used for generated bean classes that have no Class object yet.
    */
   private void addClassToImports(String className) {
      IMPORTS.add(className);
   }

   /**
    * Resets per-bean state: IMPORTS is refilled with the imports every bean needs, indentation
    * returns to zero and the parent and child sets are emptied, so nothing carries over from the
    * previous table's bean.
    */
   private void initializeMembers() {
      IMPORTS.clear();

      addClassToImports(AbstractBean.class);
      addClassToImports(AbstractBean.TableName.class);
      addClassToImports(ArrayList.class);
      addClassToImports(Arrays.class);
      addClassToImports(ArrayUtil.class);
      addClassToImports(Database.CollectionException.class);
      addClassToImports(Database.DBException.class);
      addClassToImports(Connection.DBType.class);
      addClassToImports(LangUtil.class);
      addClassToImports(List.class);
      addClassToImports(Map.class);
      addClassToImports(LinkedHashMap.class);
      addClassToImports(Database.class);
      addClassToImports(Database.NoRowsAffectedException.class);
      addClassToImports(StatementDefinition.OptimisticStmtDefinition.class);
      addClassToImports(StatementDefinition.ReadStmtDefinition.class);
      addClassToImports(StatementDefinition.Revision.class);
      addClassToImports(AbstractSort.class);
      addClassToImports(Direction.class);
      addClassToImports(Connection.Row.class);
      addClassToImports(StringUtil.class);
      addClassToImports(ThreadContext.class);

      mIndent.reset();
      mParents.clear();
      mChildren.clear();
   }

   /**
    * Creates a generator for the given database.
    * 
    * @param dbKey the key of the database to read the schema from
    * @param basePath the path to output the generated beans to
    * @param pkg the package comment of the package to generate the beans into
    * @throws Database.DBException on load failure
    */
   BeanGenerator(String dbKey, String basePath, String pkg) throws Database.DBException {
      // The property is set before the database is looked up and its tables are read below.
      System.setProperty("FULL_METADATA", Boolean.TRUE.toString());
      mDatabase = Database.getDatabaseByKey(dbKey);
      // Table filtering is switched off before getTables is called, and the tables are read once
      // and kept for generate.
      mDatabase.setIgnoreTableFiltering(true);
      mTables = mDatabase.getTables();
      mBasePath = basePath;
      mPackageForGen = PackageHierarchy.getPackageByComment(pkg);
   }

   /**
    * Generates the beans and writes the list of generated tables.
    * 
    * @throws Exception on an error while generating
    */
   void generate() throws Exception {
      // Collects the names of the generated tables, one per line, for the listing file.
      StringBuilder sb = new StringBuilder();
      for (Table tb : mTables) {
         // The one source buffer is reused for each table, so it is emptied before each table is
         // handled.
         mStringBuilder.setLength(0);
         mGenerateRowTransformHelper = false;
         PackageHierarchy.Package tablePackage = extractPackageFromTable(tb);
         if (tablePackage == null) {
            // tables whose comment names no package are skipped
            LOGGER.info("Ignoring table " + tb.getName() + " with no package."); // $NON-NLS-1$//$NON-NLS-2$
         } else if (tablePackage.equals(mPackageForGen)) {
            // Tables owned by the target package itself are generated without further checks.
            processTableForPackage(tb, tablePackage);
            sb.append(tb.getName() + "\n");
         } else if (mPackageForGen.isPackageAncestor(tablePackage)) {
            // we need to determine if there is a table in the generated class' local package that
            // has a foreign key that includes this table in the foreign table
            if (getLocalForeignKeyCount(tb, tablePackage, mPackageForGen) == 0) {
               // Here the table belongs to a package for which mPackageForGen.isPackageAncestor
               // holds, but no foreign key ties it to a table of the target package, so no bean is
               // generated for it.
               LOGGER.info("Ignoring table " + tb.getName() + " with owner package " + tablePackage //
                  + " since no additional foreign keys exist."); // $NON-NLS-1$//$NON-NLS-2$
            } else {
               // A table of such a package with at least one foreign key to or from a table of the
               // target package is generated into the target package as well.
               processTableForPackage(tb, tablePackage);
               sb.append(tb.getName() + "\n");
            }
         } else {
            // Tables of any unrelated package are logged and skipped.
            LOGGER.info("Ignoring table " + tb.getName() + " with owner package " + tablePackage); // $NON-NLS-1$//$NON-NLS-2$
         }
      }

      // The listing file is touched only when at least one table was generated.
      if (sb.length() > 0) {
         // Removes the line feed after the last name, so "A\nB\n" becomes "A\nB".
         sb.setLength(sb.length() - LINE_FEED.length());
         // The listing goes next to the package folders in the base path, joined with the
         // platform's file separator.
         final String name = mBasePath + System.getProperty("file.separator") + "renvilia.tables";
         File dbListingFile = new File(name);
         // The file is created only when it does not exist yet; the write below then stores the
         // listing.
         if (!dbListingFile.exists())
            dbListingFile.create();
         dbListingFile.write(sb.toString());
      }
   }

   /**
    * Counts the foreign keys that link tb with tables of packageForGen in either direction.
    * Outgoing keys come from tb.getForeignKeys, where null means none, and incoming keys come from
    * the database's keys that point to tb. Example: tb has a key to table X of the package and
    * table Y of the package has a key to tb, giving 2. Zero means tb has no link to that package.
    */
   private int getLocalForeignKeyCount(Table tb, PackageHierarchy.Package tablePackage, PackageHierarchy.Package packageForGen) {
      int localFkCount = 0;
      if (tb.getForeignKeys() != null) {
         for (ForeignKey fk : tb.getForeignKeys()) {
            final PackageHierarchy.Package fkTablePackage = extractPackageFromTable(fk.getForeignTable());
            // foreign keys from this table to a table of the generation package
            if (packageForGen.equals(fkTablePackage)) {
               localFkCount++;
            }
         }
      }
      List<ForeignKey> foreignKeysToTable = mDatabase.getForeignKeysToTable(tb);
      for (ForeignKey fk : foreignKeysToTable) {
         final PackageHierarchy.Package fkTablePackage = extractPackageFromTable(fk.getSourceTable());
         // foreign keys from a table of the generation package to this table
         if (packageForGen.equals(fkTablePackage)) {
            localFkCount++;
         }
      }
      return localFkCount;
   }

   /**
    * Generates the full source of one bean in a fixed order and writes it to disk; ownerPackage is
    * the package named by the table's comment and decides how foreign key getters are generated.
    */
   private void processTableForPackage(final Table tb, PackageHierarchy.Package ownerPackage) throws Exception {

      /* determine class name */
      String className = BeanUtil.getDbNameAsClassAttribute(tb.getName()) + "Bean";

      // The class name is the table name as returned by getDbNameAsClassAttribute with "Bean"
      // appended.
      LOGGER.info("Generating " + className); // $NON-NLS$

      // Must run before processColumns, which adds the DateTime and BigDecimal imports that
      // initializeMembers would otherwise clear.
      initializeMembers();

      ForeignKey[] foreignKeys = tb.getForeignKeys();
      // Sorting by name gives the members, getters and setters a stable order that does not depend
      // on the order the database reports.
      final List<Column> allColumns = Arrays.asList(tb.getColumns());
      /* sort columns since database is random in terms of ordering */
      Collections.sort(allColumns, new Comparator<Column>() {
         @Override
         public int compare(Column o1, Column o2) {
            return o1.getName().compareTo(o2.getName());
         }
      });
      // Columns that are neither primary key nor handled by the base class; their order matches
      // orderedCols, which the bind variables rely on.
      List<Column> nonPkCols = new ArrayList<Column>();
      // Columns not handled by the base class, primary key included; they feed the Columns enum
      // and the per-column enums.
      List<Column> nonAuditColumns = new ArrayList<Column>();

      // Fills both lists and adds the imports that the column types need.
      processColumns(tb, allColumns, nonPkCols, nonAuditColumns);

      addHeader();

      // imports are inserted at this position once all of them are known
      int importsPosition = mStringBuilder.length();

      // The blank line between the package line and the class; the imports are inserted before it.
      skipLine();

      // The class declaration carries the table name annotation and extends AbstractBean typed
      // with the class itself.
      addClassDeclaration(tb, className);

      // Everything up to the closing brace of the class is one level deeper.
      mIndent.addIndent();

      addPublicCtor(className);

      skipLine();

      // Also emits RAW_TABLE_NAME, which the SQL constants and read definitions below refer to.
      addColumnsEnum(tb, nonAuditColumns);

      // Plain fields for the column values, then the cached referenced beans for foreign key
      // columns.
      addLocalMembers(nonPkCols);

      addFKMembers(foreignKeys, nonPkCols);

      skipLine();

      // The primary key is used without a null check in the SQL and read methods below, so the
      // table is expected to have one.
      PrimaryKey pk = tb.getPrimaryKey();

      // The same name-sorted non-key columns as nonPkCols; their order fixes the column order of
      // SELECT, INSERT and UPDATE.
      final TreeSet<Column> orderedCols = getOrderedColumns(tb, pk);

      appendLine("/* getters */", LINE_FEED); //$NON-NLS-1$ 

      for (Column col : nonPkCols) {
         // Foreign key columns get a getter that falls back to the cached referenced bean.
         addGetter(foreignKeys, col);
      }

      skipLine();

      appendLine("/* setters */", LINE_FEED); //$NON-NLS-1$ 
      for (Column col : nonPkCols) {
         // Foreign key columns get a setter that also drops the cached referenced bean.
         addSetter(foreignKeys, col);
      }
      skipLine();

      /* START SQL METHODS & MEMBERS */
      appendSelectStmt(tb, pk, orderedCols);

      // parent FK getters
      if (foreignKeys != null) {
         // Runs only when the table has outgoing foreign keys; it fills mParents, which the
         // persist method below reads.
         appendFKGettersAndSetters(ownerPackage, foreignKeys);
      }

      skipLine();

      // Keys from other tables pointing to this one; addForeignKeyChildGetters fills mChildren
      // from them before the persist, delete and handle methods are generated.
      List<ForeignKey> foreignKeysToTable = mDatabase.getForeignKeysToTable(tb);
      if (foreignKeysToTable != null) {
         // child FK getters
         addForeignKeyChildGetters(ownerPackage, foreignKeysToTable);
      }

      skipLine();

      /* generic static defs */
      addStatementDefs(tb, pk, orderedCols);

      // Must come after the foreign key getters above, since it checks mParents and mChildren to
      // decide whether to call handleParents and handleChildren.
      addPersistMethod();

      addInsertMethod();

      addUpdateMethod();

      addDeleteMethod();

      // Uses the primary key columns in a lock SQL that also matches on REVISION.
      addReadLockMethod(pk, className);

      addReadAllDef(tb, className);

      skipLine();

      // The generated get<Class>Rows and getSingle<Class> are what the index, read-all and
      // read-lock methods call.
      addGenericSelectMethod(className);

      skipLine();

      // The bean variable name used inside the generated methods is the class name with its first
      // letter lowercased.
      String localVar = Character.toLowerCase(className.charAt(0)) + className.substring(1);
      addTransformReadRow(tb, className, orderedCols, pk, localVar);

      skipLine();

      // Index getters use SELECT_SQL, RETURN_TYPES and COLUMNS, which appendSelectStmt emitted
      // earlier.
      addIndexGetters(tb, className);

      /* parent FK save */
      if (!mParents.isEmpty()) {
         // handleParents is generated only when persist calls it, both depending on mParents being
         // non-empty.
         addHandleParentsMethod();
      }

      /* child FK save */
      if (!mChildren.isEmpty()) {
         // Likewise handleChildren exists only when mChildren is non-empty.
         addHandleChildrenMethod();
      }

      skipLine();

      addValidateMethod(nonPkCols);

      skipLine();

      // Its bind variables follow nonPkCols, whose order matches orderedCols and thus the column
      // order of INSERT_DEF and UPDATE_DEF.
      addBindVarsMethod(nonPkCols);

      skipLine();

      addEqualsMethod(className, nonPkCols, localVar);

      skipLine();

      addToMapMethod(className, nonPkCols);

      // Imports go in last, because the getters and child methods above add bean imports while
      // they are generated.
      insertImports(ownerPackage, importsPosition);

      /* close class */
      append("}");

      // The file is written under the target package's bean folder even when the table belongs to
      // another package.
      writeSourceFile(className);

   }

   /**
    * Emits SELECT, FROM, SELECT_SQL, RETURN_TYPES and COLUMNS, all listing the primary key
    * columns, then orderedCols, then REVISION, so position i means the same column in each.
    * Example: table T with key T_ID and one column A gives "select T.T_ID, T.A, T.REVISION", types
    * for T_ID and A plus LONG, and the names "T_ID", "A", "REVISION". FROM aliases the prefixed
    * tokenized name with the raw table name.
    */
   private void appendSelectStmt(final Table tb, PrimaryKey pk, final TreeSet<Column> orderedCols) throws Exception {
      appendLine("public static final String SELECT = \"select ",
         getAliasedColumnNameList(tb.getName() + ".", ", ", Arrays.asList(pk.getColumns()), orderedCols), ", " + tb.getName() + ".REVISION ", "\";", LINE_FEED); //$NON-NLS-1$ 
      appendLine("public static final String FROM  = \" from ", tb.getPrefixedTokenizedName() + " " + tb.getName(), " \";", LINE_FEED); //$NON-NLS-1$ 
      appendLine("public static final String SELECT_SQL = SELECT + FROM;", LINE_FEED); //$NON-NLS-1$
      appendLine("public static final ", DB_TYPE_CLASS_NAME, "[] RETURN_TYPES = new ", DB_TYPE_CLASS_NAME, "[]{", //$NON-NLS-1$ //$NON-NLS-2$ 
         getColumnTypeList(Arrays.asList(pk.getColumns()), orderedCols), ", ", DB_TYPE_CLASS_NAME, ".", Connection.DBType.LONG.toString(), "};", LINE_FEED); //$NON-NLS-1$ 
      appendLine("public static final List<String> COLUMNS = Arrays.asList(", getColumnNameListAsQuotedStrings( //$NON-NLS-1$ 
         Arrays.asList(pk.getColumns()), orderedCols), ", \"REVISION\");", LINE_FEED, LINE_FEED); //$NON-NLS-1$ 
   }

   /**
    * Emits one read definition and getter per index of the table, at most once per distinct column
    * list.
    */
   private void addIndexGetters(final Table tb, String className) throws Exception {

      // create a getter for each index of the table
      Index[] indices = tb.getIndices();
      if (indices != null && indices.length > 0) {
         appendLine("/* IDX getters */", LINE_FEED); // $NON-NLS-1$

         // Lists compare element by element, so two indexes over the same columns in the same
         // order count as one.
         Set<List<Index.IndexColumn>> indexColsGettersDone = new HashSet<List<Index.IndexColumn>>();

         for (Index index : indices) {
            Index.IndexColumn[] ics = index.getColumns();
            List<Index.IndexColumn> icsList = new ArrayList<Index.IndexColumn>(Arrays.asList(ics));
            // The set keeps getters from being emitted twice when several indexes cover the same
            // columns, e.g. only <TABLE>_ID, or a foreign key's own index beside a declared one.
            if (ics.length == 1 && ics[0].getColumn().getName().equals(tb.getName() + "_ID") //$NON-NLS-1$
               && !indexColsGettersDone.contains(icsList)) { // an index on the table's own _ID column gets the primary
                                                             // key getters

               addPKGetter(tb, className, ics);
               // Recording the key index means a later index over the same _ID column falls to the
               // else branch and is skipped.
               indexColsGettersDone.add(icsList);
            } else if (indexColsGettersDone.add(icsList)) {
               // add returns false when the columns were already seen, so it both tests and
               // records.
               addIndexGetter(tb, className, index);
            }
         }
      }

   }

   /**
    * Emits the static transformReadRow that builds a bean from a result row. Key columns are set
    * first, the table's own <TABLE>_ID through setPrimaryKeyId and others through their named
    * setter, and each ordered column is then read with row.get<Type>. The revision is read from
    * the REVISION column.
    */
   private void addTransformReadRow(final Table tb, String className, final TreeSet<Column> orderedCols, PrimaryKey pk, String localVar) {

      appendLine("public static final ", className, " transformReadRow(", ROW_CLASS_NAME, " row) {", LINE_FEED); //$NON-NLS-1$ 

      mIndent.addIndent();
      appendLine(className, " ", localVar, " = new ", className, "();", LINE_FEED); //$NON-NLS-1$ //$NON-NLS-2$

      for (Column pkCol : pk.getColumns()) {
         String method = "set" + (pkCol.getName().equals(tb.getName() + "_ID") ? "PrimaryKeyId" : BeanUtil.getDbNameAsClassAttribute(pkCol.getName())); //$NON-NLS-1$ //$NON-NLS-2$
         // The Row getter name is "get" plus the TYPE_MAP name, e.g. getLong for a LONG key
         // column.
         appendLine(localVar, ".", method, "(row.get", TYPE_MAP.get(pkCol.getType().getType()), "(\"", pkCol.getName(), "\"));", LINE_FEED); // $NON-NLS$
      }

      for (Column cl : orderedCols) {
         String stringType = TYPE_MAP.get(cl.getType().getType());
         // "getbyte[]" is no method name, so binary columns are read with getBytes instead.
         if (stringType.equals("byte[]")) { //$NON-NLS-1$
            stringType = "Bytes"; // $NON-NLS$
         }
         String clName = BeanUtil.getDbNameAsClassAttribute(cl.getName());
         List<String> valsForLine = new ArrayList<String>(Arrays.asList(localVar, ".", "set", clName, "(row.get", stringType, "(\"", cl.getName(), "\")"));
         if (isColumnEnum(cl)) {
            // Enum columns wrap the read as row.get<Type>("C") == null ? null :
            // <Enum>.valueOf<Enum>(row.get<Type>("C")), so a null stays null and stored values
            // with spaces or slashes are translated to constants.
            valsForLine.addAll(Arrays.asList(" == null ? null : ", clName, ".valueOf", clName, "(row.get", stringType, "(\"", cl.getName(), "\"))"));
         }
         valsForLine.add(");" + LINE_FEED); //$NON-NLS-1$
         appendLine(valsForLine.toArray(new String[valsForLine.size()]));
      }
      appendLine(localVar, ".setRevision(new ", REVISION_CLASS_NAME, "(RAW_TABLE_NAME, row.getLong(\"REVISION\")));", LINE_FEED); //$NON-NLS-1$ 
      // The setters above call handleNullAndMemberChange, so the change tracking is cleared
      // afterwards and the bean freshly read from the database does not count as changed.
      appendLine(localVar, ".mAuditItems.clear();", LINE_FEED);  //$NON-NLS$
      appendLine(localVar, ".mOldVals.clear();", LINE_FEED); //$NON-NLS-1$
      appendLine(localVar, ".mExplicitNullFields.clear();", LINE_FEED); //$NON-NLS-1$
      appendLine(localVar, ".mIsBeanChanged = false;", LINE_FEED); //$NON-NLS-1$ 
      appendLine("return ", localVar, ";" + LINE_FEED); //$NON-NLS-1$ //$NON-NLS-2$ 
      mIndent.removeIdent();
      appendLine("}", LINE_FEED); //$NON-NLS-1$
   }

   /**
    * Declares a field per foreign key column to cache the referenced bean, named
    * m<ForeignBean>By<Column>; addGetter, addSetter, appendFKGettersAndSetters and
    * addHandleParentsMethod build the same name and must stay in step.
    */
   private void addFKMembers(ForeignKey[] foreignKeys, List<Column> cols) {
      /* members holding the beans referenced by foreign key columns */
      for (Column col : cols) {
         ForeignKey fk = getForeignKeyCol(foreignKeys, col);
         if (fk != null) {
            String fkClassName = BeanUtil.getDbNameAsClassAttribute(fk.getForeignTable().getName()) + "Bean"; // $NON-NLS$
            String member = "m" + fkClassName + "By" + BeanUtil.getDbNameAsClassAttribute(col.getName()); // $NON-NLS$
            appendLine("private ", fkClassName, " ", member, ";", LINE_FEED); // $NON-NLS$//$NON-NLS$
         }
      }
   }

   /**
    * Adds a private member per column, initialised with the column default if there is one.
    */
   private void addLocalMembers(List<Column> cols) {

      // generate local attributes
      for (Column col : cols) {
         // Enum columns are typed by their generated enum, other columns by TYPE_MAP.
         String colTypeAsString = columnTypeAsString(col);
         String assignment;

         if (col.getType() instanceof Column.EnumeratedType && col.getDefault() != null) {
            // Enum defaults lose their double quotes and have spaces turned into underscores, so a
            // default "IN PROGRESS" gives <Enum>.IN_PROGRESS, matching the constant addColumnsEnum
            // generates.
            String def = col.getDefault().replace("\"", "").replace(" ", "_");
            assignment = " = " + colTypeAsString + "." + def; // $NON-NLS-1$// //$NON-NLS-2$//$NON-NLS-3$//$NON-NLS$
         } else {
            // Other defaults are the database's SQL text ('NONE', FALSE, 'NONE'::character varying):
            // the text between any quotes goes into the source as a string, e.g. a LONG default of
            // 5 gives Long.valueOf("5"), and a DECIMAL default of 1.5 gives new BigDecimal("1.5").
            String methodPrefix = "BigDecimal".equals(colTypeAsString) ? "new BigDecimal(" : colTypeAsString + ".valueOf(";
            String def = col.getDefault();
            if (def != null && def.indexOf('\'') >= 0) {
               def = def.substring(def.indexOf('\'') + 1, def.lastIndexOf('\''));
            }
            // A column with no default gets no initializer, so its field starts as null.
            assignment = def == null ? "" : " = " + methodPrefix + "\"" + def + "\")"; // $NON-NLS$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$//$NON-NLS-6$//$NON-NLS-7$
         }
         // Produces for example "private Long mCount = Long.valueOf("5");" for a LONG column with
         // default 5.
         appendLine("private ", columnTypeAsString(col), " m", BeanUtil.getDbNameAsClassAttribute(col.getName()), assignment, //$NON-NLS-1$ 
            ";", LINE_FEED); //$NON-NLS-1$ 
      }

   }

   /**
    * Writes the buffer to <basePath>/<package with dots as slashes>/bean/<className>.java,
    * creating the folder first when absent; e.g. package a.b gives <basePath>/a/b/bean.
    */
   private void writeSourceFile(String className) throws Directory.InvalidDirectoryException, Directory.DirectoryNotCreatedException, File.InvalidFileException, File.FileIOException, File.FileNotCreatedException {
      /* write generated bean to disk */
      final Directory dir = new Directory(mBasePath + "/" + StringUtil.findAndReplace(mPackageForGen.getPackage(), ".", "/") + "/bean");// $NON-NLS$ //$NON-NLS-2$
      if (!dir.exists()) {
         dir.create();
      }
      File testFile = new File(dir, className + ".java"); //$NON-NLS-1$ 
      testFile.write(mStringBuilder.toString());
   }

   /**
    * Adds the INSERT_DEF, UPDATE_DEF and DELETE_DEF statement definitions.
    */
   private void addStatementDefs(final Table tb, PrimaryKey pk, final TreeSet<Column> orderedCols) throws Exception {

      /* INSERT DEF */
      appendLine(PRIVATE_STATIC_FINAL, OPT_STMT_CLASS_NAME, " INSERT_DEF = new ", OPT_STMT_CLASS_NAME, "(RAW_TABLE_NAME,", "\"", "insert into ", //$NON-NLS-1$ //$NON-NLS-2$ 
         tb.getPrefixedTokenizedName(), "(", getColumnNameList(", ", Arrays.asList(pk.getColumns()), orderedCols), ") values (", //$NON-NLS-1$ 
         StringUtil.join("?", ", ", pk.getColumns().length + orderedCols.size()), ")", "\", new ", DB_TYPE_CLASS_NAME, "[]{", //$NON-NLS-1$ 
         getColumnTypeList(Arrays.asList(pk.getColumns()), orderedCols), "});", LINE_FEED); //$NON-NLS-1$ 

      /* UPDATE DEF */
      appendLine(PRIVATE_STATIC_FINAL, OPT_STMT_CLASS_NAME, " UPDATE_DEF = new ", OPT_STMT_CLASS_NAME, "(RAW_TABLE_NAME,", "\"", "update ", //$NON-NLS-1$ //$NON-NLS-2$ 
         tb.getPrefixedTokenizedName(), " set ", getColumnNameList(" = ?", ", ", orderedCols), " where ", //$NON-NLS-1$ //$NON-NLS-2$ 
         getColumnNameList(" = ?", " and ", Arrays.asList(pk.getColumns())), "\", new ", DB_TYPE_CLASS_NAME, "[]{", //$NON-NLS-1$ 
         getColumnTypeList(orderedCols, Arrays.asList(pk.getColumns())), "});", LINE_FEED); //$NON-NLS-1$ 

      /* DELETE DEF */
      appendLine(PRIVATE_STATIC_FINAL, OPT_STMT_CLASS_NAME, " DELETE_DEF = new ", OPT_STMT_CLASS_NAME, "(RAW_TABLE_NAME,", "\"", "delete from ", //$NON-NLS-1$ //$NON-NLS-2$ 
         tb.getPrefixedTokenizedName(), " where ", getColumnNameList(" = ?", " and ", Arrays.asList(pk.getColumns())), "\", new ", DB_TYPE_CLASS_NAME, "[]{", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ 
         getColumnTypeList(Arrays.asList(pk.getColumns())), "});", LINE_FEED, LINE_FEED); //$NON-NLS-1$ 
   }

   /**
    * Emits a read definition GET_<TABLE>_BY_<COL1>_AND_<COL2> whose where clause is "COL1 = ? and
    * COL2 = ?", and a getter over it. A unique index gives get<Class>By<Attrs>(...) returning one
    * bean through getSingleRow. Any other index gives get<Class>RowsBy<Attrs>(..., SortOption...
    * sort) returning a list through get<Class>Rows and transformReadDef.
    */
   private void addIndexGetter(final Table tb, String className, Index index) throws Exception {

      /* add statement definition */
      StringBuilder getDefName = new StringBuilder("GET_").append(tb.getName()).append("_BY_") //$NON-NLS-1$ 
         .append(getIndexColumnNameList("_AND_", Arrays.asList(index.getColumns()))); //$NON-NLS-1$ 

      appendLine(PRIVATE_STATIC_FINAL, READ_DEF_CLASS_NAME, " ", getDefName.toString(), " = new ", READ_DEF_CLASS_NAME, "(SELECT_SQL + \" where "); //$NON-NLS-1$ 

      for (Index.IndexColumn ic : index.getColumns()) {

         /* add escape string for keyword cols */
         String columnName = ic.getColumn().getName();
         // Reserved words are wrapped in the database's escape string so they can be used as
         // column names in SQL.
         if (mDatabase.getUpperCaseReservedWords().contains(columnName.toUpperCase())) {
            columnName = mDatabase.getEscapeString() + columnName + mDatabase.getEscapeString();
         }

         append(columnName, " = ? and "); //$NON-NLS-1$ 
      }
      /* chop last "and " */
      mStringBuilder.setLength(mStringBuilder.length() - 4);

      // Bind types follow the index column order, one per placeholder.
      append("\", new ", DB_TYPE_CLASS_NAME, "[]{"); //$NON-NLS-1$ //$NON-NLS-2$ 
      /* add bind variable column types */
      for (Index.IndexColumn ic : index.getColumns()) {
         append(DB_TYPE_CLASS_NAME, ".", ic.getColumn().getType().getType().toString(), ", "); //$NON-NLS-1$ //$NON-NLS-2$
      }
      /* chop last ", " */
      mStringBuilder.setLength(mStringBuilder.length() - 2);

      append("}, RETURN_TYPES, COLUMNS);", LINE_FEED); //$NON-NLS-1$

      // Uniqueness alone decides single result versus list, the method name and whether sorting is
      // offered.
      boolean isUnique = index.getType().equals(Index.IndexType.UNIQUE);

      /* add getter */
      appendLine("public static "); //$NON-NLS-1$
      if (!isUnique) {
         append("List<"); //$NON-NLS-1$
      }
      append(className);
      if (!isUnique) {
         append(">"); //$NON-NLS-1$
      }
      append(" get", className); //$NON-NLS-1$
      if (!isUnique) {
         append("Rows"); //$NON-NLS-1$
      }
      append("By"); //$NON-NLS-1$
      for (Index.IndexColumn ic : index.getColumns()) {
         append(BeanUtil.getDbNameAsClassAttribute(ic.getColumn().getName()), "And"); //$NON-NLS-1$
      }

      /* chop last "And" */
      mStringBuilder.setLength(mStringBuilder.length() - 3);
      append("("); //$NON-NLS-1$

      // Each parameter is named after its column's attribute with the first letter lowercased, and
      // enum columns take their generated enum type.
      List<String> vars = new ArrayList<String>();
      for (Index.IndexColumn ic : index.getColumns()) {

         String type = TYPE_MAP.get(ic.getColumn().getType().getType());
         if (ic.getColumn().getType().getClass().equals(Column.EnumeratedType.class)) {
            type = BeanUtil.getDbNameAsClassAttribute(ic.getColumn().getName());
         }
         final String att = BeanUtil.getDbNameAsClassAttribute(ic.getColumn().getName());
         String tmp = att;
         char varName = Character.toLowerCase(tmp.charAt(0));
         tmp = tmp.substring(1);
         tmp = varName + tmp;
         append(type, " ", tmp, ", "); //$NON-NLS-1$ 
         vars.add(tmp);
      }

      /* chop last ", " */
      mStringBuilder.setLength(mStringBuilder.length() - 2);
      if (!isUnique) {
         append(", SortOption... sort"); //$NON-NLS-1$
      }
      append(") throws ", DB_EX_CLASS_NAME, " {", LINE_FEED); //$NON-NLS-1$ //$NON-NLS-2$
      if (isUnique) {
         // Offset 1 indents the body one level deeper than the method line.
         appendLine(1, "return transformReadRow("); //$NON-NLS-1$
      } else {
         mGenerateRowTransformHelper = true;
         appendLine(1, "return get", className, "Rows("); //$NON-NLS-1$ //$NON-NLS-2$ 
      }

      if (isUnique) {
         append(THREAD_CONTEXT_CONNECTION, "getSingleRow("); //$NON-NLS-1$

      }
      // For lists, the read definition is first passed through transformReadDef with the database,
      // table name and sort options.
      String readDef = isUnique ? getDefName.toString() : "transformReadDef(" + getDefName.toString() + ", " + THREAD_CONTEXT_CONNECTION + "getDatabase(), RAW_TABLE_NAME, sort)";
      append(readDef, ", new Object[]{", StringUtil.join(vars, ", "), "})"); //$NON-NLS-1$ //$NON-NLS-2$ 
      if (isUnique) {
         append(")"); //$NON-NLS-1$
      }
      append(";", LINE_FEED); //$NON-NLS-1$

      appendLine("}", LINE_FEED, LINE_FEED); //$NON-NLS-1$
   }

   /**
    * For an index made only of the table's own _ID column, emits GET_<TABLE>_BY_PK and
    * get<Class>ByPrimaryKey(Long). It also emits get<Class>ByPrimaryKeyAndRevision, which reads
    * the bean and calls verifyRevision on it.
    */
   private void addPKGetter(final Table tb, String className, Index.IndexColumn[] ics) {

      Index.IndexColumn pkIndex = ics[0];

      /* create local var */
      char varName = Character.toLowerCase(className.charAt(0));
      // The local variable is the class name with a lowercase first letter.
      String localVar = className.substring(1);
      localVar = varName + localVar;

      /* create read def for get by pk */
      StringBuilder getDefName = new StringBuilder("GET_"); //$NON-NLS-1$
      getDefName.append(tb.getName());
      getDefName.append("_BY_PK"); //$NON-NLS-1$

      appendLine(PRIVATE_STATIC_FINAL, READ_DEF_CLASS_NAME, " ", getDefName.toString(), " = new ", READ_DEF_CLASS_NAME, "(SELECT_SQL + \" where ", //$NON-NLS-1$ //$NON-NLS-2$ 
         pkIndex.getColumn().getName(), " = ?", "\", new ", DB_TYPE_CLASS_NAME, "[]{", DB_TYPE_CLASS_NAME, ".", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ 
         pkIndex.getColumn().getType().getType().toString(), "}, RETURN_TYPES, COLUMNS);", LINE_FEED); //$NON-NLS-1$ 

      // The parameter is always typed Long, while the bind type in the definition above comes from
      // the column's own type.
      appendLine("public static ", className, " get", className, "ByPrimaryKey(Long primaryKeyId) throws ", DB_EX_CLASS_NAME, " {", LINE_FEED); //$NON-NLS-1$
      appendLine(1, "return transformReadRow(", THREAD_CONTEXT_CONNECTION, "getSingleRow(", getDefName.toString(), ", new Object[]{primaryKeyId}));", LINE_FEED); //$NON-NLS-1$ 
      appendLine("}", LINE_FEED, LINE_FEED); //$NON-NLS-1$

      appendLine("public static ", className, " get", className, "ByPrimaryKeyAndRevision(Long primaryKeyId, ", REVISION_CLASS_NAME, " revision) throws ", DB_EX_CLASS_NAME, " {", LINE_FEED); //$NON-NLS-1$
      appendLine(1, className, " ", localVar, " = get", className, "ByPrimaryKey(primaryKeyId);", LINE_FEED); //$NON-NLS-1$ //$NON-NLS-2$
      appendLine(1, localVar, ".verifyRevision(revision);", LINE_FEED); //$NON-NLS-1$
      appendLine(1, "return ", localVar, ";", LINE_FEED); //$NON-NLS-1$ //$NON-NLS-2$ 
      appendLine("}", LINE_FEED, LINE_FEED); //$NON-NLS-1$
   }

   /**
    * For each outgoing foreign key, records it in mParents, imports the referenced bean from its
    * owner package and emits a getter and setter that work with the referenced bean instead of the
    * id.
    */
   private void appendFKGettersAndSetters(PackageHierarchy.Package pkg, ForeignKey[] foreignKeys) {
      appendLine("/* FK getters and setters */", LINE_FEED); //$NON-NLS-1$
      for (ForeignKey fk : foreignKeys) {
         mParents.add(fk);
         final Column col = fk.getColumn();
         String colFieldName = BeanUtil.getDbNameAsClassAttribute(col.getName());
         String fkClassName = BeanUtil.getDbNameAsClassAttribute(fk.getForeignTable().getName()) + "Bean"; // $NON-NLS$
         final PackageHierarchy.Package fkForeignPkg = extractPackageFromTable(fk.getForeignTable());
         // the FK bean is imported from the package that owns it
         addClassToImports(determineOwnerPackage(fk.getForeignTable()) + ".bean." + fkClassName); // $NON-NLS-1$

         // Drops the last three characters of the column name, so a column PARENT_ID gives a bean
         // getter named after PARENT next to the id getter named after PARENT_ID.
         String retColName = BeanUtil.getDbNameAsClassAttribute(col.getName().substring(0, col.getName().length() - 3));

         // A static finder from the referenced bean to rows of this table is emitted only when the
         // foreign table's package is the target package or
         // fkForeignPkg.isPackageAncestor(mPackageForGen) holds, and never for self references.
         if ((fkForeignPkg.equals(mPackageForGen) || fkForeignPkg.isPackageAncestor(mPackageForGen)) //
            && // not self-referencing
            !fk.getForeignTable().equals(fk.getSourceTable())) {
            addFKGetterAndReadDef(fk, fkForeignPkg.equals(pkg) || fkForeignPkg.equals(mPackageForGen));
         }
         String memberName = "m" + fkClassName + "By" + BeanUtil.getDbNameAsClassAttribute(col.getName()); // $NON-NLS$
         /* getter returning the referenced bean */
         appendLine("public ", fkClassName, " get", retColName, "() throws ", DB_EX_CLASS_NAME, " {", LINE_FEED); //$NON-NLS-1$
         // The generated getter loads the referenced bean by primary key while no bean is cached
         // and an id is set; the loaded bean is returned, not stored. Otherwise it returns the
         // cached bean, which is null when neither is set.
         appendLine(1, "if (", memberName, " == null && get", colFieldName, "() != null) {", LINE_FEED); //$NON-NLS-1$ 
         appendLine(2, "return ", fkClassName, ".get", fkClassName, "ByPrimaryKey(", //$NON-NLS-1$ //$NON-NLS-2$ 
            "get", colFieldName, "());", LINE_FEED); //$NON-NLS-1$ //$NON-NLS-2$ 
         appendLine(1, "} else {", LINE_FEED); //$NON-NLS-1$
         appendLine(2, "return ", memberName, ";", LINE_FEED); //$NON-NLS-1$ //$NON-NLS-2$ 
         appendLine(1, "}", LINE_FEED); //$NON-NLS-1$
         appendLine("}", LINE_FEED); //$NON-NLS-1$
         String retClassName = BeanUtil.getDbNameAsClassAttribute(col.getName().substring(0, col.getName().length() - 3));
         String localVariable = Character.toLowerCase(fkClassName.charAt(0)) + fkClassName.substring(1);
         appendLine("public void set", retClassName, "(", fkClassName, " ", localVariable, ") {", LINE_FEED); //$NON-NLS-1$
         // A column comment starting with AUDITED makes the generated setter pass true to
         // handleNullAndMemberChange.
         String audited = Boolean.toString(col.getComment() != null && col.getComment().startsWith("AUDITED"));
         appendLine(1, "handleNullAndMemberChange(\"", col.getName(), "\", ", memberName, ", ", localVariable, ", ", audited, ");", LINE_FEED); //$NON-NLS-1$
         appendLine(1, memberName, " = ", localVariable, ";", LINE_FEED); //$NON-NLS-1$ //$NON-NLS-2$ 
         // The setter caches the bean and clears the id field, so the id getter then returns the
         // bean's primary key and handleParents copies it back after the parent is persisted.
         appendLine(1, "m", BeanUtil.getDbNameAsClassAttribute(col.getName()), " = null;", LINE_FEED); //$NON-NLS-1$ //$NON-NLS-2$
         appendLine("}", LINE_FEED, LINE_FEED); //$NON-NLS-1$

      }
   }

   /**
    * Determine the "lowest" package in the ownership hierarchy that "owns" and generates this foreign table.
    */
   private String determineOwnerPackage(Table foreignTable) {
      final PackageHierarchy.Package foreignPackage = BeanGenerator.extractPackageFromTable(foreignTable);
      PackageHierarchy.Package packageForGen = mPackageForGen;
      String result = null;
      while (result == null && packageForGen != null) {
         int localForeignKeyCount = getLocalForeignKeyCount(foreignTable, foreignPackage, packageForGen);
         if (localForeignKeyCount == 0) {
            packageForGen = packageForGen.getParent();
         } else {
            result = packageForGen.getPackage();
         }
      }
      return result == null ? foreignPackage.getPackage() : result;
   }

   /**
    * Emits GET_<TABLE>, a read definition with no where clause and no bind types, and
    * getAll<Class>Rows(SortOption...), which reads every row in the given sort order.
    */
   private void addReadAllDef(final Table tb, String className) {

      /* create read-everything definition */
      StringBuilder defName = new StringBuilder("GET_"); //$NON-NLS-1$
      defName.append(tb.getName());
      appendLine(PRIVATE_STATIC_FINAL, READ_DEF_CLASS_NAME, " ", defName.toString(), " = new ", READ_DEF_CLASS_NAME, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
         "(SELECT_SQL, null, RETURN_TYPES, COLUMNS);", LINE_FEED); //$NON-NLS-1$ 

      /* create the read everything method */
      appendLine("public static List<", className, "> getAll", className, "Rows(SortOption... sort) throws ", DB_EX_CLASS_NAME, //$NON-NLS-1$ //$NON-NLS-2$ 
         " {", LINE_FEED); //$NON-NLS-1$
      appendLine(1, "return get", className, "Rows(transformReadDef(", defName.toString(), ", ", //$NON-NLS-1$ //$NON-NLS-2$ 
         THREAD_CONTEXT_CONNECTION, "getDatabase(), RAW_TABLE_NAME, sort));", LINE_FEED); //$NON-NLS-1$ 
      appendLine("}", LINE_FEED, LINE_FEED); //$NON-NLS-1$
   }

   /**
    * Children are defined by a foreign key to this table.
    */
   private void addForeignKeyChildGetters(final PackageHierarchy.Package pkg, List<ForeignKey> foreignKeysToTable) {
      // For each key from a table of the target package, or of a package for which
      // mPackageForGen.isPackageAncestor holds, emits old and new child list fields, a child
      // getter and the list-managing methods, and records the key in mChildren. Self references
      // and other packages are skipped.
      appendLine("/* FK children getters */", LINE_FEED); //$NON-NLS-1$
      for (ForeignKey fk : foreignKeysToTable) {

         PackageHierarchy.Package foreignTbPackage = extractPackageFromTable(fk.getSourceTable());
         final boolean isLocalFK = foreignTbPackage.equals(mPackageForGen) || //
            mPackageForGen.isPackageAncestor(foreignTbPackage);

         /* if a foreign key toward a higher package, do not consider as a local foreign key relation */
         if (!isLocalFK || fk.getForeignTable().equals(fk.getSourceTable())) { // 2nd case = self reference
            continue;
         }

         final String fkCol = BeanUtil.getDbNameAsClassAttribute(fk.getColumn().getName());
         String fkClass = BeanUtil.getDbNameAsClassAttribute(fk.getSourceTable().getName()) + "Bean"; // $NON-NLS$

         // The new list uses BeanIdentityList, the old list a plain List; handleChildren compares
         // the two.
         final String localFkVarNew = "mNew" + fkClass + "ChildrenBy" + fkCol;
         final String localFkVarOld = "mOld" + fkClass + "ChildrenBy" + fkCol;
         appendLine("private ", BEAN_IDENTITY_CLASS_NAME, "<", fkClass, "> ", localFkVarNew, ";", LINE_FEED); //$NON-NLS-1$
         appendLine("private List<", fkClass, "> ", localFkVarOld, ";", LINE_FEED); //$NON-NLS-1$ //$NON-NLS-2$

         // With isLocal false this emits the instance methods that read and edit the child list.
         addFKGetterAndReadDef(fk, false);

         // Only keys recorded here get the fields above, so later code driven by mChildren refers
         // only to fields that exist.
         mChildren.add(fk);
      }
   }

   /**
    * The comparator compares names, so the set is name-sorted and removing a column works by name,
    * not by identity.
    */
   private TreeSet<Column> getOrderedColumns(Table tb, PrimaryKey pk) {
      final TreeSet<Column> orderedCols = new TreeSet<Column>(new Comparator<Column>() {
         @Override
         public int compare(Column o1, Column o2) {
            return o1.getName().compareTo(o2.getName());
         }
      });
      orderedCols.addAll(Arrays.asList(tb.getColumns()));

      /* remove pk columns since bean is different */
      for (Column pkCol : pk.getColumns()) {
         // The primary key is handled by the base bean through getPrimaryKeyId, so key columns are
         // taken out here.
         orderedCols.remove(pkCol);
      }
      /* remove fields that are covered in the abstract base table for all beans */
      for (String colName : BeanUtil.COLUMNS_IN_BASE_CLASS) {
         /* only tables that actually have the column */
         if (tb.getColumn(colName) != null) {
            // Columns of COLUMNS_IN_BASE_CLASS are removed only when the table has them.
            orderedCols.remove(tb.getColumn(colName));
         }
      }
      return orderedCols;
   }

   private void addSetter(ForeignKey[] foreignKeys, final Column col) {
      String att = BeanUtil.getDbNameAsClassAttribute(col.getName());
      String localAtt = Character.toLowerCase(att.charAt(0)) + att.substring(1);
      String audited = Boolean.toString(col.getComment() != null && col.getComment().startsWith("AUDITED"));
      appendLine("@", COLUMN_METHOD_CLASS_NAME, " public void set", att, "(", columnTypeAsString(col), " ", localAtt, ") {", //$NON-NLS-1$ //$NON-NLS-2$ 
         LINE_FEED); //$NON-NLS-1$ 
      appendLine(1, "handleNullAndMemberChange(\"", col.getName(), "\", m", att, ", ", localAtt, ", ", audited, ");", LINE_FEED); //$NON-NLS-1$ 
      appendLine(1, "m", att, " = ", localAtt, ";", LINE_FEED); //$NON-NLS$ //$NON-NLS$

      /* a foreign key column drops the cached referenced bean */
      ForeignKey fk = getForeignKeyCol(foreignKeys, col);
      if (fk != null) {
         String fkClassName = BeanUtil.getDbNameAsClassAttribute(fk.getForeignTable().getName()) + "BeanBy" + BeanUtil.getDbNameAsClassAttribute(col.getName());
         appendLine(1, "m", fkClassName, " = null;", LINE_FEED); //$NON-NLS$ //$NON-NLS$
      }
      appendLine("}", LINE_FEED, LINE_FEED); //$NON-NLS-1$
   }

   private void addGetter(ForeignKey[] foreignKeys, final Column col) {
      String att = BeanUtil.getDbNameAsClassAttribute(col.getName());
      appendLine("@", COLUMN_METHOD_CLASS_NAME, " public ", columnTypeAsString(col), " get", att, "() {", LINE_FEED); //$NON-NLS-1$ 

      ForeignKey fk = getForeignKeyCol(foreignKeys, col);
      String fkMemberName = null;
      if (fk != null) {
         fkMemberName = BeanUtil.getDbNameAsClassAttribute(fk.getForeignTable().getName()) + "BeanBy" + BeanUtil.getDbNameAsClassAttribute(col.getName());
         appendLine(1, "if (m", fkMemberName, " == null) {", LINE_FEED); //$NON-NLS$ //$NON-NLS$
      }

      // The return is indented one level deeper when it sits inside the if block.
      appendLine(fkMemberName == null ? 1 : 2, "return m", att, ";", LINE_FEED); //$NON-NLS-1$ //$NON-NLS-2$ 

      if (fk != null) {
         appendLine(1, "} else {", LINE_FEED); //$NON-NLS-1$
         appendLine(2, "return m", fkMemberName, ".getPrimaryKeyId();", LINE_FEED); // $NON-NLS-1$ 
         appendLine(1, "}", LINE_FEED); //$NON-NLS-1$
      }
      appendLine("}", LINE_FEED, LINE_FEED); //$NON-NLS-1$
   }

   /**
    * Emits RAW_TABLE_NAME, TOKENIZED_TABLE_NAME, the Columns enum with the length of each sizable
    * column (null otherwise), the SortOption class and one enum per enumerated column.
    */
   private void addColumnsEnum(final Table tb, List<Column> nonAuditColumns) {

      appendLine("public static final String RAW_TABLE_NAME = \"", tb.getName(), "\"; ", LINE_FEED, LINE_FEED); //$NON-NLS-1$ 
      appendLine("public static final String TOKENIZED_TABLE_NAME = Database.TABLE_PREFIX_TOKEN + RAW_TABLE_NAME;", LINE_FEED, LINE_FEED); //$NON-NLS-1$
      /* add enumerated columns */
      appendLine("public static enum ", "Columns {", LINE_FEED); //$NON-NLS-1$ //$NON-NLS-2$ 

      for (Column col : nonAuditColumns) {
         Column.DataType type = col.getType();
         String size = "null"; // $NON-NLS$
         if (type instanceof Column.SizableDataType) {
            size = String.valueOf(((Column.SizableDataType) type).getLength());
         }
         appendLine(1, col.getName(), "(" + String.valueOf(size) + ")", ",", LINE_FEED); //$NON-NLS$
      }
      // The last entry ends with ",\n", so the character two from the end is its comma, which
      // becomes the semicolon that ends the constants, e.g. "NAME(50),\n" becomes "NAME(50);\n".
      mStringBuilder.setCharAt(mStringBuilder.length() - 2, ';');
      appendLine(1, "private Integer mSize;" + LINE_FEED); //$NON-NLS-1$
      appendLine(1, "public Integer getSize() { return mSize; }" + LINE_FEED); //$NON-NLS$
      appendLine(1, "Columns(Integer size) { mSize = size; }" + LINE_FEED); //$NON-NLS-1$
      skipLine();
      // Each constant offers ascending and descending sorts, with the CI variants passing true for
      // case-insensitive sorting.
      appendLine(1, "public SortOption asc() { return new SortOption(this, Direction.ASC, false); }" + LINE_FEED);
      appendLine(1, "public SortOption desc() { return new SortOption(this, Direction.DESC, false); }" + LINE_FEED);
      appendLine(1, "public SortOption ascCI() { return new SortOption(this, Direction.ASC, true); }" + LINE_FEED);
      appendLine(1, "public SortOption descCI() { return new SortOption(this, Direction.DESC, true); }" + LINE_FEED);
      appendLine("}", LINE_FEED); // $NON-NLS-1$

      appendLine("public static class SortOption extends ", AbstractSort.class.getSimpleName(), " {", LINE_FEED);
      // The private constructor means sort options can only be made through the Columns methods,
      // which pass the constant's name.
      appendLine(1, "private SortOption(Columns col, Direction dir, boolean caseInsensitive) { super(col.name(), dir, caseInsensitive); }" + LINE_FEED); //$NON-NLS-1$
      appendLine("}", LINE_FEED, LINE_FEED); // $NON-NLS-1$

      /* add enum bit columns */
      for (Column col : nonAuditColumns) {
         // Exact class match, as in isColumnEnum, so subclasses of EnumeratedType are not given an
         // enum here.
         if (col.getType().getClass().equals(Column.EnumeratedType.class)) {
            String enumName = BeanUtil.getDbNameAsClassAttribute(col.getName());
            appendLine("public static enum ", enumName, " {", LINE_FEED); //$NON-NLS-1$ //$NON-NLS-2$
            Column.EnumeratedType et = (Column.EnumeratedType) col.getType();

            Map<String, String> valueOfMapping = new HashMap<String, String>();
            for (String val : et.getValues()) {

               if (!(val.contains(" ") || val.contains("/"))) {
                  appendLine(1, val, ",", LINE_FEED); // $NON-NLS$
               } else {
                  // values with spaces or slashes get a valid constant name; the map lets valueOf... translate the
                  // stored value, and toString returns it
                  String newVal = val.replaceAll(" ", "_").replaceAll("/", "_");
                  valueOfMapping.put(val, newVal);

                  appendLine(1, newVal, " {", LINE_FEED); // $NON-NLS$
                  appendLine(2, "public String toString() {", LINE_FEED); //$NON-NLS-1$
                  appendLine(3, "return \"", val, "\";", LINE_FEED); // $NON-NLS$
                  appendLine(2, "}", LINE_FEED); // $NON-NLS$
                  appendLine(1, "}", ",", LINE_FEED); // $NON-NLS$
               }
            }
            // last one has a semicolon
            mStringBuilder.setLength(mStringBuilder.length() - 2);
            mStringBuilder.append(";").append(LINE_FEED).append(LINE_FEED); // $NON-NLS$

            appendLine(1, "public String getDisplayName() {", LINE_FEED); // $NON-NLS$
            appendLine(2, "return StringUtil.getDisplayName(this);", LINE_FEED); // $NON-NLS$
            appendLine(1, "}", LINE_FEED); // $NON-NLS$

            // valueOf<Enum> first maps a stored value with spaces or slashes to its constant name,
            // e.g. "IN PROGRESS" to "IN_PROGRESS", then calls the enum's valueOf; the if lines
            // follow HashMap iteration order.
            appendLine(1, "public static ", enumName, " valueOf", enumName, "(String val)", " {", LINE_FEED); // $NON-NLS$
            for (Map.Entry<String, String> entry : valueOfMapping.entrySet()) {
               appendLine(2, "if (\"", entry.getKey(), "\".equals(val)) { val = \"", entry.getValue(), "\"; }", LINE_FEED);
            }
            appendLine(2, "return valueOf(val);", LINE_FEED);
            appendLine(1, "}", LINE_FEED);
            appendLine("}", LINE_FEED, LINE_FEED); // $NON-NLS-1$
         }
      }
   }

   private void addPublicCtor(String className) {
      appendLine("public ", className, "() {", LINE_FEED); //$NON-NLS-1$ //$NON-NLS-2$
      // The bean's only constructor just calls the base constructor.
      appendLine(1, "super();", LINE_FEED); //$NON-NLS-1$
      appendLine("}", LINE_FEED); //$NON-NLS-1$
   }

   private void addClassDeclaration(final Table tb, String className) {
      // The annotation links the class to its raw table name.
      appendLine("@", TABLE_NAME_CLASS_NAME, " ( \"", tb.getName(), "\" )", LINE_FEED); //$NON-NLS-1$ 

      appendLine("public class ", className, " extends ", ABSTRACT_BEAN_CLASS_NAME, "<", className, "> {", //$NON-NLS-1$ 
         LINE_FEED, LINE_FEED); //$NON-NLS-1$ 
   }

   private static final String YEAR_STR = "YYYY";
   private static final String FULL_DATE = "FULLDATE";

   private void addHeader() {
      DateTime dt = new DateTime();
      // The year and timestamp are taken once from the current time.
      appendLine(HEADER_COMMENT.replace(YEAR_STR, String.valueOf(dt.getYear())).replace(FULL_DATE, DATE_FORMAT.format(dt)));
      // Every bean goes into the bean subpackage of the target package.
      appendLine("package ", mPackageForGen.getPackage(), ".bean;", LINE_FEED, LINE_FEED); //$NON-NLS-1$ 
   }

   /**
    * Sorts columns by name into the two lists, comparing primary key columns by name and stopping
    * at the first match. It adds the DateTime or BigDecimal import only for non-key columns that
    * need one.
    */
   private void processColumns(final Table tb, final List<Column> columns, List<Column> nonPkCols, List<Column> nonAuditColumns) {
      // @formatter:off
      for(Column col : columns) {
         if (!BeanUtil.COLUMNS_IN_BASE_CLASS.contains(col.getName())) {
            nonAuditColumns.add(col);
            Column[] pkCols = tb.getPrimaryKey().getColumns();
            boolean pkCol = false;
            for (int i = 0; !pkCol && i < pkCols.length; i++) {
               pkCol = pkCols[i].getName().equals(col.getName());
            }
            if (!pkCol) {
               nonPkCols.add(col);
               if (col.getType().getType().equals(Connection.DBType.DATETIME)) {
                  addClassToImports(DateTime.class);
               } else if (col.getType().getType().equals(Connection.DBType.DECIMAL)) {
                  addClassToImports(BigDecimal.class);
               }
            }
         }
      }
      // @formatter:on
   }

   /**
    * Emits persist. handleParents runs first so parent ids are in place before validate and before
    * getBindVariables reads the field values. handleChildren runs after the statement, because the
    * children need this bean's primary key, which getBindVariables assigns for a new row.
    */
   private void addPersistMethod() {
      /* persist */
      appendLine("private ", REVISION_CLASS_NAME, " persist(", OPT_STMT_CLASS_NAME, " def, ", REVISION_CLASS_NAME, //$NON-NLS-1$ 
         " rev) throws ", DB_EX_CLASS_NAME, " {", LINE_FEED); //$NON-NLS-1$ //$NON-NLS-2$ 
      if (!mParents.isEmpty()) {
         appendLine(1, "handleParents();", LINE_FEED); //$NON-NLS-1$
      }
      appendLine(1, "validate();" + LINE_FEED); //$NON-NLS-1$ 
      appendLine(1, mChildren.isEmpty() ? "return " : (REVISION_CLASS_NAME + " retVal = "), //$NON-NLS-1$ //$NON-NLS-2$ 
         THREAD_CONTEXT_CONNECTION, "executeOptimisticDML(def, rev, getBindVariables());", LINE_FEED); //$NON-NLS-1$ 
      if (!mChildren.isEmpty()) {
         appendLine(1, "handleChildren();", LINE_FEED); //$NON-NLS-1$
         appendLine(1, "return retVal;", LINE_FEED); //$NON-NLS-1$
      }
      appendLine("}", LINE_FEED); // $NON-NLS-1$
   }

   /**
    * An insert passes no revision to the optimistic statement.
    */
   private void addInsertMethod() {
      /* persistInsert */
      appendLine("protected ", REVISION_CLASS_NAME, " persistInsert() throws ", DB_EX_CLASS_NAME, " {", LINE_FEED); //$NON-NLS-1$ 
      appendLine(1, "return persist(INSERT_DEF, null);", LINE_FEED); //$NON-NLS-1$
      appendLine("}", LINE_FEED); // $NON-NLS-1$
   }

   private void addUpdateMethod() {
      /* persistUpdate */
      appendLine("protected ", REVISION_CLASS_NAME, " persistUpdate() throws ", DB_EX_CLASS_NAME, " {", LINE_FEED); //$NON-NLS-1$ 
      // An update passes the bean's current revision.
      appendLine(1, "return persist(UPDATE_DEF, getRevision());", LINE_FEED); //$NON-NLS-1$
      appendLine("}", LINE_FEED); // $NON-NLS-1$
   }

   /**
    * Emits readLock, which builds its lock definition once and keeps it in a static field. The
    * definition uses the database's row-lock SQL with "where <key> = ? and REVISION = ?" and two
    * LONG bind types. It reads the row by primary key and revision and throws
    * NoRowsAffectedException with the substituted SQL when nothing matches.
    */
   private void addReadLockMethod(PrimaryKey pk, String className) throws Exception {

      appendLine(LINE_FEED); // $NON-NLS-1$
      appendLine("private static ReadStmtDefinition sReadLockDef;", LINE_FEED); // $NON-NLS-1$
      appendLine("public void readLock() throws ", DB_EX_CLASS_NAME, " {", LINE_FEED); // $NON-NLS-1$ //$NON-NLS-2$
      appendLine(1, "if (sReadLockDef == null) {", LINE_FEED); // $NON-NLS-1$
      appendLine(2, "sReadLockDef = new ReadStmtDefinition(", THREAD_CONTEXT_CONNECTION, "getDatabase().getRowLockSQL(SELECT, FROM, \"where ", getColumnNameList(" = ? and ", Arrays.asList(pk.getColumns())),
         " = ? and REVISION = ?\"), ", DB_TYPE_CLASS_NAME + ".", Connection.DBType.LONG.toString(), ", ", DB_TYPE_CLASS_NAME, ".", Connection.DBType.LONG.toString(), ");", LINE_FEED); //$NON-NLS-1$
      appendLine(1, "}", LINE_FEED); //$NON-NLS-1$
      appendLine(1, "List<", className, "> jobRows = get", className, "Rows(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision());", LINE_FEED); //$NON-NLS-1$
      appendLine(1, "if (jobRows.isEmpty()) {", LINE_FEED); //$NON-NLS-1$
      appendLine(2, "throw new NoRowsAffectedException(\"Could not lock row by pk and revision \" + ", THREAD_CONTEXT_CONNECTION, "substituteSql(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision()));", LINE_FEED);
      appendLine(1, "}", LINE_FEED); //$NON-NLS-1$
      appendLine("}", LINE_FEED); // $NON-NLS-1$

   }

   /**
    * Emits persistDelete. On a cascading delete it first loads and deletes the children of each
    * child key, then deletes this row with DELETE_DEF, its revision and primary key.
    */
   private void addDeleteMethod() {
      /* delete */
      appendLine("protected void persistDelete(boolean cascadeDelete) throws ", DB_EX_CLASS_NAME, " {", LINE_FEED); //$NON-NLS-1$ //$NON-NLS-2$

      if (!mChildren.isEmpty()) {
         // on a cascading delete, each child is deleted first
         for (ForeignKey child : mChildren) {
            String key = BeanUtil.getDbNameAsClassAttribute(child.getColumn().getName());
            String value = BeanUtil.getDbNameAsClassAttribute(child.getSourceTable().getName()) + "Bean"; //$NON-NLS-1$
            appendLine(1, "if (cascadeDelete) {", LINE_FEED); //$NON-NLS-1$ 
            String localListVar = Character.toLowerCase(value.charAt(0)) + value.substring(1) + "By" + key + "Children"; //$NON-NLS-1$ //$NON-NLS-2$
            appendLine(2, "List<", value, "> ", localListVar, " = get", value, "ChildrenBy", key, "();", LINE_FEED);//$NON-NLS-1$
            appendLine(2, "for (", value, " child : ", localListVar, ") {", LINE_FEED); //$NON-NLS-1$
            appendLine(3, "child.delete(cascadeDelete);", LINE_FEED); //$NON-NLS-1$ 
            appendLine(2, "}", LINE_FEED); //$NON-NLS-1$
            appendLine(1, "}", LINE_FEED); //$NON-NLS-1$
         }
      }

      appendLine(1, THREAD_CONTEXT_CONNECTION, "executeOptimisticDML(DELETE_DEF, getRevision(), getPrimaryKeyId());", LINE_FEED); //$NON-NLS-1$ 
      appendLine("}", LINE_FEED, LINE_FEED); //$NON-NLS-1$

   }

   /**
    * Emits handleParents: each cached parent bean that reports a change is persisted and its
    * primary key is copied into the matching foreign key field, so this row refers to the stored
    * parent.
    */
   private void addHandleParentsMethod() {
      /* handle parents */
      appendLine("protected void handleParents() throws ", DB_EX_CLASS_NAME, " {", LINE_FEED); //$NON-NLS-1$ //$NON-NLS-2$
      for (ForeignKey parent : mParents) {
         String key = parent.getForeignTable().getName();
         String value = parent.getColumn().getName();
         String fkMember = BeanUtil.getDbNameAsClassAttribute(key) + "BeanBy" + BeanUtil.getDbNameAsClassAttribute(value);
         appendLine(1, "if (m", fkMember, " != null && m", fkMember, ".isBeanChanged()) {", LINE_FEED); //$NON-NLS$ //$NON-NLS$
         appendLine(2, "m", fkMember, ".persist();", LINE_FEED); //$NON-NLS$
         // The id field is written directly, not through the setter, so this copy is not recorded
         // as a change.
         appendLine(2, "m", BeanUtil.getDbNameAsClassAttribute(value), " = m", fkMember, ".getPrimaryKeyId();", LINE_FEED);
         appendLine(1, "}", LINE_FEED); //$NON-NLS-1$
      }
      appendLine("}", LINE_FEED); //$NON-NLS-1$
   }

   /**
    * Emits getBindVariables, listing the non-key column values in nonPkCols order. When the
    * primary key is null, a new id is drawn from the table's sequence and put first, in
    * INSERT_DEF's order. Otherwise the key goes last, where UPDATE_DEF's where clause expects it.
    */
   private void addBindVarsMethod(List<Column> cols) {
      /* getBindVariables */
      appendLine("private Object[] getBindVariables() throws ", DB_EX_CLASS_NAME, " {", LINE_FEED); //$NON-NLS-1$ //$NON-NLS-2$
      mIndent.addIndent();
      appendLine("List<Object> bindVariables = ", LINE_FEED);
      mIndent.addIndent();
      appendLine(ARRAY_UTIL_CLASS_NAME, ".<Object>asModifiableList(", LINE_FEED);
      for (Column col : cols) {
         appendLine(1, "get", BeanUtil.getDbNameAsClassAttribute(col.getName()), "(),", LINE_FEED);
      }
      mStringBuilder.setLength(mStringBuilder.length() - 2); // remove last line feed and comma
      skipLine();
      appendLine(");", LINE_FEED);
      // Offset -1 puts the if at method-body level while the current level is still two.
      appendLine(-1, "if (getPrimaryKeyId() == null) {", LINE_FEED);
      appendLine("setPrimaryKeyId(", THREAD_CONTEXT_CONNECTION, "getDatabase().getNextSequence(RAW_TABLE_NAME));", LINE_FEED);
      appendLine("bindVariables.add(0, getPrimaryKeyId());", LINE_FEED);
      appendLine(-1, "} else {", LINE_FEED);
      appendLine("bindVariables.add(getPrimaryKeyId());", LINE_FEED);
      mIndent.removeIdent();
      appendLine("}", LINE_FEED);
      appendLine("return bindVariables.toArray();", LINE_FEED);
      mIndent.removeIdent();
      appendLine("}", LINE_FEED);
   }

   /**
    * Emits handleChildren, which for each child key lets deleteOldChildrenReturnChildrenToPersist
    * settle the old and new lists and returns the children to persist. Each returned child gets
    * this bean's primary key as its foreign key and is persisted.
    */
   private void addHandleChildrenMethod() {
      /* handle children */
      appendLine("protected void handleChildren() throws ", DB_EX_CLASS_NAME, " {", LINE_FEED); //$NON-NLS-1$ //$NON-NLS-2$

      for (ForeignKey child : mChildren) {
         String key = BeanUtil.getDbNameAsClassAttribute(child.getColumn().getName());
         String value = BeanUtil.getDbNameAsClassAttribute(child.getSourceTable().getName()) + "Bean"; // $NON-NLS-1$ //$NON-NLS-2$
         final String oldCollection = "mOld" + value + "ChildrenBy" + key; //$NON-NLS-1$ //$NON-NLS-2$
         final String newCollection = "mNew" + value + "ChildrenBy" + key; //$NON-NLS-1$ //$NON-NLS-2$

         appendLine(1, "List<", value, "> persistable", value, "ChildrenBy", key, " = deleteOldChildrenReturnChildrenToPersist(", //$NON-NLS-1$ 
            oldCollection, ", ", newCollection, ");", LINE_FEED); //$NON-NLS-1$ 
         appendLine(1, "for (", value, " bean : persistable", value, "ChildrenBy", key, ") {", LINE_FEED); //$NON-NLS-1$ 
         appendLine(2, "bean.set", key, "(getPrimaryKeyId());", LINE_FEED); // $NON-NLS$ //$NON-NLS-1$ 
         appendLine(2, "bean.persist();", LINE_FEED); //$NON-NLS-1$
         appendLine(1, "}", LINE_FEED); // $NON-NLS-1$ 
         // Both lists are reset to null, so the next access reloads the children from the
         // database.
         appendLine(1, oldCollection, " = null;", LINE_FEED); // $NON-NLS$ //$NON-NLS$ //$NON-NLS-1$

         appendLine(1, newCollection, " = null;", LINE_FEED); // $NON-NLS$ //$NON-NLS$ //$NON-NLS-1$
      }
      appendLine("}", LINE_FEED); //$NON-NLS-1$
   }

   /**
    * Emits get<Class>Rows, which runs a read definition with bind values and turns each row into a
    * bean, and getSingle<Class>, which does the same for exactly one row through getSingleRow.
    */
   private void addGenericSelectMethod(String className) {

      appendLine("public static List<", className, "> get", className, "Rows(", READ_DEF_CLASS_NAME, " stmt, Object... bindVars) throws ", //$NON-NLS-1$ 
         DB_EX_CLASS_NAME, " {", LINE_FEED); //$NON-NLS-1$ //$NON-NLS-2$
      mIndent.addIndent();
      appendLine("List<", className, "> retVal = new ArrayList<", className, ">();" + LINE_FEED); //$NON-NLS-1$ //$NON-NLS-2$
      appendLine("List<", ROW_CLASS_NAME, "> rows = ", THREAD_CONTEXT_CONNECTION, "executeQueryDisconnected(stmt, bindVars);", LINE_FEED);
      appendLine("for (", ROW_CLASS_NAME, " row : rows) {", LINE_FEED);
      appendLine(1, "retVal.add(transformReadRow(row));", LINE_FEED);
      appendLine("}", LINE_FEED); //$NON-NLS-1$
      appendLine("return retVal;", LINE_FEED); //$NON-NLS-1$ //$NON-NLS-2$
      mIndent.removeIdent();
      appendLine("}", LINE_FEED); //$NON-NLS-1$
      appendLine("public static ", className, " getSingle", className, "(", READ_DEF_CLASS_NAME, " stmt, Object... bindVars)", //$NON-NLS-1$ //$NON-NLS-2$
         " throws ", DB_EX_CLASS_NAME, " {", LINE_FEED);//$NON-NLS-1$ //$NON-NLS-2$
      mIndent.addIndent();
      appendLine(ROW_CLASS_NAME, " row = ", THREAD_CONTEXT_CONNECTION, "getSingleRow(stmt, bindVars);", LINE_FEED);
      appendLine("return transformReadRow(row);", LINE_FEED); //$NON-NLS-1$
      mIndent.removeIdent();
      appendLine("}", LINE_FEED); // $NON-NLS-1$
   }

   /**
    * Emits validate, which collects every failed check before throwing one CollectionException.
    * The checks are: not-null columns must have a value, scaled types are checked for precision
    * and scale, numeric types for the length of their text, and sizable types for length. The
    * branches are tested in that order and the first matching type wins.
    */
   private void addValidateMethod(List<Column> cols) {

      appendLine("public void validate() throws ", COLLECTION_EX_CLASS_NAME, " {", LINE_FEED); //$NON-NLS-1$ //$NON-NLS-2$
      appendLine(1, "List<Exception> exceptions = new ArrayList<Exception>();", LINE_FEED); //$NON-NLS$

      for (Column col : cols) {
         String att = BeanUtil.getDbNameAsClassAttribute(col.getName());
         String getter = "get" + att + "()"; // $NON-NLS$

         if (!col.isNullable()) {
            appendLine(1, "if (", getter, " == null) {", LINE_FEED); //$NON-NLS-1$
            appendLine(2, "exceptions.add(new ", DB_EX_CLASS_NAME, "(\"", att, " does not allow nulls.\"", "));", LINE_FEED);
            appendLine(1, "}", LINE_FEED); //$NON-NLS-1$
         }

         Column.DataType dataType = col.getType();
         if (dataType instanceof Column.ScaledDataType) {
            Column.ScaledDataType sdt = (Column.ScaledDataType) dataType;
            String precision = Integer.toString(sdt.getLength());
            // Example: a column of length 10 and scale 2 fails when precision() exceeds 10 or
            // scale() exceeds 2.
            appendLine(1, "if (", getter, " != null && ", getter, ".precision() > ", precision, ") {", LINE_FEED);
            appendLine(2, "exceptions.add(new ", DB_EX_CLASS_NAME, "(\"Precision of \" + ", getter, ".precision() + \" on " + att + " is greater than the allowed precision of ", precision, ".\"", "));" + LINE_FEED);
            appendLine(1, "}", LINE_FEED); //$NON-NLS-1$
            String scale = Integer.toString(sdt.getScale());
            appendLine(1, "if (", getter, " != null && ", getter, ".scale() > ", scale, ") {", LINE_FEED);
            appendLine(2, "exceptions.add(new ", DB_EX_CLASS_NAME, "(\"Scale of \" + ", getter, ".scale() + \" on " + att + " is greater than the allowed scale of ", scale, ".\"", "));" + LINE_FEED);
            appendLine(1, "}", LINE_FEED); //$NON-NLS-1$
         } else if (dataType instanceof Column.NumericDataType) {
            Column.NumericDataType ndt = (Column.NumericDataType) dataType;
            String length = Integer.toString(ndt.getLength());
            appendLine(1, "if (", getter, " != null && ", getter, ".toString().length() > ", length, ") {", LINE_FEED);
            appendLine(2, "exceptions.add(new ", DB_EX_CLASS_NAME, "(\"Length of \" + ", getter, ".toString().length() + \" on " + att + " is greater than the allowed scale of ", length, ".\"", "));" + LINE_FEED);
            appendLine(1, "}", LINE_FEED); //$NON-NLS-1$
         } else if (dataType instanceof Column.SizableDataType) {
            Column.SizableDataType sdt = (Column.SizableDataType) dataType;
            String length = Integer.toString(sdt.getLength());
            String meth = "length"; //$NON-NLS-1$
            // Binary values are byte arrays and use the length field; all other sizable values
            // call length().
            if (col.getType().getType() != Connection.DBType.BINARY) {
               meth += "()"; //$NON-NLS-1$
            }
            appendLine(1, "if (", getter, " != null && ", getter, ".", meth, " > ", length, ") {", LINE_FEED);
            appendLine(2, "exceptions.add(new ", DB_EX_CLASS_NAME, "(\"Length of \" + ", getter, ".", meth, " + \" on " + att + " is greater than the allowed length of ", length, ".\"", "));" + LINE_FEED);
            appendLine(1, "}", LINE_FEED); //$NON-NLS-1$
         }

      }

      /* add report */
      appendLine(1, "if (!exceptions.isEmpty()) {", LINE_FEED); //$NON-NLS-1$
      appendLine(2, "throw new ", COLLECTION_EX_CLASS_NAME, "(exceptions, \"Validation of the bean \" + RAW_TABLE_NAME + \" failed.\");", LINE_FEED);
      appendLine(1, "}", LINE_FEED); //$NON-NLS-1$
      appendLine("}", LINE_FEED); //$NON-NLS-1$
   }

   /**
    * Inserts the imports.
    * 
    * @param pkg
    * @param importsPosition the position to insert the imports at
    */
   private void insertImports(PackageHierarchy.Package pkg, int importsPosition) {
      for (String importClassName : IMPORTS) {
         Class<?> clazz = null;
         try {
            clazz = ClassUtil.forName(importClassName);
         } catch (Exception e) {}

         // beans of the generated package need no import unless they are annotations
         if (!(importClassName.startsWith(mPackageForGen.getPackage() + ".bean.") && (clazz == null || !clazz.isAnnotation()))) {

            // The three inserts go in reverse order at one offset, so ";\n", then the name, then
            // "import " yield "import a.B;\n".
            mStringBuilder.insert(importsPosition, ";\n");
            mStringBuilder.insert(importsPosition, importClassName.replace('$', '.')); // nested class names use '$' in
                                                                                       // binary form but '.' in imports
            mStringBuilder.insert(importsPosition, "import ");
         }
      }
   }

   /**
    * Emits toMap, which returns a LinkedHashMap keyed "<Class>.<Attr>" with the bean type, primary
    * key, revision and each non-key column, in that order. With includeChildren it loads the old
    * and new child lists and adds them through childMapHelper.
    */
   private void addToMapMethod(String className, List<Column> cols) {
      appendLine("public Map<String, Object> toMap(boolean includeChildren) throws ", DB_EX_CLASS_NAME, " {", LINE_FEED);
      appendLine(1, "Map<String, Object> retVal = new LinkedHashMap<String, Object>();", LINE_FEED);
      // The bean type entry holds the package text and class name joined by a dot.
      appendLine(1, "retVal.put(\"com.carfey.bean.type\",\"", mPackageForGen.toString(), ".", className, "\");", LINE_FEED);
      appendLine(1, "retVal.put(\"", className, ".PrimaryKeyId\", getPrimaryKeyId());", LINE_FEED);
      appendLine(1, "retVal.put(\"", className, ".Revision\", getRevision());", LINE_FEED);
      for (Column col : cols) {
         String colClassName = BeanUtil.getDbNameAsClassAttribute(col.getName());
         appendLine(1, "retVal.put(\"", className, ".", colClassName, "\", get", colClassName, "());", LINE_FEED);
      }
      if (!mChildren.isEmpty()) {
         appendLine(1, "if (includeChildren) {", LINE_FEED);
         for (ForeignKey fk : mChildren) {
            String fkClassName = BeanUtil.getDbNameAsClassAttribute(fk.getSourceTable().getName()) + "Bean";
            String fkColName = BeanUtil.getDbNameAsClassAttribute(fk.getColumn().getName());
            appendLine(2, "manageOld", fkClassName, "ChildrenBy", fkColName, "();", LINE_FEED); //$NON-NLS$ //$NON-NLS-1$
            appendLine(2, "manageNew", fkClassName, "ChildrenBy", fkColName, "();", LINE_FEED); //$NON-NLS$ //$NON-NLS-1$
            appendLine(2, "childMapHelper(\"", className, ".", fkClassName, "\", retVal, get", fkClassName, //$NON-NLS-1$ 
               "ChildrenBy", fkColName, "(), \"", fkColName, "\");", LINE_FEED); //$NON-NLS-1$
         }
         appendLine(1, "}", LINE_FEED); //$NON-NLS$
      }
      appendLine(1, "return retVal;", LINE_FEED);
      appendLine("}", LINE_FEED);
   }

   /**
    * Emits memberEquals, which compares the primary key and then every non-key column with
    * objsEquals, joined by &&.
    */
   private void addEqualsMethod(String className, List<Column> cols, String localVar) {
      appendLine("protected boolean memberEquals(", className, " ", localVar, ") {", LINE_FEED);
      mIndent.addIndent();
      // This line ends with " && \n" as well, so the trailing cut below also works for a table
      // with no non-key columns.
      appendLine("return ", LANG_UTIL_CLASS_NAME, ".objsEquals(getPrimaryKeyId(), ", localVar, ".getPrimaryKeyId()) && ", LINE_FEED); //$NON-NLS$
      for (Column col : cols) {
         final String attName = BeanUtil.getDbNameAsClassAttribute(col.getName());
         appendLine(1, "   ", LANG_UTIL_CLASS_NAME, ".objsEquals(get", attName, "(), ", localVar, ".get", attName, "()) && " //$NON-NLS-1$
            + LINE_FEED); //$NON-NLS$
      }
      // remove last " && \n"
      mStringBuilder.setLength(mStringBuilder.length() - 5);
      append(";", LINE_FEED);
      mIndent.removeIdent();
      appendLine("}", LINE_FEED);
   }

   /**
    * Returns the first foreign key whose column equals col, or null when there is none or the
    * table has no foreign keys.
    */
   private ForeignKey getForeignKeyCol(ForeignKey[] foreignKeys, final Column col) {
      /* determine if the current attribute is linked to another table as a foreign key */
      ForeignKey retVal = null;
      if (foreignKeys != null) {
         for (Iterator<ForeignKey> fkIter = Arrays.asList(foreignKeys).iterator(); fkIter.hasNext() && retVal == null;) {
            ForeignKey fk = fkIter.next();
            if (fk.getColumn().equals(col)) {
               retVal = fk;
            }
         }
      }
      return retVal;
   }

   /**
    * Works in one of two modes. With isLocal, it emits a static finder
    * get<Src>RowsBy<Name>(<Foreign>Bean, SortOption...) in the source bean that reads rows whose
    * key column equals the given bean's primary key. Without it, it emits an instance getter
    * get<Src>ChildrenBy<Col>() over the child bean's own SELECT_SQL, RETURN_TYPES and COLUMNS,
    * plus the methods that manage the child lists.
    */
   private void addFKGetterAndReadDef(ForeignKey fk, boolean isLocal) {
      addClassToImports(List.class);
      String referenceClassName = BeanUtil.getDbNameAsClassAttribute(fk.getSourceTable().getName()) + "Bean"; //$NON-NLS$
      addClassToImports(determineOwnerPackage(fk.getSourceTable()) + ".bean." + referenceClassName); // $NON-NLS-1$
      mGenerateRowTransformHelper = mGenerateRowTransformHelper || isLocal;

      /* children getter */
      StringBuilder getDefName = new StringBuilder();
      appendLine(PRIVATE_STATIC_FINAL, READ_DEF_CLASS_NAME, " "); //$NON-NLS-1$
      getDefName.append("GET_"); //$NON-NLS-1$
      getDefName.append(fk.getSourceTable().getName());
      if (isLocal) {
         getDefName.append("_ROWS_BY_"); //$NON-NLS-1$
      } else {
         getDefName.append("_CHILDREN_BY_"); //$NON-NLS-1$
      }
      getDefName.append(fk.getColumn().getName());
      append(getDefName.toString(), " = new ", READ_DEF_CLASS_NAME, "("); //$NON-NLS-1$ //$NON-NLS-2$
      if (!isLocal) {
         append(referenceClassName, "."); //$NON-NLS-1$
      }
      append("SELECT_SQL + \" where ", fk.getColumn().getName(), " = ?\", new ", DB_TYPE_CLASS_NAME, "[]{", DB_TYPE_CLASS_NAME, "."); //$NON-NLS-1$ //$NON-NLS-2$ 
      if (isLocal) {
         // The local finder binds the referenced bean's key, so its type comes from the foreign
         // column; the child getter uses the key column's own type.
         append(fk.getForeignColumn().getType().getType().toString());
      } else {
         append(fk.getColumn().getType().getType().toString());
      }
      append("}, "); //$NON-NLS-1$
      if (!isLocal) {
         append(referenceClassName, "."); //$NON-NLS-1$
      }
      append("RETURN_TYPES, "); //$NON-NLS-1$
      if (!isLocal) {
         append(referenceClassName, "."); //$NON-NLS-1$
      }
      append("COLUMNS);", LINE_FEED); //$NON-NLS-1$

      appendLine("public "); //$NON-NLS-1$
      if (isLocal) {
         append("static "); //$NON-NLS-1$
      }
      append("List<", referenceClassName, "> get", referenceClassName); //$NON-NLS-1$ //$NON-NLS-2$
      if (isLocal) {
         append("RowsBy"); //$NON-NLS-1$
      } else {
         append("ChildrenBy"); //$NON-NLS-1$
      }
      String idAttribute = BeanUtil.getDbNameAsClassAttribute(fk.getColumn().getName());
      String localClass = BeanUtil.getDbNameAsClassAttribute(fk.getForeignTable().getName());
      if (isLocal) {
         // Drops the last two characters of the attribute and adds the foreign class name unless
         // it already starts with it: "TaskId" with foreign class "Task" gives "Task", and
         // "OwnerId" with "User" gives "OwnerUser".
         idAttribute = idAttribute.substring(0, idAttribute.length() - 2);
         if (!(idAttribute.toLowerCase().startsWith(localClass.toLowerCase()))) {
            idAttribute = idAttribute + localClass;
         }
      }
      append(idAttribute, "("); //$NON-NLS-1$

      String localVar = null;
      if (isLocal) {
         localVar = Character.toLowerCase(idAttribute.charAt(0)) + idAttribute.substring(1);
         addClassToImports(determineOwnerPackage(fk.getSourceTable()) + ".bean." + localClass + "Bean"); // $NON-NLS$
         append(localClass, "Bean ", localVar, ", SortOption... sort");
      }
      append(") throws ", DB_EX_CLASS_NAME, " {", LINE_FEED); //$NON-NLS-1$ //$NON-NLS-2$
      if (isLocal) {
         appendLine(1, "return ");
      } else {
         // The child getter returns a read-only view of the pending new list when one exists;
         // otherwise it reads the stored children by this bean's primary key.
         appendLine(1, "if (mNew", referenceClassName, "ChildrenBy", idAttribute, " != null) {", LINE_FEED);
         addClassToImports(Collections.class);
         appendLine(2, "return ", Collections.class.getSimpleName(), ".unmodifiableList(mNew", referenceClassName, "ChildrenBy", idAttribute, ");", LINE_FEED);
         appendLine(1, "} else {", LINE_FEED);
         appendLine(2, "return ", referenceClassName, ".");
      }
      String readDef = isLocal ? ("transformReadDef(" + getDefName.toString() + ", " + THREAD_CONTEXT_CONNECTION + "getDatabase(), RAW_TABLE_NAME, sort)") : getDefName.toString();
      append("get", referenceClassName, "Rows(", readDef, ", new Object[]{"); //$NON-NLS-1$ //$NON-NLS-3$ //$NON-NLS-2$
      if (isLocal) {
         append(localVar, ".");
      }
      append("getPrimaryKeyId()});", LINE_FEED); //$NON-NLS-1$
      if (!isLocal) {
         appendLine(1, "}", LINE_FEED);
      }
      appendLine("}", LINE_FEED); //$NON-NLS-1$

      // children get methods to manage the child collection
      if (!isLocal) {
         addClassToImports(BeanIdentityList.class);
         // In this mode idAttribute is the full column attribute, giving the same field names as
         // addForeignKeyChildGetters and addHandleChildrenMethod.
         final String oldMember = "mOld" + referenceClassName + "ChildrenBy" + idAttribute;
         final String newMember = "mNew" + referenceClassName + "ChildrenBy" + idAttribute;

         appendLine("private void manageOld", referenceClassName, "ChildrenBy", idAttribute, "() throws ", DB_EX_CLASS_NAME, " {", LINE_FEED);
         // manageOld records the stored children once: an empty list while the bean has no primary
         // key, the database children otherwise.
         appendLine(1, "if (getPrimaryKeyId() == null && ", oldMember, " == null) {", LINE_FEED);
         appendLine(2, oldMember, " = new ArrayList<", referenceClassName, ">();", LINE_FEED);
         appendLine(1, "} else if (", oldMember, " == null) {", LINE_FEED);
         appendLine(2, oldMember, " = get", referenceClassName, "ChildrenBy", idAttribute, "();", LINE_FEED);
         appendLine(1, "}", LINE_FEED); //$NON-NLS-1$
         appendLine("}", LINE_FEED); //$NON-NLS-1$

         final String beanListInitialization = "new " + BEAN_IDENTITY_CLASS_NAME + "<" + referenceClassName + ">";
         appendLine("private void manageNew", referenceClassName, "ChildrenBy", idAttribute, "() throws ", DB_EX_CLASS_NAME, " {", LINE_FEED);
         // manageNew starts the editable list once, empty for a bean without a key or as a copy of
         // the stored children.
         appendLine(1, "if (getPrimaryKeyId() == null && ", newMember, " == null) {", LINE_FEED);
         appendLine(2, newMember, " = ", beanListInitialization, "();", LINE_FEED);
         appendLine(1, "} else if (", newMember, " == null) {", LINE_FEED);
         appendLine(2, newMember, " = new ", BEAN_IDENTITY_CLASS_NAME, "<", referenceClassName, ">(get", referenceClassName, "ChildrenBy", idAttribute, "());", LINE_FEED);
         appendLine(1, "}", LINE_FEED); //$NON-NLS-1$
         appendLine("}", LINE_FEED); //$NON-NLS-1$

         appendLine("public void set", referenceClassName, "ChildrenBy", idAttribute, "(", "List<", referenceClassName, "> list) throws ", DB_EX_CLASS_NAME, " {", LINE_FEED);
         // Every change first fixes the old list, so handleChildren can later tell which stored
         // children were dropped.
         appendLine(1, "manageOld", referenceClassName, "ChildrenBy", idAttribute, "();" + LINE_FEED);
         appendLine(1, newMember, " = (list == null ? " + beanListInitialization + "() : ", beanListInitialization, "(list));", LINE_FEED);
         appendLine(1, "mIsBeanChanged = true;", LINE_FEED);
         appendLine("}", LINE_FEED); //$NON-NLS-1$
         appendLine("public void clear", referenceClassName, "ChildrenBy", idAttribute, "() throws ", DB_EX_CLASS_NAME, " {", LINE_FEED);
         appendLine(1, "manageOld", referenceClassName, "ChildrenBy", idAttribute, "();" + LINE_FEED);
         appendLine(1, newMember, " = " + beanListInitialization + "();", LINE_FEED);
         appendLine(1, "mIsBeanChanged = true;", LINE_FEED);
         appendLine("}", LINE_FEED); //$NON-NLS-1$

         appendLine("public void add", referenceClassName, "ChildBy", idAttribute, "(", referenceClassName, " obj) throws ", DB_EX_CLASS_NAME, " {", LINE_FEED);
         appendLine(1, "manageOld", referenceClassName, "ChildrenBy", idAttribute, "();" + LINE_FEED);
         appendLine(1, "manageNew", referenceClassName, "ChildrenBy", idAttribute, "();" + LINE_FEED);
         appendLine(1, newMember, ".add(obj);", LINE_FEED);
         appendLine(1, "mIsBeanChanged = true;", LINE_FEED);
         appendLine("}", LINE_FEED); //$NON-NLS-1$

         appendLine("public void remove", referenceClassName, "ChildBy", idAttribute, "(", referenceClassName, " obj) throws ", DB_EX_CLASS_NAME, " {", LINE_FEED);
         appendLine(1, "manageOld", referenceClassName, "ChildrenBy", idAttribute, "();" + LINE_FEED);
         appendLine(1, "manageNew", referenceClassName, "ChildrenBy", idAttribute, "();" + LINE_FEED);
         // Removing a bean that is not in the new list throws a DBException instead of passing
         // silently.
         appendLine(1, "if (!", newMember, ".remove(obj)) {", LINE_FEED);
         appendLine(2, "throw new ", DB_EX_CLASS_NAME, "(\"", referenceClassName, " with an id of \" + getPrimaryKeyId() + \" could not be found as a child to remove.\");", LINE_FEED);
         appendLine(1, "}", LINE_FEED); //$NON-NLS-1$
         appendLine(1, "mIsBeanChanged = true;", LINE_FEED); //$NON-NLS$
         appendLine("}", LINE_FEED); //$NON-NLS$
      }

   }

   /**
    * Appends a line feed to the generated source.
    * 
    * @return the string builder of the generated source
    */
   private StringBuilder skipLine() {
      return mStringBuilder.append(LINE_FEED);
   }

   /**
    * Appends the current indentation followed by the given strings to the generated source.
    * 
    * @param strings the strings to include in the generated file.
    * @return the string builder of the generated source
    */
   private StringBuilder appendLine(String... strings) {
      return appendLine(0, strings);
   }

   /**
    * Indents by the current level plus the offset, four spaces per level, e.g. level 1 with offset
    * 2 gives 12 spaces; a sum of zero or less adds none.
    */
   private StringBuilder appendLine(int indentOffset, String... strings) {
      mIndent.indent(mStringBuilder, indentOffset);
      for (String s : strings) {
         mStringBuilder.append(s);
      }
      return mStringBuilder;
   }

   /**
    * Appends without indentation, to continue the line that appendLine started.
    */
   private StringBuilder append(String... strings) {
      for (String s : strings) {
         mStringBuilder.append(s);
      }
      return mStringBuilder;
   }

   /**
    * Java picks this overload over the varargs one for a single String.
    */
   private StringBuilder append(String val) {
      return mStringBuilder.append(val);
   }

   /**
    * Generates a list of columns as defined by the parameters.
    * 
    * @param alias the alias of the column.
    * @param delim the delimiter to separate columns
    * @param cols the parameterized Column Collections to join
    * @return a string representing the joining of all columns.
    * @throws Exception the (database) runtime exception on error
    */
   private String getAliasedColumnNameList(String alias, String delim, Collection<Column>... cols) throws Exception {
      StringBuilder b = new StringBuilder(100);
      for (Collection<Column> columns : cols) {
         for (Column column : columns) {
            String columnName = column.getName();
            /* add escape string for keyword cols */
            if (mDatabase.getUpperCaseReservedWords().contains(columnName.toUpperCase())) {
               columnName = mDatabase.getEscapeString() + columnName + mDatabase.getEscapeString();
            }
            b.append(alias).append(columnName).append(delim);
         }
      }
      /* chop last delim */
      b.setLength(b.length() - delim.length());
      return b.toString();
   }

   private String getColumnNameList(String delim, Collection<Column>... cols) throws Exception {
      return getAliasedColumnNameList("", delim, cols); //$NON-NLS-1$
   }

   /**
    * Joins index column names with delim, without escaping, e.g. "CODE_AND_KIND" for the
    * definition names.
    */
   private static String getIndexColumnNameList(String delim, Collection<Index.IndexColumn>... cols) {
      StringBuilder b = new StringBuilder(100);
      for (Collection<Index.IndexColumn> columns : cols) {
         for (Index.IndexColumn column : columns) {
            b.append(column.getColumn().getName()).append(delim);
         }
      }
      /* chop last delim */
      b.setLength(b.length() - delim.length());
      return b.toString();
   }

   /**
    * Gives the quoted names for the COLUMNS list, e.g. "\"A\", \"B\"".
    */
   private static String getColumnNameListAsQuotedStrings(Collection<Column>... cols) {
      StringBuilder b = new StringBuilder(100);
      for (Collection<Column> columns : cols) {
         for (Column column : columns) {
            b.append("\"").append(column.getName()).append("\", "); // $NON-NLS$
         }
      }
      /* chop last delim */
      b.setLength(b.length() - 2);
      return b.toString();
   }

   /**
    * Gives the DBType constants in column order, e.g. "DBType.LONG, DBType.STRING", for the bind
    * and return type arrays.
    */
   private static String getColumnTypeList(Collection<Column>... cols) {
      StringBuilder b = new StringBuilder(100);
      for (Collection<Column> columns : cols) {
         for (Column column : columns) {
            b.append(DB_TYPE_CLASS_NAME).append(".").append(column.getType().getType().toString()).append(", "); //$NON-NLS-1$ 
         }
      }
      /* chop last delim */
      b.setLength(b.length() - 2);
      return b.toString();
   }

   /**
    * Puts suffix after each escaped name and delim between them: suffix " = ?" with delim ", "
    * gives "A = ?, B = ?" for an UPDATE set clause, and with " and " gives a where clause.
    */
   private String getColumnNameList(String suffix, String delim, Collection<Column>... cols) throws Exception {
      StringBuilder b = new StringBuilder(100);
      for (Collection<Column> columns : cols) {
         for (Column column : columns) {
            String columnName = column.getName();
            /* add escape string for keyword cols */
            if (mDatabase.getUpperCaseReservedWords().contains(columnName.toUpperCase())) {
               columnName = mDatabase.getEscapeString() + columnName + mDatabase.getEscapeString();
            }
            b.append(columnName).append(suffix).append(delim);
         }
      }
      /* chop last delim */
      b.setLength(b.length() - delim.length());
      return b.toString();
   }

   /**
    * A table's package is looked up by the table's comment; generate skips a table for which this
    * gives null.
    */
   private static PackageHierarchy.Package extractPackageFromTable(Table tb) {
      String dbPkg = tb.getComment();
      return PackageHierarchy.getPackageByComment(dbPkg);
   }

   /**
    * Java type name for each database type. It is used in field and parameter declarations and as
    * the suffix of the Row getters; a type missing from the map gives null.
    */
   private static Map<Connection.DBType, String> TYPE_MAP = new HashMap<Connection.DBType, String>();
   static {
      TYPE_MAP.put(Connection.DBType.BINARY, "byte[]");
      TYPE_MAP.put(Connection.DBType.CLOB, "String");
      TYPE_MAP.put(Connection.DBType.DATETIME, DateTime.class.getSimpleName());
      TYPE_MAP.put(Connection.DBType.BOOLEAN, "Boolean");
      TYPE_MAP.put(Connection.DBType.DECIMAL, java.math.BigDecimal.class.getSimpleName());
      TYPE_MAP.put(Connection.DBType.LONG, "Long");
      TYPE_MAP.put(Connection.DBType.STRING, "String");
   }

   private String columnTypeAsString(Column col) {
      Column.DataType dataType = col.getType();
      // Enum columns are typed by the enum generated from the column name.
      return isColumnEnum(col) ? BeanUtil.getDbNameAsClassAttribute(col.getName()) : TYPE_MAP.get(dataType.getType());
   }

   private boolean isColumnEnum(Column col) {
      Column.DataType dataType = col.getType();
      // Only an exact EnumeratedType counts, not a subclass of it.
      return dataType.getClass().equals(Column.EnumeratedType.class);
   }

   /**
    * Tracks the indentation level of the generated source; each level is written as four spaces.
    */
   private static class IndendationHelper {

      private static final char[] TAB_CHARS = new char[] {
            ' ', ' ', ' ', ' '
      };

      private int mCurrentLevel;

      private void reset() {
         mCurrentLevel = 0;
      }

      private void addIndent() {
         mCurrentLevel++;
      }

      private void removeIdent() {
         mCurrentLevel--;
      }

      /**
       * Writes one four-space group per level of the current level plus the offset.
       */
      private StringBuilder indent(StringBuilder b, int indentOffset) {
         final int numberOfIndents = mCurrentLevel + indentOffset;
         for (int i = 0; i < numberOfIndents; i++) {
            b.append(TAB_CHARS);
         }
         return b;
      }

   }

   /**
    * Main method: invoked via the command line.
    * 
    * @param args the array of arguments.
    * @see #BeanGenerator
    */
   public static void main(String args[]) {
      try {
         // Arguments after the third are read in pairs [package] [parent package].
         if (args.length > 3) {
            for (int i = 3; i < args.length; i++) {
               // i is advanced inside the loop, so each iteration takes two arguments: the first,
               // with the third argument, builds a new package; the second is looked up by comment
               // and registered as its parent. An unpaired last argument makes args[i] throw,
               // which the catch below handles.
               PackageHierarchy.Package newPackage = new PackageHierarchy.Package(args[i++], args[2]); // $NON-NLS$ //$NON-NLS$
               PackageHierarchy.Package parent = PackageHierarchy.getPackageByComment(args[i]);
               PackageHierarchy.registerDependentChild(newPackage, parent);
            }
         }
         // The dependent packages are registered first, so the package lookups during generation
         // can find them.
         final BeanGenerator beanGenerator = new BeanGenerator(args[0], args[1], args[2]);
         beanGenerator.generate();
      } catch (Exception e) {
         // Any failure prints its stack trace and ends the JVM with -1; System.exit does not
         // return, so the finally block below runs only when no exception was thrown.
         e.printStackTrace();
         System.exit(-1);
      } finally {
         // Re-initialises the package hierarchy after a run, discarding the pairs registered
         // above.
         PackageHierarchy.initializePackageHierarchy();
      }
   }

}
