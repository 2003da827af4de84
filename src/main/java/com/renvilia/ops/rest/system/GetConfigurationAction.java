/*
 * Builds a snapshot of the system configuration in the shape of a restore request: custom
 * calendars, jobs with future schedules, chains, conflicts, global parameters, subscribers, system
 * parameters, templates and users. The request's excludeItem values, checked against a fixed set,
 * switch whole sections off, and jobNickname values name jobs to leave out. Calendars are read
 * first because their id-to-name map is reused when jobs and schedules are written. Each section
 * list stays null unless at least one item is added, and the assembled object is returned as JSON.
 */
package com.renvilia.ops.rest.system;

import com.renvilia.jdk.lang.DateTime;
import com.renvilia.ops.api.bean.calendar.CustomCalendar;
import com.renvilia.ops.api.bean.calendar.CustomCalendarUpdateRequest;
import com.renvilia.ops.api.bean.job.ConfigurationParameter;
import com.renvilia.ops.api.bean.job.GlobalParameter;
import com.renvilia.ops.api.bean.job.Job;
import com.renvilia.ops.api.bean.job.JobChain;
import com.renvilia.ops.api.bean.job.JobDetail;
import com.renvilia.ops.api.bean.job.JobState;
import com.renvilia.ops.api.bean.job.ParameterDefinition;
import com.renvilia.ops.api.bean.notification.GeneralSubscription;
import com.renvilia.ops.api.bean.notification.JobExecutionSubscription;
import com.renvilia.ops.api.bean.notification.Subscriber;
import com.renvilia.ops.api.bean.notification.Template;
import com.renvilia.ops.api.bean.schedule.Schedule;
import com.renvilia.ops.api.bean.system.SystemParameter;
import com.renvilia.ops.api.bean.system.restore.ChainsRequest;
import com.renvilia.ops.api.bean.system.restore.GeneralSubscriptionSaveRequest;
import com.renvilia.ops.api.bean.system.restore.JobChainSaveRequest;
import com.renvilia.ops.api.bean.system.restore.JobExecutionSubscriptionSaveRequest;
import com.renvilia.ops.api.bean.system.restore.JobSaveRequest;
import com.renvilia.ops.api.bean.system.restore.ScheduleSaveRequest;
import com.renvilia.ops.api.bean.system.restore.SubscriberSaveRequest;
import com.renvilia.ops.api.bean.system.restore.SystemRestoreConfiguration;
import com.renvilia.ops.api.bean.system.restore.TemplateSaveRequest;
import com.renvilia.ops.api.bean.system.restore.UserSaveRequest;
import com.renvilia.ops.api.bean.user.User;
import com.renvilia.ops.api.embedded.CustomCalendarManager;
import com.renvilia.ops.api.embedded.JobManager;
import com.renvilia.ops.api.embedded.NotificationManager;
import com.renvilia.ops.api.embedded.SystemParameterManager;
import com.renvilia.ops.api.embedded.UserManager;
import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.ops.rest.RestAction;
import com.renvilia.suite.Constant;
import com.renvilia.suite.action.ValidationException;
import com.renvilia.suite.security.DBAuthenticator;
import com.renvilia.suite.servlet.view.JsonView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * GET the basic system Configuration
 */
public class GetConfigurationAction extends RestAction {

  /**
   * excludeItem and jobNickname are the request parameter names; the remaining constants are the
   * section keys accepted as excludeItem values.
   */
  public static final String EXCLUDE_ITEM = "excludeItem";
  public static final String JOB_NICKNAME = "jobNickname";
  public static final String SUBSCRIBERS = "subscribers";
  public static final String TEMPLATES = "templates";
  public static final String SYSTEM_PARAMETERS = "systemParameters";
  public static final String CUSTOM_CALENDARS = "customCalendars";
  public static final String GLOBAL_PARAMETERS = "globalParameters";
  public static final String CONFLICTS = "conflicts";
  public static final String CHAINS = "chains";
  public static final String USERS = "users";
  public static final String JOBS = "jobs";


  /**
   * Every excludeItem value is checked against this list, and its toString lists the valid choices
   * in the error message.
   */
  private static final List<String> EXCLUSION_CATEGORIES = Arrays.asList(JOBS, USERS, CHAINS, CONFLICTS, GLOBAL_PARAMETERS, CUSTOM_CALENDARS,
      SYSTEM_PARAMETERS, TEMPLATES, SUBSCRIBERS);

