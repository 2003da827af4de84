/*
 * Validates, saves and deletes the configuration that chains one job to another, and reports each
 * change as a JOB_CHAIN event. saveChainingConfig first gathers validation messages from
 * validateJobChainData and throws them together. It then either builds a new JobChainBean or
 * reloads the stored one by id and revision, replaces its triggering modes and their conditions
 * with the given list, and persists it. The event text is built from the stored values before any
 * setter runs, so it must be computed first. Events go to getDispatcher().dispatchOnCommit with
 * the ids of the jobs involved, and callers reach the one shared instance through get().
 */
package com.renvilia.ops.job.chain;

import com.renvilia.jdk.db.Database.DBException;
import com.renvilia.jdk.db.Database.NoDataFoundException;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.db.StatementDefinition.Revision;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.ops.bean.JobBean;
import com.renvilia.ops.bean.JobChainBean;
import com.renvilia.ops.bean.JobChainModeBean;
import com.renvilia.ops.bean.JobChainModeConditionBean;
import com.renvilia.ops.event.Category;
import com.renvilia.ops.event.Dispatcher;
import com.renvilia.ops.event.Event;
import com.renvilia.ops.event.Level;
import com.renvilia.ops.schedule.Cron;
import com.renvilia.suite.action.ValidationException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * See docs for {@link JobChainBean}
 * 
 */
public class ChainConfigurator {

	static final String STATE_WITH_WORKFLOW_NICKNAME_ALREADY_CONFIGURED = "[%s] is already configured with the workflow script named [%s]. Please change the associated status or script on one of the configuration items.";
	static final String STATE_ALREADY_CONFIGURED = "%s is already configured without a workflow script. Each status can only be specified once without a script.";
	static final String AT_LEAST_ONE_TRIGGERING_STATE_MUST_BE_PROVIDED = "At least one triggering state must be provided.";
	static final String SCHEDULE_PROVIDED_IS_INVALID = "Schedule provided [%s] is invalid.";
	static final String MUST_PROVIDE_A_TARGET_JOB = "Must provide a target job to complete the chain.";
	static final String MUST_PROVIDE_A_SOURCE_JOB = "Must provide a source job.";
	static final String CANNOT_CHAIN_TO_SELF = "Chain must be between two different jobs.";
	static final String CONDITION_CONTEXT_KEY_MUST_BE_SET = "Conditional context key is unspecified.";
	static final String NUMERICAL_OPERATOR_WITH_INVALID_VALUE = "A numeric comparator was selected but the provided comparison value [%s] is not a valid number.";
	static final String CONDITIONAL_PROPERTIES_SET_ON_NON_CONDITIONAL_STATUS = "Conditional key, operator and value are only to be set when status is conditional.";
	static final String CONDITION_OPERATOR_UNSUPPORTED_MULTIPLE = "The operator %s does not support lists of values. Please select another operator or limit the comparison to a single expected value.";
	static final String REGEXP_CONDITION_INVALID = "The regular expression [%s] could not be compiled.";
	
