/*
 * Creates or updates a notification template from a validated DashboardTemplateBean for an Admin.
 * The category string becomes a Category, or null for "ALL". It is packed with the other fields
 * into a TemplateDefinition and handed to TemplateConfigurator. That means create when there is no
 * template ID, and otherwise an update checked against the submitted revision. The saved template
 * is kept for addCustomResults, and concurrency failures become a validation error asking for a
 * reload.
 */
package com.renvilia.ops.action.template;

import com.renvilia.jdk.bean.AbstractBean;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.ops.bean.NotifTemplateBean;
import com.renvilia.ops.event.Category;
import com.renvilia.ops.template.TemplateConfigurator;
import com.renvilia.ops.template.TemplateDefinition;
import com.renvilia.suite.action.Action;
import com.renvilia.suite.action.ValidationException;

import java.util.Map;

/**
 * As with other actions of this class, it is invoked after validation of
 * DashboardTemplateBean.
 */
@Action.ActionValidation(requiresValidation = true, requiredRole = "Admin")
public class SaveTemplateAction extends Action<DashboardTemplateBean> {
    private static final String STALE_MESSAGE = "This template has been updated since the page was loaded. Please refresh and re-attempt your changes.";

    private NotifTemplateBean mTemplate;

    @Override
    protected void execute(DashboardTemplateBean t) throws Exception {
        TemplateConfigurator configurator = new TemplateConfigurator();
        try {
            // Possible values for category will only include "ALL" (the null category) or
            // an actual non-null category from Category.values().
            Category cat = "ALL".equalsIgnoreCase(t.getCategory()) ? null : Category.valueOf(t.getCategory());
            TemplateDefinition def = new TemplateDefinition(t.getName(), t.isActive(), t.getSubject(), t.getBody(), cat, t.isDefaultForCategory(), t.getEntityId());

            if (t.getTemplateId() == null) {
                mTemplate = configurator.createTemplate(def);
            } else {
                // The revision pairs the table name with the revision the page was loaded with, so
                // saving after someone else's change ends in one of the two exceptions caught
                // below.
                mTemplate = configurator.updateTemplate(t.getTemplateId(), new StatementDefinition.Revision("NOTIF_TEMPLATE", t.getRevision()), def);
            }
        }
        catch (Database.OptimisticLockException optEx) {
            throw new ValidationException(STALE_MESSAGE);
        }
        catch (AbstractBean.IncorrectRevisionException revEx) {
            throw new ValidationException(STALE_MESSAGE);
        }
    }

    public NotifTemplateBean getTemplate() {
        return mTemplate;
    }

    @Override
    protected void addCustomResults(Map<String, Object> map) {
        map.put("template", getTemplate());
    }
}
