package com.renvilia.ops.template;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.io.IOUtil;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.jdk.log.Logger;
import com.renvilia.ops.Constant;
import com.renvilia.ops.bean.EventSubscriberBean;
import com.renvilia.ops.bean.NotifTemplateBean;
import com.renvilia.ops.bean.NotifTemplateEntityBean;
import com.renvilia.ops.event.Category;
import com.renvilia.ops.event.Event;
import com.renvilia.ops.job.SchedulerStarter;
import com.renvilia.ops.parameter.ParameterException;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Picks and renders notification templates. Template rows are cached for RELOAD_PERIOD, compiled
 * database templates are cached by id and revision, and default resource templates are cached by
 * path.
 */
public class MessageTemplater
{
  private static final Logger LOGGER = Logger.get();

  /** Time between template database reloads. */
  static final long RELOAD_PERIOD = 60000L;

  private static final String DEFAULT_TEMPLATE_LOC = "/default.txt";
  private static final String DEFAULT_JOB_TEMPLATE_LOC = "/job_default.txt";
  public static final String OBSIDIAN_HOST_URL = "notificationHostUrl";

  /** Key is the template bean's primary key ID. */
  private ConcurrentHashMap<Long, TemplateWrapper> mDatabaseTemplates = new ConcurrentHashMap<Long, TemplateWrapper>();
  /** Key is the template resource path ({@link #DEFAULT_TEMPLATE_LOC} or {@link #DEFAULT_JOB_TEMPLATE_LOC}.) */
  private ConcurrentHashMap<String, Template> mDefaultTemplates = new ConcurrentHashMap<String, Template>();

  /** Last time the template beans were loaded (in ms). */
  private long mLastUpdate = 0L;
  /** Template beans loaded from the database; reloaded and read under the lock of {@link #findTemplate}. */
  private List<NotifTemplateBean> mTemplateBeans;
  /** Collection of entity IDs, keyed by template ID; if has a broad template, the set will be empty. */
  private Map<Long, Set<Long>> mTemplateBeanEntityIds;

  public MessageTemplater()
  {
  }

  /**
   * Selects and processes the correct template (or, a default template if there is none for the category and specified
   * entity ID).
   * 
   * @param p_addressType address type
   * @param p_addresses addresses
   * @param p_subject subject to write to, after template applied
   * @param p_message message to write to, after template applied
   * @param p_event object that generated the notification
   * @param p_entityIds entity IDs associated with the event
   */
  public void applyTemplate(final EventSubscriberBean.AddressType p_addressType, final List<String> p_addresses, final StringBuilder p_subject, 
                           final StringBuilder p_message, final Event p_event, final Set<Long> p_entityIds) throws IOException, Database.DBException, ParameterException
  {
    // Only a single entity ID can be matched against. Null, empty or multiple IDs give null, which
    // leaves only category default templates eligible.
    final Long singleEntityId = p_entityIds == null || p_entityIds.size() != 1 ? null : p_entityIds.iterator().next();
    final TemplateContext context = new TemplateContext(p_event, singleEntityId, p_addresses);
    try
    {
      // findTemplate is synchronized, but compiling and executing run outside that lock and share
      // only the concurrent maps.
      final NotifTemplateBean template = findTemplate(p_addressType, p_event.getCategory(), singleEntityId);
      if (template == null)
      {
        LOGGER.debug("Could not find template for event category [" + p_event.getCategory() + "] and id [" + singleEntityId + "]; using default.");
        p_subject.append(getDefaultSubject(p_event));
        p_message.append(applyBasicTemplate(p_event, context));
      }
      else
      {
        try
        {
          final TemplateWrapper compiled = compile(template);
          // Subject and body are both rendered before either is appended, so a failure in the body
          // leaves no partial subject behind the fallback text.
          final String subjectResult = compiled.getSubjectTemplate().execute(context);
          final String bodyResult = compiled.getBodyTemplate().execute(context);
          p_subject.append(subjectResult);
          p_message.append(bodyResult);
        }
        catch (final Exception e)
        {
          LOGGER.error("Error executing template with id [" + template.getPrimaryKeyId() + "]; falling back to default template.", e);
          p_subject.append(getDefaultSubject(p_event));
          p_message.append(applyBasicTemplate(p_event, context));
        }
      }
    }
    finally
    {
      // The context is disposed on every path, including when the default template throws.
      context.dispose();
    }
  }

