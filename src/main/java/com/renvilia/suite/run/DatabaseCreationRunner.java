/*
 * Creates the suite schema from the classpath script mysql_suite_data_model.sql, running under the
 * database key from Constant. run executes each script statement as DDL, adds one sequence-manager
 * row per named sequence, commits, then reloads the DomainElement cache.
 */
package com.renvilia.suite.run;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.SequenceManager;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.io.IOUtil;
import com.renvilia.jdk.run.DatabaseRunnable;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.suite.Constant;
import com.renvilia.suite.businessobject.DomainElement;

import java.util.List;

public class DatabaseCreationRunner implements DatabaseRunnable {

	@Override
	public String getDatabaseKey() throws Database.DBException {
		return Constant.getDatabaseKey();
	}

	@Override
	public void run(Connection conn) throws Exception {
		String fileText = IOUtil.streamAsString(getClass().getClassLoader().getResourceAsStream("mysql_suite_data_model.sql"));
		// Splits on each ';', so a semicolon inside a quoted literal would cut a statement; the
		// whitespace after the last ';' trims to empty and is skipped below.
		List<String> stmts = StringUtil.split(fileText, ";");
		for (String stmt : stmts) {
			stmt = stmt.trim();
			if (stmt.length() > 0) {
				conn.executeDDL(new StatementDefinition.DDLStmtDefinition(stmt));
			}
		}
		SequenceManager seq = conn.getDatabase().getSequenceManager();
		// DBRole draws new role ids from this ROLE row.
		seq.createSequenceManagerRow("ATTACHMENT");
		seq.createSequenceManagerRow("AUDIT_TRAIL");
		seq.createSequenceManagerRow("DOMAIN_ELEMENT");
		seq.createSequenceManagerRow("SUITE_USER");
		seq.createSequenceManagerRow("USER_ROLE");
		seq.createSequenceManagerRow("USER_COOKIE");
		seq.createSequenceManagerRow("ROLE");
		seq.createSequenceManagerRow("ROLE_ACTION_MAP");
		conn.commit();
		DomainElement.reloadCache();
	}

}
