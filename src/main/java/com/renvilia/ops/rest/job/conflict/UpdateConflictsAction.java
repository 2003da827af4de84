/*
 * Replaces the stored conflict groups with those in the request body, then answers with the same
 * conflict description the list endpoint gives, read after the save.
 */
package com.renvilia.ops.rest.job.conflict;

import com.renvilia.ops.api.bean.job.ConflictUpdateRequest;
import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.ops.job.config.ConflictConfigurator;
import com.renvilia.suite.servlet.view.JsonView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

@SuppressWarnings("serial")
public class UpdateConflictsAction extends AbstractConflictsAction {

   @Override
   public JsonView process(RequestExtractor req) throws Exception {
      ConflictUpdateRequest body = buildRequestBody(ConflictUpdateRequest.class, req);

      List<LinkedHashSet<Long>> conflicts = body.getConflicts();
      // A body without conflicts is saved as an empty list of groups.
      if (conflicts == null) {
         conflicts = new ArrayList<LinkedHashSet<Long>>();
      }
      List<List<Long>> copiedConflicts = new ArrayList<List<Long>>();
      // Each LinkedHashSet already holds a group's ids once each, in their given order. Copying
      // each set to a list gives the list of lists that saveOrderedConflicts takes.
      for (LinkedHashSet<Long> set : conflicts) {
         copiedConflicts.add(new ArrayList<Long>(set));
      }
      ConflictConfigurator.get().saveOrderedConflicts(copiedConflicts);

      Map<String, Object> map = describeConflicts();
      return new JsonView(map);
   }
}
