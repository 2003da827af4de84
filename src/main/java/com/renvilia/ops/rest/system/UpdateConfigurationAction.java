/*
 * Restores the whole system configuration from one JSON request body. System parameters, global
 * parameters, custom calendars, jobs with their schedules, users, job chains, job conflicts,
 * notification templates and subscribers are applied in that fixed order, each by its own handler
 * that returns readable messages. Each handler lists what already exists, matches incoming entries
 * by a natural key (email address, name, username or job nickname) and then adds or updates. Later
 * steps turn job nicknames and calendar names into ids through the lookup helpers at the bottom,
 * so they rely on the earlier steps having created those records.
 */
package com.renvilia.ops.rest.system;

import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.ops.api.bean.calendar.CustomCalendar;
import com.renvilia.ops.api.bean.calendar.CustomCalendarListing;
import com.renvilia.ops.api.bean.calendar.CustomCalendarUpdateRequest;
import com.renvilia.ops.api.bean.job.ConfigurationParameter;
import com.renvilia.ops.api.bean.job.ConflictUpdateRequest;
import com.renvilia.ops.api.bean.job.GlobalParameter;
import com.renvilia.ops.api.bean.job.GlobalParameterUpdateRequest;
import com.renvilia.ops.api.bean.job.JobChain;
import com.renvilia.ops.api.bean.job.JobChainListing;
import com.renvilia.ops.api.bean.job.JobChainListingParameters;
import com.renvilia.ops.api.bean.job.JobChainUpdateRequest;
import com.renvilia.ops.api.bean.job.JobCreationRequest;
import com.renvilia.ops.api.bean.job.JobDetail;
import com.renvilia.ops.api.bean.job.JobListing;
import com.renvilia.ops.api.bean.job.JobListingParameters;
import com.renvilia.ops.api.bean.job.JobState;
import com.renvilia.ops.api.bean.job.JobUpdateRequest;
import com.renvilia.ops.api.bean.notification.GeneralSubscriptionUpdateRequest;
import com.renvilia.ops.api.bean.notification.JobExecutionSubscriptionUpdateRequest;
import com.renvilia.ops.api.bean.notification.Subscriber;
import com.renvilia.ops.api.bean.notification.SubscriberListing;
import com.renvilia.ops.api.bean.notification.SubscriberUpdateRequest;
import com.renvilia.ops.api.bean.notification.Template;
import com.renvilia.ops.api.bean.notification.TemplateListing;
import com.renvilia.ops.api.bean.notification.TemplateUpdateRequest;
import com.renvilia.ops.api.bean.schedule.OrdinalConfigurationParameters;
import com.renvilia.ops.api.bean.schedule.ScheduleCreationRequest;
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
import com.renvilia.ops.api.bean.user.UserCreationRequest;
import com.renvilia.ops.api.bean.user.UserUpdateRequest;
import com.renvilia.ops.api.embedded.CustomCalendarManager;
import com.renvilia.ops.api.embedded.JobManager;
import com.renvilia.ops.api.embedded.NotificationManager;
import com.renvilia.ops.api.embedded.SystemParameterManager;
import com.renvilia.ops.api.embedded.UserManager;
import com.renvilia.ops.api.enums.JobStatus;
import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.ops.bean.JobStateBean;
import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.ops.job.param.JobParameter;
import com.renvilia.ops.job.param.Type;
import com.renvilia.ops.rest.RestAction;
import com.renvilia.suite.servlet.view.JsonView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Updates the entire configuration of the system. The configuration received is made up of several lists
 * of objects in the order required to be processed, as per the fields in {@link SystemRestoreConfiguration}.
 */
public class UpdateConfigurationAction extends RestAction {

   /**
    * Shared by all requests; used only to write the collected messages once every step has run.
    */
   private static final Logger LOGGER = Logger.get();

