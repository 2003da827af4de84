/*
 * Stores an uploaded file with its name, content type, owner id and confirmed flag as one row of
 * the attachment table, and plugs into the revision-checked persistence of AbstractBusinessObject.
 * Objects built by the public constructor start unpersisted. Objects built from a query row are
 * marked inserted and carry the row's revision, so the base persist() runs persistUpdate for them
 * and persistInsert for new ones. Each persist method binds fields in the order of its statement's
 * placeholders and returns the revision that the base class stores. A map from file extension to
 * mime type, read once from a resource, backs getContentType(String).
 */
package com.renvilia.suite.businessobject;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Connection.DBType;
import com.renvilia.jdk.db.Connection.Row;
import com.renvilia.jdk.db.Database.DBException;
import com.renvilia.jdk.db.StatementDefinition.OptimisticStmtDefinition;
import com.renvilia.jdk.db.StatementDefinition.ReadStmtDefinition;
import com.renvilia.jdk.db.StatementDefinition.Revision;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.lang.LangUtil.EqualityMember;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.text.XMLDocument;
import com.renvilia.jdk.text.XMLDocument.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

      /**
       * Business object for a persisted attachment. This is a file upload of any kind that
       * is associated with an owner object.
       *
       */
      public class Attachment extends AbstractBusinessObject<Attachment> {
        
        /**
         * Used only by the static initializer, to report a failure while loading the content type
         * map.
         */
        private static final Logger LOGGER = Logger.get();
        
        /**
         * Name of database sequence for generating new {@link Attachment}s.
         */
        public static final String ATTACHMENT_SEQUENCE = "ATTACHMENT";
        
        /**
         * The fields marked as equality members here, together with the ones in the base class,
         * are what the inherited equals compares through LangUtil.
         */
        @EqualityMember
        private String mName;
        @EqualityMember
        private String mContentType;
        @EqualityMember
        private DateTime mAddedDate;
        @EqualityMember
        private boolean mConfirmed;
        @EqualityMember
        private Long mOwnerId;
        @EqualityMember
        private byte[] mContent;
        
        /**
         * Constructs a newly allocated {@link Attachment} object to be inserted in the database.
         */
        public Attachment(final String name, final String contentType, final Long ownerId,
          final byte[] content) {
          // New attachments always start unconfirmed; only the private constructor, reached
          // through cloneBusinessObject, can set the flag.
          this(name, contentType, ownerId, content, false);
        }
        
        /**
         * Full constructor with all properties settable by the caller.
         */
        private Attachment(final String name, final String contentType, final Long ownerId,
          final byte[] content, final boolean confirmed) {
          mName = name;
          mContentType = contentType;
          mOwnerId = ownerId;
          mContent = content;
          // The added date is the moment of construction; it is written by the insert but never by
          // the update, so it keeps its first stored value.
          mAddedDate = new DateTime();
          mConfirmed = confirmed;
        }
        
        /**
         * Builds an already stored attachment; column names must match those selected by the read
         * statements below.
         */
        private Attachment(final Row row) {
          mId = row.getLong("ATTACHMENT_id");
          mName = row.getString("name");
          mContentType = row.getString("content_type");
          mOwnerId = row.getLong("owner_id");
          mAddedDate = row.getDateTime("added_date");
          mConfirmed = row.getBoolean("confirmed");
          mContent = row.getBytes("content");
          // The revision is bound to the same sequence name as the statement definitions, and
          // mOriginalRevision stays null because no update is pending for a freshly loaded row.
          mRevision = new Revision(ATTACHMENT_SEQUENCE, row.getLong("REVISION"));
          // Marking the object inserted makes a later persist() run an update instead of a second
          // insert.
          mInserted = true;
        }
        
        // ================================================================================
        // QUERY METHODS
        // ================================================================================
        private static final DBType[] RS_DT = new DBType[] {
            DBType.LONG,
            DBType.STRING,
            DBType.LONG,
            DBType.STRING,
            DBType.BOOLEAN,
            DBType.DATETIME,
            DBType.BINARY,
            DBType.LONG,
        };
        /**
         * The result types in RS_DT follow the select list position by position (id LONG, name
         * STRING, owner_id LONG, content_type STRING, confirmed BOOLEAN, added_date DATETIME,
         * content BINARY, revision LONG), so changing either the columns or their order means
         * changing both.
         */
        private static final ReadStmtDefinition GET_BY_ID_DEF = new ReadStmtDefinition(
                                                                                       "select ATTACHMENT_id, name, owner_id, content_type, confirmed, added_date, content, revision "
                                                                                           + " from $px$ATTACHMENT where ATTACHMENT_id = ?",
                                                                                       new DBType[]{
                                                                                           DBType.LONG
                                                                                                       }, Attachment.RS_DT);
        
        /**
         * Each call returns a new instance carrying the revision read from the row, so two loads
         * of the same id are separate objects.
         */
        public static Attachment getById(final Connection conn, final Long id) throws DBException {
          return new Attachment(conn.getSingleRow(GET_BY_ID_DEF, id));
        }
        
        /**
         * Loads the current row and throws IncorrectRevisionException when its revision differs
         * from the one the caller holds; for example a caller holding revision 4 fails once the
         * stored row has moved on to 5.
         */
        public static Attachment getById(final Connection conn, final Long id, final Revision rev)
            throws DBException {
          Attachment a = getById(conn, id);
          a.verifyRevision(rev);
          return a;
        }
        
        /**
         * Uses the same column list and result types as the lookup by id, so the row constructor
         * can read rows from both queries.
         */
        private static final ReadStmtDefinition GET_BY_OWNER_ID_DEF = new ReadStmtDefinition(
                                                                                             "select ATTACHMENT_id, name, owner_id, content_type, confirmed, added_date, content, revision "
                                                                                                 + " from $px$ATTACHMENT where owner_id = ?",
                                                                                             new DBType[]{
                                                                                                 DBType.LONG
                                                                                                             }, Attachment.RS_DT);
        
        /**
         * Returns an empty list when the owner has no attachments; every row becomes its own
         * inserted Attachment.
         */
        public static List<Attachment> getByOwner(final Connection conn, final Long id)
            throws DBException {
          List<Attachment> list = new ArrayList<Attachment>();
          List<Row> rows = conn.executeQueryDisconnected(GET_BY_OWNER_ID_DEF, id);
          for (Row row : rows) {
            list.add(new Attachment(row));
          }
          return list;
        }
        
        // ================================================================================
        // PERSIST OPERATIONS
        // ================================================================================
        private static final OptimisticStmtDefinition UPDATE_DEF = new OptimisticStmtDefinition(
                                                                                                 Attachment.ATTACHMENT_SEQUENCE,
                                                                                                 "update $px$ATTACHMENT set owner_id = ?, name = ?, content_type = ?, confirmed = ?, content = ? "
                                                                                                     + " where ATTACHMENT_id = ?",
                                                                                                 new DBType[]{
                                                                                                     DBType.LONG,
                                                                                                     DBType.STRING,
                                                                                                     DBType.STRING,
                                                                                                     DBType.BOOLEAN,
                                                                                                     DBType.BINARY,
                                                                                                     DBType.LONG
                                                                                                             });
        
        /**
         * The current revision goes first as the revision the optimistic statement checks; the
         * values after it follow the placeholders: owner_id, name, content_type, confirmed,
         * content, and the id for the where clause.
         */
        @Override
        protected Revision persistUpdate(final Connection conn) throws DBException, BusinessObjectException {
          return conn.executeOptimisticDML(UPDATE_DEF,
              mRevision,
              mOwnerId,
              mName,
              mContentType,
              mConfirmed,
              mContent,
              mId);
        }
        
        private static final OptimisticStmtDefinition INSERT_DEF = new OptimisticStmtDefinition(
                                                                                                 Attachment.ATTACHMENT_SEQUENCE,
                                                                                                 "insert into $px$ATTACHMENT(ATTACHMENT_id, owner_id, name, content_type, confirmed, added_date, content) "
                                                                                                     + " values (?, ?, ?, ?, ?, ?, ?)",
                                                                                                 new DBType[]{
                                                                                                     DBType.LONG,
                                                                                                     DBType.LONG,
                                                                                                     DBType.STRING,
                                                                                                     DBType.STRING,
                                                                                                     DBType.BOOLEAN,
                                                                                                     DBType.DATETIME,
                                                                                                     DBType.BINARY
                                                                                                             });
        
        /**
         * On the first insert mRevision is still null; the revision returned here becomes the
         * object's revision in the base persist().
         */
        @Override
        protected Revision persistInsert(final Connection conn) throws DBException, BusinessObjectException {
          // assigns a new ID from the sequence if none is set.
          mId = mId == null ? conn.getDatabase().getNextSequence(ATTACHMENT_SEQUENCE) : mId;
          // Values follow the seven columns of the insert in order, ending with the added date and
          // the content.
          return conn.executeOptimisticDML(INSERT_DEF,
              mRevision,
              mId,
              mOwnerId,
              mName,
              mContentType,
              mConfirmed,
              mAddedDate,
              mContent);
        }
        
        // ================================================================================
        // OTHER
        // ================================================================================
        private static final OptimisticStmtDefinition DELETE_DEF = new OptimisticStmtDefinition(
                                                                                                 Attachment.ATTACHMENT_SEQUENCE,
                                                                                                 "delete from $px$ATTACHMENT where ATTACHMENT_id = ?",
                                                                                                 new DBType[]{
                                                                                                     DBType.LONG
                                                                                                             });
        
        /**
         * The revision returned by the delete is not kept; the base delete() sets the deleted flag
         * only after this call returns without an exception.
         */
        @Override
        protected void persistDelete(final Connection conn) throws DBException, BusinessObjectException {
          conn.executeOptimisticDML(DELETE_DEF, mRevision, mId);
        }
        
        /**
         * Returns a separate freshly loaded object and leaves this one unchanged; no revision
         * check is made.
         */
        @Override
        public Attachment refreshFromDB(final Connection conn) throws DBException, BusinessObjectException {
          return Attachment.getById(conn, mId);
        }
        
        /**
         * Carries the confirmed flag through the private constructor; the base clone() then copies
         * id, revisions and persistence flags, while the added date is the time of cloning.
         */
        @Override
        public Attachment cloneBusinessObject() throws DBException, BusinessObjectException {
          return new Attachment(mName, mContentType, mOwnerId, mContent, mConfirmed);
        }
        
        // ================================================================================
        // ACCESS METHODS
        // ================================================================================
        public boolean isConfirmed() {
          return mConfirmed;
        }
        
        public void setConfirmed(final boolean confirmed) {
          mConfirmed = confirmed;
        }
        
        /**
         * Returns the stored array itself, so writing into it changes this object's content
         * without calling setContent.
         */
        public byte[] getContent() {
          return mContent;
        }
        
        /**
         * Setters change only the object in memory; the database sees the new value after the next
         * persist().
         */
        public void setContent(final byte[] content) {
          mContent = content;
        }
        
        public String getContentType() {
          return mContentType;
        }
        
        public void setContentType(final String contentType) {
          mContentType = contentType;
        }
        
        public String getName() {
          return mName;
        }
        
        public void setName(final String name) {
          mName = name;
        }
        
        public Long getOwnerId() {
          return mOwnerId;
        }
        
        public void setOwnerId(final Long taskId) {
          mOwnerId = taskId;
        }
        
        public DateTime getAddedDate() {
          return mAddedDate;
        }
        
        /** Mapping of file extensions to mime types, loaded from ContentMap.xml. */
        public static final HashMap<String, String> CONTENT_TYPES = new HashMap<String, String>();
        
        static {
          // The root's children each give a mime type in their value attribute, and each of their
          // children names an extension mapped to it; an extension listed twice keeps the mime
          // type read last.
          try {
            XMLDocument doc = new XMLDocument(Attachment.class.getResourceAsStream("ContentMap.xml"));
            for (Node typeNode : doc.getRootNode().getChildren()) {
              String mimeType = typeNode.getAttribute("value");
              for (Node ext : typeNode.getChildren()) {
                CONTENT_TYPES.put(ext.getAttribute("value"), mimeType);
              }
            }
          }
          catch (final Exception e) {
            // Any failure, such as a missing or unreadable resource, is logged and the class still
            // loads, leaving the map with whatever entries were added before the error.
            LOGGER.fatal(e);
          }
        }
        
        /**
         * Determines the content type (mime type) based on the filename's extension. Returns null
         * when the filename is null or no mapping is found.
         */
        public static final String getContentType(final String fileName) {
          // Lookups are exact and case sensitive, so a name ending in .PDF only matches an entry
          // written in upper case.
          String contentType = null;
          if (fileName != null) {
            // For report.pdf the last dot is at index 6 of 10 characters, so the key looked up is
            // pdf; .bashrc gives bashrc.
            int idx = fileName.lastIndexOf(".");
            // Use the text after the last dot; without one, the whole filename is the extension
            if (idx != -1 && idx != fileName.length() - 1) {
              contentType = CONTENT_TYPES.get(fileName.substring(idx + 1));
            }
            else {
              // Reached for names with no dot or ending in a dot, such as README or archive.,
              // which are looked up whole.
              contentType = CONTENT_TYPES.get(fileName);
            }
          }
          return contentType;
        }
      }
