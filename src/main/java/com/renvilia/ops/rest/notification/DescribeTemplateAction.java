/*
 * Looks up one notification template by the id set through setId and returns it as JSON, built by
 * the inherited describeTemplate helper.
 */
package com.renvilia.ops.rest.notification;

import com.renvilia.jdk.db.Database;
import com.renvilia.ops.api.bean.notification.Template;
import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.ops.bean.NotifTemplateBean;
import com.renvilia.suite.servlet.view.JsonView;

public class DescribeTemplateAction extends AbstractNotificationAction {
    private Long mId;

    public Long getId() {
        return mId;
    }

    public void setId(Long id) {
        mId = id;
    }

    @Override
    public JsonView process(RequestExtractor req) throws Exception {
        try {
            NotifTemplateBean bean = NotifTemplateBean.getNotifTemplateBeanByPrimaryKey(getId());
            Template t = describeTemplate(bean);
            return new JsonView(t);
        }
        catch (Database.NoDataFoundException e) {
            return null;
        }
    }
}
