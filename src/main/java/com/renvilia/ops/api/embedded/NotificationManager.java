package com.renvilia.ops.api.embedded;

import com.renvilia.ops.api.bean.notification.Notification;
import com.renvilia.ops.api.bean.notification.NotificationListing;
import com.renvilia.ops.api.bean.notification.NotificationListingParameters;
import com.renvilia.ops.api.bean.notification.Subscriber;
import com.renvilia.ops.api.bean.notification.SubscriberListing;
import com.renvilia.ops.api.bean.notification.SubscriberUpdateRequest;
import com.renvilia.ops.api.bean.notification.Template;
import com.renvilia.ops.api.bean.notification.TemplateListing;
import com.renvilia.ops.api.bean.notification.TemplateUpdateRequest;
import com.renvilia.ops.rest.notification.DeleteSubscriberAction;
import com.renvilia.ops.rest.notification.DeleteTemplateAction;
import com.renvilia.ops.rest.notification.DescribeNotificationAction;
import com.renvilia.ops.rest.notification.DescribeSubscriberAction;
import com.renvilia.ops.rest.notification.DescribeTemplateAction;
import com.renvilia.ops.rest.notification.ListNotificationsAction;
import com.renvilia.ops.rest.notification.ListSubscribersAction;
import com.renvilia.ops.rest.notification.ListTemplatesAction;
import com.renvilia.ops.rest.notification.UpdateSubscriberAction;
import com.renvilia.ops.rest.notification.UpdateTemplateAction;
import com.renvilia.suite.action.ValidationException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Interface to manage notification items
 */
public class NotificationManager extends AbstractAPIManager {

	/**
	 * list notifications using parameters
	 * @param parameters parameters
	 * @return listing object
	 * @throws ValidationException
	 * @throws Exception
	 */
	public NotificationListing listNotifications(NotificationListingParameters parameters) throws ValidationException, Exception {
		// As with the log listing, a null argument becomes an empty parameters object, so the
		// getters below need no null check.
		if (parameters == null) {
			parameters = new NotificationListingParameters();
		}
		// Same keys as the log listing, minus "filterText" and "host", which this listing does not
		// send.
		Map<String, String[]> paramMap = new HashMap<String, String[]>();
		addParameter(paramMap, "category", parameters.getCategories());
		addParameter(paramMap, "level", parameters.getLevels());
		addParameter(paramMap, "start", parameters.getStartDate());
		addParameter(paramMap, "end", parameters.getEndDate());
		addParameter(paramMap, "startKey", parameters.getStartKey());
		return runApiTarget(new ListNotificationsAction(), null, NotificationListing.class, null, paramMap, null);
	}
	
	/**
	 * get a single notification by id
	 * @param id id
	 * @return notification entry
	 * @throws MissingEntityException
	 * @throws Exception
	 */
	public Notification getNotification(long id) throws MissingEntityException, Exception {
		// Lookup is keyed by "id" and carries no audit user. Only the add, update and delete calls
		// pass one.
		return runApiTarget(new DescribeNotificationAction(), null, Notification.class, Collections.singletonMap("id", id), null, null);
	}
	
	/**
	 * list all templates
	 * @return list
	 * @throws Exception
	 */
	public TemplateListing listTemplates() throws Exception {
		// No body, id map or query parameters are passed, so nothing narrows the listing.
		return runApiTarget(new ListTemplatesAction(), null, TemplateListing.class, null, null, null);
	}
	
	/**
	 * get a single template by id
	 * @param templateId id
	 * @return Template
	 * @throws MissingEntityException
	 * @throws Exception
	 */
	public Template getTemplate(long templateId) throws MissingEntityException, Exception {
		return runApiTarget(new DescribeTemplateAction(), null, Template.class, Collections.singletonMap("id", templateId), null, null);
	}
	
	/**
	 * add template
	 * @param req template request
	 * @param auditUser user info
	 * @return Template
	 * @throws ValidationException
	 * @throws Exception
	 */
	public Template addTemplate(TemplateUpdateRequest req, String auditUser) throws ValidationException, Exception {
		// The request is checked first, under the label "TemplateUpdateRequest".
		validateRequired("TemplateUpdateRequest", req);
		// Add and update share UpdateTemplateAction. Passing null instead of an id map is the only
		// difference from updateTemplate.
		return runApiTarget(new UpdateTemplateAction(), req, Template.class, null, null, auditUser);
	}
	
