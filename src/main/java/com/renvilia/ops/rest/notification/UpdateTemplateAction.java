/*
 * Creates or updates a notification template from a JSON request body through TemplateConfigurator
 * and returns the resulting template as JSON. A null id creates a template. Otherwise the stored
 * template is loaded, returning null if it is absent, and its current revision is passed with the
 * id and the new definition to updateTemplate.
 */
package com.renvilia.ops.rest.notification;

import com.renvilia.jdk.db.Database;
import com.renvilia.ops.api.bean.notification.Template;
import com.renvilia.ops.api.bean.notification.TemplateUpdateRequest;
import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.ops.bean.NotifTemplateBean;
import com.renvilia.ops.event.Category;
import com.renvilia.ops.template.TemplateConfigurator;
import com.renvilia.ops.template.TemplateDefinition;
import com.renvilia.suite.action.ValidationException;
import com.renvilia.suite.servlet.view.JsonView;

public class UpdateTemplateAction extends AbstractNotificationAction {
	private Long mId;

	public Long getId() {
		return mId;
	}

	public void setId(Long id) {
		mId = id;
	}

	@Override
	public JsonView process(RequestExtractor req) throws Exception {
		NotifTemplateBean bean;

		if (getId() == null) {
			TemplateDefinition def = buildDefinition(req);
			bean = new TemplateConfigurator().createTemplate(def);
		}
		else {
			try {
				bean = NotifTemplateBean.getNotifTemplateBeanByPrimaryKey(getId());
			}
			catch (Database.NoDataFoundException e) {
				return null;
			}

			// The body is parsed only after the lookup succeeds, so a missing id returns null
			// without reading the request body.
			TemplateDefinition def = buildDefinition(req);

			bean = new TemplateConfigurator().updateTemplate(getId(), bean.getRevision(), def);
		}

		Template template = describeTemplate(bean);

		return new JsonView(template);
	}

	private TemplateDefinition buildDefinition(RequestExtractor req) throws ValidationException {
		TemplateUpdateRequest update = buildRequestBody(TemplateUpdateRequest.class, req);

		// The API category is mapped to the event Category by constant name, and a null job id
		// list stays null instead of becoming an empty array.
		Category cat = update.getCategory() == null ? null : Category.valueOf(update.getCategory().name());

		Long[] jobIds = update.getJobIds() == null ? null : update.getJobIds().toArray(new Long[update.getJobIds().size()]);

		TemplateDefinition def = new TemplateDefinition(update.getName(), update.isActive(), update.getSubjectTemplate(), update
				.getBodyTemplate(),
				cat,
				update.isDefaultForJobs(),
				jobIds);

		return def;
	}
}