  @Override
  public JsonView process(RequestExtractor req) throws Exception {
    Map<String, String[]> parameterMap = req.getParameterMap();
    String[] nicknamesArr = parameterMap.get(JOB_NICKNAME);
    // An absent or empty jobNickname parameter means no job filter (null), which is also the only
    // case in which conflicts are exported.
    List<String> nicknames = (nicknamesArr == null || nicknamesArr.length == 0) ? null : Arrays.asList(nicknamesArr);

    String[] exclusionsArr = parameterMap.get(EXCLUDE_ITEM);
    // Without excludeItem, every section is exported.
    List<String> exclusions = exclusionsArr == null ? Collections.<String>emptyList() : Arrays.asList(exclusionsArr);
    // All unsupported values are gathered first and thrown together in one ValidationException,
    // before any data is read.
    ValidationException ex = new ValidationException();
    for (String excl : exclusions) {
      if (!EXCLUSION_CATEGORIES.contains(excl)) {
        ex.add(String.format("Unsupported exclusionItem [%s]. Supported items are %s.", excl, EXCLUSION_CATEGORIES.toString()));
      }
    }
    if(!ex.getMessages().isEmpty()) {
      throw ex;
    }

    SystemRestoreConfiguration initConfig = new SystemRestoreConfiguration();
    // Stays null when calendars are excluded or none exist, so the section is omitted instead of
    // holding an empty list; the same pattern is used for the sections below.
    List<CustomCalendarUpdateRequest> customCalendars = null;
    // Maps custom calendar id to name and is filled only when calendars are exported; jobs and
    // schedules below look up calendar names here.
    Map<Long, String> calendars = new HashMap<>();
    if (!exclusions.contains(CUSTOM_CALENDARS)) {
      CustomCalendarManager calMgr = new CustomCalendarManager();
      for (CustomCalendar cal : calMgr.listCalendars().getCustomCalendars()) {
        if (customCalendars == null) {
          customCalendars = new ArrayList<>();
        }
        CustomCalendarUpdateRequest calReq = new CustomCalendarUpdateRequest().withDates(cal.getDates()).withName(cal.getName());
        customCalendars.add(calReq);
        calendars.put(cal.getCustomCalendarId(), cal.getName());
      }
    }
    initConfig.setCustomCalendars(customCalendars);

    // One manager serves the job, chain, conflict and global parameter sections.
    JobManager jobMgr = new JobManager();
    List<JobSaveRequest> jobs = null;
    if (!exclusions.contains(JOBS)) {
      // Each listed job is fetched again in detail for its nickname, hosts, parameters and
      // schedules, so this loop makes one extra lookup per job.
      for (JobState job : jobMgr.listJobs(null).getJobs()) {
        JobDetail jobDetail = jobMgr.getJob(job.getJobId());
        // includeJob drops jobs whose nickname appears among the jobNickname values; for example,
        // with jobNickname=a, job a is skipped and job b is kept.
        if (includeJob(jobDetail.getJob().getNickname(), nicknames)) {
          if (jobs == null) {
            jobs = new ArrayList<>();
          }
          JobSaveRequest jobSaveRequest = new JobSaveRequest();
          // The calendar name, dates, schedule and state come from the job's active schedule. The
          // name is null when calendars are excluded or the calendar id has no entry in the map.
          jobSaveRequest.withCustomCalendarName(exclusions.contains(CUSTOM_CALENDARS) ? null : calendars.get(job.getActiveSchedule().getCustomCalendarId()))
              .withAutoInterrupt(job.isAutoInterrupt()).withAutoRetryCount(job.getAutoRetryCount()).withAutoRetryInterval(job.getAutoRetryInterval())
              .withAutoRetryIntervalExponent(job.getAutoRetryIntervalExponent()).withChainAll(job.isChainAll())
              .withFolder(job.getFolder()).withEffectiveDate(job.getActiveSchedule().getEffectiveDate()).withEndDate(job.getActiveSchedule().getEndDate())
              .withHostPreference(job.isHostPreference()).withHosts(jobDetail.getHosts()).withJobClass(job.getJobClass())
              .withMaxExecutionDuration(job.getMaxExecutionDuration()).withMinExecutionDuration(job.getMinExecutionDuration())
              .withNickname(job.getNickname()).withParameters(convertParams(jobDetail.getParameters())).withPickupBufferMinutes(job.getPickupBufferMinutes())
              .withRecoveryType(job.getRecoveryType()).withSchedule(job.getActiveSchedule().getSchedule()).withState(job.getActiveSchedule().getStatus());

          DateTime now = new DateTime();
          // The schedule list is always set on a written job, even when it stays empty, unlike the
          // section lists.
          jobSaveRequest.withJobSchedules(new ArrayList<ScheduleSaveRequest>());
          for (Schedule schedule : jobDetail.getSchedules()) {
            // Only schedules whose effective date and end date are both strictly later than this
            // moment are copied; a schedule that has already started is not added here.
            if (schedule.getEffectiveDate().compareTo(now) > 0 && schedule.getEndDate().compareTo(now) > 0) {
              ScheduleSaveRequest schedReq = new ScheduleSaveRequest();
              schedReq.withCustomCalendarName(calendars.get(schedule.getCustomCalendarId())).withEffectiveDate(schedule.getEffectiveDate())
                  .withEndDate(schedule.getEndDate()).withSchedule(schedule.getSchedule()).withState(schedule.getStatus())
                  .withOrdinalParameters(schedule.getOrdinalParameters());
              jobSaveRequest.getJobSchedules().add(schedReq);
            }
          }

          jobs.add(jobSaveRequest);
        }
      }
    }
    initConfig.setJobs(jobs);

    ChainsRequest chains = null;
    // Chains need the jobs section, and a chain is kept only when both its source and target jobs
    // pass the nickname filter.
    if (!exclusions.contains(JOBS) && !exclusions.contains(CHAINS)) {
      for (JobChain chain : jobMgr.listChains(null).getJobChains()) {
        if (includeJob(chain.getSourceJob().getNickname(), nicknames) && includeJob(chain.getTargetJob().getNickname(), nicknames)) {
          if (chains == null) {
            chains = new ChainsRequest();
            chains.setItems(new ArrayList<JobChainSaveRequest>());
          }
          JobChainSaveRequest jobChainSaveRequest = new JobChainSaveRequest();

          jobChainSaveRequest.withSourceJobNickname(chain.getSourceJob().getNickname()).withTargetJobNickname(chain.getTargetJob().getNickname())
              .withActive(chain.isActive()).withResultConditions(chain.getResultConditions()).withSchedule(chain.getSchedule())
              .withTriggerStates(chain.getTriggerStates());
          chains.getItems().add(jobChainSaveRequest);
        }
      }
    }
    initConfig.setChains(chains);

    List<List<String>> conflicts = null;
    // Conflicts are exported only when jobs are exported without a nickname filter; each conflict
    // group becomes a list of job nicknames.
    if (!exclusions.contains(JOBS) && !exclusions.contains(CONFLICTS) && (nicknames == null || nicknames.isEmpty())) {
      for (List<Job> conflictsList : jobMgr.listConflicts().getConflictJobs()) {
        if (conflicts == null) {
          conflicts = new ArrayList<>();
        }
        List<String> conflictsSet = new ArrayList<>();
        for (Job job : conflictsList) {
          conflictsSet.add(job.getNickname());
        }
        conflicts.add(conflictsSet);
      }
    }
    initConfig.setConflicts(conflicts);

    List<GlobalParameter> globalParameters = null;
    if (!exclusions.contains(GLOBAL_PARAMETERS)) {
      for (GlobalParameter param : jobMgr.listGlobalParameters().getParameters()) {
        if (globalParameters == null) {
          globalParameters = new ArrayList<>();
        }
        // A new bean copies only the name, type and values.
        globalParameters.add(new GlobalParameter().withName(param.getName()).withType(param.getType()).withValues(param.getValues()));
      }
    }
    initConfig.setGlobalParameters(globalParameters);


    // One notification manager serves both subscribers and templates.
    NotificationManager notMgr = new NotificationManager();
    List<SubscriberSaveRequest> subscribers = null;
    if (!exclusions.contains(SUBSCRIBERS)) {
      for (Subscriber sub : notMgr.listSubscribers().getSubscribers()) {
        // The list is created before the filter check, so it can end up empty but non-null when
        // every subscriber is filtered out; templates behave the same way.
        if (subscribers == null) {
          subscribers = new ArrayList<>();
        }
        SubscriberSaveRequest subRequest = new SubscriberSaveRequest();
        // Subscriptions are converted to nickname-based save requests first, because includeSub
        // edits those nickname lists in place.
        subRequest.withGeneralSubscriptions(convertGenSubs(sub.getGeneralSubscriptions())).withJobExecutionSubscriptions(convertJobSubs(sub.getJobExecutionSubscriptions()))
            .withActive(sub.isActive()).withEmailAddress(sub.getEmailAddress());
        // includeSub may remove filtered nicknames from a subscriber it keeps, so exported
        // subscriptions lose their references to left-out jobs.
        if (includeSub(subRequest, exclusions.contains(JOBS), nicknames)) {
          subscribers.add(subRequest);
        }
      }
    }
    initConfig.setSubscribers(subscribers);

    List<SystemParameter> systemParameters = null;
    if (!exclusions.contains(SYSTEM_PARAMETERS)) {
      for (SystemParameter sysParm : new SystemParameterManager().listParameters().getParameters()) {
        if (systemParameters == null) {
          systemParameters = new ArrayList<>();
        }
        // Only category, description, name and value are copied; the parameter type is not carried
        // over.
        systemParameters.add(new SystemParameter().withCategory(sysParm.getCategory()).withDescription(sysParm.getDescription())
            .withName(sysParm.getName()).withValue(sysParm.getValue()));
      }
    }
    initConfig.setSystemParameters(systemParameters);

    List<TemplateSaveRequest> templates = null;
    if (!exclusions.contains(TEMPLATES)) {
      for (Template template : notMgr.listTemplates().getTemplates()) {
        if (templates == null) {
          templates = new ArrayList<>();
        }
        // Template job references become nicknames, which includeTemplate may trim in place.
        List<String> templateJobNicknames = asNicknames(template.getJobs());
        TemplateSaveRequest templateReq = new TemplateSaveRequest();
        templateReq.withJobNicknames(templateJobNicknames).withActive(template.isActive()).withBodyTemplate(template.getBodyTemplate())
            .withCategory(template.getCategory()).withDefaultForJobs(template.isDefaultForJobs()).withName(template.getName())
            .withSubjectTemplate(template.getSubjectTemplate());
        if (includeTemplate(templateReq, exclusions.contains(JOBS), nicknames)) {
          templates.add(templateReq);
        }
      }
    }
    initConfig.setTemplates(templates);

    List<UserSaveRequest> users = null;
    // Users are exported only when the configured authenticator is a DBAuthenticator.
    if (!exclusions.contains(USERS) && Constant.getAuthenticator() instanceof DBAuthenticator) {
      for (User user : new UserManager().listUsers().getUsers()) {
        if (users == null) {
          users = new ArrayList<>();
        }
        UserSaveRequest userSaveRequest = new UserSaveRequest();
        // Passwords are not read; every exported user gets the same fixed placeholder password.
        userSaveRequest.withActive(user.isActive()).withPassword("changeme")
            .withRoles(user.getRoles()).withUserName(user.getUserName());
        users.add(userSaveRequest);
      }
    }
    initConfig.setUsers(users);

    return new JsonView(initConfig);
  }

