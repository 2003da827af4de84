package com.renvilia.ops.api.bean.job;

import java.util.List;

/** Folder label and possible children for the folder */
public class JobFolder {

    private String folder;

    /**
     * Each child is itself a JobFolder, so folders form a tree of any depth. A leaf may hold a
     * null or an empty list.
     */
    private List<JobFolder> children;

    /** Convenience boolean to indicate that this particular folder is being used directly by a job */
    private boolean jobUsingDirectly;

    /** @see JobFolder#folder */
    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public JobFolder withFolder(String folder) {
        this.folder = folder;
        return this;
    }

    /** @see JobFolder#children */
    public List<JobFolder> getChildren() {
        return children;
    }

    public void setChildren(List<JobFolder> children) {
        this.children = children;
    }

    public JobFolder withChildren(List<JobFolder> children) {
        this.children = children;
        return this;
    }

    /** @see JobFolder#jobUsingDirectly */
    public boolean isJobUsingDirectly() {
        return jobUsingDirectly;
    }

    /**
     * This is a primitive, so it stays false until set.
     */
    public void setJobUsingDirectly(boolean jobUsingDirectly) {
        this.jobUsingDirectly = jobUsingDirectly;
    }

    public JobFolder withJobUsingDirectly(boolean jobUsingDirectly) {
        this.jobUsingDirectly = jobUsingDirectly;
        return this;
    }

    @Override
    public String toString() {
        // Prints the children recursively. A folder reachable from its own children would recurse
        // until StackOverflowError.
        return "JobFolder [folder=" + folder + ", children=" + children + ", jobUsingDirectly=" + jobUsingDirectly + "]";
    }

}
