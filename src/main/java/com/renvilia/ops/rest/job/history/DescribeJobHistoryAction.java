/*
 * Describes one job runtime, given by the jobHistoryId property, under a runtime key. The row
 * comes from the shared queryTransformed with REST formatting. It then gets its result rows as
 * output, and its recorded parameters, which are found by job id, scheduled time and runtime
 * ordinal. When the search does not return exactly one row, the action returns a null view.
 */
package com.renvilia.ops.rest.job.history;

import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.ops.bean.JobHistoryConfigBean;
import com.renvilia.ops.bean.JobHistoryResultBean;
import com.renvilia.ops.job.param.Type;
import com.renvilia.ops.job.search.JobHistorySearch;
import com.renvilia.suite.servlet.view.JsonView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@SuppressWarnings("serial")
public class DescribeJobHistoryAction extends AbstractJobHistoryAction {

   public Long getJobHistoryId() {
      return mJobHistoryId;
   }

   public void setJobHistoryId(Long jobHistoryId) {
      mJobHistoryId = jobHistoryId;
   }

   @Override
   public JsonView process(RequestExtractor req) throws Exception {
      // Asks for at most one record, with no start key, ascending order and no parameter filters,
      // in the same argument order ListHistoryAction uses.
      JobHistorySearch search = JobHistorySearch.createAPISearch(1, null, false, null);
      search.setJobHistoryIds(new Long[] { getJobHistoryId() });
      List<Map<String, Object>> query = queryTransformed(search, true);
      if (query.size() == 1) {
         Map<String, Object> map = query.get(0);
         List<JobHistoryResultBean> results = JobHistoryResultBean.getJobHistoryResultBeanRowsByJobHistoryId(getJobHistoryId());
         List<Map<String, Object>> rows = toRows(results, "jobHistoryId", "revision", "chainProcessed");
         for (Map<String, Object> r : rows) {
            // Each result row's jobHistoryResultId key is moved to jobRuntimeResultId, to match
            // the runtime naming used elsewhere in the response.
            r.put("jobRuntimeResultId", r.remove("jobHistoryResultId"));
         }
         map.put("output", rows);
         
         // jobId is read from the nested job map that queryTransformed builds, so this depends on
         // that grouping having run first.
         Long jobId = (Long) ((Map<?, ?>) map.get("job")).get("jobId");
         Long runtimeOrdinal = (Long) map.get("runtimeOrdinal");
         DateTime scheduledTime = (DateTime) map.get("scheduledTime");
         List<Map<String, Object>> paramRows = buildParameterMap(jobId, scheduledTime, runtimeOrdinal);
         map.put("parameters", paramRows);
         
         return new JsonView(Collections.singletonMap("runtime", map));
      }
      return null;
   }

   /**
    * Each parameter name becomes one entry. Its name and type come from the first row of its
    * group, and its values come from all rows in row order. For rows a=1, a=2, b=3 the output is a
    * with values 1 and 2, then b with 3.
    */
   private List<Map<String, Object>> buildParameterMap(Long jobId, DateTime scheduledTime, Long runtimeOrdinal) throws Database.DBException {
      List<JobHistoryConfigBean> params = JobHistoryConfigBean.getJobHistoryConfigBeanRowsByJobIdAndScheduledTimeAndRuntimeOrdinal(jobId, scheduledTime, runtimeOrdinal);
      TreeMap<String, List<JobHistoryConfigBean>> groupedParams = groupParams(params);
      
      List<Map<String, Object>> paramRows = new ArrayList<Map<String, Object>>();
      for (Map.Entry<String, List<JobHistoryConfigBean>> entry : groupedParams.entrySet()) {
         List<JobHistoryConfigBean> list = entry.getValue();
         JobHistoryConfigBean first = list.get(0);
         List<String> values = new ArrayList<String>();
         for (JobHistoryConfigBean conf : list) {
            values.add(conf.getValue());
         }
         Map<String, Object> paramMap = new LinkedHashMap<String, Object>();
         paramMap.put("name", first.getParameterName());
         paramMap.put("type", Type.fromClassName(first.getParameterType()));
         paramMap.put("values", values);
         paramRows.add(paramMap);
      }
      return paramRows;
   }
   
   /**
    * TreeMap keeps the parameter names in sorted order, and that sets the order of the parameters
    * list.
    */
   private TreeMap<String, List<JobHistoryConfigBean>> groupParams(List<JobHistoryConfigBean> configs) {
      TreeMap<String, List<JobHistoryConfigBean>> map = new TreeMap<String, List<JobHistoryConfigBean>>();
      for (JobHistoryConfigBean jcb : configs) {
         List<JobHistoryConfigBean> list = map.get(jcb.getParameterName());
         if (list == null) {
            list = new ArrayList<JobHistoryConfigBean>();
            map.put(jcb.getParameterName(), list);
         }
         list.add(jcb);
      }
      return map;
   }

   private Long mJobHistoryId;
}
