package com.renvilia.ops.schedule;

import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.lang.Date;
import com.renvilia.jdk.lang.DateFormat;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.log.Logger;
import com.renvilia.ops.bean.JobBean;
import com.renvilia.ops.bean.JobHistoryBean;
import com.renvilia.ops.bean.JobStateBean;
import com.renvilia.ops.job.AbstractJobRunnable;
import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.ops.stats.RuntimeStatistics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Calculates the schedule of a job.
 */
public class Schedule {

    private final static Logger LOGGER = Logger.get();
    private final static String PREFIX = Schedule.class.getSimpleName();

    /**
     * Ascending by effective date. getJobStateForTime returns the first state whose window holds a
     * time, so among overlapping states the earliest-starting one wins.
     */
    private static final Comparator<JobStateBean> EFFECTIVE_DATE_SORTER = new Comparator<JobStateBean>() {
        @Override
        public int compare(JobStateBean o1, JobStateBean o2) {
            return o1.getEffectiveDate().compareTo(o2.getEffectiveDate());
        }
    };

    /**
     * Keyed by minute, so each time holds one status and a later put replaces an earlier one.
     * Iteration is in time order.
     */
    private Map<DateTime, JobHistoryBean.Status> mSchedule;

    /**
     * Constructices a new Schedule.
     *
     * @param job            The job to get the schedule for.
     * @param dbStates       A list of all states for the job to evaluate
     * @param currentTime    The date/time after which schedules should be evaluated. Typicaly now.
     * @param startTime      The date/time to start processing from (e.g. a job's effective date).
     * @param lastCompletion The last execution of the job.
     * @param recoveryType   The type of job recovery to use.
     * @throws Database.DBException If an error occurs looking up a custom calendar for the job.
     * @throws DateFormat.ParseException If an error occurs looking up a custom calendar for the job.
     */
    public Schedule(JobBean job, List<JobStateBean> dbStates, DateTime currentTime, DateTime startTime,
            JobHistoryBean lastCompletion, JobBean.RecoveryType recoveryType) throws Database.DBException, DateFormat.ParseException {

        mSchedule = new TreeMap<>();
        calculateSchedule(job, dbStates, currentTime, startTime, lastCompletion, recoveryType);
    }