   /**
    * Runs the handlers in order, gathering their messages into one list. Any handler may throw,
    * for example when a nickname cannot be resolved. The exception then leaves this method, so
    * later steps are not applied and none of the gathered messages are logged. Changes made by
    * earlier steps are not undone here.
    */
   @Override
   public JsonView process(RequestExtractor req) throws Exception {

      // The whole body is parsed into one object; each getter below may return null, and each
      // handler skips its section when given null.
      SystemRestoreConfiguration config = buildRequestBody(SystemRestoreConfiguration.class, req);

      // Accumulates every handler's messages so they can be logged together after all steps
      // succeed.
      List<String> messages = new ArrayList<String>();

      // init system parameters
      List<SystemParameter> sysParams = config.getSystemParameters();
      // System parameters go first, before anything that reads settings while creating jobs or
      // schedules.
      messages.addAll(handleSystemParameters(sysParams));

      // init global params
      List<GlobalParameter> globalParams = config.getGlobalParameters();
      // Global parameters are applied before jobs so that job parameters can refer to them when
      // jobs are created.
      messages.addAll(handleGlobalParams(globalParams));

      // init custom calendars
      List<CustomCalendarUpdateRequest> customCalendars = config.getCustomCalendars();
      // Calendars must exist before jobs, because the job step looks up calendar ids by name and
      // throws if a named calendar is missing.
      messages.addAll(handleCustomCalendars(customCalendars));

      // init jobs
      // we currently do not remove jobs if they don't exist in the full configuration
      List<JobSaveRequest> jobRequests = config.getJobs();
      // this may do a JobScheduler operation to register a run of the job
      messages.addAll(handleJobsInit(jobRequests));

      // init users
      List<UserSaveRequest> userRequests = config.getUsers();
      // Users come after jobs; the user step itself does no job lookups.
      messages.addAll(handleUsersInit(userRequests));

      // init chains
      ChainsRequest chains = config.getChains();
      // Chains need both source and target jobs, which the job step has just created or found.
      messages.addAll(handleChainsInit(chains));

      // init conflicts
      List<List<String>> conflicts = config.getConflicts();
      // Conflicts resolve nicknames to ids, so they also depend on the job step.
      messages.addAll(handleConflicts(conflicts));

      // init templates
      List<TemplateSaveRequest> templates = config.getTemplates();
      // Templates map job nicknames to ids and throw if any nickname is unknown.
      messages.addAll(handleTemplates(templates));

      // init subscribers
      List<SubscriberSaveRequest> subscribers = config.getSubscribers();
      // Subscribers run last; their subscriptions refer to jobs by nickname.
      messages.addAll(handleSubscribers(subscribers));

      // Logged only here, so a failing step means no messages at all are logged for this request.
      for (String message : messages) {
         LOGGER.info(message);
      }

      // Only the exact string "true" echoes the parsed input; any other value or absence of the
      // parameter returns the stored configuration.
      if ("true".equals(req.getParameter("returnInput"))) {
         // The returned object is what was received, not what was stored, so defaults applied
         // during saving are not reflected.
         return new JsonView(config);
      }

      // we update in effect the same information as that returned by the get action
      return new GetConfigurationAction().process(req);
   }

   /**
    * Adds or updates each subscriber, keyed by email address. A null or empty list does nothing
    * and does not contact the notification manager.
    */
   private List<String> handleSubscribers(List<SubscriberSaveRequest> subscribers) throws Exception {
      List<String> messages = new ArrayList<String>();
      if (subscribers != null && !subscribers.isEmpty()) {
         NotificationManager notifMgr = new NotificationManager();
         // Fetched once, before the loop, so a subscriber added earlier in this loop is not seen
         // as existing by a later entry with the same email.
         SubscriberListing subListing = notifMgr.listSubscribers();
         for (SubscriberSaveRequest subscriber : subscribers) {
            Subscriber existing = null;
            // There is no break, so if several existing subscribers share the email, the last one
            // in the listing is the one updated.
            for (Subscriber temp : subListing.getSubscribers()) {
               if (temp.getEmailAddress().equals(subscriber.getEmailAddress())) {
                  existing = temp;
               }
            }
            // Both subscription lists start empty so that the add calls below can fill them, and a
            // subscriber with no subscriptions is saved with empty lists rather than nulls.
            SubscriberUpdateRequest updateRequest = new SubscriberUpdateRequest().withActive(subscriber.isActive())
                  .withEmailAddress(subscriber.getEmailAddress()).withGeneralSubscriptions(new ArrayList<GeneralSubscriptionUpdateRequest>())
                  .withJobExecutionSubscriptions(new ArrayList<JobExecutionSubscriptionUpdateRequest>());
            if (subscriber.getGeneralSubscriptions() != null) {
               for (GeneralSubscriptionSaveRequest sub : subscriber.getGeneralSubscriptions()) {
                  GeneralSubscriptionUpdateRequest genSubUpdateReq = new GeneralSubscriptionUpdateRequest().withActive(sub.isActive())
                        .withCategory(sub.getCategory()).withLevel(sub.getLevel());
                  // The job id is set only when a nickname is given. getJobId throws when the
                  // nickname is unknown, which ends the whole restore.
                  if (!StringUtil.isEmpty(sub.getJobNickname())) {
                     genSubUpdateReq.withJobId(getJobId(sub.getJobNickname()));
                  }
                  updateRequest.getGeneralSubscriptions().add(genSubUpdateReq);
               }
            }
            if (subscriber.getJobExecutionSubscriptions() != null) {
               for (JobExecutionSubscriptionSaveRequest jobSub : subscriber.getJobExecutionSubscriptions()) {
                  // getJobIds returns null for a null nickname list, an empty list for an empty
                  // one, and throws if fewer jobs are found than nicknames given.
                  JobExecutionSubscriptionUpdateRequest jobExSubReq = new JobExecutionSubscriptionUpdateRequest().withActive(jobSub.isActive())
                        .withAllJobs(jobSub.isAllJobs()).withJobIds(getJobIds(jobSub.getJobNicknames()))
                        .withResultConditions(jobSub.getResultConditions()).withTriggerStates(jobSub.getTriggerStates());
                  updateRequest.getJobExecutionSubscriptions().add(jobExSubReq);
               }
            }
            // No match by email means a new subscriber; otherwise the existing id is used so the
            // stored record is replaced by this request's contents.
            if (existing == null) {
               notifMgr.addSubscriber(updateRequest, ThreadContext.get().getRegisteredUser());
               String msg = String.format("Subscriber with email [%s] was initialized.", subscriber.getEmailAddress());
               messages.add(msg);
            } else {
               notifMgr.updateSubscriber(existing.getId(), updateRequest, ThreadContext.get().getRegisteredUser());
               String msg = String.format("Subscriber with email [%s] was updated.", subscriber.getEmailAddress());
               messages.add(msg);
            }
         }
      }
      return messages;
   }

