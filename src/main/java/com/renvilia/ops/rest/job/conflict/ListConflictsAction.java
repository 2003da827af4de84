/*
 * Returns the current conflict groups and ungrouped jobs as JSON through the shared
 * describeConflicts, without reading any request input.
 */
package com.renvilia.ops.rest.job.conflict;

import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.suite.servlet.view.JsonView;

import java.util.Map;

@SuppressWarnings("serial")
public class ListConflictsAction extends AbstractConflictsAction {

   @Override
   public JsonView process(RequestExtractor req) throws Exception {
      Map<String, Object> map = describeConflicts();
      return new JsonView(map);
   }
}
