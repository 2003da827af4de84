/*
 * Validates and saves notification template definitions, and deletes templates by id. Creating
 * starts from a new bean and updating loads the bean by id and revision; both go through the
 * shared save path, which checks the name, category, job ids and template syntax before
 * persisting. After an active template is saved, two SQL statements adjust other active templates
 * in the same category, using the connection already bound to the thread.
 */
package com.renvilia.ops.template;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.jdk.log.Logger;
import com.renvilia.ops.bean.JobBean;
import com.renvilia.ops.bean.NotifTemplateBean;
import com.renvilia.ops.bean.NotifTemplateEntityBean;
import com.renvilia.suite.action.ValidationException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Saves template changes.
 */
public class TemplateConfigurator
{
  private static final Logger LOGGER = Logger.get();

  public NotifTemplateBean createTemplate(final TemplateDefinition def) throws Database.DBException, ValidationException
  {
    return saveTemplate(new NotifTemplateBean(), def);
  }

  public NotifTemplateBean updateTemplate(final Long id, final StatementDefinition.Revision revision, final TemplateDefinition def)
      throws Database.DBException, ValidationException
  {
    final NotifTemplateBean bean;
    try
    {
      // The lookup matches both id and revision; when no row matches, the caller gets a validation
      // error instead of a database exception.
      bean = NotifTemplateBean.getNotifTemplateBeanByPrimaryKeyAndRevision(id, revision);
    }
    catch (final Database.NoDataFoundException nde)
    {
      throw new ValidationException("Template no longer exists.");
    }
    return saveTemplate(bean, def);
  }

  /**
   * For a given entity id, this removes the link rows of every other template that is active in
   * the given category. Its parameters are the entity id, the saved template's id, the category
   * and the active flag.
   */
  private static final StatementDefinition.WriteStmtDefinition DELETE_TEMPLATE_ENTITY_STMT =
      new StatementDefinition.WriteStmtDefinition("delete from $px$NOTIF_TEMPLATE_ENTITY where " +
                              NotifTemplateEntityBean.Columns.ENTITY_ID + " = ? " + " and " +
                              NotifTemplateEntityBean.Columns.NOTIF_TEMPLATE_ID + " != ? and exists (select 1 from " +
                              "$px$NOTIF_TEMPLATE" + " where " + "$px$NOTIF_TEMPLATE" + "." +
                              NotifTemplateBean.Columns.NOTIF_TEMPLATE_ID + " = " + "$px$NOTIF_TEMPLATE_ENTITY" +
                              "." + NotifTemplateEntityBean.Columns.NOTIF_TEMPLATE_ID + " and " +
                              NotifTemplateBean.Columns.CATEGORY + " = ? " + "and " + NotifTemplateBean.Columns.ACTIVE +
                              " = ?" + ")",
                              Connection.DBType.LONG, Connection.DBType.LONG, Connection.DBType.STRING,
                              Connection.DBType.BOOLEAN);

  /**
   * This sets the active flag on every other template in the category that is currently active and
   * marked default. Passing false leaves the saved template as the only active default there.
   */
  private static final StatementDefinition.WriteStmtDefinition UPDATE_TEMPLATE_ENTITY_ACTIVE =
      new StatementDefinition.WriteStmtDefinition("update $px$NOTIF_TEMPLATE set " +
                              NotifTemplateBean.Columns.ACTIVE + " = ?" + " where " +
                              NotifTemplateBean.Columns.NOTIF_TEMPLATE_ID + " != ? and " +
                              NotifTemplateBean.Columns.CATEGORY + " = ? " + "and " +
                              NotifTemplateBean.Columns.ACTIVE + " = ? and " +
                              NotifTemplateBean.Columns.DEFAULT_TEMPLATE + " = ?",
                              Connection.DBType.BOOLEAN, Connection.DBType.LONG, Connection.DBType.STRING,
                              Connection.DBType.BOOLEAN, Connection.DBType.BOOLEAN);