	/**
	 * update template
	 * @param templateId id
	 * @param req template request
	 * @param auditUser user info
	 * @return Template
	 * @throws ValidationException
	 * @throws MissingEntityException
	 * @throws Exception
	 */
	public Template updateTemplate(long templateId, TemplateUpdateRequest req, String auditUser) throws ValidationException, MissingEntityException, Exception {
		validateRequired("TemplateUpdateRequest", req);
		// This is the same action as addTemplate, now with the id map. Without the map the call
		// would be identical to addTemplate.
		return runApiTarget(new UpdateTemplateAction(), req, Template.class, Collections.singletonMap("id", templateId), null, auditUser);
	}
	
	/**
	 * delete template
	 * @param templateId id
	 * @param auditUser user info
	 * @return Template
	 * @throws ValidationException
	 * @throws MissingEntityException
	 * @throws Exception
	 */
	public Template deleteTemplate(long templateId, String auditUser) throws ValidationException, MissingEntityException, Exception {
		// Delete sends no request body but, unlike the getters, does pass the audit user. The
		// Template type is what the action's result is read into.
		return runApiTarget(new DeleteTemplateAction(), null, Template.class, Collections.singletonMap("id", templateId), null, auditUser);
	}

	/**
	 * list all subscribers
	 * @return list
	 * @throws Exception
	 */
	public SubscriberListing listSubscribers() throws Exception {
		// Like listTemplates, this passes no filters of any kind.
		return runApiTarget(new ListSubscribersAction(), null, SubscriberListing.class, null, null, null);
	}
	
	/**
	 * get a single subscriber by id
	 * @param subscriberId id
	 * @return Subscriber
	 * @throws MissingEntityException
	 * @throws Exception
	 */
	public Subscriber getSubscriber(long subscriberId) throws MissingEntityException, Exception {
		// Keyed by "id", matching the template lookup.
		return runApiTarget(new DescribeSubscriberAction(), null, Subscriber.class, Collections.singletonMap("id", subscriberId), null, null);
	}
	
	/**
	 * add a subscriber
	 * @param req
	 * @param auditUser
	 * @return Subscriber
	 * @throws ValidationException
	 * @throws Exception
	 */
	public Subscriber addSubscriber(SubscriberUpdateRequest req, String auditUser) throws ValidationException, Exception {
		// Same pattern as addTemplate: the request is checked first, and the null id map below
		// separates add from update.
		validateRequired("SubscriberUpdateRequest", req);
		return runApiTarget(new UpdateSubscriberAction(), req, Subscriber.class, null, null, auditUser);
	}
	
	/**
	 * update subscriber
	 * @param subscriberId id
	 * @param req request
	 * @param auditUser user info
	 * @return Subscriber
	 * @throws ValidationException
	 * @throws MissingEntityException
	 * @throws Exception
	 */
	public Subscriber updateSubscriber(long subscriberId, SubscriberUpdateRequest req, String auditUser) throws ValidationException, MissingEntityException, Exception {
		validateRequired("SubscriberUpdateRequest", req);
		// UpdateSubscriberAction is shared with addSubscriber. Only the "id" map makes this an
		// update call.
		return runApiTarget(new UpdateSubscriberAction(), req, Subscriber.class, Collections.singletonMap("id", subscriberId), null, auditUser);
	}
	
	/**
	 * delete subscriber
	 * @param subscriberId id
	 * @param auditUser user info
	 * @return Subscriber
	 * @throws ValidationException
	 * @throws MissingEntityException
	 * @throws Exception
	 */
	public Subscriber deleteSubscriber(long subscriberId, String auditUser) throws ValidationException, MissingEntityException, Exception {
		// There is no body, only the id and the audit user, mirroring deleteTemplate.
		return runApiTarget(new DeleteSubscriberAction(), null, Subscriber.class, Collections.singletonMap("id", subscriberId), null, auditUser);
	}
}
