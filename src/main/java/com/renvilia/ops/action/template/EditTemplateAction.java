/*
 * Loads what the template edit page needs. That is either a new active template with category
 * "ALL" when no ID is given or the stored template, plus every job sorted by nickname and the IDs
 * of jobs linked to the template. addCustomResults publishes those fields with the subscribable
 * categories sorted by display name. It reads the fields execute sets, so execute must run first.
 */
package com.renvilia.ops.action.template;

import com.renvilia.jdk.bean.BeanUtil;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.ops.bean.JobBean;
import com.renvilia.ops.bean.NotifTemplateBean;
import com.renvilia.ops.bean.NotifTemplateEntityBean;
import com.renvilia.ops.event.Category;
import com.renvilia.suite.action.Action;
import com.renvilia.suite.servlet.MissingPageException;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Action.ActionValidation(requiresValidation = false, requiredRole = "Admin")
public class EditTemplateAction extends Action<DashboardTemplateBean> {
    private NotifTemplateBean mTemplate;
    private List<JobBean> mAllJobs;
    private Set<Long> mSelectedJobs;

    @Override
    protected void execute(DashboardTemplateBean t) throws Exception {
        if (t.getTemplateId() == null) {
            mTemplate = new NotifTemplateBean();
            mTemplate.setActive(true);
            // "ALL" is the value SaveTemplateAction maps back to a null category.
            mTemplate.setCategory("ALL");
        } else {
            try {
                mTemplate = NotifTemplateBean.getNotifTemplateBeanByPrimaryKey(t.getTemplateId());
            }
            catch (Database.NoDataFoundException nde) {
                // An ID with no stored row is reported as a missing page rather than a database
                // error.
                throw new MissingPageException(nde);
            }
        }

        mAllJobs = JobBean.getAllJobBeanRows(JobBean.Columns.NICKNAME.ascCI());
        Map<Long, JobBean> jobMap = BeanUtil.toMap(mAllJobs);

        // A LinkedHashSet keeps the order of the template's entity rows and holds each job ID
        // once, even if two rows point at the same job.
        mSelectedJobs = new LinkedHashSet<Long>();
        // A linked entity whose ID finds no job in the map is skipped, so only links to existing
        // jobs show as selected.
        for (NotifTemplateEntityBean eb : mTemplate.getNotifTemplateEntityBeanChildrenByNotifTemplateId()) {
            JobBean job = jobMap.get(eb.getEntityId());
            if (job != null) {
                mSelectedJobs.add(job.getPrimaryKeyId());
            }
        }
    }

    public NotifTemplateBean getTemplate() {
        return mTemplate;
    }

    public List<JobBean> getAllJobs() {
        return mAllJobs;
    }

    public Set<Long> getSelectedJobs() {
        return mSelectedJobs;
    }

    @Override
    protected void addCustomResults(Map<String, Object> map) {
        map.put("template", getTemplate());
        map.put("allJobs", getAllJobs());
        map.put("selectedJobs", getSelectedJobs());

        // The list returned here is sorted in place before it is published.
        List<Category> cats = Category.getSubscribableCategories();
        Collections.sort(cats, new Comparator<Category>() {
            @Override
            public int compare(Category o1, Category o2) {
                return StringUtil.getDisplayName(o1).compareTo(o2.getDisplayName());
            }
        });
        map.put("categories", cats);
    }
}
