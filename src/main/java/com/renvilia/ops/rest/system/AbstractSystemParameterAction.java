/*
 * Shared base for the system parameter REST actions. listAll reads the parameter rows whose
 * EDITABLE flag is true, ordered by name. It maps each row through transformBean and wraps the
 * results in a listing. Subclasses also call transformBean on single rows they look up themselves,
 * so every endpoint renders a parameter the same way.
 */
package com.renvilia.ops.rest.system;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.ops.api.bean.system.SystemParameter;
import com.renvilia.ops.api.bean.system.SystemParameterListing;
import com.renvilia.ops.api.enums.Category;
import com.renvilia.ops.api.enums.ParameterType;
import com.renvilia.ops.bean.OperationsParameterBean;
import com.renvilia.ops.job.param.Type;
import com.renvilia.ops.rest.RestAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Internal Ops admin system-wide parameter super class. Contains filter definition for user-visible parameters, and a transformation
 * method to convert
 * DB beans to API beans.
 */
public abstract class AbstractSystemParameterAction extends RestAction {

  /**
   * The query takes one BOOLEAN argument for EDITABLE; listAll passes TRUE, so non-editable rows
   * never reach the listing.
   */
  private static final StatementDefinition.ReadStmtDefinition VISIBLE_OPERATIONS_BY_NAME = new StatementDefinition.ReadStmtDefinition(
      "select OPERATIONS_PARAMETER.OPERATIONS_PARAMETER_ID, OPERATIONS_PARAMETER.CATEGORY, OPERATIONS_PARAMETER.DESCRIPTION, " +
          "OPERATIONS_PARAMETER.EDITABLE, OPERATIONS_PARAMETER.NAME, OPERATIONS_PARAMETER.TYPE, OPERATIONS_PARAMETER.UPDATE_TIME, " +
          "OPERATIONS_PARAMETER.VALUE, OPERATIONS_PARAMETER.REVISION  from $px$OPERATIONS_PARAMETER OPERATIONS_PARAMETER  where " +
          "EDITABLE = ? order by NAME", Connection.DBType.BOOLEAN);

  protected SystemParameterListing listAll() throws Database.DBException {
    List<OperationsParameterBean> results = OperationsParameterBean.getOperationsParameterBeanRows(VISIBLE_OPERATIONS_BY_NAME, Boolean.TRUE);
    List<SystemParameter> params = new ArrayList<>(results.size());
    for (OperationsParameterBean b : results) {
      params.add(transformBean(b));
    }
    return new SystemParameterListing().withParameters(params);
  }

  /**
   * The stored type is a class name resolved to a job Type, and that Type's constant name must
   * also exist in ParameterType. The stored category must likewise match a Category constant name,
   * otherwise valueOf throws IllegalArgumentException and the row cannot be rendered.
   */
  protected SystemParameter transformBean(OperationsParameterBean b) {
    Type backingType = Type.fromClassName(b.getType());
    return new SystemParameter().withName(b.getName()).withDescription(b.getDescription()).withValue(b.getValue())
        .withType(ParameterType.valueOf(backingType.name())).withCategory(Category.valueOf(b.getCategory()));
  }

}
