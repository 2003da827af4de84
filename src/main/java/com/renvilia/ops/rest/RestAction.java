/*
 * Abstract base for REST handlers: subclasses implement process and lean on the helpers here to
 * parse and validate request bodies, turn database beans into maps for JSON views, and convert
 * ids, times and enum names into typed values or a ValidationException. describeJob builds one map
 * from a job's row, its schedules, running hosts and parameter detail, and wraps it in a JsonView.
 * addJobSchedules sorts the job's states by effective date, keeps those overlapping an optional
 * date window and attaches ad hoc parameters grouped by ordinal. toRow is the shared conversion
 * step, and the convert methods rename its keys afterwards into the names the API exposes.
 */
package com.renvilia.ops.rest;

import com.renvilia.jdk.bean.AbstractBean;
import com.renvilia.jdk.db.Database.DBException;
import com.renvilia.jdk.db.Database.NoDataFoundException;
import com.renvilia.jdk.db.StatementDefinition.Revision;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.text.Json;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.ops.action.job.ParamWrapper;
import com.renvilia.ops.api.bean.job.ConfigurationParameter;
import com.renvilia.ops.api.bean.job.Job;
import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.ops.bean.JobBean;
import com.renvilia.ops.bean.JobBean.RecoveryType;
import com.renvilia.ops.bean.JobChainBean;
import com.renvilia.ops.bean.JobChainModeBean;
import com.renvilia.ops.bean.JobHistoryBean;
import com.renvilia.ops.bean.JobHistoryConfigBean;
import com.renvilia.ops.bean.JobRunningHostBean;
import com.renvilia.ops.bean.JobStateBean;
import com.renvilia.ops.event.Category;
import com.renvilia.ops.event.Level;
import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.ops.job.config.JobParameterDetail;
import com.renvilia.ops.job.param.JobParameter;
import com.renvilia.ops.job.param.Type;
import com.renvilia.ops.parameter.ParameterException;
import com.renvilia.ops.parameter.Parameters;
import com.renvilia.suite.action.ValidationException;
import com.renvilia.suite.action.Validator;
import com.renvilia.suite.servlet.view.JsonView;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * RestAction is a base class for processing requests and building responses.
 */
public abstract class RestAction {

   private static final Logger LOGGER = Logger.get();

   protected static final String MAX_RECORDS_KEY = "maxRecords";
   protected static final int DEFAULT_MAX_RECORDS = 2500;

   public abstract JsonView process(RequestExtractor request) throws Exception;

   /**
    * A missing body becomes a default-constructed instance, so validation still runs on it and the
    * class needs a public no-argument constructor. Every failure other than ValidationException is
    * logged and wrapped, so callers only ever see ValidationException.
    */
   public <T> T buildRequestBody(Class<T> clazz, RequestExtractor req) throws ValidationException {
      try {
         T t = req.getRequestBody(clazz);
         if (t == null) {
            t = clazz.newInstance();
         }
         validate(t);
         return t;
      } catch (ValidationException vex) {
         LOGGER.warn("Error parsing REST request", vex);
         throw vex;
      } catch (Exception e) {
         LOGGER.warn("Error parsing REST request", e);
         throw new ValidationException("Error parsing body: " + e.getMessage());
      }
   }

   /**
    * All validator messages are gathered into one ValidationException rather than failing on the
    * first; an empty result returns normally.
    */
   protected <T> void validate(T t) throws ValidationException {
      List<Exception> validationExceptions = new Validator().validate(t);
      if (!validationExceptions.isEmpty()) {
         List<String> messages = new ArrayList<String>();
         for (Exception exception : validationExceptions) {
            messages.add(exception.getMessage());
         }
         throw new ValidationException(messages);
      }
   }

   /**
    * Goes through the Parameters cache, so the value is only as fresh as the last reload. With no
    * row named maxRecords this yields 2500; two or more rows, or a stored type other than Integer,
    * raise ParameterException, and the stored string is turned into an Integer through its String
    * constructor.
    */
   protected int getMaxRecordsConfig() throws ParameterException {
      return Parameters.get().getSingle(Integer.class, MAX_RECORDS_KEY, DEFAULT_MAX_RECORDS);
   }