  private NotifTemplateBean saveTemplate(final NotifTemplateBean bean, final TemplateDefinition def)
      throws Database.DBException, ValidationException
  {
    try
    {
      // A match on a different primary key is rejected at once. A match on the bean's own key
      // means it keeps its name, and a NoDataFoundException means the name is free.
      final NotifTemplateBean nameMatch = NotifTemplateBean.getNotifTemplateBeanByName(def.getName());
      if (!nameMatch.getPrimaryKeyId().equals(bean.getPrimaryKeyId()))
      {
        throw new ValidationException("A template with that name already exists.");
      }
    }
    catch (final Database.NoDataFoundException nde)
    {
      // name is not in use
    }
    // Every check after the name check adds a message here instead of throwing.
    final ValidationException ex = new ValidationException();
    // A null category counts as non-job and is stored as "ALL" below. Job categories are
    // recognised only by the "JOB" name prefix.
    final boolean jobCategory = def.getCategory() != null && def.getCategory().name().startsWith("JOB");
    if (!jobCategory)
    {
      // Because this is an else-if, a non-job definition marked as default reports only the
      // default error, even if it also lists entity ids.
      if (def.isDefaultForCategory())
      {
        ex.add("Non job-related category cannot be set as default for jobs.");
      }
      else if (def.getEntityIds() != null && def.getEntityIds().length > 0)
      {
        ex.add("Non job-related category cannot have jobs specified.");
      }
    }
    if (def.getCategory() != null && !def.getCategory().isGenericallySubscribable())
    {
      ex.add("Category [" + def.getCategory().name() + "] is not supported by templates.");
    }
    bean.setName(def.getName());
    bean.setAddressType(NotifTemplateBean.AddressType.EMAIL);
    bean.setActive(def.isActive());
    bean.setDefaultTemplate(jobCategory ? def.isDefaultForCategory() : def.isActive()); // broad (non-job) templates,
                                                                                        // if active, will *always* be
                                                                                        // the template used by
                                                                                        // category
    bean.setSubject(def.getSubject());
    bean.setBody(def.getBody());
    bean.setCategory(def.getCategory() == null ? "ALL" : def.getCategory().name());
    // The old children are read before the list is cleared, because their ids are needed when no
    // new entity list applies.
    final List<NotifTemplateEntityBean> oldChildren = bean.getNotifTemplateEntityBeanChildrenByNotifTemplateId();
    bean.clearNotifTemplateEntityBeanChildrenByNotifTemplateId();
    final Long[] entityIdsToClear;
    // Only job templates that are not the category default get entity children. Each id must load
    // as a JobBean, and an id that does not is reported rather than linked.
    if (jobCategory && !def.isDefaultForCategory() && def.getEntityIds() != null)
    {
      for (final Long id : def.getEntityIds())
      {
        try
        {
          JobBean.getJobBeanByPrimaryKey(id);
          final NotifTemplateEntityBean entity = new NotifTemplateEntityBean();
          entity.setEntityId(id);
          bean.addNotifTemplateEntityBeanChildByNotifTemplateId(entity);
        }
        catch (final Database.NoDataFoundException e)
        {
          ex.add("Invalid job ID [" + id + "].");
        }
      }
      entityIdsToClear = def.getEntityIds();
    }
    else
    {
      // Otherwise the ids of the previous children are used, with duplicates removed by the set,
      // as the ids for the cleanup after persisting.
      final Set<Long> idSet = new HashSet<Long>();
      for (final NotifTemplateEntityBean eb : oldChildren)
      {
        idSet.add(eb.getEntityId());
      }
      entityIdsToClear = idSet.toArray(new Long[idSet.size()]);
    }
    try
    {
      // The subject is compiled without HTML escaping and the body with it, matching the settings
      // used when messages are rendered, so syntax errors show up at save time.
      MessageTemplater.compile(def.getSubject(), false);
    }
    catch (final Exception e)
    {
      LOGGER.error("Subject template error", e);
      ex.add("Invalid subject template: " + e.getMessage());
    }
    try
    {
      MessageTemplater.compile(def.getBody(), true);
    }
    catch (final Exception e)
    {
      LOGGER.error("Body template error", e);
      ex.add("Invalid body template: " + e.getMessage());
    }
    // throw ValidationException after above method call to get as many validation errors as possible back to client
    if (!ex.getMessages().isEmpty())
    {
      throw ex;
    }
    // The bean is persisted only after every check above has passed.
    bean.persist();
    // Saving an inactive template leaves the other templates unchanged.
    if (Boolean.TRUE.equals(bean.getActive()))
    {
      for (final Long toClear : entityIdsToClear)
      {
        // This needs a connection already bound to the thread, because ThreadContext.get() is used
        // directly.
        ThreadContext.get().executeDML(DELETE_TEMPLATE_ENTITY_STMT, toClear, bean.getPrimaryKeyId(),
                                       bean.getCategory(), true);
      }
      if (Boolean.TRUE.equals(bean.getDefaultTemplate()))
      {
        // The arguments are false for the new flag, this template's id, its category, and true for
        // both the active and default filters.
        ThreadContext.get().executeDML(UPDATE_TEMPLATE_ENTITY_ACTIVE, false, bean.getPrimaryKeyId(), bean.getCategory(),
                                       true, true);
      }
    }
    return bean;
  }
  
  public void deleteTemplate(final Long templateId) throws Database.DBException, ValidationException
  {
    final NotifTemplateBean t;
    try
    {
      t = NotifTemplateBean.getNotifTemplateBeanByPrimaryKey(templateId);
    }
    catch (final Database.NoDataFoundException nde)
    {
      // A template that is already gone is reported as a validation error instead of a database
      // exception.
      throw new ValidationException("Template no longer exists.");
    }
    t.delete(true);
  }
}
