/*
 * Returns every notification template as a JSON listing, ordered by NAME.ascCI(), with each row
 * converted by the inherited describeTemplate helper; no request parameters are read.
 */
package com.renvilia.ops.rest.notification;

import com.renvilia.ops.api.bean.notification.Template;
import com.renvilia.ops.api.bean.notification.TemplateListing;
import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.ops.bean.NotifTemplateBean;
import com.renvilia.suite.servlet.view.JsonView;

import java.util.ArrayList;
import java.util.List;

public class ListTemplatesAction extends AbstractNotificationAction {
    @Override
    public JsonView process(RequestExtractor req) throws Exception {
        List<NotifTemplateBean> beans = NotifTemplateBean.getAllNotifTemplateBeanRows(NotifTemplateBean.Columns.NAME.ascCI());

        List<Template> templates = new ArrayList<>(beans.size());

        // One Template per bean, kept in the query's order so the listing stays sorted by name.
        for (NotifTemplateBean b : beans) {
            templates.add(describeTemplate(b));
        }

        TemplateListing listing = new TemplateListing().withTemplates(templates);

        return new JsonView(listing);
    }
}