  /**
   * Templates not tied to any job are always kept, and with jobs excluded, job-bound templates are
   * dropped. Otherwise the filtered nicknames are removed from the template's list in place, and
   * the template is kept only if some remain. For example, jobs [a, b] with filter [a] leaves [b]
   * and is kept, while filter [a, b] leaves nothing and the template is dropped.
   */
  private boolean includeTemplate(TemplateSaveRequest templateReq, boolean excludeJobs, List<String> nicknames) {
    if (templateReq.getJobNicknames() == null || templateReq.getJobNicknames().isEmpty()) {
      return true;
    } else if(excludeJobs) {
      return false;
    } else {
      if (nicknames != null) {
        templateReq.getJobNicknames().removeAll(nicknames);
      }
      return templateReq.getJobNicknames() != null && !templateReq.getJobNicknames().isEmpty();
    }
  }

  /**
   * A subscriber without job execution subscriptions is included. A null subscription nickname
   * list or a null filter marks the subscriber included. Otherwise filtered nicknames are removed
   * in place, and with jobs excluded the list is cleared. Inclusion then requires at least one
   * nickname left in some subscription.
   */
  private boolean includeSub(SubscriberSaveRequest subRequest, boolean excludeJobs, List<String> nicknames) {
    if (subRequest.getJobExecutionSubscriptions() == null || subRequest.getJobExecutionSubscriptions().isEmpty()) {
      return true;
    }
    boolean include = false;
    for (JobExecutionSubscriptionSaveRequest req : subRequest.getJobExecutionSubscriptions()) {
      List<String> jobNicknames = req.getJobNicknames();
      if (jobNicknames == null || nicknames == null) {
        include = true;
      } else {
        // Removal runs before the clear, so with jobs excluded every non-null list ends up empty.
        // A null filter instead takes the branch above, which keeps the lists intact even when
        // jobs are excluded.
        jobNicknames.removeAll(nicknames);
        if (excludeJobs) {
          jobNicknames.clear();
        }
        // Example: subscriptions [a] and [b, c] with filter [a, b] become [] and [c], so the
        // subscriber is kept.
        include |= !jobNicknames.isEmpty();
      }
    }
    return include;
  }