   /**
    * Adds or updates notification templates, keyed by template name; the lookup has the same
    * single-listing, last-match behaviour as the subscriber handler.
    */
   private List<String> handleTemplates(List<TemplateSaveRequest> templates) throws Exception {
      List<String> messages = new ArrayList<String>();
      if (templates != null && !templates.isEmpty()) {
         NotificationManager notifMgr = new NotificationManager();
         TemplateListing templateListing = notifMgr.listTemplates();
         for (TemplateSaveRequest template : templates) {
            Template existing = null;
            for (Template temp : templateListing.getTemplates()) {
               if (temp.getName().equals(template.getName())) {
                  existing = temp;
               }
            }
            // Job nicknames become ids through getJobIds. For example, ["a","b"] with only "a"
            // existing throws, because 1 found is not equal to 2 requested.
            TemplateUpdateRequest updateRequest = new TemplateUpdateRequest().withActive(template.isActive()).withBodyTemplate(template.getBodyTemplate())
                  .withCategory(template.getCategory()).withDefaultForJobs(template.isDefaultForJobs()).withJobIds(getJobIds(template.getJobNicknames()))
                  .withName(template.getName()).withSubjectTemplate(template.getSubjectTemplate());
            // A missing name creates the template, while an existing one is updated in place by
            // its id.
            if (existing == null) {
               notifMgr.addTemplate(updateRequest, ThreadContext.get().getRegisteredUser());
               String msg = String.format("Template with name [%s] was initialized.", template.getName());
               messages.add(msg);
            } else {
               notifMgr.updateTemplate(existing.getId(), updateRequest, ThreadContext.get().getRegisteredUser());
               String msg = String.format("Template with name [%s] was updated.", template.getName());
               messages.add(msg);
            }
         }
      }
      return messages;
   }

   /**
    * Applies system parameters by name, one call each, with no check against existing values. A
    * null list is skipped, while an empty list simply produces no messages.
    */
   private List<String> handleSystemParameters(List<SystemParameter> sysParams) throws Exception {
      List<String> messages = new ArrayList<String>();
      if (sysParams != null) {
         SystemParameterManager sysMgr = new SystemParameterManager();
         for (SystemParameter sysParam : sysParams) {
            sysMgr.updateParameter(sysParam.getName(), sysParam.getValue(), ThreadContext.get().getRegisteredUser());
            // The value is written into the message, so every parameter value ends up in the info
            // log.
            String msg = String.format("SystemParameter with name [%s] was updated to have value [%s].", sysParam.getName(), sysParam.getValue());
            messages.add(msg);
         }
      }
      return messages;
   }