  /**
   * Compiles (or retrieves a recently compiled) the template in the given bean.
   * 
   * @param p_bean template bean to compile
   * @return compiled template
   */
  TemplateWrapper compile(final NotifTemplateBean p_bean)
  {
    TemplateWrapper wrapper = mDatabaseTemplates.get(p_bean.getPrimaryKeyId());
    // A cached wrapper is reused while its revision is at least the bean's. A newer bean revision
    // recompiles the template and replaces the entry. Two threads may compile the same revision,
    // and the last put wins.
    if (wrapper != null && wrapper.getRevision() >= p_bean.getRevision().getRevision())
    {
      LOGGER.trace("Using pre-compiled template for id " + p_bean.getPrimaryKeyId());
    }
    else
    {
      LOGGER.trace("Recompiling template for id " + p_bean.getPrimaryKeyId());
      final Template subject = compile(p_bean.getSubject(), false);
      final Template body = compile(p_bean.getBody(), true);
      wrapper = new TemplateWrapper(p_bean.getRevision().getRevision(), subject, body);
      mDatabaseTemplates.put(p_bean.getPrimaryKeyId(), wrapper);
    }
    return wrapper;
  }
  
  public static Template compile(final String p_templateStr, final boolean p_isEscape)
  {
    // The subject is compiled without HTML escaping and the body with it. Missing variables render
    // as "" instead of failing.
    return Mustache.compiler().escapeHTML(p_isEscape).defaultValue("").compile(p_templateStr);
  }

  /**
   * Finds the appropriate template for the category and ID. If none found that matches both, matches by just category
   * (as a general backup). If none found by just category, it checks if the category has a parent category and matches
   * that way (now matching by category and id, and if none found, by category only). If there is still nothing found,
   * matches against the "ALL" category. If none found by then, returns null, the indication the default behavior is to
   * be used.
   * 
   * @param p_addressType address type
   * @param p_category category of the notifiable event
   * @param p_entityId entity ID (may be null, in which case no matching by it will be performed)
   * @return matching template; null if no matching template found
   */
  final synchronized NotifTemplateBean findTemplate(final EventSubscriberBean.AddressType p_addressType, final Category p_category, final Long p_entityId)
      throws Database.DBException
  {
    loadTemplateBeans();
    // Lookup order is exact category, then parent category, then "ALL". Each step tries an
    // entity-specific template before the category default.
    NotifTemplateBean match = findMatchByCategory(p_addressType, p_category.name(), p_entityId);
    if (match == null && p_category.getParent() != null)
    {
      match = findMatchByCategory(p_addressType, p_category.getParent().name(), p_entityId);
    }
    if (match == null)
    {
      match = findMatchByCategory(p_addressType, "ALL", p_entityId);
    }
    return match;
  }

  /**
   * Attempts to find a template matching the type and category. First, tries to match entity ID (if given). If no
   * matches, tries to find the category's default template.
   * 
   * @param p_addressType address type
   * @param p_category category of the event being notified about
   * @param p_entityId entity ID
   */
  private NotifTemplateBean findMatchByCategory(final EventSubscriberBean.AddressType p_addressType, final String p_category, final Long p_entityId)
  {
    // if an id was given, prefer a template associated with that id
    if (p_entityId != null)
    {
      for (final NotifTemplateBean nt : mTemplateBeans)
      {
        // Address types are compared by name because the bean and the subscriber use different
        // AddressType enums. Every loaded bean has an entity set, so the get never returns null
        // for a bean in mTemplateBeans.
        if (Boolean.TRUE.equals(nt.getActive()) && nt.getAddressType().name().equals(p_addressType.name()) && p_category.equals(nt.getCategory()) &&
            mTemplateBeanEntityIds.get(nt.getPrimaryKeyId()).contains(p_entityId))
        {
          return nt;
        }
      }
    }
    // wasn't a match by id, or one isn't queryable, so see if there is a default template for the category
    for (final NotifTemplateBean nt : mTemplateBeans)
    {
      // When several active defaults match, the first in list order wins.
      if (Boolean.TRUE.equals(nt.getActive()) && nt.getAddressType().name().equals(p_addressType.name()) && p_category.equals(nt.getCategory()) &&
          Boolean.TRUE.equals(nt.getDefaultTemplate()))
      {
        return nt;
      }
    }
    return null;
  }