  /**
   * True when there is no filter, or when the nickname is not among the filtered ones.
   */
  private boolean includeJob(String nickname, List<String> nicknames) {
    return nicknames == null || !nicknames.contains(nickname);
  }

  /**
   * Null input gives null output. Each subscription's jobs are reduced to nicknames, and its
   * flags, result conditions and trigger states are copied.
   */
  private List<JobExecutionSubscriptionSaveRequest> convertJobSubs(List<JobExecutionSubscription> jobExecutionSubscriptions) {
    if (jobExecutionSubscriptions == null) {
      return null;
    }

    List<JobExecutionSubscriptionSaveRequest> retVal = new ArrayList<>(jobExecutionSubscriptions.size());
    for (JobExecutionSubscription jobSub : jobExecutionSubscriptions) {
      JobExecutionSubscriptionSaveRequest jobReq = new JobExecutionSubscriptionSaveRequest();
      jobReq.withJobNicknames(asNicknames(jobSub.getJobs())).withActive(jobSub.isActive()).withAllJobs(jobSub.isAllJobs())
          .withResultConditions(jobSub.getResultConditions()).withTriggerStates(jobSub.getTriggerStates());
      retVal.add(jobReq);
    }
    return retVal;  }

  /**
   * Keeps job order and returns a new ArrayList; the in-place removeAll and clear in includeSub
   * and includeTemplate rely on that list being mutable.
   */
  private List<String> asNicknames(List<Job> jobs) {
    if (jobs == null) {
      return null;
    }
    List<String> names = new ArrayList<>(jobs.size());
    for (Job job : jobs) {
      names.add(job.getNickname());
    }
    return names;
  }