   /**
    * Adds or updates custom calendars, keyed by calendar name. Each entry triggers a fresh
    * calendar listing inside getCustomCalendarId, so calendars created earlier in this loop are
    * found by later entries.
    */
   private List<String> handleCustomCalendars(List<CustomCalendarUpdateRequest> customCalendars) throws Exception {
      List<String> messages = new ArrayList<String>();
      if (customCalendars != null) {
         CustomCalendarManager calMgr = new CustomCalendarManager();
         for (CustomCalendarUpdateRequest customCalendar : customCalendars) {
            Long customCalendarId = null;
            try {
               // getCustomCalendarId throws when no calendar has this name; the catch turns that
               // into a null id, so the entry is added. An empty name also yields null and takes
               // the add path.
               customCalendarId = getCustomCalendarId(customCalendar.getName());
            } catch (Exception e) {
               // not found
            }
            if (customCalendarId == null) {
               calMgr.addCalendar(customCalendar, ThreadContext.get().getRegisteredUser());
               String msg = String.format("CustomCalendar with name [%s] was initialized.", customCalendar.getName());
               messages.add(msg);
            } else {
               calMgr.updateCalendar(customCalendarId, customCalendar, ThreadContext.get().getRegisteredUser());
               String msg = String.format("CustomCalendar with name [%s] was updated.", customCalendar.getName());
               messages.add(msg);
            }
         }
      }
      return messages;
   }

   /**
    * Sends the whole global parameter list in a single update call rather than one call per
    * parameter. A null list sends nothing, while an empty list is still sent.
    */
   private List<String> handleGlobalParams(List<GlobalParameter> globalParams) throws Exception {
      List<String> messages = new ArrayList<String>();
      JobManager jobMgr = new JobManager();
      if (globalParams != null) {
         // One call for the whole list; the message does not say how many parameters were applied.
         jobMgr.updateGlobalParameters(new GlobalParameterUpdateRequest().withParameters(globalParams), ThreadContext.get().getRegisteredUser());
         String msg = String.format("GlobalParameter(s) were initialized.");
         messages.add(msg);
      }
      return messages;
   }

   /**
    * Each inner list is one conflict set of job nicknames in execution precedence order. All sets
    * are resolved to ordered id sets and then sent in a single update call. A null list sends
    * nothing.
    */
   private List<String> handleConflicts(List<List<String>> conflicts) throws Exception {
      List<String> messages = new ArrayList<String>();
      JobManager jobMgr = new JobManager();     
      if (conflicts != null) {
         ConflictUpdateRequest request = new ConflictUpdateRequest();
         List<LinkedHashSet<Long>> conflictsList = new ArrayList<LinkedHashSet<Long>>();
         // The request holds this same list object, so the sets added in the loop end up in the
         // request without setting it again.
         request.setConflicts(conflictsList);
         for (List<String> conflictSet : conflicts) {
            // Each set gets its own listing restricted to its nicknames.
            JobListingParameters params = new JobListingParameters();
            params.setNicknames(new ArrayList<String>());
            for (String conflictedJob : conflictSet) {
               params.getNicknames().add(conflictedJob);
            }
            JobListing jobListing = jobMgr.listJobs(params);
            List<JobState> jobs = jobListing.getJobs();
            LinkedHashSet<Long> conflictHashSet = new LinkedHashSet<Long>();
            // Added before it is filled; later additions to the same set object still reach the
            // request.
            conflictsList.add(conflictHashSet);
            
            // log and process conflicts
            String message = "Job conflicts have been updated. The conflicts in execution precedence order are " + conflictSet + ".";
            // Recorded before the ids are resolved, and it lists the nicknames as given, including
            // any that match no job.
            messages.add(message);
            
            // Walking the nicknames in the outer loop keeps precedence order. For example,
            // ["b","a"] with a=1 and b=2 gives {2,1}. Unknown nicknames are skipped without error,
            // and a repeated nickname keeps only its first position in the set.
            for (String conflictedJob : conflictSet) {
               for (JobState job : jobs) {
                  if (job.getNickname().equals(conflictedJob)) {
                     conflictHashSet.add(job.getJobId());
                  }
               }
            }            
         }
         jobMgr.updateConflicts(request, ThreadContext.get().getRegisteredUser());
      }
      return messages;
   }

