package com.renvilia.ops.rest.job;

import com.renvilia.ops.api.bean.job.JobFolder;
import com.renvilia.ops.api.bean.job.JobFolderListing;
import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.ops.job.config.JobConfigurator.FolderListingMode;
import com.renvilia.ops.rest.RestAction;
import com.renvilia.suite.servlet.view.JsonView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Rest action for listing job folders, both as a flat list of every folder path and as a tree.
 * Each folder in the tree carries its full path, which is the form the folder filters accept.
 */
public class ListJobFoldersAction extends RestAction {

  @Override
  public JsonView process(RequestExtractor req) throws Exception {
    // Every folder including the ancestors of the jobs' folders, so each parent exists.
    List<String> allFolders = JobConfigurator.get().getAllJobFolders(FolderListingMode.FULLY_EXPANDED);
    Set<String> usedFolders = new HashSet<String>(JobConfigurator.get().getAllJobFolders(FolderListingMode.FLAT));

    List<JobFolder> hierarchy = new ArrayList<JobFolder>();
    Map<String, JobFolder> byPath = new HashMap<String, JobFolder>();
    // Parents come first in this order: a parent path is a prefix of its children.
    for (String path : allFolders) {
      JobFolder folder = new JobFolder().withFolder(path).withChildren(new ArrayList<JobFolder>())
          .withJobUsingDirectly(usedFolders.contains(path));
      byPath.put(path, folder);
      int sep = path.lastIndexOf('/');
      JobFolder parent = sep == -1 ? null : byPath.get(path.substring(0, sep));
      if (parent == null) {
        hierarchy.add(folder);
      } else {
        parent.getChildren().add(folder);
      }
    }

    return new JsonView(new JobFolderListing().withFlat(allFolders).withHierarchy(hierarchy));
  }
}
