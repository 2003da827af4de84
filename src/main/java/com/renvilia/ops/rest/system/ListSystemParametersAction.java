/*
 * Lists every editable system parameter as JSON, using the base class's listAll.
 */
package com.renvilia.ops.rest.system;

import com.renvilia.jdk.db.Database;
import com.renvilia.ops.api.bean.system.SystemParameterListing;
import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.suite.servlet.view.JsonView;

/**
 * LIST internal Ops admin system-wide parameters
 */
public class ListSystemParametersAction extends AbstractSystemParameterAction {

  /**
   * Database failures from the query propagate as DBException and are not converted here.
   */
  @Override
  public JsonView process(RequestExtractor req) throws Database.DBException {
    SystemParameterListing listing = listAll();
    return new JsonView(listing);
  }
}