  /** Loads existing templates from the database, forcing a reload if this is the first invocation or {@link #RELOAD_PERIOD} has lapsed. */
  private void loadTemplateBeans() throws Database.DBException
  {
    // Reloads on first use or once the period has passed. With a last update at 100000 ms, the
    // next reload happens at or after 160000 ms.
    if (mTemplateBeans == null || mLastUpdate <= System.currentTimeMillis() - RELOAD_PERIOD)
    {
      // The timestamp is taken before loading. If loading throws, the previous beans stay in use
      // until the next period. On the first load mTemplateBeans stays null, so the next call
      // retries.
      mLastUpdate = System.currentTimeMillis();
      LOGGER.debug("Reloading notification templates from database.");
      final Connection conn = getConnection();
      final List<NotifTemplateEntityBean> entities;
      try
      {
        entities = NotifTemplateEntityBean.getAllNotifTemplateEntityBeanRows();
        // mTemplateBeans is assigned only after the entity rows loaded, so a failure leaves the
        // previous list and id map together.
        mTemplateBeans = NotifTemplateBean.getAllNotifTemplateBeanRows();
      }
      finally
      {
        if (conn != null)
        {
          releaseConnection();
        }
      }
      // translate "many" relationship into id sets
      mTemplateBeanEntityIds = new HashMap<Long, Set<Long>>();
      for (final NotifTemplateBean nt : mTemplateBeans)
      {
        mTemplateBeanEntityIds.put(nt.getPrimaryKeyId(), new HashSet<Long>());
      }
      for (final NotifTemplateEntityBean e : entities)
      {
        final Set<Long> set = mTemplateBeanEntityIds.get(e.getNotifTemplateId());
        set.add(e.getEntityId());
      }
    }
  }

  /** Enables mocking. */
  protected void releaseConnection()
  {
    ThreadContext.release();
  }

  /** Enables mocking. */
  protected Connection getConnection() throws Database.DBException
  {
    return ThreadContext.initConnection(Constant.getDatabase(), getClass().getSimpleName());
  }
  
  private String applyBasicTemplate(final Event p_event, final TemplateContext p_context)
      throws IOException
  {
    // The JOB category and its direct children use the job default resource; everything else uses
    // the general one.
    final String loc = p_event.getCategory() == Category.JOB || p_event.getCategory().getParent() == Category.JOB ?
        DEFAULT_JOB_TEMPLATE_LOC : DEFAULT_TEMPLATE_LOC;
    final String templateString = IOUtil.streamAsString(this.getClass().getResourceAsStream(loc));
    final Template template = compileDefault(templateString, loc);
    return template.execute(p_context);
  }
  
  private Template compileDefault(final String templateString, final String loc)
  {
    // One compiled template is kept per resource path. Concurrent first calls may compile it
    // twice, and the later put overwrites.
    Template t = mDefaultTemplates.get(loc);
    if (t == null)
    {
      t = Mustache.compiler().compile(templateString);
      mDefaultTemplates.put(loc, t);
    }
    return t;
  }
  
  String getDefaultSubject(final Event p_event)
  {
    // For example, "Obsidian [host1] Job failed".
    return "Obsidian [" + SchedulerStarter.getHostNameSafely(true) + "] " + p_event.getSubject();
  }

  // test access methods //
  
  List<NotifTemplateBean> getTemplateBeans()
  {
    return mTemplateBeans;
  }

  Map<String, Template> getDefaultTemplates()
  {
    return mDefaultTemplates;
  }

  Map<Long, TemplateWrapper> getDatabaseTemplates()
  {
    return mDatabaseTemplates;
  }
  
  void setLastUpdate(final long p_lastUpdate)
  {
    mLastUpdate = p_lastUpdate;
  }

  // inner classes //

  /** Wraps the subject and body. */
  static class TemplateWrapper
  {
    /**
     * The bean revision these templates were compiled from, which compile uses to detect stale
     * entries.
     */
    private Long mRevision;
    private Template mSubjectTemplate;
    private Template mBodyTemplate;
    
    private TemplateWrapper(final Long p_revision, final Template p_subjectTemplate, final Template p_bodyTemplate)
    {
      mRevision = p_revision;
      mSubjectTemplate = p_subjectTemplate;
      mBodyTemplate = p_bodyTemplate;
    }
    
    public Long getRevision()
    {
      return mRevision;
    }

    public Template getSubjectTemplate()
    {
      return mSubjectTemplate;
    }

    public Template getBodyTemplate()
    {
      return mBodyTemplate;
    }
  }
}
