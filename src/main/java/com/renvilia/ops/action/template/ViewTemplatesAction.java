/*
 * Loads every notification template row, sorted ascending on NAME ignoring case, and returns it
 * under "templates". Only the Admin role may run it, and no input validation is done.
 */
package com.renvilia.ops.action.template;

import com.renvilia.ops.bean.NotifTemplateBean;
import com.renvilia.suite.action.Action;

import java.util.List;
import java.util.Map;

/**
 * Lists all notification templates, ordered by name ignoring case.
 */
@Action.ActionValidation(requiresValidation = false, requiredRole = "Admin")
public class ViewTemplatesAction extends Action<DashboardTemplateBean> {
    /**
     * Set by execute and read by addCustomResults, so execute must run first.
     */
    private List<NotifTemplateBean> mTemplates;

    @Override
    protected void execute(DashboardTemplateBean t) throws Exception {
        mTemplates = NotifTemplateBean.getAllNotifTemplateBeanRows(NotifTemplateBean.Columns.NAME.ascCI());
    }

    @Override
    protected void addCustomResults(Map<String, Object> map) {
        map.put("templates", mTemplates);
    }
}
