/*
 * Stores job-conflict priorities as chains: each inner list is one group of jobs ordered from
 * highest priority, and it is saved as consecutive (priority, yielding) rows with a group number
 * and an ordinal. saveOrderedConflicts validates the whole input through buildAndValidate, deletes
 * every existing row, persists the new ones, and dispatches an event on commit for each group
 * whose job sequence changed. getGroupedOrderedConflicts reads the rows back into the same
 * list-of-lists form through groupConflicts. The class keeps no state and is reached through
 * get().
 */
package com.renvilia.ops.job.config;

import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.ops.bean.JobBean;
import com.renvilia.ops.bean.JobConflictConfigBean;
import com.renvilia.ops.event.Category;
import com.renvilia.ops.event.Dispatcher;
import com.renvilia.ops.event.Event;
import com.renvilia.ops.event.Level;
import com.renvilia.suite.action.ValidationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Service class to manage conflict configurations 
 */
public class ConflictConfigurator {
	/**
	 * Single shared instance; there are no fields, so concurrent callers share nothing here.
	 */
	private static final ConflictConfigurator INSTANCE = new ConflictConfigurator();

	public static ConflictConfigurator get() {
		return INSTANCE;
	}
	
	/** Removes all existing priortizations and saves the concrete supplied priorizations. */
	public void saveOrderedConflicts(List<List<Long>> orderedConflicts) throws Database.DBException, ValidationException {
		// build up and validate all non-ordinal properties and parameters
		List<JobConflictConfigBean> toSave = buildAndValidate(orderedConflicts);
		// load up all the old configuration
		Map<Long, List<Long>> originalJobSets = new LinkedHashMap<>();
		// Union of old and new group numbers, so a group present on only one side is still
		// compared, against an empty list.
		Set<Long> groupNumbers = new HashSet<>();
		// Rows come sorted by group and ordinal so each chain rebuilds in order: the first row
		// adds its priority and yielding job, later rows add only the yielding job; rows (A,B,0)
		// and (B,C,1) give [A,B,C].
		for(JobConflictConfigBean c : JobConflictConfigBean.getAllJobConflictConfigBeanRows(JobConflictConfigBean.Columns.GROUP_NUMBER.asc(), JobConflictConfigBean.Columns.ORDINAL.asc())) {
			List<Long> jobs = originalJobSets.get(c.getGroupNumber());
			if(jobs == null) {
				jobs = new ArrayList<>();
				jobs.add(c.getPriorityJobId());
				originalJobSets.put(c.getGroupNumber(), jobs);
				groupNumbers.add(c.getGroupNumber());
			}
			jobs.add(c.getYieldingJobId());
			// and then delete
			c.delete();
		}
		// store the new configuration
		Map<Long, List<Long>> newJobSets = new LinkedHashMap<>();
		// toSave is already in group and ordinal order, so the same rebuild yields lists
		// comparable with the originals.
		for(JobConflictConfigBean c : toSave) {
			List<Long> jobs = newJobSets.get(c.getGroupNumber());
			if(jobs == null) {
				jobs = new ArrayList<>();
				jobs.add(c.getPriorityJobId());
				newJobSets.put(c.getGroupNumber(), jobs);
				groupNumbers.add(c.getGroupNumber());
			}
			jobs.add(c.getYieldingJobId());
			c.persist();
		}
		for(Long groupNumber : groupNumbers) {
			List<Long> originalJobs = originalJobSets.get(groupNumber);
			List<Long> newJobs = newJobSets.get(groupNumber);
			if(originalJobs == null) {
				originalJobs = Collections.emptyList();
			}
			if(newJobs == null) {
				newJobs = Collections.emptyList();
			}	
			// Group numbers are positions in the input, so moving a group to another position
			// counts as a change for each group whose position content differs.
			if(originalJobs.equals(newJobs)) continue;
			Event conflictSaveEvent = new Event(Category.JOB_CONFIG, Level.INFO, String.format("Conflict configuration changes made by user [%s].", ThreadContext.get().getRegisteredUser()));
			// create a nice event detail string based on what is different between the original and new
			StringBuilder detail = new StringBuilder();
			if(originalJobs.isEmpty()) {
				detail.append("New conflict configuration jobs are prioritized as follows: (");
				for(Long job : newJobs) {
					detail.append(JobBean.getJobBeanByPrimaryKey(job).getNickname());
					detail.append(", ");
				}
				// Cuts the trailing ", "; each branch's list is non-empty here, so at least one
				// name was appended.
				detail.setLength(detail.length() - 2);
				detail.append(").");
			} else if(newJobs.isEmpty()) {
				detail.append("Old conflict configuration jobs prioritized as follows (");
				for(Long job : originalJobs) {
					detail.append(JobBean.getJobBeanByPrimaryKey(job).getNickname());
					detail.append(", ");
				}
				detail.setLength(detail.length() - 2);
				detail.append(") have been removed.");
			} else {
				detail.append("Conflicts were previously prioritized as (");
				for(Long job : originalJobs) {
					detail.append(JobBean.getJobBeanByPrimaryKey(job).getNickname());
					detail.append(", ");
				}
				detail.setLength(detail.length() - 2);
				detail.append(") and are now (");
				for(Long job : newJobs) {
					detail.append(JobBean.getJobBeanByPrimaryKey(job).getNickname());
					detail.append(", ");
				}
				detail.setLength(detail.length() - 2);
				detail.append(").");
			}
			// The event is tied to every job in either the old or the new chain.
			Set<Long> ids = new HashSet<>(originalJobs);
			ids.addAll(newJobs);
			conflictSaveEvent.addDetail(detail.toString());
			// Sent only when the transaction commits, so a rollback after this point produces no
			// event.
			Dispatcher.get().dispatchOnCommit(conflictSaveEvent, ids);
		}
	}
	
