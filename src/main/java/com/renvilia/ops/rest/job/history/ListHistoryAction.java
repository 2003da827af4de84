/*
 * Lists job runtimes in a time window, as pages of reshaped rows. search reads quantity, sort,
 * startKey, the time range, and host, folder, status and parameter filters from the request. It
 * runs a JobHistorySearch through queryTransformed and returns the rows with the window used. When
 * more rows exist, it also returns a key for the next page. ListJobHistoryAction reuses search
 * with a fixed job id.
 */
package com.renvilia.ops.rest.job.history;

import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.ops.bean.JobHistoryBean;
import com.renvilia.ops.job.search.JobHistorySearch;
import com.renvilia.suite.action.ValidationException;
import com.renvilia.suite.servlet.view.JsonView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("serial")
public class ListHistoryAction extends AbstractJobHistoryAction {

   @Override
   public JsonView process(RequestExtractor req) throws Exception {
      String[] jobIds = req.getParameterMap().get("jobId");
      return search(req, true, jobIds);
   }

   public JsonView search(RequestExtractor req, boolean restFormat, String... jobIds) throws Exception {
      int maxRecords = getMaxRecordsConfig();
      String qty = req.getParameter("quantity");
      // A quantity that is not an integer, or is zero or negative, is rejected: both 0 and abc
      // fail. The bare exception inside the try exists only to reach the shared catch, so both
      // cases give the same message.
      if (!StringUtil.isEmpty(qty)) {
         try {
            maxRecords = Integer.parseInt(qty);
            if (maxRecords <= 0) {
               throw new Exception();
            }
         }
         catch (Exception e) {
            throw new ValidationException("Invalid quantity: " + qty);
         }
      }

      String startKey = req.getParameter("startKey");

      String sort = req.getParameter("sort");
      if (!StringUtil.isEmpty(sort)) {
         if (!"asc".equalsIgnoreCase(sort) && !"desc".equalsIgnoreCase(sort)) {
            throw new ValidationException("Invalid sort direction: " + sort);
         }
      }
      // A missing sort parameter means ascending order.
      boolean descending = "desc".equalsIgnoreCase(sort);

      Map<String, List<String>> paramVals = getParameterFilters(req);

      JobHistorySearch search = JobHistorySearch.createAPISearch(maxRecords + 1, startKey, descending, paramVals); // +1 to learn if another page is there

      String start = req.getParameter("start");
      if (start == null) {
         // Without start, the window begins one day before the current time, with seconds cleared,
         // plus one minute.
         search.setFromTime(new DateTime().clearSeconds().addDays(-1).addMinutes(1));
      }
      else {
         search.setFromTime(safeParseDateTime(start));
      }

      String end = req.getParameter("end");
      if (end == null) {
         // Without end, the window runs one day from the start, whether start was given or
         // defaulted.
         search.setToTime(search.getFromTime().addDays(1));
      }
      else {
         search.setToTime(safeParseDateTime(end));
      }

      if (jobIds != null) {
         Long[] jobs = new Long[jobIds.length];
         for (int i = 0; i < jobs.length; i++) {
            jobs[i] = safeParse(jobIds[i]);
         }
         search.setJobs(jobs);
      }

      search.setHosts(req.getParameterMap().get("host"));
      search.setFolders(req.getParameterMap().get("folder"));
      String[] statuses = req.getParameterMap().get("status");
      if (statuses != null) {
         JobHistoryBean.Status[] status = new JobHistoryBean.Status[statuses.length];
         for (int i = 0; i < statuses.length; i++) {
            status[i] = valueOfJobHistoryStatus(statuses[i]);
         }
         search.setStatuses(status);
      }

      List<Map<String, Object>> queryResults = queryTransformed(search, restFormat);

      Map<String, Object> result = new HashMap<String, Object>();
      // One extra row was requested, so getting more than maxRecords rows means another page
      // exists. With quantity 50 and 51 rows returned, the key comes from row 51 and only the
      // first 50 rows are returned.
      boolean capped = queryResults.size() > maxRecords;
      String pagingKey = null;
      if (capped) {
         pagingKey = search.getPagingKey(queryResults.get(queryResults.size() - 1));
         queryResults = queryResults.subList(0, maxRecords);
      }
      result.put("runtimes", queryResults);

      if (pagingKey != null) {
         result.put("nextPageStartKey", pagingKey);
      }
      result.put("start", search.getFromTime());
      result.put("end", search.getToTime());
      return new JsonView(result);
   }
}