   /**
    * Applies job chains as a whole rather than one by one. If chains already exist and replaceAll
    * is false, nothing changes and only a message is recorded. Otherwise, when replaceAll is set,
    * every existing chain is deleted first, and then each requested chain is added.
    */
   private List<String> handleChainsInit(ChainsRequest chainsRequest) throws Exception {
      List<String> messages = new ArrayList<String>();
      if (chainsRequest != null) {
         boolean replaceAll = chainsRequest.isReplaceAll();

         JobManager jobMgr = new JobManager();
         JobChainListing chainsListing = jobMgr.listChains(new JobChainListingParameters());
         // Chains are never matched or updated individually; without replaceAll, requested chains
         // are only added when no chains exist at all.
         if (!chainsListing.getJobChains().isEmpty() && !replaceAll) {
            if (!chainsListing.getJobChains().isEmpty()) {
               String msg = "Job chains already exist and will not will not be modified as the replaceAll flag was not set.";
               messages.add(msg);
            }
         } else {
            if (replaceAll) {
               // Deletes use the listing fetched above, before any additions, so newly added
               // chains are never deleted.
               for (JobChain chain : chainsListing.getJobChains()) {
                  jobMgr.deleteChain(chain.getJobChainId(), ThreadContext.get().getRegisteredUser());
               }
               // The count is the size of that earlier listing, which equals the number of delete
               // calls made.
               messages.add("Deleted " + chainsListing.getJobChains().size() + " JobChains as per the replaceAll flag.");
            }
            if (chainsRequest.getItems() != null) {
               for (JobChainSaveRequest chainRequest : chainsRequest.getItems()) {
                  // Both nicknames are resolved to ids. An empty nickname yields a null id, and an
                  // unknown one throws, stopping the restore partway through the chain list.
                  JobChainUpdateRequest updateRequest = new JobChainUpdateRequest().withActive(chainRequest.isActive())
                        .withResultConditions(chainRequest.getResultConditions()).withSchedule(chainRequest.getSchedule())
                        .withSourceJobId(getJobId(chainRequest.getSourceJobNickname())).withTargetJobId(getJobId(chainRequest.getTargetJobNickname()))
                        .withTriggerStates(chainRequest.getTriggerStates()).withDescription(chainRequest.getDescription());
                  jobMgr.addChain(updateRequest, ThreadContext.get().getRegisteredUser());
                  String msg = String.format("JobChain from [%s] to [%s] was succesfully initialized.", chainRequest.getSourceJobNickname(),
                        chainRequest.getTargetJobNickname());
                  messages.add(msg);
               }
            }
         }
      }
      return messages;
   }

   /**
    * Creates or updates users, keyed by username. A null or empty list does nothing.
    */
   private List<String> handleUsersInit(List<UserSaveRequest> userRequests) throws Exception {
      List<String> messages = new ArrayList<String>();
      if (userRequests != null && !userRequests.isEmpty()) {
         UserManager userMgr = new UserManager();
         // The map is built once from the current users; a username appearing twice in the request
         // takes the create path both times.
         Map<String, User> users = new HashMap<String, User>();
         for (User user : userMgr.listUsers().getUsers()) {
            users.put(user.getUserName(), user);
         }
         for (UserSaveRequest userRequest : userRequests) {
            String userName = userRequest.getUserName();
            User user = users.get(userName);
            // Unknown usernames are always created, whatever the update flag says.
            if (user == null) {
               UserCreationRequest userSaveRequest = new UserCreationRequest().withUserName(userRequest.getUserName()).withActive(userRequest.isActive())
                     .withPassword(userRequest.getPassword()).withRoles(userRequest.getRoles()); // may include null list of roles, ok
               userMgr.addUser(userSaveRequest, ThreadContext.get().getRegisteredUser());
               String msg = String.format("User with username [%s] was succesfully initialized.", userRequest.getUserName());
               messages.add(msg);
            } else if (userRequest.isUpdate()) {
               UserUpdateRequest request = new UserUpdateRequest().withActive(userRequest.isActive()).withPassword(userRequest.getPassword())
                     .withRoles(userRequest.getRoles()); // may contain null list of roles, ok
               userMgr.updateUser(user.getId(), request, ThreadContext.get().getRegisteredUser());
               String msg = String.format("User with username [%s] was succesfully updated.", userRequest.getUserName());
               messages.add(msg);
            } else {
               String msg = String.format("User with username [%s] already exists and will not be changed as the update flag was not set.", userRequest.getUserName());
               messages.add(msg);
            }
         }
      }
      return messages;
   }

   /**
    * Creates or updates jobs. All requested nicknames are listed in one call, and that listing is
    * shared by every per-job update, so the job manager is queried once for existing state.
    */
   private List<String> handleJobsInit(List<JobSaveRequest> jobRequests) throws Exception {
      List<String> messages = new ArrayList<String>();
      if (jobRequests != null) {
         JobManager jobMgr = new JobManager();
         JobListingParameters params = new JobListingParameters();
         params.setNicknames(new ArrayList<String>());
         for (JobSaveRequest job : jobRequests) {
            String nickname = job.getNickname();
            params.getNicknames().add(nickname);
         }
         JobListing jobListing = jobMgr.listJobs(params);
         List<JobState> jobs = jobListing.getJobs();
         for (JobSaveRequest job : jobRequests) {
            // Jobs are processed in request order, and the first exception stops the remaining
            // jobs.
            messages.addAll(doJobUpdate(jobMgr, jobs, job));
         }
      }
      return messages;
   }