   protected JsonView describeJob(JobBean job) throws DBException, ValidationException, ParameterException {
      return describeJob(job, false);
   }

   @SuppressWarnings("unchecked")
   protected JsonView describeJob(JobBean job, boolean ignoreFailures) throws DBException, ValidationException, ParameterException {
      // LinkedHashSet keeps hosts in ascending running-host id order and drops repeated host
      // names.
      Set<String> jobRunningHosts = new LinkedHashSet<String>();
      for (JobRunningHostBean h : JobRunningHostBean.getJobRunningHostBeanRowsByJob(job, JobRunningHostBean.Columns.JOB_RUNNING_HOST_ID.asc())) {
         jobRunningHosts.add(h.getRunningHost());
      }

      Map<String, Object> map = new HashMap<String, Object>();
      Map<String, Object> jobMap = describeSimpleJob(job);
      map.put("job", jobMap);
      addJobSchedules(job.getPrimaryKeyId(), map);
      map.put("hosts", jobRunningHosts);
      JobParameterDetail param = new JobParameterDetail();
      try {
         param = JobConfigurator.get().describeJobParameters(job.getPrimaryKeyId(), job.getJobClass());
      } catch (ValidationException e) {
         if (!ignoreFailures && e.getMessage().contains(job.getJobClass())) {
            throw e;
         }
      }

      if (!StringUtil.isEmpty(param.getJobDescription())) {
         map.put("jobClassDescription", param.getJobDescription());
      }
      List<ParamWrapper> wrappers = new ArrayList<ParamWrapper>();
      wrappers.addAll(param.getDefinedParameters());
      wrappers.addAll(param.getCustomParameters());
      map.put("parameters", wrappers);
      return new JsonView(map);
   }

   /**
    * Renames retry columns to API names. A null interval becomes 0, and the exponent becomes a
    * boolean that is true only for a stored 2: 2 gives true, while 1 or null gives false. The
    * casts assume these columns hold Long values.
    */
   protected Map<String, Object> describeSimpleJob(JobBean job) throws DBException {
      Map<String, Object> jobMap = toRow(job);
      jobMap.put("autoRetryCount", jobMap.remove("failureRetries"));
      Long val = (Long) jobMap.remove("failureRetryInterval");
      jobMap.put("autoRetryInterval", val == null ? 0 : val);
      val = (Long) jobMap.remove("failureRetryExponent");
      jobMap.put("autoRetryIntervalExponent", val == null ? false : (val == 2));
      // Passing null as the second argument asks the configurator with no extra context; the
      // result is stored as-is under interruptable.
      jobMap.put("interruptable", JobConfigurator.get().isInterruptable(job.getJobClass(), null));
      return jobMap;
   }

   /**
    * Round-trips the map through REST JSON to get a typed Job, so the map keys produced by
    * describeSimpleJob must match Job's JSON property names.
    */
   protected Job describeSimpleJobTyped(JobBean job) throws DBException {
      Map<String, Object> jobMap = describeSimpleJob(job);

      StringWriter sw = new StringWriter();
      Json.toRestJson(jobMap, null, sw);

      return Json.fromRestJson(Job.class, sw.toString());
   }

   protected void addJobSchedules(Long jobId, Map<String, Object> map) throws DBException, ValidationException {
      addJobSchedules(jobId, map, null, null);
   }

