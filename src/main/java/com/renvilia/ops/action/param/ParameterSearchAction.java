/*
 * Loads every operations parameter whose EDITABLE flag is true, ordered by name, and returns the
 * list under "results". The input bean is not read. HostParameterChangeAction calls this execute
 * after its host change so that the list is refreshed.
 */
package com.renvilia.ops.action.param;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.ops.bean.OperationsParameterBean;
import com.renvilia.suite.action.Action;

import java.util.List;
import java.util.Map;

@Action.ActionValidation(requiresValidation=false,requiredRole="Admin")
public class ParameterSearchAction extends Action<DashboardParameterBean> {
    private List<OperationsParameterBean> mResults;
    /**
     * Selects the parameter columns explicitly and binds one BOOLEAN parameter to EDITABLE;
     * execute always passes TRUE, so non-editable parameters are never returned.
     */
    private static final StatementDefinition.ReadStmtDefinition VISIBLE_OPERATIONS_BY_NAME = new StatementDefinition.ReadStmtDefinition("select OPERATIONS_PARAMETER.OPERATIONS_PARAMETER_ID, OPERATIONS_PARAMETER.CATEGORY, OPERATIONS_PARAMETER.DESCRIPTION, OPERATIONS_PARAMETER.EDITABLE, OPERATIONS_PARAMETER.NAME, OPERATIONS_PARAMETER.TYPE, OPERATIONS_PARAMETER.UPDATE_TIME, OPERATIONS_PARAMETER.VALUE, OPERATIONS_PARAMETER.REVISION  from $px$OPERATIONS_PARAMETER OPERATIONS_PARAMETER  where EDITABLE = ? order by NAME", Connection.DBType.BOOLEAN);

    @Override
    protected void execute(DashboardParameterBean t) throws Exception {
        mResults = OperationsParameterBean.getOperationsParameterBeanRows(VISIBLE_OPERATIONS_BY_NAME,Boolean.TRUE);
    }

    public List<OperationsParameterBean> getResults() { return mResults; }

    @Override protected void addCustomResults(Map<String, Object> map) {
        map.put("results", getResults());
    }
}
