package com.renvilia.ops.job.preview;

import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.lang.DateFormat;
import com.renvilia.ops.job.schedule.JobRuntime;
import com.renvilia.ops.job.schedule.RuntimePreviewer;
import com.renvilia.suite.action.AbstractDBSearch;
import com.renvilia.suite.action.ValidationException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists the upcoming runtimes of jobs between the from and to times, earliest first.
 */
public class RuntimePreviewSearch extends AbstractDBSearch {

    private Long[] mJobs;

    public RuntimePreviewSearch(int maxRecords) {
        super(maxRecords);
    }

    /**
     * @param jobs the job ids to preview; null or empty for all jobs
     */
    public void setJobs(Long[] jobs) {
        mJobs = jobs;
    }

    @Override
    public List<JobRuntime> query() throws ValidationException, Database.DBException, DateFormat.ParseException {
        validate();
        Set<Long> jobIds = mJobs == null ? Collections.<Long>emptySet() : new HashSet<Long>(Arrays.asList(mJobs));
        return RuntimePreviewer.get().getJobRuntimes(jobIds, getFromTime(), getToTime(), getMaxRecords());
    }
}