   @SuppressWarnings({ "unchecked", "rawtypes" })
   protected void addJobSchedules(Long jobId, Map<String, Object> map, DateTime start, DateTime end) throws DBException, ValidationException {
      List<JobStateBean> jobStates = JobConfigurator.get().getJobStates(jobId, true);

      JobStateBean currentState = JobConfigurator.get().getCurrentJobState(jobId, false);
      if (currentState != null) {
         map.put("currentJobScheduleId", currentState.getPrimaryKeyId());
      }

      // Sorting by effective date ascending makes the schedules list chronological regardless of
      // the order getJobStates returns.
      Collections.sort(jobStates, new Comparator<JobStateBean>() {
         public int compare(JobStateBean o1, JobStateBean o2) {
            return o1.getEffectiveDate().compareTo(o2.getEffectiveDate());
         }
      });
      List<Map<String, Object>> allStates = new ArrayList<Map<String, Object>>(jobStates.size());
      for (JobStateBean sb : jobStates) {
         if (isStateInsideDates(sb, start, end)) {
            Map<String, Object> stateRow = convertJobState(sb);

            // Each map entry becomes an {ordinal, parameters} object; the ordinalParameters key is
            // added only when at least one ordinal has ad hoc parameters.
            Map<Long, List<JobHistoryConfigBean>> runtimeConfigParamsByOrdinal = JobConfigurator.get().getAllScheduledAdHocParams(sb);
            if (runtimeConfigParamsByOrdinal != null && !runtimeConfigParamsByOrdinal.isEmpty()) {

               List<Map<String, Object>> ordinalParameters = new ArrayList<Map<String, Object>>();

               for (Map.Entry<Long, List<JobHistoryConfigBean>> config : runtimeConfigParamsByOrdinal.entrySet()) {
                  Map<String, Object> ordinalConfigParams = new HashMap<String, Object>();

                  List<Map<String, Object>> runtimeConfigParamsList = new ArrayList<Map<String, Object>>();
                  for (JobHistoryConfigBean bean : config.getValue()) {
                     runtimeConfigParamsList.add(convertJobHistoryConfig(bean));
                  }

                  ordinalConfigParams.put("ordinal", config.getKey());
                  ordinalConfigParams.put("parameters", runtimeConfigParamsList);
                  ordinalParameters.add(ordinalConfigParams);
               }

               stateRow.put("ordinalParameters", ordinalParameters);
            }

            allStates.add(stateRow);
         }

      }
      map.put("schedules", allStates);
   }

   /**
    * Overlap test with inclusive bounds: a state is dropped only if it ends before start or takes
    * effect after end. With start 10 and end 20, a state running 5 to 9 is dropped, 15 to 30 is
    * kept, and one effective at 21 is dropped. With both bounds null the state's dates are not
    * read.
    */
   protected boolean isStateInsideDates(JobStateBean jobState, DateTime start, DateTime end) {
      if (start == null && end == null) {
         return true;
      }
      boolean retVal = true;
      if (start != null && jobState.getEndDate().compareTo(start) < 0) {
         retVal = false;
      }
      if (retVal && end != null && end.compareTo(jobState.getEffectiveDate()) < 0) {
         retVal = false;
      }
      return retVal;
   }

   /**
    * jobStateId here comes from toRow's primary key renaming of JobStateBean, and is then exposed
    * as jobScheduleId; jobId is excluded and revision removed.
    */
   private Map<String, Object> convertJobState(JobStateBean sb) throws DBException {
      Map<String, Object> stateRow = toRow(sb, "jobId");
      stateRow.remove("revision");
      rename(stateRow, "jobStatus", "status");
      rename(stateRow, "jobStateId", "jobScheduleId");
      return stateRow;
   }

   /**
    * Excluded keys are given in their renamed form because toRow checks exclusions after renaming.
    * The class-name type becomes a Type constant name, and the single value is also wrapped in a
    * one-element values list while the value key stays in the map.
    */
   private Map<String, Object> convertJobHistoryConfig(JobHistoryConfigBean historyConfig) throws DBException {
      Map<String, Object> historyConfigRow = toRow(historyConfig, "jobHistoryConfigId", "jobId", "revision", "scheduledTime");
      rename(historyConfigRow, "parameterName", "name");
      rename(historyConfigRow, "parameterType", "type");
      historyConfigRow.put("type", Type.fromClassName((String) historyConfigRow.get("type")).name());
      String value = (String) historyConfigRow.get("value");
      historyConfigRow.put("values", Arrays.asList(value));
      return historyConfigRow;
   }

   // ------------------------------------ utility ------------------------

   private static final String PARAM_PREFIX = "param_";

   /**
    * Query parameters named param_<name> become parameter filters, e.g. param_x=a&param_x=b
    * gives {x: [a, b]}; a bare param_ is ignored.
    */
   protected Map<String, List<String>> getParameterFilters(RequestExtractor req) {
      Map<String, List<String>> paramVals = new LinkedHashMap<String, List<String>>();
      for (Map.Entry<String, String[]> entry : req.getParameterMap().entrySet()) {
         if (entry.getKey().startsWith(PARAM_PREFIX) && entry.getKey().length() > PARAM_PREFIX.length()) {
            String key = entry.getKey().substring(PARAM_PREFIX.length());
            List<String> list = new ArrayList<String>();
            paramVals.put(key, list);
            // The request's array is copied into a new list, so later changes to the list do not
            // touch the request's values.
            Collections.addAll(list, entry.getValue());
         }
      }
      return paramVals;
   }

