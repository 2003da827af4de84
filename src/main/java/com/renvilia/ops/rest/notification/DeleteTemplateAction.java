/*
 * Deletes a notification template by id and returns its description taken before the delete.
 * describeTemplate runs first, and then a new TemplateConfigurator deletes the template by the
 * bean's primary key. A missing id gives a null view through NoDataFoundException, and nothing is
 * deleted.
 */
package com.renvilia.ops.rest.notification;

import com.renvilia.jdk.db.Database;
import com.renvilia.ops.api.bean.notification.Template;
import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.ops.bean.NotifTemplateBean;
import com.renvilia.ops.template.TemplateConfigurator;
import com.renvilia.suite.servlet.view.JsonView;

public class DeleteTemplateAction extends AbstractNotificationAction {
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

			new TemplateConfigurator().deleteTemplate(bean.getPrimaryKeyId());

			return new JsonView(t);
		}
		catch (Database.NoDataFoundException e) {
			return null;
		}
	}
}
