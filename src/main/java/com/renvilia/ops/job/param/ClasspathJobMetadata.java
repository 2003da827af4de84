package com.renvilia.ops.job.param;

import java.util.ArrayList;
import java.util.List;

/**
 * The job classes found by a forked classpath scan, stored as JSON in the classpathJobMetadata
 * operations parameter.
 */
public class ClasspathJobMetadata {
    private List<JobMetadata> mJobs = new ArrayList<>();

    public List<JobMetadata> getJobs() {
        return mJobs;
    }

    /**
     * @return the metadata of the class, null when it is unknown
     */
    public JobMetadata findJob(String className) {
        for (JobMetadata job : mJobs) {
            if (job.getClassName().equals(className)) {
                return job;
            }
        }
        return null;
    }
}