   /**
    * A missing row yields null instead of an exception, so callers must check for null; other
    * database errors still propagate.
    */
   protected JobBean loadJob(Long jobId) throws DBException, ValidationException {
      try {
         return JobBean.getJobBeanByPrimaryKey(jobId);
      } catch (NoDataFoundException nde) {
         return null;
      }
   }

   protected JobChainBean loadJobChain(Long jobChainId) throws DBException, ValidationException {
      try {
         return JobChainBean.getJobChainBeanByPrimaryKey(jobChainId);
      } catch (NoDataFoundException nde) {
         return null;
      }
   }

   /**
    * Any parse failure, including null, non-digits or a number beyond the long range, becomes a
    * ValidationException that names the input.
    */
   public Long safeParse(String id) throws ValidationException {
      try {
         return Long.parseLong(id);
      } catch (Exception e) {
         throw new ValidationException("Error parsing numeric resource ID: " + id);
      }
   }

   /**
    * An all-digit string is read as a long and passed to the DateTime constructor; a string whose
    * length equals the no-zone format length uses that format, and anything else uses the zoned
    * format. A null input throws inside the try and so also ends as a ValidationException.
    */
   protected DateTime safeParseDateTime(String time) throws ValidationException {
      try {
         if (time.matches("\\d+")) {
            return new DateTime(Long.valueOf(time).longValue());
         }
         if (time.length() == Json.NO_TZ_REST_FORMAT_LENGTH) {
            return Json.NO_TZ_REST_DATETIME_FORMAT.parse(time);
         }
         return Json.REST_DATETIME_FORMAT.parse(time);
      } catch (Exception e) {
         throw new ValidationException("Error parsing time: " + time);
      }
   }

   @SuppressWarnings("unchecked")
   protected Map<String, Object> toRow(AbstractBean<?> bean, String... toExclude) throws DBException {
      Map<String, Object> map = bean.toMap(false);
      Map<String, Object> transformed = new LinkedHashMap<String, Object>();
      Set<String> exclusions = new HashSet<String>();
      exclusions.add("type");
      if (toExclude != null) {
         Collections.addAll(exclusions, toExclude);
      }
      for (Entry<String, Object> entry : map.entrySet()) {
         String newKey = entry.getKey().substring(entry.getKey().lastIndexOf(46) + 1);
         newKey = newKey.substring(0, 1).toLowerCase() + newKey.substring(1);
         Object val = entry.getValue();
         if (val instanceof Revision) {
            val = ((Revision) val).getRevision();
         } else if (val != null && Enum.class.isAssignableFrom(val.getClass())) {
            val = ((Enum<?>) val).name();
         } else if ("primaryKeyId".equals(newKey)) {
            String simpleName = bean.getClass().getSimpleName();
            newKey = simpleName.substring(0, simpleName.lastIndexOf("Bean")) + "Id";
            newKey = newKey.substring(0, 1).toLowerCase() + newKey.substring(1);
         }
         if (!exclusions.contains(newKey)) {
            transformed.put(newKey, val);
         }
      }
      return transformed;
   }

   /**
    * The same exclusions apply to every bean; the list is sized up front to the input size.
    */
   protected List<Map<String, Object>> toRows(List<? extends AbstractBean<?>> beans, String... toExclude) throws DBException {
      List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>(beans.size());
      for (AbstractBean<?> abstractBean : beans) {
         rows.add(toRow(abstractBean, toExclude));
      }
      return rows;
   }

   /**
    * Treats both null and the empty string as missing, so getDefault("", "x") gives "x" while
    * getDefault(" ", "x") keeps the space.
    */
   protected <T> T getDefault(T requestVal, T defaultVal) {
      return (requestVal == null || "".equals(requestVal) ? defaultVal : requestVal);
   }