   /**
    * Handles one job in three cases. A new job is created; an existing job without update flags is
    * left alone; an existing job with flags gets an attribute update and/or a new main schedule.
    * Extra schedules are then added for new jobs or when the schedule flag is set.
    */
   private List<String> doJobUpdate(JobManager jobMgr, List<JobState> jobs, JobSaveRequest job) throws Exception {
      List<String> messages = new ArrayList<String>();
      String nickname = job.getNickname();
      JobState jobState = null;
      // No break, so the last listed job with this nickname is used.
      for (JobState js : jobs) {
         if (js.getNickname().equals(nickname)) {
            jobState = js;
         }
      }
      Long customCalendarId = null;
      // Unlike the calendar step, a missing calendar here is not caught: getCustomCalendarId
      // throws and the job is not saved.
      if (!StringUtil.isEmpty(job.getCustomCalendarName())) {
         customCalendarId = getCustomCalendarId(job.getCustomCalendarName());
      }

      // Computed once per job. It is the earliest allowed effective date and the cutoff for end
      // dates that count as already past.
      DateTime nextSchedMinute = JobConfigurator.get().getNextSchedulableDateTime();

      JobDetail jobDetail = null;

      // then update / create the needed information
      if (jobState == null) {
         // new job - we disable it at this point if its schedule is not applicable
         String schedule = job.getSchedule();
         JobStatus state = job.getState();
         DateTime endDate = job.getEndDate();
         // For example, if the next schedulable minute is 10:05 and the end date is 10:00, the job
         // is created disabled with no schedule and an end date of END_OF_TIME.
         if (job.getEndDate() != null && job.getEndDate().compareTo(nextSchedMinute) < 0) {
            state = JobStatus.DISABLED;
            endDate = JobConfigurator.END_OF_TIME;
            schedule = null; // new job not scheduled if schedule end date before minimum current date
         }
         JobCreationRequest request = new JobCreationRequest().withAutoInterrupt(job.isAutoInterrupt())
               .withAutoRetryCount(job.getAutoRetryCount()).withAutoRetryInterval(job.getAutoRetryInterval())
               .withAutoRetryIntervalExponent(job.getAutoRetryIntervalExponent()).withChainAll(job.isChainAll()).withFolder(job.getFolder())
               .withCustomCalendarId(customCalendarId).withEffectiveDate(defaultEffectiveDate(job.getEffectiveDate(), nextSchedMinute)).withEndDate(endDate)
               .withHostPreference(job.isHostPreference()).withHosts(job.getHosts()).withJobClass(job.getJobClass())
               .withMaxExecutionDuration(job.getMaxExecutionDuration()).withMinExecutionDuration(job.getMinExecutionDuration()).withNickname(job.getNickname())
               .withParameters(job.getParameters()).withPickupBufferMinutes(job.getPickupBufferMinutes()).withRecoveryType(job.getRecoveryType()).withSchedule(schedule).withState(state);
         // The returned detail is kept because the extra schedules below need the new job's id.
         jobDetail = jobMgr.addJob(request, ThreadContext.get().getRegisteredUser());
         String msg = String.format("Job with nickname [%s] and class [%s] was successfully initialized.", nickname, jobDetail.getJob().getJobClass());
         messages.add(msg);
      } else if (!job.isUpdateAttributes() && !job.isUpdateSchedule()) {
         // existing job without either update flag - left unchanged
         String msg = String.format("Job with nickname [%s] is already configured and will not be changed as the override flags were not set. Current class is [%s] and current status is [%s].",
               nickname, jobState.getJobClass(), StringUtil.getDisplayName(jobState.getActiveSchedule().getStatus()));
         // The status shown is that of the job's currently active schedule.
         messages.add(msg);
      } else {
         // existing job with an update flag - we first do
         // the attribute update if needed, then the schedule update
         if (job.isUpdateAttributes()) {
            JobUpdateRequest request = new JobUpdateRequest().withAutoInterrupt(job.isAutoInterrupt())
                  .withAutoRetryCount(job.getAutoRetryCount()).withAutoRetryInterval(job.getAutoRetryInterval())
                  .withAutoRetryIntervalExponent(job.getAutoRetryIntervalExponent()).withChainAll(job.isChainAll())
                  .withHostPreference(job.isHostPreference()).withHosts(job.getHosts()).withJobClass(job.getJobClass())
                  .withMaxExecutionDuration(job.getMaxExecutionDuration()).withMinExecutionDuration(job.getMinExecutionDuration())
                  .withParameters(job.getParameters()).withPickupBufferMinutes(job.getPickupBufferMinutes()).withRecoveryType(job.getRecoveryType());
            // Updates only attributes. The main schedule, calendar and dates are handled
            // separately below.
            jobDetail = jobMgr.updateJob(jobState.getJobId(), request, ThreadContext.get().getRegisteredUser());
            String msg = String.format("Job with nickname [%s] and class [%s] had its attributes successfully updated.", nickname, jobDetail.getJob().getJobClass());
            messages.add(msg);
         }
         if (job.isUpdateSchedule()) {
            // The same past-end-date test as for new jobs; here the existing schedule is kept
            // unchanged instead of disabling the job.
            if (job.getEndDate() != null && job.getEndDate().compareTo(nextSchedMinute) < 0) {
               // skip schedule updates if in the past
               String msg = String.format("Schedule update for job with nickname [%s] and class [%s] will be skipped as end date is in the past - endDate[%3$tF %3$tT].",
                     job.getNickname(), job.getJobClass(), job.getEndDate().getCalendar());
               messages.add(msg);
            } else {
               // add the new schedule
               ScheduleCreationRequest request = new ScheduleCreationRequest().withCustomCalendarId(customCalendarId)
                     .withEffectiveDate(defaultEffectiveDate(job.getEffectiveDate(), nextSchedMinute)).withEndDate(job.getEndDate()).withSchedule(job.getSchedule())
                     .withState(job.getState());
               // A new schedule is added rather than the existing one being edited; the job-level
               // custom calendar id is reused.
               jobMgr.addJobSchedule(jobState.getJobId(), request, ThreadContext.get().getRegisteredUser());
               String msg = String.format("Job with nickname [%s] and class [%s] had its schedule successfully updated.", nickname, job.getJobClass());
               messages.add(msg);
            }
         }
      }
      // finally add the additional schedules
      if ((jobState == null || job.isUpdateSchedule()) && job.getJobSchedules() != null && !job.getJobSchedules().isEmpty()) {
         for (ScheduleSaveRequest jobSchedule : job.getJobSchedules()) {
            // The effective date is moved up to the next schedulable minute when it is missing or
            // earlier.
            DateTime shedEffectiveDate = defaultEffectiveDate(jobSchedule.getEffectiveDate(), nextSchedMinute);
            GregorianCalendar effectiveCal = shedEffectiveDate.getCalendar();
            // Taken as a calendar only for the log messages; null when there is no end date.
            GregorianCalendar endCal = jobSchedule.getEndDate() == null ? null : jobSchedule.getEndDate().getCalendar();
            if (jobSchedule.getEndDate() != null && jobSchedule.getEndDate().compareTo(nextSchedMinute) < 0) {
               // skip schedule updates if in the past
               String msg = String.format("Schedule update for job with nickname [%s] and class [%s] will be skipped as end date is in the past - endDate[%3$tF %3$tT].",
                     job.getNickname(), job.getJobClass(), endCal);
               messages.add(msg);
            } else {
               // Reassigns the job-level calendar id; each extra schedule uses only its own
               // calendar name, or none.
               customCalendarId = null;
               if (!StringUtil.isEmpty(jobSchedule.getCustomCalendarName())) {
                  customCalendarId = getCustomCalendarId(jobSchedule.getCustomCalendarName());
               }
               // add the new schedule
               ScheduleCreationRequest request = new ScheduleCreationRequest().withCustomCalendarId(customCalendarId).withEffectiveDate(shedEffectiveDate)
                     .withEndDate(jobSchedule.getEndDate()).withSchedule(jobSchedule.getSchedule()).withState(jobSchedule.getState())
                     .withOrdinalParameters(jobSchedule.getOrdinalParameters());
               // A throwaway state bean built from the request lets the configurator decide
               // whether this schedule is a one-time future run.
               JobStateBean tempJobState = new JobStateBean();
               tempJobState.setEffectiveDate(request.getEffectiveDate());
               tempJobState.setEndDate(request.getEndDate());
               // Status is mapped between the two enums by constant name.
               tempJobState.setJobStatus(JobStateBean.JobStatus.valueOfJobStatus(request.getState().name()));
               tempJobState.setSchedule(request.getSchedule());
               boolean isFutureAdHoc = JobConfigurator.get().isScheduledAdHoc(tempJobState);
               if (isFutureAdHoc) {
                  // a one-time run without parameters is exported without ordinal parameters: it is registered once, with none
                  List<OrdinalConfigurationParameters> ordinals = request.getOrdinalParameters() != null ? request.getOrdinalParameters()
                        : Arrays.asList(new OrdinalConfigurationParameters());
                  for (OrdinalConfigurationParameters ordParam : ordinals) {
                     // The array length is the parameter count, or 0 when the ordinal set has no
                     // parameter list.
                     JobParameter[] params = new JobParameter[ordParam.getParameters() == null ? 0 : ordParam.getParameters().size()];
                     if (params.length > 0) {
                        int pos = 0;
                        for (ConfigurationParameter param : ordParam.getParameters()) {
                           // Each parameter type is mapped to the job parameter type by its
                           // constant name.
                           params[pos++] = new JobParameter(param.getName(), Type.valueOf(param.getType().name()), param.getValue());
                        }
                     }
                     // One one-time run is registered per ordinal set, all at the same effective
                     // date. The id comes from the new job when none existed, and the final flag
                     // is true exactly when the job was just created.
                     JobConfigurator.get().scheduleOneTime(Long.valueOf(jobState == null ? jobDetail.getJob().getJobId() : jobState.getJobId()), request.getEffectiveDate(), params,
                           jobState == null);
                  }
               } else {
                  // Regular schedules are stored like the main schedule, on either the new job's
                  // id or the existing one.
                  jobMgr.addJobSchedule(jobState == null ? jobDetail.getJob().getJobId() : jobState.getJobId(), request, ThreadContext.get().getRegisteredUser());
               }
               // Dates print as year-month-day and hour:minute:second, and a missing end date
               // prints as null.
               String msg = String.format("New schedule created for job with nickname [%s] from [%2$tF %2$tT] to [%3$tF %3$tT] with schedule [%4$s] and status [%5$s].",
                     nickname, effectiveCal, endCal, jobSchedule.getSchedule(), jobSchedule.getState());
               messages.add(msg);
            }
         }
      }
      return messages;
   }