  /**
   * Null input returns null, and a subscription without a job gets a null nickname.
   */
  private List<GeneralSubscriptionSaveRequest> convertGenSubs(List<GeneralSubscription> generalSubscriptions) {
    if (generalSubscriptions == null) {
      return null;
    }

    List<GeneralSubscriptionSaveRequest> retVal = new ArrayList<>(generalSubscriptions.size());
    for (GeneralSubscription genSub : generalSubscriptions) {
      GeneralSubscriptionSaveRequest subSave = new GeneralSubscriptionSaveRequest();
      subSave.withJobNickname(genSub.getJob() == null ? null : genSub.getJob().getNickname()).withActive(genSub.isActive())
          .withCategory(genSub.getCategory()).withLevel(genSub.getLevel());
      retVal.add(subSave);
    }

    return retVal;
  }

  /**
   * Flattens multi-valued definitions into one entry per value; for example, a definition X with
   * values [1, 2] yields two parameters named X.
   */
  private List<ConfigurationParameter> convertParams(List<ParameterDefinition> parameters) {
    if (parameters == null) {
      return null;
    }

    List<ConfigurationParameter> retVal = new ArrayList<>(parameters.size());
    for (ParameterDefinition def : parameters) {
      for (String value : def.getValues()) {
        retVal.add(new ConfigurationParameter().withName(def.getName()).withType(def.getType()).withValue(value));
      }
    }

    return retVal;
  }
}