	/** Builds the configuration and validates it except for ordinals. */
	List<JobConflictConfigBean> buildAndValidate(List<List<Long>> orderedConflicts) throws ValidationException, Database.DBException {
		// Collects every problem and throws once at the end, so one call reports all invalid
		// groups.
		ValidationException ex = new ValidationException();
		List<JobConflictConfigBean> toSave = new ArrayList<>();
		// Advances only for groups of two or more, but any smaller group causes a throw, so saved
		// numbers match input positions.
		long groupNumber = 0;
		for(List<Long> groupSet : orderedConflicts) {
			if(groupSet.size() < 2) {
				ex.add("Conflict groups must contain more than one job.");
				continue;
			}
			Set<Long> encountered = new HashSet<>();
			List<Long> group = new ArrayList<>(groupSet);
			// The first job only needs to exist; it gets no row of its own and becomes the
			// priority of the first pair.
			validateJobExists(ex, group.get(0)); // the zeroeth one has to exist but not be unique
			encountered.add(group.get(0));
			for(int i = 1; i < group.size() ; i++) {
				Long priority = group.get(i - 1);
				Long yielding = group.get(i);
				String yieldingName = validateJobExists(ex, yielding);
				// A repeated job produces no row; the message is added only when the job exists,
				// since a missing one was already reported.
				if(encountered.add(yielding)) {
					JobConflictConfigBean jcc = new JobConflictConfigBean();
					jcc.setPriorityJobId(priority);
					jcc.setYieldingJobId(yielding);
					jcc.setGroupNumber(groupNumber);
					// Ordinal is the pair index: [A,B,C] gives (A,B,0) and (B,C,1).
					jcc.setOrdinal(i-1L);
					toSave.add(jcc);
				} else if(yieldingName != null){
					ex.add("Job [" + yieldingName + "] exists multiple times in the same conflict set.");
				}
			}
			groupNumber++;
		}
		if(!ex.getMessages().isEmpty()) {
			throw ex;
		}
		return toSave;
	}
	/** Validates that job ID exists */
	private String validateJobExists(ValidationException ex, Long id) throws Database.DBException {
		try {
			// Only NoDataFoundException becomes a validation message; other database errors
			// propagate.
			return JobBean.getJobBeanByPrimaryKey(id).getNickname();
		} catch(Database.NoDataFoundException e) {
			ex.add("Job id [" + id + "] does not exist.");
			return null;
		}
	}
	
	/** Returns the current grouped, ordered conflicts */
	public List<List<Long>> getGroupedOrderedConflicts() throws Database.DBException {
		List<JobConflictConfigBean> allConflicts = JobConflictConfigBean.getAllJobConflictConfigBeanRows();
		return groupConflicts(allConflicts);
	}
	
	/** Utility method to take a list of disparate conflict records and order and group them */
	List<List<Long>> groupConflicts(List<JobConflictConfigBean> allConflicts) {
		// Sorts the caller's list in place, by group number and then ordinal.
		Collections.sort(allConflicts, new Comparator<JobConflictConfigBean>() {
			@Override
			public int compare(JobConflictConfigBean o1, JobConflictConfigBean o2) {
				int cmp = o1.getGroupNumber().compareTo(o2.getGroupNumber());
				return (cmp == 0) ? o1.getOrdinal().compareTo(o2.getOrdinal()) : cmp;
			}
		});
		// use the fact that LinkedHashSet is backed by a HashSet but maintains an order to avoid duplicates
		LinkedHashMap<Long, LinkedHashSet<Long>> map = new LinkedHashMap<>();
		for(JobConflictConfigBean c : allConflicts) {
			LinkedHashSet<Long> set = map.get(c.getGroupNumber());
			if(set == null) {
				set = new LinkedHashSet<>();
				map.put(c.getGroupNumber(), set);
			}
			// Insertion order is kept and repeats ignored, so the shared middle job of rows (A,B)
			// and (B,C) appears once, giving [A,B,C].
			set.add(c.getPriorityJobId());
			set.add(c.getYieldingJobId());
		}
		List<List<Long>> result = new ArrayList<>();
		for(LinkedHashSet<Long> set : map.values()) {
			result.add(new ArrayList<>(set));
		}
		return result;
	}
}
