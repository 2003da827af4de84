/*
 * Changes the value of one operations parameter. validateInput and execute each load the parameter
 * by id and submitted revision. Validation runs ParamConfigurator.validate on the new value and
 * records any failure, including a lookup failure, as an input exception. execute applies
 * updateValue to a freshly loaded bean and keeps that bean for the "parameter" result.
 */
package com.renvilia.ops.action.param;

import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.ops.bean.OperationsParameterBean;
import com.renvilia.ops.system.ParamConfigurator;
import com.renvilia.suite.action.Action;

import java.util.Map;

@Action.ActionValidation(requiresValidation=true,requiredRole="Admin")
public class ParameterUpdateAction extends Action<DashboardParameterBean> {
    private OperationsParameterBean mParameter;

    @Override public void validateInput(DashboardParameterBean t) {
        super.validateInput(t);
        // The lookup and value check run only when base validation found nothing, and any
        // exception they throw is collected rather than propagated.
        if (getExceptions().isEmpty()) try {
            OperationsParameterBean bean = OperationsParameterBean.getOperationsParameterBeanByPrimaryKeyAndRevision(t.getParameterId(), getRevision(t));
            new ParamConfigurator().validate(bean,t.getValue());
        } catch(Exception e) { getExceptions().add(e); }
    }

    @Override
    protected void execute(DashboardParameterBean t) throws Exception {
        // Loaded again instead of reusing the bean read during validation, so the revision is
        // checked once more at execution time.
        OperationsParameterBean bean = OperationsParameterBean.getOperationsParameterBeanByPrimaryKeyAndRevision(t.getParameterId(), getRevision(t));
        new ParamConfigurator().updateValue(bean,t.getValue());
        mParameter = bean;
    }

    @Override protected void addCustomResults(Map<String, Object> map) {
        super.addCustomResults(map);
        map.put("parameter", mParameter);
    }

    /**
     * Builds the revision check for the OPERATIONS_PARAMETER table from the submitted revision,
     * which is passed through unchanged.
     */
    private StatementDefinition.Revision getRevision(DashboardParameterBean t) {
        return new StatementDefinition.Revision("OPERATIONS_PARAMETER", t.getRevision());
  }
}
