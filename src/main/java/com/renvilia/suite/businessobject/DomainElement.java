/*
 * Represents one (domain, reference code, description) row of DOMAIN_ELEMENT and serves lookups
 * from two static caches: one keyed by id, one keyed by "domain|refCode". The caches are filled
 * from a full-table query on the first lookup and refilled completely by `reloadCache`. Each
 * insert, update and delete registers the same reload event to run after commit and after
 * rollback, so the caches re-read the table once a write's transaction ends either way. Lookups
 * hand out the shared cached instances, not copies.
 */
package com.renvilia.suite.businessobject;

import com.renvilia.jdk.Constant;
import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.lang.LangUtil;
import com.renvilia.jdk.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DomainElement extends AbstractBusinessObject<DomainElement> implements Comparable<DomainElement> {
    /**
     * Name of the sequence used for this BO
     */
    public static final String DOMAIN_ELEMENT_SEQUENCE = "DOMAIN_ELEMENT";

    private static final Logger LOGGER = Logger.get();

    @LangUtil.EqualityMember
    private String mDomain;
    @LangUtil.EqualityMember
    private String mRefCode;
    @LangUtil.EqualityMember
    private String mDescription;

    /**
     * Builds an unsaved element. Its id stays null until `persistInsert` assigns one from the
     * sequence.
     */
    public DomainElement(String domain, String refCode, String description) {
        mDomain = domain;
        mRefCode = refCode;
        mDescription = description;
    }

    /**
     * Builds an element from a query row with the id and revision already set, and marks it as
     * inserted so later persistence takes the update or delete path.
     */
    DomainElement(Connection.Row row) {
        mId = row.getLong("DOMAIN_ELEMENT_id");
        mDomain = row.getString("domain");
        mRefCode = row.getString("ref_code");
        mDescription = row.getString("description");

        mRevision = new StatementDefinition.Revision("DOMAIN_ELEMENT", row.getLong("REVISION"));
        mInserted = true;
    }

    /**
     * Both maps hold the same instances. A cached element is reachable by id here and by its
     * domain and refCode in CACHE_BY_KEY.
     */
    private static final Map<Long, DomainElement> CACHE_BY_ID = Collections
            .synchronizedMap(new HashMap<Long, DomainElement>());
    private static final Map<String, DomainElement> CACHE_BY_KEY = Collections
            .synchronizedMap(new HashMap<String, DomainElement>());
    /**
     * Set only after `reloadCache` returns normally, so a failed first load is retried on the next
     * lookup.
     */
    private static boolean sInitialized = false;

    /**
     * Reload all DomainElement
     * 
     * @throws Database.DBException
     */
    public static final synchronized void reloadCache() throws Database.DBException {
        // The caches are cleared before the query runs. If the query throws, they stay empty until
        // the next reload.
        CACHE_BY_ID.clear();
        CACHE_BY_KEY.clear();
        Connection conn = com.renvilia.suite.Constant.getDatabase().getConnection(Constant.getRandomFuturamaCharacter());

        try {
            List<Connection.Row> rows = conn.executeQueryDisconnected(GET_DOMAIN_ELEMENTS_DEF);

            for (Connection.Row row : rows) {
                DomainElement domEl = new DomainElement(row);
                CACHE_BY_ID.put(domEl.getId(), domEl);
                // For example, domain "COUNTRY" with refCode "FR" is stored under "COUNTRY|FR". A
                // later row with the same pair replaces the earlier one in this map only.
                CACHE_BY_KEY.put(domEl.getDomain() + "|" + domEl.getRefCode(), domEl);
            }
        } finally {
            // Runs whether or not the query succeeds, so the connection is always released.
            conn.close();
        }
    }

    /**
     * Synchronized on the class, like `reloadCache`, so concurrent first lookups trigger a single
     * load.
     */
    private static synchronized void initializeCacheIfRequired() throws Database.DBException {
        if (!sInitialized) {
            reloadCache();
            sInitialized = true;
        }
    }

    /**
     * Types follow the select list: id, domain, ref_code, description, revision.
     */
    private static final Connection.DBType[] GET_DOMAIN_ELEMENT_RS_DT = { Connection.DBType.LONG,
            Connection.DBType.STRING, Connection.DBType.STRING, Connection.DBType.STRING, Connection.DBType.LONG };

    private static final String GET_DOMAIN_ELEMENTS_SQL = "select DOMAIN_ELEMENT_id, domain, ref_code, description, revision from $px$DOMAIN_ELEMENT";
    private static final StatementDefinition.ReadStmtDefinition GET_DOMAIN_ELEMENTS_DEF = new StatementDefinition.ReadStmtDefinition(
            GET_DOMAIN_ELEMENTS_SQL, null, GET_DOMAIN_ELEMENT_RS_DT);

    /**
     * Shared by update and insert. Both statements list domain, ref_code, description and then the
     * id last, so one type array fits both.
     */
    private static final Connection.DBType[] PERSIST_DOMAIN_ELEMENT_DT = { Connection.DBType.STRING,
            Connection.DBType.STRING, Connection.DBType.STRING, Connection.DBType.LONG };

    /**
     * The SQL needed to update an element
     */
    private static final String UPDATE_DOMAIN_ELEMENT_DML = "update $px$DOMAIN_ELEMENT set domain = ?, ref_code = ?, "
            + "description = ? where DOMAIN_ELEMENT_id = ?";
    private static final StatementDefinition.OptimisticStmtDefinition UPDATE_DOMAIN_ELEMENT_DEF = new StatementDefinition.OptimisticStmtDefinition(
            "DOMAIN_ELEMENT", UPDATE_DOMAIN_ELEMENT_DML, PERSIST_DOMAIN_ELEMENT_DT);

    /**
     * {@inheritDoc}
     */
    @Override
    protected StatementDefinition.Revision persistUpdate(Connection conn) throws Database.DBException,
            AbstractBusinessObject.BusinessObjectException {
        // The same singleton event is registered for commit and for rollback. Either way the
        // caches are rebuilt from the table.
        conn.addPostCommitEvent(RELOAD_CACHE_EVENT_SINGLETON);
        conn.addRollbackEvent(RELOAD_CACHE_EVENT_SINGLETON);

        // The current revision is passed for the optimistic check. The revision returned by the
        // call becomes the element's new one.
        return conn.executeOptimisticDML(UPDATE_DOMAIN_ELEMENT_DEF, mRevision, mDomain, mRefCode, mDescription, mId);
    }

    /**
     * The SQL needed to insert an element
     */
    private static final String INSERT_DOMAIN_ELEMENT_DML = "insert into $px$DOMAIN_ELEMENT "
            + "(domain, ref_code, description, DOMAIN_ELEMENT_id) values (?, ?, ?, ?)";
    private static final StatementDefinition.OptimisticStmtDefinition INSERT_DOMAIN_ELEMENT_DEF = new StatementDefinition.OptimisticStmtDefinition(
            "DOMAIN_ELEMENT", INSERT_DOMAIN_ELEMENT_DML, PERSIST_DOMAIN_ELEMENT_DT);

    /**
     * {@inheritDoc}
     */
    @Override
    protected StatementDefinition.Revision persistInsert(Connection conn) throws Database.DBException,
            AbstractBusinessObject.BusinessObjectException {
        conn.addPostCommitEvent(RELOAD_CACHE_EVENT_SINGLETON);
        conn.addRollbackEvent(RELOAD_CACHE_EVENT_SINGLETON);

        // An id set before insert is kept. Only a null id draws a new value from the
        // DOMAIN_ELEMENT sequence.
        if (mId == null) {
            mId = com.renvilia.suite.Constant.getDatabase().getNextSequence(DOMAIN_ELEMENT_SEQUENCE);
        }
        // The revision argument is null because a new row has no prior revision to check.
        return conn.executeOptimisticDML(INSERT_DOMAIN_ELEMENT_DEF, null, mDomain, mRefCode, mDescription, mId);
    }

    /**
     * The SQL needed to delete an element
     */
    private static final String DELETE_DOMAIN_ELEMENT_DML = "delete from $px$DOMAIN_ELEMENT where DOMAIN_ELEMENT_id = ?";
    private static final Connection.DBType[] DELETE_DOMAIN_ELEMENT_DT = { Connection.DBType.LONG };
    private static final StatementDefinition.OptimisticStmtDefinition DELETE_DOMAIN_ELEMENT_DEF = new StatementDefinition.OptimisticStmtDefinition(
            "DOMAIN_ELEMENT", DELETE_DOMAIN_ELEMENT_DML, DELETE_DOMAIN_ELEMENT_DT);

    /**
     * {@inheritDoc}
     */
    @Override
    protected void persistDelete(Connection conn) throws Database.DBException,
            AbstractBusinessObject.BusinessObjectException {
        conn.addPostCommitEvent(RELOAD_CACHE_EVENT_SINGLETON);
        conn.addRollbackEvent(RELOAD_CACHE_EVENT_SINGLETON);

        // The optimistic check uses the current revision, the same as for updates.
        conn.executeOptimisticDML(DELETE_DOMAIN_ELEMENT_DEF, mRevision, mId);
    }

    /**
     * Get description
     * 
     * @return description
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Set description
     * 
     * @param description the description
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * Get domain
     * 
     * @return domain
     */
    public String getDomain() {
        return mDomain;
    }

    /**
     * Set domain
     * 
     * @param domain the domain
     */
    public void setDomain(String domain) {
        mDomain = domain;
    }

    /**
     * Get RefCode
     * 
     * @return RefCode
     */
    public String getRefCode() {
        return mRefCode;
    }

    /**
     * Set RefCode
     * 
     * @param refCode the refCode
     */
    public void setRefCode(String refCode) {
        mRefCode = refCode;
    }

    /**
     * Get the Domain Element by Domain and RefCode
     * 
     * @param domain the domain
     * @param refCode the refCode
     * @return DomainElement
     * @throws Database.DBException
     */
    public static DomainElement getByKey(String domain, String refCode) throws Database.DBException {
        initializeCacheIfRequired();

        // Returns null when no element has this domain and refCode.
        return CACHE_BY_KEY.get(domain + "|" + refCode);
    }

    /**
     * Get the Domain Element by primary key
     * 
     * @param id the id
     * @return DomainElement
     * @throws Database.DBException
     */
    public static DomainElement getById(Long id) throws Database.DBException {
        initializeCacheIfRequired();

        // Returns null for an unknown id.
        return CACHE_BY_ID.get(id);
    }

    /**
     * Get the Domain Element for a domain
     * 
     * @param domain the domain
     * @return List of DomainElement
     * @throws Database.DBException
     */
    public static List<DomainElement> getByDomain(String domain) throws Database.DBException {
        initializeCacheIfRequired();

        List<DomainElement> retVal = new ArrayList<DomainElement>();

        // Iterates while holding the class lock, which `reloadCache` also holds, so a reload
        // cannot clear the map in the middle of the scan. The returned list is new on each call,
        // but its elements are the shared cached instances.
        synchronized (DomainElement.class) {
            for (DomainElement domEl : CACHE_BY_KEY.values()) {
                if (domEl.getDomain().equals(domain)) {
                    retVal.add(domEl);
                }
            }
        }
        return retVal;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DomainElement cloneBusinessObject() throws Database.DBException,
            AbstractBusinessObject.BusinessObjectException {
        // Copies only domain, refCode and description. The clone has no id or revision, so
        // persisting it inserts a new row.
        return new DomainElement(mDomain, mRefCode, mDescription);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo(DomainElement domEl) {
        // Orders by domain, then refCode; description is ignored. For example, ("A","Z") sorts
        // before ("B","A"), and ("A","B") sorts before ("A","C").
        int compareRes = mDomain.compareTo(domEl.mDomain);
        if (compareRes == 0) {
            compareRes = mRefCode.compareTo(domEl.mRefCode);
        }

        return compareRes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "id= " + mId + ", Domain= " + getDomain() + ", refcode= " + getRefCode() + ", description= "
                + getDescription();
    }

    /**
     * Validate a DomainElement ID to make sure it is a part of the required domain. Will throw an exception if not.
     * 
     * @param domainElementId the DomainElement Id
     * @param domain the domain to verify
     * @throws InvalidElementException
     */
    public static void validateElementAgainstDomain(Long domainElementId, String domain)
            throws InvalidElementException {
        // A database failure while loading is rethrown unchecked, since this method declares only
        // InvalidElementException.
        try {
            initializeCacheIfRequired();
        } catch (Database.DBException e) {
            throw new IllegalStateException(e);
        }
        DomainElement element = CACHE_BY_ID.get(domainElementId);
        // For example, an id cached under domain "STATUS" checked against "COUNTRY" throws an
        // exception whose message names both domains.
        if (!domain.equals(element.getDomain())) {
            throw new InvalidElementException(domainElementId + " is not a part of the " + domain + " domain but of the "
                    + element.getDomain() + " domain.");
        }
    }

    /**
     * For validation errors for domain elements
     */
    public static class InvalidElementException extends AbstractBusinessObject.BusinessObjectException {
        private static final long serialVersionUID = -1476184595977600926L;

        /**
         * Private, so only this class can create it; here that happens only in
         * `validateElementAgainstDomain`.
         */
        private InvalidElementException(String message) {
            super(message);
        }
    }

    /**
     * A single stateless instance is shared by every element's persist calls.
     */
    private static final ReloadCacheEvent RELOAD_CACHE_EVENT_SINGLETON = new ReloadCacheEvent();

    /**
     * References the Method to reload the domains when this BO changes
     */
    public static class ReloadCacheEvent implements Connection.ConnectionEvent {
        @Override
        public void fire(Connection conn) throws Exception {
            DomainElement.reloadCache();
        }
    }

    /**
     * Reads the whole table through the given connection rather than the cache, builds an element
     * for each row and returns the one whose id matches this element. It returns null if no row
     * matches. `AuditTrailUpdateEvent` uses this as its "before" snapshot.
     */
    @Override
    public DomainElement refreshFromDB(Connection conn) throws Database.DBException,
            AbstractBusinessObject.BusinessObjectException {
        List<Connection.Row> rows = conn.executeQueryDisconnected(GET_DOMAIN_ELEMENTS_DEF);

        DomainElement retVal = null;
        for (Connection.Row row : rows) {
            DomainElement domEl = new DomainElement(row);
            if (domEl.getId().equals(getId())) {
                retVal = domEl;
            }
        }
        return retVal;
    }
}
