/*
 * Reshapes flat job-history rows from a JobHistorySearch into the nested runtime form that the
 * history endpoints return. queryTransformed edits each result map in place. Job columns are
 * grouped under job, with the schedule under job.activeSchedule, and error and interruption fields
 * get their own maps. Chain source and resubmission fields are nested, and parallel chain-target
 * lists become a chainTargets list. The restFormat flag only decides whether top-level and
 * resubmission status values get their spaces turned into underscores.
 */
package com.renvilia.ops.rest.job.history;

import com.renvilia.jdk.lang.DateTime;
import com.renvilia.ops.job.search.JobHistorySearch;
import com.renvilia.ops.rest.RestAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractJobHistoryAction extends RestAction {

   @SuppressWarnings("unchecked")
   protected List<Map<String, Object>> queryTransformed(JobHistorySearch search, boolean restFormat) throws Exception {
      List<Map<String, Object>> results = search.query();
      for (Map<String, Object> map : results) {
         rename(map, "jobHistoryId", "jobRuntimeId");
         map.remove("adjustedStatus");
         map.remove("chainProcessed");
         map.remove("failuresProcessed");
         map.remove("jobHistoryRunningId");
         Map<String, Object> jobMap = remap(map, "job",
               "jobId", "nickname", "jobStateId",
               "effectiveDate", "stateEndDate", "pickupBufferMinutes",
               "schedule", "jobStatus", "recoveryType",
               "jobClass", "jobInterruptable", "folder",
               "chainAll", "failureRetries", "failureRetryInterval",
               "failureRetryExponent", "customCalendarId", "jobRevision",
               "minExecutionDuration", "maxExecutionDuration", "chainAll",
               "hostPreference", "autoInterrupt");
         rename(jobMap, "jobInterruptable", "interruptable");
         rename(jobMap, "jobRevision", "revision");
         rename(jobMap, "failureRetries", "autoRetryCount");
         rename(jobMap, "failureRetryInterval", "autoRetryInterval");
         // The exponent column becomes a boolean: 2 gives true, while any other value or null
         // gives false.
         Long failureRetryExponent = (Long) jobMap.remove("failureRetryExponent");
         jobMap.put("autoRetryIntervalExponent", failureRetryExponent != null && failureRetryExponent.intValue() == 2);
         // recoveryType and the schedule status are always normalized. The top-level status is
         // normalized only when restFormat is set.
         fixEnumsInMap(jobMap, "recoveryType");
         // This runs on jobMap after the job-level renames, so the schedule fields are taken from
         // the job map, not the row. The job's jobStateId ends up as activeSchedule.jobScheduleId.
         Map<String, Object> stateMap = remap(jobMap, "activeSchedule",
               "jobStateId", "schedule", "jobStatus",
               "effectiveDate", "stateEndDate", "customCalendarId");
         rename(stateMap, "jobStatus", "status");
         rename(stateMap, "jobStateId", "jobScheduleId");
         rename(stateMap, "stateEndDate", "endDate");
         fixEnumsInMap(stateMap, "status");

         Map<String, Object> errorMap = remap(map, "error", "exceptionClass",
               "error", "exceptionMessage");
         rename(errorMap, "exceptionMessage", "message");
         rename(errorMap, "error", "detail");
         Map<String, Object> interruptedMap = remap(map, "interruption",
               "interruptedBy", "interruptRequestTime", "interruptTime");
         rename(interruptedMap, "interruptedBy", "requester");
         rename(interruptedMap, "interruptRequestTime", "requestTime");

         // build chain source structures
         Map<String, Object> chainSourceMap = remap(map, "chainSource",
               "chainSourceId", "chainedFromId",
               "chainSourceScheduledTime", "chainTrigger", "chainDetail",
               "chainSourceNickname");
         rename(chainSourceMap, "chainSourceScheduledTime", "scheduledTime");
         rename(chainSourceMap, "chainedFromId", "jobRuntimeId");
         rename(chainSourceMap, "chainTrigger", "trigger");
         rename(chainSourceMap, "chainDetail", "detail");
         // The chain source's own job fields go one level further down, as chainSource.job with
         // nickname and jobId.
         Map<String, Object> chainSourceJobMap = remap(chainSourceMap, "job",
               "chainSourceNickname", "chainSourceId");
         rename(chainSourceJobMap, "chainSourceNickname", "nickname");
         rename(chainSourceJobMap, "chainSourceId", "jobId");

         // nest resubmission source and target fields
         remapResubmission(map, restFormat, "resubmissionSource", "resubSourceId", "resubScheduledTime", "resubStatus");
         remapResubmission(map, restFormat, "resubmissionTarget", "resubmittedToId", "resubmissionScheduledTime", "resubmissionStatus");

         map.remove("r");
         if (restFormat) {
            fixEnumsInMap(map, "status");
         }
         transformChainTargets(map);
      }
      return results;
   }

   /**
    * Nests one set of resubmission columns under entityName and gives them the common names
    * jobRuntimeId, scheduledTime and status, so the source and the target share one shape.
    */
   private void remapResubmission(Map<String, Object> map, boolean restFormat, String entityName, String jobHistoryIdField, String scheduleField, String statusField) {
      Map<String, Object> resubFromMap = remap(map, entityName, jobHistoryIdField, scheduleField, statusField);
      rename(resubFromMap, jobHistoryIdField, "jobRuntimeId");
      rename(resubFromMap, scheduleField, "scheduledTime");
      rename(resubFromMap, statusField, "status");
      if (restFormat) {
         fixEnumsInMap(resubFromMap, "status");
      }
   }

   /**
    * Turns spaces into underscores in the named String values, so a value "A B" becomes "A_B".
    * Missing keys and non-String values are left as they are.
    */
   private void fixEnumsInMap(Map<String, Object> map, String... names) {
      for (String name : names) {
         Object val = map.get(name);
         if (val != null && val instanceof String) {
            map.put(name, ((String) val).replace(' ', '_'));
         }
      }
   }

   @SuppressWarnings("unchecked")
   private void transformChainTargets(Map<String, Object> map) {
      List<Object> newEntities = new ArrayList<Object>();
      List<Object> times = (List<Object>) map.remove("chainTargetScheduledTimes");
      // When times is null or empty, the other chain-target lists are not removed from the map.
      // chainTargets is still set, as an empty list.
      if (times != null && !times.isEmpty()) {
         List<Object> historyIds = (List<Object>) map.remove("chainTargetJobHistoryIds");
         List<Object> jobIds = (List<Object>) map.remove("chainTargetJobIds");
         List<Object> jobNicknames = (List<Object>) map.remove("chainTargetNicknames");
         List<Object> targetDetail = (List<Object>) map.remove("chainTargetDetails");
         List<Object> targetTrigger = (List<Object>) map.remove("chainTargetTriggers");
         for (int i = 0; i < times.size(); i++) {
            DateTime time = (DateTime) times.get(i);
            Map<String, Object> chainTargetMap = new HashMap<String, Object>();
            chainTargetMap.put("scheduledTime", time);
            chainTargetMap.put("jobRuntimeId", historyIds.get(i));
            chainTargetMap.put("detail", targetDetail.get(i));
            chainTargetMap.put("trigger", targetTrigger.get(i));
            Map<String, Object> jobMap = new HashMap<String, Object>();
            jobMap.put("jobId", jobIds.get(i));
            jobMap.put("nickname", jobNicknames.get(i));
            chainTargetMap.put("job", jobMap);
            newEntities.add(chainTargetMap);
         }
      }
      map.put("chainTargets", newEntities);
   }
}