    /**
     * Generates the schedule for a job.
     *
     * @param job            The job to get the schedule for.
     * @param dbStates       A list of all states for the job to evaluate
     * @param currentTime    The date/time after which schedules should be evaluated. Typicaly now.
     * @param startTime      The date/time to start processing from (e.g. a job's effective date).
     * @param lastCompletion The last execution of the job.
     * @param recoveryType   The type of job recovery to use.
     * @throws Database.DBException If an error occurs looking up a custom calendar for the job.
     * @throws DateFormat.ParseException If an error occurs looking up a custom calendar for the job.
     */
    private void calculateSchedule(JobBean job, List<JobStateBean> dbStates, DateTime currentTime,
            DateTime startTime, JobHistoryBean lastCompletion, JobBean.RecoveryType recoveryType)
            throws Database.DBException, DateFormat.ParseException {

        String stats = "calculateSchedule";
        long start = System.currentTimeMillis();

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("calculateSchedule(job: %s, dbStates, currentTime: %2$tF %2$tT, startTime: %3$tF %3$tT, lastCompletion: %4$s, recoveryType: %5$s",
                    job.getNickname(),
                    currentTime.getCalendar(),
                    startTime.getCalendar(),
                    lastCompletion == null ? "null" : String.format("%1$tF %1$tT", lastCompletion.getScheduledTime().getCalendar()),
                    recoveryType.name()
            ));
        }

        // A schedule is only worked out when states exist and the last completion is absent,
        // finished (a termination state), or a READY under LAST recovery. Otherwise the map stays
        // empty.
        if (!dbStates.isEmpty() &&
                (lastCompletion == null ||
                        (lastCompletion.getStatus().equals(JobHistoryBean.Status.READY) && JobBean.RecoveryType.LAST.equals(recoveryType))
                                || AbstractJobRunnable.TERMINATION_STATES.contains(lastCompletion.getStatus()))) {

            // so we don't mess up outside lists
            dbStates = new ArrayList<>(dbStates);

            // The sort is needed for get(0) below to be the earliest state.
            Collections.sort(dbStates, EFFECTIVE_DATE_SORTER);

            // Cleared so minute stepping stays on whole minutes and equality with cron and recur
            // times can hold.
            currentTime = currentTime.clearSeconds();
            // Looks back pickupBufferMinutes - 1 minutes, at least 1. A buffer of 5 gives 4
            // minutes, while 0 or 1 gives 1 minute.
            DateTime currentTimeMinusBuffer = currentTime.addMinutes(
                    -1 * Math.max(1, job.getPickupBufferMinutes() - 1));
            LOGGER.debug(String.format("currentTimeMinusBuffer is %1$tF %1$tT.",
                    currentTimeMinusBuffer.getCalendar()));

            // Starts at the later of startTime and the earliest state's effective date.
            DateTime compareTime = startTime.clearSeconds();
            if (compareTime.compareTo(dbStates.get(0).getEffectiveDate()) < 0) {
                compareTime = dbStates.get(0).getEffectiveDate();
            }

            // buffer of one minute past the current time
            DateTime endTime = currentTime.addMinutes(1);

            boolean addedReady = false;
            DateTime lastPutDateTime = null;
            // Stops after endTime or as soon as one READY is recorded, so the loop adds at most
            // one READY.
            while (compareTime.compareTo(endTime) <= 0 && !addedReady) {
                Recur recur = null;
                Cron cron = null;
                JobStateBean jobState = null;
                // The minute equal to startTime is never itself evaluated. With no recur or cron
                // set, the else branch below moves past it.
                boolean startTimeIsntCompareTime = startTime.compareTo(compareTime) != 0;
                if (startTimeIsntCompareTime) {
                    // Times before now minus the buffer count as past. They are marked MISSED
                    // unless recovery is ALL.
                    boolean passedCurrentTime = compareTime.compareTo(currentTimeMinusBuffer) >= 0;
                    jobState = getJobStateForTime(dbStates, compareTime);
                    if (jobState != null) {
                        if (jobState.getJobStatus().equals(JobStateBean.JobStatus.ENABLED)) {
                            boolean compareTimeQualifies = false;
                            if (Recur.isRecurPattern(jobState.getSchedule())) {
                                recur = new Recur(jobState.getSchedule(), jobState.getEffectiveDate(),
                                        jobState.getEndDate(), getCustomCalendarDates(jobState)
                                );

                                // The reference run is the last time put in this loop, else the
                                // last completion's scheduled time, else null. Null makes the
                                // first run the effective or anchor time.
                                DateTime nextDateTime = recur.getNextDateTime(
                                        lastPutDateTime == null ? (lastCompletion == null ? null :
                                                lastCompletion.getScheduledTime()) : lastPutDateTime);
                                // Only an exact minute match counts.
                                compareTimeQualifies = nextDateTime != null && nextDateTime
                                        .compareTo(compareTime) == 0;
                            } else {
                                cron = getCronForTime(jobState, compareTime);
                                compareTimeQualifies = cron != null && cron
                                        .doesDateTimeMeetCron(compareTime);
                            }

                            if (compareTimeQualifies) {
                                JobHistoryBean.Status status =
                                        !passedCurrentTime && !JobBean.RecoveryType.ALL.equals(recoveryType)
                                                ? overlappedOrMissed(lastCompletion, compareTime)
                                                : overlappedOrOther(lastCompletion, compareTime,
                                                JobHistoryBean.Status.READY);
                                mSchedule.put(compareTime, status);
                                addedReady |= status.equals(JobHistoryBean.Status.READY);
                                LOGGER.trace("addedReady " + addedReady);
                                // Tracks MISSED and OVERLAPPED entries too, not only READY, so
                                // later recur steps count from them.
                                lastPutDateTime = compareTime;
                            }
                        } else {
                            // For a non-enabled state, this jumps to its end date. The else branch
                            // below then adds one minute, resuming at the first minute after the
                            // disabled window.
                            compareTime = jobState.getEndDate();
                        }
                    }
                }

                if (recur != null) {
                    DateTime recurUseTime = lastPutDateTime == null ? (lastCompletion == null ? null :
                            lastCompletion.getScheduledTime()) : lastPutDateTime;
                    // Jumps straight to the next recur time instead of stepping a minute at a
                    // time. Null means the state is exhausted, so the loop moves one minute past
                    // its end into whatever state follows.
                    compareTime = recur.getNextDateTime(recurUseTime);
                    if (compareTime == null) {
                        compareTime = jobState.getEndDate().addMinutes(1);
                    }
                } else if (cron != null) {
                    // Same jump for cron. Null likewise moves one minute past the state's end.
                    compareTime = cron.getNextMatch(compareTime);
                    if (compareTime == null) {
                        compareTime = jobState.getEndDate().addMinutes(1);
                    }
                } else {
                    // check for a state that starts before endTime but after compareTime
                    // then move to that start time instead of a minute at a time
                    if (jobState == null) {
                        // Outside every state window, the search moves to the first enabled state
                        // not yet ended. With none, it goes to endTime, which allows one final
                        // pass at that minute.
                        jobState = enabledAfterCompareTime(dbStates, compareTime);
                    }
                    DateTime adjustedCompareTime = null;
                    if (jobState == null) {
                        // there isn't any more executions, bail
                        adjustedCompareTime = endTime;
                    } else if (jobState.getEffectiveDate().compareTo(compareTime) > 0
                            && jobState.getEffectiveDate().compareTo(startTime) > 0) {
                        // we need to increment to compare the start time of the enabled bean
                        adjustedCompareTime = jobState.getEffectiveDate();
                    }

                    // jump to the adjusted time only when it is later than compareTime (it may be the end time
                    // compareTime already has), else increment a min
                    compareTime = adjustedCompareTime != null && adjustedCompareTime.compareTo(compareTime) > 0
                            ? adjustedCompareTime : compareTime.addMinutes(1);
                }
            }

            // Runs after the loop so its READY entry can replace a MISSED status the loop set at
            // the same time.
            handleLastRecovery(dbStates, currentTime, lastCompletion, recoveryType, lastPutDateTime);

            if (lastCompletion != null && !((recoveryType.equals(JobBean.RecoveryType.LAST) &&
                    lastCompletion.getStatus().equals(JobHistoryBean.Status.READY)))) {
                // we stored this status last to make sure we don't remove the newly set status
                mSchedule.put(lastCompletion.getScheduledTime(), lastCompletion.getStatus());
            } else if (addedReady && lastCompletion != null &&
                    recoveryType.equals(JobBean.RecoveryType.LAST) &&
                    lastCompletion.getStatus().equals(JobHistoryBean.Status.READY)) {
                // there could be a case where we determine that we have a READY status and it
                // turns out we already hav a READY status that is our last completion
                // if the status we have is the same as the last completion AND our newly
                // determined status for the execution time isn't AFTER the last completion (older)
                // then don't store
                if (mSchedule.get(endTime) != null && mSchedule.get(endTime).equals(JobHistoryBean.Status.READY)) {
                    // the "new" date time that we have isn't after the last, remove the "duplicate" READY
                    mSchedule.remove(endTime);
                    mSchedule.put(lastCompletion.getScheduledTime(), lastCompletion.getStatus());
                } else {
                    // it'll be out of order so set MISSED
                    mSchedule.put(lastCompletion.getScheduledTime(), JobHistoryBean.Status.MISSED);
                }
            } else if (lastCompletion != null) {
                // Reached only when the last completion is a READY under LAST recovery and the
                // loop added no READY.
                mSchedule.put(lastCompletion.getScheduledTime(), lastCompletion.getStatus());
            }
        }

        RuntimeStatistics.track(PREFIX, start, stats);
    }

    /**
     * Takes the first enabled state in list order whose end date is not before compareTime. This
     * may be a state already in effect, not only a later one.
     */
    private JobStateBean enabledAfterCompareTime(List<JobStateBean> dbStates, DateTime compareTime) {
        for (JobStateBean jobState : dbStates) {
            if (jobState.getJobStatus().equals(JobStateBean.JobStatus.ENABLED)) {
                if (jobState.getEndDate().compareTo(compareTime) >= 0) {
                    return jobState;
                }
            }
        }

        return null;
    }

    /**
     * Checks if we should handle the last recovery scenario. If we should,
     * iterate backwards in time to find out where we should start
     *
     * @param dbStates       The database states to allow evaluation.
     * @param currentTime    The current date/time.
     * @param lastCompletion The last completion date/time.
     * @param recoveryType   The type of job recovery to use.
     * @param lastPutDateTime The last execution time that we added.
     * @throws Database.DBException If an error occurs looking up a custom calendar for the job.
     * @throws DateFormat.ParseException If an error occurs looking up a custom calendar for the job.
     */
    private void handleLastRecovery(List<JobStateBean> dbStates, DateTime currentTime,
            JobHistoryBean lastCompletion, JobBean.RecoveryType recoveryType, DateTime lastPutDateTime) throws
            Database.DBException, DateFormat.ParseException {

        String stats = "handleLastRecovery";
        long start = System.currentTimeMillis();

        // Only LAST recovery with a prior completion marks a single most recent time as READY.
        if (JobBean.RecoveryType.LAST.equals(recoveryType) && lastCompletion != null) {
            if (lastPutDateTime == null) {
                List<JobStateBean> reverseOrderStates = new ArrayList<>();
                for (JobStateBean state : dbStates) {
                    if (state.getJobStatus().equals(JobStateBean.JobStatus.ENABLED)) {
                        reverseOrderStates.add(state);
                    }
                }

                // Descending, so get(0) is the latest-starting enabled state. Its end date caps
                // where the backward walk begins.
                Collections.sort(reverseOrderStates, DESCENDING_EFFECTIVE_DATE);
                DateTime compareTime = currentTime;
                DateTime oldestTime = lastCompletion.getScheduledTime();

                if (!reverseOrderStates.isEmpty() && compareTime.compareTo(reverseOrderStates.get(0).getEndDate()) > 0) {
                    compareTime = reverseOrderStates.get(0).getEndDate();
                }

                boolean put = false;
                // The walk runs strictly after the last completion's time, so that time is never
                // re-marked. It uses cron matching only.
                while (!put && compareTime.compareTo(oldestTime) > 0) {
                    JobStateBean bean = getJobStateForTime(dbStates, compareTime);
                    if (bean != null && bean.getJobStatus().equals(JobStateBean.JobStatus.ENABLED)) {
                        Cron cron = getCronForTime(bean, compareTime);
                        if (cron != null && cron.doesDateTimeMeetCron(compareTime)) {
                            mSchedule.put(compareTime, JobHistoryBean.Status.READY);
                            put = true;
                        } else {
                            compareTime = compareTime.addMinutes(-1);
                        }
                    } else {
                        if (bean != null) {
                            // In a non-enabled state, this jumps to one minute before that state
                            // began, skipping its window.
                            compareTime = bean.getEffectiveDate().addMinutes(-1);
                        } else {
                            compareTime = compareTime.addMinutes(-1);
                        }
                    }
                }
            } else {
                // The loop's latest entry becomes READY even if it was recorded as MISSED.
                mSchedule.put(lastPutDateTime, JobHistoryBean.Status.READY);
            }
        }

        RuntimeStatistics.track(PREFIX, start, stats);
    }

    private JobHistoryBean.Status overlappedOrMissed(JobHistoryBean lastCompletedJob, DateTime compareTime) {
        return overlappedOrOther(lastCompletedJob, compareTime, JobHistoryBean.Status.MISSED);
    }

    private JobHistoryBean.Status overlappedOrOther(JobHistoryBean lastCompletedJob, DateTime compareTime,
            JobHistoryBean.Status other) {
        // No completion, or one with neither heartbeat nor end time, gives other. Otherwise a time
        // before the heartbeat (preferred) or end time is OVERLAPPED. With a heartbeat at 10:05,
        // 10:03 is OVERLAPPED and 10:05 is other.
        return lastCompletedJob == null || (lastCompletedJob.getHeartbeatTime() == null &&
                lastCompletedJob.getEndTime() == null) ? other
                : compareTime.compareTo(lastCompletedJob.getHeartbeatTime() == null ?
                lastCompletedJob.getEndTime() : lastCompletedJob.getHeartbeatTime()) < 0 ?
                JobHistoryBean.Status.OVERLAPPED : other;
    }

    /**
     * Gets the jobState for the compareTime.
     *
     * @param dbStates    Possible JobStates.
     * @param compareTime The compare in the JobState effective window.
     * @return The correct JobState
     */
    public static JobStateBean getJobStateForTime(List<JobStateBean> dbStates, DateTime compareTime) {
        JobStateBean jobState = null;
        // Both ends of the window are inclusive. The first matching state in list order is
        // returned.
        for (int i = 0; jobState == null && i < dbStates.size(); i++) {
            JobStateBean dbState = dbStates.get(i);
            if (compareTime.compareTo(dbState.getEffectiveDate()) >=
                    0 && compareTime.compareTo(dbState.getEndDate()) <= 0) {
                jobState = dbState;
            }
        }

        return jobState;
    }

    /**
     * Gets the correct Cron for the current date/time
     *
     * @param jobState    The JobState to build the Cron from
     * @param compareTime The compare time in the cron window
     * @return The correct Cron.
     * @throws Database.DBException If an error occurs looking up a custom calendar for the job.
     * @throws DateFormat.ParseException If an error occurs looking up a custom calendar for the job.
     */
    public static Cron getCronForTime(JobStateBean jobState, DateTime compareTime) throws Database.DBException, DateFormat.ParseException {
        // A null jobState yields an empty list here, so the lookup is safe to do before the null
        // check below.
        List<Date> dates = getCustomCalendarDates(jobState);

        // Null for a missing or non-enabled state. Callers treat null as no match.
        return jobState != null && jobState.getJobStatus().equals(JobStateBean.JobStatus.ENABLED) ?
                new Cron(jobState.getSchedule(), jobState.getEffectiveDate(), jobState.getEndDate(), dates)
                : null;
    }

    private static List<Date> getCustomCalendarDates(JobStateBean jobState) throws Database.DBException, DateFormat.ParseException {
        return jobState != null && jobState.getCustomCalendar() != null ?
                JobConfigurator.get().customCalendarDateStringToDates(jobState.getCustomCalendar().getDates())
                : Collections.<Date>emptyList();
    }


    /**
     * Gets the schedule for the job.
     *
     * @return An unmodifiable map of the schedule.
     */
    public Map<DateTime, JobHistoryBean.Status> getSchedule() {
        // A read-only view over the live map, not a copy.
        return Collections.unmodifiableMap(mSchedule);
    }

    private static final Comparator<JobStateBean> DESCENDING_EFFECTIVE_DATE = new Comparator<JobStateBean>() {
        @Override
        public int compare(JobStateBean o1, JobStateBean o2) {
            return o2.getEffectiveDate().compareTo(o1.getEffectiveDate());
        }
    };
}
