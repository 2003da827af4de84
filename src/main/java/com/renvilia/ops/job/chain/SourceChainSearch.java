/*
 * Builds and runs a capped search over job chains that also returns the source and target job
 * nicknames, ordered by source nickname. query validates first, then binds one LONG parameter per
 * source job id given to setSourceJobIds, and it lists every chain when no ids are set.
 */
package com.renvilia.ops.job.chain;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.ops.Constant;
import com.renvilia.suite.action.AbstractDBSearch;
import com.renvilia.suite.action.ValidationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SourceChainSearch extends AbstractDBSearch {
    private Long[] mSourceJobIds;
    private static final String SELECT = "select JOB_CHAIN.JOB_CHAIN_ID, JOB_CHAIN.CHAINED_TO_JOB_ID, JOB_CHAIN.CHAINING_ENABLED, " +
            "JOB_CHAIN.CHAINING_SCHEDULE, JOB_CHAIN.DESCRIPTION, JOB_CHAIN.SOURCE_JOB_ID, JOB_CHAIN.REVISION " +
            ", j1.NICKNAME source_nickname, j2.NICKNAME target_nickname";
    /**
     * JOB is joined twice, j1 for the source and j2 for the target. Because both are inner joins,
     * a chain whose source or target job row is missing is left out.
     */
    private static final String FROM = " from $px$JOB_CHAIN JOB_CHAIN " +
            " inner join $px$JOB j1 on JOB_CHAIN.SOURCE_JOB_ID = j1.JOB_ID \n" +
            "inner join $px$JOB j2 on JOB_CHAIN.CHAINED_TO_JOB_ID = j2.JOB_ID";
    private static final String WHERE = " where SOURCE_JOB_ID in (";
    private static final String ORDER = "order by j1.NICKNAME";

    public SourceChainSearch(int maxRecords) {
        super(maxRecords);
    }

    public List<Connection.Row> query() throws Database.DBException, ValidationException {
        validate();
        List<Long> sourceJobs = mSourceJobIds == null ? Collections.<Long>emptyList() : Arrays.asList(mSourceJobIds);
        // Builds one placeholder per id inside the IN list. A null or empty id array drops the
        // WHERE clause entirely, so all chains are returned.
        String where = sourceJobs.isEmpty() ? "" : WHERE + StringUtil.join("?", ",", sourceJobs.size()) + ")";
        List<Connection.DBType> types = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (Long id : sourceJobs) {
            types.add(Connection.DBType.LONG);
            params.add(id);
        }
        // The database builds the final statement from the four parts and caps it at getMaxRecords
        // rows.
        String sql = Constant.getDatabase().getCappedSQL(SELECT, FROM, where, ORDER, getMaxRecords());
        return fetchRows(types, params, sql);
    }

    public void setSourceJobIds(Long[] sourceJobIds) {
        mSourceJobIds = sourceJobIds;
    }
}