   /**
    * The name is upper-cased before lookup; null passes through as null, and an unknown name
    * becomes a ValidationException naming the input.
    */
   protected Type valueOfParamType(String type) throws ValidationException {
      try {
         return (type == null ? null : Type.valueOf(type.toUpperCase()));
      } catch (IllegalArgumentException e) {
         throw new ValidationException("Invalid parameter type: " + type);
      }
   }

   protected JobStateBean.JobStatus valueOfJobStatus(String state) throws ValidationException {
      try {
         return (state == null ? null : JobStateBean.JobStatus.valueOfJobStatus(state.toUpperCase()));
      } catch (IllegalArgumentException e) {
         throw new ValidationException("Invalid job state: " + state);
      }
   }

   protected JobChainModeBean.Status valueOfJobChainStatus(String state) throws ValidationException {
      try {
         return (state == null ? null : JobChainModeBean.Status.valueOfStatus(state.toUpperCase()));
      } catch (IllegalArgumentException e) {
         throw new ValidationException("Invalid job chain state: " + state);
      }
   }

   protected JobHistoryBean.Status valueOfJobHistoryStatus(String state) throws ValidationException {
      try {
         return (state == null ? null : JobHistoryBean.Status.valueOfStatus(state.toUpperCase()));
      } catch (IllegalArgumentException e) {
         throw new ValidationException("Invalid job history state: " + state);
      }
   }

   protected RecoveryType valueOfRecoveryType(String type) throws ValidationException {
      try {
         return (type == null ? null : JobBean.RecoveryType.valueOfRecoveryType(type.toUpperCase()));
      } catch (IllegalArgumentException e) {
         throw new ValidationException("Invalid recovery type: " + type);
      }
   }

   /**
    * Besides upper-casing, spaces become underscores, so "a b" is looked up as A_B.
    */
   protected Category valueOfCategory(String category) throws ValidationException {
      try {
         return (category == null ? null : Category.valueOf(category.toUpperCase().replace(' ', '_')));
      } catch (IllegalArgumentException e) {
         throw new ValidationException("Invalid category: " + category);
      }
   }

   protected Level valueOfLevel(String level) throws ValidationException {
      try {
         return (level == null ? null : Level.valueOf(level.toUpperCase().replace(' ', '_')));
      } catch (IllegalArgumentException e) {
         throw new ValidationException("Invalid log level: " + level);
      }
   }

   /**
    * A missing key or a null value leaves the map without either key, because the removal happens
    * before the null check.
    */
   protected void rename(Map<String, Object> map, String from, String to) {
      Object val = map.remove(from);
      if (val != null) {
         map.put(to, val);
      }
   }

   /**
    * Non-null fields move into a nested map under entityName; null fields are removed from the
    * outer map and lost. The nested map is added only when non-empty, but is returned either way.
    */
   protected Map<String, Object> remap(Map<String, Object> map, String entityName, String... fields) {
      Map<String, Object> toMove = new HashMap<String, Object>();
      for (String f : fields) {
         Object val = map.remove(f);
         if (val != null) {
            toMove.put(f, val);
         }
      }
      if (!toMove.isEmpty()) {
         map.put(entityName, toMove);
      }
      return toMove;
   }

   /**
    * A null list gives a null array, not an empty one. Entries are checked in order and the first
    * one missing a name, a type or a non-empty value stops the conversion. The type is mapped back
    * through its enum name, so it must match a Type constant.
    */
   protected JobParameter[] getParameters(List<ConfigurationParameter> inParams) throws ValidationException {
      JobParameter[] params = null;
      if (inParams != null) {
         params = new JobParameter[inParams == null ? 0 : inParams.size()];
         for (int i = 0; i < params.length; i++) {
            ConfigurationParameter cp = inParams.get(i);

            if (StringUtil.isEmpty(cp.getName())) {
               throw new ValidationException("Parameter name is required.");
            }
            if (cp.getType() == null) {
               throw new ValidationException("Parameter type is required.");
            }
            if (StringUtil.isEmpty(cp.getValue())) {
               throw new ValidationException("Parameter value is required.");
            }
            Type paramType = valueOfParamType(cp.getType() == null ? null : cp.getType().name());
            params[i] = new JobParameter(cp.getName(), paramType, cp.getValue());
         }
      }
      return params;
   }
}