   /**
    * Returns the given date only when it is present and not earlier than the next schedulable
    * minute. For example, with next 10:05, 10:30 stays 10:30, 10:00 becomes 10:05, and null
    * becomes 10:05.
    */
   private DateTime defaultEffectiveDate(DateTime effectiveDate, DateTime nextSchedMinute) {
      return effectiveDate != null && effectiveDate.compareTo(nextSchedMinute) >= 0 ? effectiveDate : nextSchedMinute;
   }

   /**
    * Resolves nicknames with one listing call. Null gives null and empty gives an empty list, so
    * callers can pass optional lists straight through.
    */
   private List<Long> getJobIds(List<String> nickNames) throws Exception {
      if (nickNames == null) {
         return null;
      }
      if (nickNames.isEmpty()) {
         return new ArrayList<Long>(0);
      }
      List<JobState> jobs = new JobManager().listJobs(new JobListingParameters().withNicknames(nickNames)).getJobs();
      // Compares counts only. For example, three nicknames with two found throws, but which
      // nickname is missing is not reported beyond the full list.
      if (jobs.size() != nickNames.size()) {
         throw new Exception(String.format("Not all jobs could be found with nicknames %s.", nickNames));
      }
      List<Long> retVal = new ArrayList<Long>();
      // Ids follow the order of the listing result, not the order of the given nicknames.
      for (JobState js : jobs) {
         retVal.add(js.getJobId());
      }
      return retVal;
   }

   /**
    * Resolves one nickname. An empty or null name gives null, and a name with no match throws.
    */
   private Long getJobId(String nickName) throws Exception {
      if (StringUtil.isEmpty(nickName)) {
         return null;
      }
      List<JobState> jobs = new JobManager().listJobs(new JobListingParameters().withNicknames(Arrays.asList(new String[] { nickName }))).getJobs();
      if (jobs.isEmpty()) {
         throw new Exception(String.format("Job with nickname [%s] could not be found.", nickName));
      }
      // Takes the first listed job when several are returned.
      return jobs.get(0).getJobId();
   }

   /**
    * Scans every calendar for an exact, case-sensitive name match and returns the first one. Empty
    * or null names give null, and no match throws.
    */
   private Long getCustomCalendarId(String customCalendarName) throws Exception {
      if (StringUtil.isEmpty(customCalendarName)) {
         return null;
      }
      CustomCalendarListing calendars = new CustomCalendarManager().listCalendars();
      for (CustomCalendar cal : calendars.getCustomCalendars()) {
         if (cal.getName().equals(customCalendarName)) {
            return cal.getCustomCalendarId();
         }
      }
      throw new Exception(String.format("CustomCalendar with name [%s] could not be found.", customCalendarName));
   }

}
