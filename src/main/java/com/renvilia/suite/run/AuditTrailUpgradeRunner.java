/*
 * Upgrades the $px$AUDIT_TRAIL table on the database named by getDatabaseKey. run first reloads
 * the table with its index metadata. It then checks, in order, the first index, the second index,
 * the AUDIT_DATE column and the ENTITY_NAME column. Every check reads the Table loaded at the
 * start and issues statements only for what is missing or outdated, so a second run on an upgraded
 * table executes nothing.
 */
package com.renvilia.suite.run;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.Index;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.db.Table;
import com.renvilia.jdk.run.DatabaseRunnable;
import com.renvilia.suite.Constant;

public class AuditTrailUpgradeRunner implements DatabaseRunnable {

	@Override
	public String getDatabaseKey() throws Database.DBException {
		return Constant.getDatabaseKey();
	}

	@Override
	public void run(Connection conn) throws Exception {
		// The table cache may predate the suite tables, and it holds indexes only when loaded with
		// FULL_METADATA, so the tables are reloaded with it for this lookup.
		String fullMetadata = System.setProperty(Database.FULL_METADATA, Boolean.TRUE.toString());
		conn.getDatabase().clearTableCache();
		Table table = conn.getDatabase().getTable("$px$AUDIT_TRAIL");
		// The earlier value is put back so that later table loads in this JVM keep their usual
		// setting; when there was none, the property is removed, because setProperty does not
		// accept a null value.
		if (fullMetadata == null) {
			System.clearProperty(Database.FULL_METADATA);
		} else {
			System.setProperty(Database.FULL_METADATA, fullMetadata);
		}
		Index firstIdx = table.getIndexByName("NU_AUDIT_TRAIL_01");
		StatementDefinition.DDLStmtDefinition createNewIdxDef = new StatementDefinition.DDLStmtDefinition(
				"CREATE INDEX NU_AUDIT_TRAIL_01 ON $px$AUDIT_TRAIL (TABLE_NAME, COLUMN_NAME, VALUE)");
		if (firstIdx == null) {
			conn.executeDDL(createNewIdxDef);
		}
		else if (hasColumn(firstIdx, "ACTION")) {
			conn.executeDDL(new StatementDefinition.DDLStmtDefinition("DROP INDEX NU_AUDIT_TRAIL_01 ON $px$AUDIT_TRAIL"));
			conn.executeDDL(createNewIdxDef);
		}
		Index secondIdx = table.getIndexByName("NU_AUDIT_TRAIL_02");
		if (secondIdx == null) {
			conn.executeDDL(new StatementDefinition.DDLStmtDefinition(
					"CREATE INDEX NU_AUDIT_TRAIL_02 ON $px$AUDIT_TRAIL (TABLE_NAME, ROW_ID)"));
		}
		// The column is added as nullable, filled from CREATED_DATE, and only then made NOT NULL,
		// so every existing row already holds a value when the constraint applies.
		if (!table.columnExists("AUDIT_DATE")) {
			conn.executeDDL(new StatementDefinition.DDLStmtDefinition(
					"ALTER TABLE $px$AUDIT_TRAIL ADD COLUMN AUDIT_DATE DATETIME NULL "));
			conn.executeDML(new StatementDefinition.WriteStmtDefinition(
					"update $px$AUDIT_TRAIL set audit_date = created_date"));
			conn.executeDDL(new StatementDefinition.DDLStmtDefinition(
					"ALTER TABLE $px$AUDIT_TRAIL MODIFY COLUMN AUDIT_DATE DATETIME NOT NULL"));
		}
		// Same three steps as for AUDIT_DATE, with CREATED_BY as the source of each row's value.
		if (!table.columnExists("ENTITY_NAME")) {
			conn.executeDDL(new StatementDefinition.DDLStmtDefinition(
					"ALTER TABLE $px$AUDIT_TRAIL ADD COLUMN ENTITY_NAME VARCHAR(50) character set latin1 NULL"));
			conn.executeDML(new StatementDefinition.WriteStmtDefinition(
					"update $px$AUDIT_TRAIL set entity_name = created_by"));
			conn.executeDDL(new StatementDefinition.DDLStmtDefinition(
					"ALTER TABLE $px$AUDIT_TRAIL MODIFY COLUMN ENTITY_NAME VARCHAR(50) character set latin1 NOT NULL"));
		}

	}

	/**
	 * Compares names ignoring case and scans every column; an index with no columns gives false.
	 */
	private boolean hasColumn(Index index, String colName) {
		boolean found = false;
		for (Index.IndexColumn col : index.getColumns()) {
			if (col.getColumn().getName().equalsIgnoreCase(colName)) {
				found = true;
			}
		}
		return found;
	}

}
