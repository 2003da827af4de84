package com.renvilia.ops.api.bean.job;

import java.util.List;

/**
 * Listing of folders that may be attached to jobs
 */
public class JobFolderListing {

    /**
     * Set separately from hierarchy. Nothing here keeps the flat names in step with the folders in
     * the tree.
     */
    private List<String> flat;

    private List<JobFolder> hierarchy;

    /** The name of every folder, regardless of depth */
    public List<String> getFlat() {
        return flat;
    }

    public void setFlat(List<String> flat) {
        this.flat = flat;
    }

    public JobFolderListing withFlat(List<String> flat) {
        this.flat = flat;
        return this;
    }

    /**
     * All top-level folders, with the possibility of children for them
     */
    public List<JobFolder> getHierarchy() {
        return hierarchy;
    }

    public void setHierarchy(List<JobFolder> hierarchy) {
        this.hierarchy = hierarchy;
    }

    public JobFolderListing withHierarchy(List<JobFolder> hierarchy) {
        this.hierarchy = hierarchy;
        return this;
    }

    @Override
    public String toString() {
        return "JobFolderListing [flat=" + flat + ", hierarchy=" + hierarchy + "]";
    }

}