	/**
	 * Operator names whose conditions must carry no value; every other operator needs a non-empty
	 * value. validateJobChainData compares this set against condition.getOperator().name().
	 */
	public static final Set<String> VALID_EMPTY_VALUE_TYPES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(Operator.EXISTS.name(), Operator.NOT_EXISTS.name())));
	
	/**
	 * The protected constructor lets tests subclass the class, but callers use this instance
	 * through get().
	 */
	private static final ChainConfigurator SINGLETON = new ChainConfigurator();
	
	protected ChainConfigurator() { }
	
	/**
	 * Return the singleton instance of this class.
	 * <p>
	 * This class should only be subclassed for testing purposes.
	 */
	public static ChainConfigurator get() {
		return SINGLETON;
	}
	
	/**
	 * Convenience overload: for an existing chain it reads the current stored revision first, so
	 * the revision check in the main overload compares against the latest row. For a create (null
	 * id) the revision stays null.
	 */
	public JobChainBean saveChainingConfig(final Long jobChainId, final Long sourceJob, final Long targetJob, final boolean enabled, final String schedule, final List<JobChainModeBean> chainModes, final String description) throws ValidationException, DBException {
		
		Revision rev = null;
		if(jobChainId != null)
			rev = JobChainBean.getJobChainBeanByPrimaryKey(jobChainId).getRevision();
		
		return saveChainingConfig(jobChainId, rev, sourceJob, targetJob, enabled, schedule, chainModes, description);
	}
	
	/**
	 * Creates or modifies a configuration for a job to be chained from another job.
	 * 
	 * @param sourceJob the id of the job to chain from. Cannot be the same as the targetJob
	 * @param targetJob the id of the job to be chained to. Cannot be the same as the sourceJob
	 * @param enabled <code>true</code> if chaining is automatically enabled upon its initial configuration
	 * 
	 * @throws ValidationException if invalid parameters are provided. Underling validation error(s) are getMessages() in the ValidationException
	 * 
	 * @return a JobChainBean representing the new configuration
	 */
	public JobChainBean saveChainingConfig(final Long jobChainId, final StatementDefinition.Revision rev, final Long sourceJob, final Long targetJob, final boolean enabled, final String schedule, final List<JobChainModeBean> chainModes, String description) throws ValidationException, DBException {
		// All validation problems are collected into one exception and thrown only if it holds at
		// least one message, so the caller sees every error at once.
		ValidationException ex = validateJobChainData(sourceJob, targetJob, enabled, schedule, chainModes);
		if(!ex.getMessages().isEmpty()) throw ex;
		
		// Collects the old and new source and target ids so the event reaches every job touched.
		// For example, moving source 5 to 7 with target 9 gives {5, 7, 9}. The HashSet drops
		// repeats when nothing moved.
		Set<Long> jobIds = new HashSet<Long>();
		jobIds.add(sourceJob);
		jobIds.add(targetJob);
		JobChainBean jobChain = new JobChainBean();
		String eventDetail = null;
		if(jobChainId == null ) { // doing create - new Chain Config
			eventDetail = messageForNewChainConfig(sourceJob, targetJob, enabled, schedule, chainModes);
		} else {   // doing modification on existing Chain Config
			try{
				// Loading by id and revision means a lookup that finds no matching row surfaces as
				// a validation error instead of a NoDataFoundException.
				jobChain = JobChainBean.getJobChainBeanByPrimaryKeyAndRevision(jobChainId, rev);
			} catch(NoDataFoundException nde){
				throw new ValidationException("Job chain no longer exists.");
			}
			jobIds.add(jobChain.getSourceJobId());
			jobIds.add(jobChain.getChainedToJobId());
			// Must run before the setters below, because it compares the bean's stored values with
			// the new ones. Afterwards both sides would be equal and the message would be empty.
			eventDetail = messageForChangedChainConfig(jobChain, sourceJob, targetJob, enabled, schedule, chainModes);
		}
		
		// Set up the values for the object (either new or modified)
		jobChain.setSourceJobId(sourceJob);
		jobChain.setChainedToJobId(targetJob);
		jobChain.setChainingEnabled(enabled);
		jobChain.setChainingSchedule(schedule);
		
		// Empty descriptions are stored as null, so blank and missing mean the same thing.
		if (StringUtil.isEmpty(description)) {
			description = null;
		}
		jobChain.setDescription(description);
		
		// delete existing mode beans & conditions
		for (JobChainModeBean chainMode : jobChain.getJobChainModeBeanChildrenByJobChainId()) {
			// Each old mode's conditions are cleared and persisted before the modes themselves are
			// cleared, so children go before their parent mode. The new list then replaces them
			// wholesale rather than being merged.
			chainMode.clearJobChainModeConditionBeanChildrenByJobChainModeId();
			chainMode.persist();
		}
		jobChain.clearJobChainModeBeanChildrenByJobChainId();
		// persist current mode beans & conditions
		jobChain.setJobChainModeBeanChildrenByJobChainId(chainModes);
		jobChain.persist();
		
		// Generate event for whichever action was taken
		Event event = new Event(Category.JOB_CHAIN, Level.INFO, String.format("Job chain config %s by user [%s].", jobChainId == null ? "created" : "modified", ThreadContext.get().getRegisteredUser()));
		event.addDetail(eventDetail);
		// Passing jobIds ties the event to each affected job; the dispatcher is taken from
		// getDispatcher so a subclass can substitute it.
		getDispatcher().dispatchOnCommit(event, jobIds);
		
		return jobChain;
	}
	
	/**
	 * Overridable hook for the event dispatcher. Both save and delete send their events through
	 * it.
	 */
	protected Dispatcher getDispatcher() {
		return Dispatcher.get();
	}
	
	
	/**
	 * First %s is "removed" or "added", second is the comma-joined display names, e.g. "Chain
	 * triggering statuses have been added - [X, Y]."
	 */
	static final String STATUS_MODIFIED = "Chain triggering statuses have been %s - [%s].";
	
	/**
	 * Constructs a message describing what modified in a chain config.
	 * 
	 * @return a message describing what changed in this chain config. will be blank if nothing modified
	 */
	private String messageForChangedChainConfig(final JobChainBean currentChain, final Long sourceJob, final Long targetJob, final boolean enabled, final String schedule, final List<JobChainModeBean> chainModes) throws DBException {

		// Sentences are appended back to back with no separator between them. If nothing differs,
		// the result is an empty string.
		StringBuilder sb = new StringBuilder();
		
		Long currentSourceJob = currentChain.getSourceJobId();
		Long currentTargetJob = currentChain.getChainedToJobId();
		boolean currentState = currentChain.getChainingEnabled();
		String currentSchedule = currentChain.getChainingSchedule();
		List<String> currentStatuses = new ArrayList<String>();
			// Status lists keep bean order, so the equals check below is order-sensitive.
			for(JobChainModeBean bean : currentChain.getJobChainModeBeanChildrenByJobChainId()) {
				currentStatuses.add(bean.getStatus().getDisplayName());
			}
		List<String> newStatuses = new ArrayList<String>();
		for(JobChainModeBean bean : chainModes) {
			newStatuses.add(bean.getStatus().getDisplayName());
		}

		if( ! currentSourceJob.equals(sourceJob)) {
			String currentSource = JobBean.getJobBeanByPrimaryKey(currentSourceJob).getNickname();
			String newSource = JobBean.getJobBeanByPrimaryKey(sourceJob).getNickname();
			sb.append(String.format("Chaining source changed from [%s] to [%s].", currentSource, newSource));
		}
		if( ! currentTargetJob.equals(targetJob)) {
			String currentTarget = JobBean.getJobBeanByPrimaryKey(currentTargetJob).getNickname();
			String newTarget = JobBean.getJobBeanByPrimaryKey(targetJob).getNickname();
			sb.append(String.format("Chaining target changed from [%s] to [%s].", currentTarget, newTarget));
		}
		if(currentState != enabled) {
			sb.append("Chaining state has been "+ (enabled ? "enabled." : "disabled."));
		}
		// The stored schedule may be null, so both sides go through maskNullString before equals.
		if( ! StringUtil.maskNullString(currentSchedule).equals(StringUtil.maskNullString(schedule))) {
			sb.append(String.format("Chaining schedule has been changed from [%s] to [%s].", currentSchedule, schedule));
		}
		// Order-only differences enter this branch but leave both leftover lists empty, so nothing
		// is appended. Example: current [A, B] and new [B, C] gives removed [A] and added [C].
		if( ! currentStatuses.equals(newStatuses)) {
			List<String> currentStatusesLeft = new ArrayList<String>(currentStatuses);
			List<String> newStatusesLeft = new ArrayList<String>(newStatuses);
			
			currentStatusesLeft.removeAll(newStatuses);
			newStatusesLeft.removeAll(currentStatuses);
			
			if( ! currentStatusesLeft.isEmpty()) {
				// print entries that are in the current list, but not in the new list - removed entries
				StringBuilder statusList = new StringBuilder();
				for(String currentStatus : currentStatusesLeft) {
					statusList.append(currentStatus).append(", ");
				}
				// Trims the trailing ", " left by the loop; the list is known to be non-empty
				// here.
				statusList.setLength(statusList.length() - 2);
				sb.append(String.format(STATUS_MODIFIED, "removed", statusList));
			}
			if( ! newStatusesLeft.isEmpty()) {
				// print entries that are in the new list, but not in the current list - added entries
				StringBuilder statusList = new StringBuilder();
				for(String newStatus : newStatusesLeft) {
					statusList.append(newStatus).append(", ");
				}
				statusList.setLength(statusList.length() - 2);
				sb.append(String.format(STATUS_MODIFIED, "added", statusList));
			}
		}
		
		
		return sb.toString();
	}
	
	/**
	 * Sets up the beginning of a message describing what was set in a new chain config.
	 * 
	 * @return a message describing that a new chain config was created and a list of what was set in it
	 */
	private String messageForNewChainConfig(final Long sourceJob, final Long targetJob, final boolean enabled, final String schedule, final List<JobChainModeBean> chainModes) throws DBException {
		// Only used on create. The final setLength(-2) assumes at least one chain mode, which
		// validation guarantees before this is called.
		StringBuilder sb = new StringBuilder();

		String sourceNickname = JobBean.getJobBeanByPrimaryKey(sourceJob).getNickname();
		String targetNickname = JobBean.getJobBeanByPrimaryKey(targetJob).getNickname();

		sb.append("Chaining from [");
		sb.append(sourceNickname);
		sb.append("] to [");
		sb.append(targetNickname);
		sb.append("]. Chaining initially ");
		sb.append(enabled ? "enabled" : "disabled");
		sb.append(". Chaining on the following status(es): ");

		for(JobChainModeBean bean : chainModes) {
			// Appends the Status value itself, whereas the change message uses getDisplayName().
			sb.append(bean.getStatus());
			sb.append(", ");
		}
		sb.setLength(sb.length()-2); // lop off last 2 chars, ", ";
		sb.append(".");
		
		return sb.toString();
	}
	
	/**
	 * Returns the exception instead of throwing it, so callers decide what to do. An empty
	 * getMessages() means the data is valid. Package-private so it can be exercised directly.
	 */
	ValidationException validateJobChainData(final Long sourceJob, final Long targetJob, final boolean enabled, final String schedule, List<JobChainModeBean> chainModes) throws DBException {
		ValidationException ex = new ValidationException();
		
		// The self-chain and existence checks run only for a non-null source. With both ids null,
		// only the two "must provide" messages appear.
		if(sourceJob == null) {
			ex.add(MUST_PROVIDE_A_SOURCE_JOB);
		} else if (sourceJob.equals(targetJob)) {
			ex.add(CANNOT_CHAIN_TO_SELF);
		} else if(! jobExists(sourceJob)) {
			ex.add("Source job does not exist with id ["+sourceJob+"].");
		}
		if(targetJob == null) {
			ex.add(MUST_PROVIDE_A_TARGET_JOB);
		} else if(! jobExists(targetJob)) {
			ex.add("Target job does not exist with id ["+targetJob+"].");
		}
		if(schedule != null) {
			try {
				// A schedule is valid if a Cron can be constructed from it; any exception marks it
				// invalid. A null schedule skips the check entirely.
				new Cron(schedule, null, null);
			} catch (Exception e) {
				ex.add(String.format(SCHEDULE_PROVIDED_IS_INVALID, schedule));
			}
		}
		
		if(chainModes == null || chainModes.isEmpty()) {
			ex.add(AT_LEAST_ONE_TRIGGERING_STATE_MUST_BE_PROVIDED);
			if(chainModes == null) {
				// Swapped for an empty list so the loop below runs zero times instead of throwing
				// on null.
				chainModes = Collections.emptyList();
			}
		}
		
		Set<JobChainModeBean.Status> statuses = new HashSet<JobChainModeBean.Status>();
		for(JobChainModeBean mode : chainModes) {
			// Set.add returns false for a repeated status, so each duplicate adds one message.
			boolean added = statuses.add(mode.getStatus());
			if( ! added) {
				// status already configured
				ex.add(String.format(STATE_ALREADY_CONFIGURED, mode.getStatus()));
			}
			
			if(JobChainModeBean.Status.CONDITIONAL.equals(mode.getStatus())) {
				
				List<JobChainModeConditionBean> conditions = mode.getJobChainModeConditionBeanChildrenByJobChainModeId();
				for (JobChainModeConditionBean condition : conditions) {
					
					// validate condition
					Operator op = Operator.valueOf(condition.getOperator().name());
					boolean allowsMultipleExpected = op.allowsMultipleExpected();
					
					String value = condition.getValue();
					// one expected value per line
					final String[] split = value == null ? new String[]{} : value.split("\n");
					
					final String msg = String.format(CONDITION_OPERATOR_UNSUPPORTED_MULTIPLE, op);
					if (!allowsMultipleExpected && split.length > 1) {
						ex.add(msg);
					}
					
					// The contains check makes this message appear at most once, however many
					// conditions lack a key.
					if (StringUtil.isEmpty(condition.getContextKey()) && !ex.getMessages().contains(CONDITION_CONTEXT_KEY_MUST_BE_SET)) {
						ex.add(CONDITION_CONTEXT_KEY_MUST_BE_SET);
					}

					if(Operator.REGEXP.equals(op)) {
                        String val = null;
                        try {
                            // Each line must compile on its own. The loop stops at the first
                            // failure, and val still holds the offending line for the message.
                            for (String str : split) {
                                val = str; // in case of format exception, we want to grab the problem value and report it in the error message below
                                Pattern.compile(str);
                            }
                        } catch (Exception e) {
                            ex.add(String.format(REGEXP_CONDITION_INVALID, val));
                        }
                    }

					// Skipped when the list message is already among the collected messages, since
					// a multi-line value cannot parse as one number. The check looks at all
					// messages so far, not only this condition's.
					if (NUMERICAL_OPERATORS.contains(condition.getOperator()) && !ex.getMessages().contains(msg)) {
						Long lng = null;
						BigDecimal bd = null;
						// Accepts either form: "2.5" fails Long.valueOf but parses as BigDecimal,
						// so it passes. "abc" or a null value fails both and is reported.
						try { lng = Long.valueOf(condition.getValue()); } catch (Exception e) {}
						try { bd = new BigDecimal(condition.getValue()); } catch (Exception e) {}

						if (lng == null && bd == null) {
							ex.add(String.format(NUMERICAL_OPERATOR_WITH_INVALID_VALUE, condition.getValue()));
						}
								
					}

					// empty values are only acceptable for some operators
					boolean isEmptyType = VALID_EMPTY_VALUE_TYPES.contains(condition.getOperator().name());
					// The continue skips the opposite check below, which could not apply to an
					// empty value anyway.
					if(StringUtil.isEmpty(condition.getValue()) && !isEmptyType) {
						ex.add("Condition value must not be empty for operator ["+condition.getOperator().name()+"].");
						continue;
					}
					if(!StringUtil.isEmpty(condition.getValue()) && isEmptyType) {
						ex.add("Condition values must not be supplied for operator ["+condition.getOperator().name()+"].");
					}
					
				}
				
			} else if( mode.getJobChainModeConditionBeanChildrenByJobChainModeId() != null && ! mode.getJobChainModeConditionBeanChildrenByJobChainModeId().isEmpty() && ! ex.getMessages().contains(CONDITIONAL_PROPERTIES_SET_ON_NON_CONDITIONAL_STATUS)){
				ex.add(CONDITIONAL_PROPERTIES_SET_ON_NON_CONDITIONAL_STATUS);
			}
		}
		// Checked after the loop because it depends on the full set of statuses across all modes.
		if(statuses.contains(JobChainModeBean.Status.CONDITIONAL) && statuses.contains(JobChainModeBean.Status.COMPLETED)) {
			ex.add("The Completed trigger state cannot be combined with the Conditional state.");
		}
		
		return ex;
	}

	/**
	 * Only NoDataFoundException means "absent"; any other DBException propagates to the caller.
	 */
	private boolean jobExists(final Long jobId) throws DBException {
		try {
			JobBean.getJobBeanByPrimaryKey(jobId);
			return true;
		} catch (NoDataFoundException nde) {
			return false;
		}
	}

	/**
	 * Operators whose value must parse as a number. Membership is tested against the bean's own
	 * operator enum, not the mapped Operator.
	 */
	private static final Set<JobChainModeConditionBean.Operator> NUMERICAL_OPERATORS = EnumSet.of(JobChainModeConditionBean.Operator.GREATER_THAN, JobChainModeConditionBean.Operator.LESS_THAN, JobChainModeConditionBean.Operator.GREATER_THAN_OR_EQUAL, JobChainModeConditionBean.Operator.LESS_THAN_OR_EQUAL);
	
	
	
	/**
	 * Reads the current revision and deletes that one, mirroring the save overload.
	 */
	public JobChainBean deleteChainingConfig(final Long jobChainId) throws ValidationException, DBException {
		JobChainBean jobChain = JobChainBean.getJobChainBeanByPrimaryKey(jobChainId);
		return deleteChainingConfig(jobChainId, jobChain.getRevision());
	}
	public JobChainBean deleteChainingConfig(final Long jobChainId, final StatementDefinition.Revision rev) throws ValidationException, DBException {
		JobChainBean jobChain;
		try{
			// As in save, a row that is not found for this id and revision becomes a
			// ValidationException.
			jobChain = JobChainBean.getJobChainBeanByPrimaryKeyAndRevision(jobChainId, rev);
		} catch(NoDataFoundException nde){
			throw new ValidationException("Job chain no longer exists.");
		}
		// The detail is built from the loaded bean and job nicknames before delete runs. The
		// statuses are printed using List.toString, e.g. "[A, B]".
		StringBuilder eventDetail = new StringBuilder("Chain Config deleted: ");
		
		Long currentSourceJob = jobChain.getSourceJobId();
		Long currentTargetJob = jobChain.getChainedToJobId();
		List<String> currentStatuses = new ArrayList<String>();
			for(JobChainModeBean bean : jobChain.getJobChainModeBeanChildrenByJobChainId()) {
				currentStatuses.add(bean.getStatus().getDisplayName());
			}

		String currentSource = JobBean.getJobBeanByPrimaryKey(currentSourceJob).getNickname();
		eventDetail.append(String.format("Source job [%s], ", currentSource));
		String currentTarget = JobBean.getJobBeanByPrimaryKey(currentTargetJob).getNickname();
		eventDetail.append(String.format("target job [%s], ", currentTarget));
		eventDetail.append(String.format("statuses %s", currentStatuses));
					
		jobChain.delete(true);
		
		Event event = new Event(Category.JOB_CHAIN, Level.INFO, String.format("Job chain config deleted by user [%s].", ThreadContext.get().getRegisteredUser()));
		event.addDetail(eventDetail.toString());
		
		// Only the chain's own source and target ids are notified here, read from the bean loaded
		// above.
		getDispatcher().dispatchOnCommit(event, jobChain.getSourceJobId(), jobChain.getChainedToJobId());
		
		return jobChain;
	}
	
}
