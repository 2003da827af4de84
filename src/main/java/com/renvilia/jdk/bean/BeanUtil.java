package com.renvilia.jdk.bean;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.lang.Reflection;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.util.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class BeanUtil {
    private static final Logger LOGGER = Logger.get();
    
    static final Map<Class<?>,String> SELECT_CACHE = Collections.synchronizedMap(new HashMap<Class<?>, String>());
    static final Map<String,String> CLASS_ATTRIBUTE_CACHE = Collections.synchronizedMap(new HashMap<String, String>());
    static final Map<String,String> BEAN_ATTRIBUTE_CACHE = Collections.synchronizedMap(new HashMap<String, String>());
    static final Map<Class<?>,Map<String, Method>> GETTER_CACHE = Collections.synchronizedMap(new HashMap<Class<?>,Map<String, Method>>());
    static final Map<Class<?>,Map<String, Method>> SETTER_CACHE = Collections.synchronizedMap(new HashMap<Class<?>,Map<String, Method>>());
    
    private static final Map<Class<?>, Connection.DBType> CLASS_TYPE_MAP;
    
    public static final Set<String> COLUMNS_IN_BASE_CLASS;

    private static final Method PK_GETTER, REV_GETTER, PK_SETTER, REV_SETTER;
    
    static {
        Set<String> set = new HashSet<String>();
        set.add("REVISION");
        set.add("CREATED_DATE");
        set.add("CREATED_BY");
        set.add("LAST_UPDATED_DATE");
        set.add("LAST_UPDATED_BY");
        COLUMNS_IN_BASE_CLASS = Collections.unmodifiableSet(set);

        Map<Class<?>, Connection.DBType> map = new HashMap<Class<?>, Connection.DBType>();
        map.put(Long.class, Connection.DBType.LONG);
        map.put(String.class, Connection.DBType.STRING);
        map.put(DateTime.class, Connection.DBType.DATETIME);
        map.put(BigDecimal.class, Connection.DBType.DECIMAL);
        map.put(Boolean.class, Connection.DBType.BOOLEAN);
        // Both wrapper and primitive are listed because the lookup uses getter return types as
        // declared.
        map.put(boolean.class, Connection.DBType.BOOLEAN);
        map.put(byte[].class, Connection.DBType.BINARY);
        map.put(StatementDefinition.Revision.class, Connection.DBType.LONG);
        CLASS_TYPE_MAP = Collections.unmodifiableMap(map);

        try {
            PK_GETTER = AbstractBean.class.getMethod("getPrimaryKeyId", (Class[])null);
            REV_GETTER= AbstractBean.class.getMethod("getRevision", (Class[])null);
            PK_SETTER = AbstractBean.class.getMethod("setPrimaryKeyId", new Class[] { Long.class});
            REV_SETTER= AbstractBean.class.getMethod("setRevision", new Class[] { StatementDefinition.Revision.class});
        } catch (Exception e) {
            // If any of these methods is missing, BeanUtil cannot initialise at all.
            throw new ExceptionInInitializerError(e);
        }
    }
    
    @SuppressWarnings("unchecked")
    static <T extends AbstractBean<T>> Class<T> getClassFromAbstractBean(Class<T> clazz) {
        Class<?> retVal=clazz;
        Class<?> superClass=clazz;
        // Walks up to the class that directly extends AbstractBean, so every subclass of a bean
        // shares one getter and setter cache entry.
        while (! superClass.equals(AbstractBean.class)) {
            retVal=superClass;
            superClass = retVal.getSuperclass();
        }
        return (Class<T>) retVal;
    }

    public static final String getClassAttributesDbName(String attribute) {
        if (!CLASS_ATTRIBUTE_CACHE.containsKey(attribute)) {
            StringBuilder sb = new StringBuilder();
            for (int i=0;i<attribute.length(); i++) {
                String chr=Character.toString(attribute.charAt(i));
                Integer number=null;
                try {
                    number=new Integer(chr);
                } catch (Exception e) {;}
                String upper = chr.toUpperCase();
                // Any character equal to its own upper case, other than a digit or the first
                // character, starts a new word. Example: "fooBar2Baz" gives "FOO_BAR2_BAZ".
                if (number==null && chr.equals(upper) && i > 0) {
                    sb.append('_');
                }
                sb.append(upper);
            }
            String dbAttribute = sb.toString();
            // Both directions are cached so later lookups either way return the same pair.
            CLASS_ATTRIBUTE_CACHE.put(attribute, dbAttribute);
            BEAN_ATTRIBUTE_CACHE.put(dbAttribute, attribute);
        }
        return CLASS_ATTRIBUTE_CACHE.get(attribute);
    }

    public static final String getDbNameAsClassAttribute(String dbName) {
        if (!BEAN_ATTRIBUTE_CACHE.containsKey(dbName)) {
            String attribute = StringUtil.toCamelCase(dbName, true);
            BEAN_ATTRIBUTE_CACHE.put(dbName, attribute);
            // Also fills the reverse cache, so getClassAttributesDbName returns dbName for this
            // attribute without recomputing it.
            CLASS_ATTRIBUTE_CACHE.put(attribute, dbName);
        }
        return BEAN_ATTRIBUTE_CACHE.get(dbName);
    }
    
    /**
     * Manages the cache of getters for the given class. The methods are accessed in sorted order by name.
     * @param clazz The class from which the getters are needed
     * @return The getters
     */
    protected static <T extends AbstractBean<T>> Map<String, Method> manageGetterCache(Class<T> clazz) {
        Map<String,Method> getters=null;
        
        // The explicit lock makes the lookup and the fill atomic; the synchronized map alone only
        // guards single calls.
        synchronized (GETTER_CACHE) {
            // Since we don't want to have a different cache for each different subclass, we always use the class that extends the abstract bean.
            Class<?> classFromAbstractBean = getClassFromAbstractBean(clazz);
            getters = GETTER_CACHE.get(classFromAbstractBean);
            if (getters==null) {
                Method[] methods = classFromAbstractBean.getMethods();
                // A TreeMap gives a fixed iteration order. getByTemplate relies on it to emit the
                // WHERE clause and its bind values in the same order on every call.
                getters = new TreeMap<String,Method>();
                // We manage these guys separately as they are not tagged at the Java level.
                getters.put("getPrimaryKeyId", PK_GETTER);
                getters.put("getRevision", REV_GETTER);
                for (Method meth : methods) {
                    String name = meth.getName();
                    if (meth.isAnnotationPresent(AbstractBean.ColumnMethod.class) && meth.getName().startsWith("get")) {
                        // Keyed by column name, e.g. getFooBar becomes FOO_BAR. Only the two base
                        // entries keep their method names, and getColumnNameForGetterName
                        // translates those.
                        getters.put(getClassAttributesDbName(name.substring(3)), meth);
                    }
                }
                // Read-only because the same map is handed to every caller on every thread.
                getters = Collections.unmodifiableMap(getters);
                GETTER_CACHE.put(classFromAbstractBean, getters);
            }
        }
        
        return getters;
    }

    /**
     * Manages the cache of setters for the given class.
     * @param clazz The class from which the setters are needed
     * @return The setters
     */
    protected static <T extends AbstractBean<T>> Map<String, Method> manageSetterCache(Class<T> clazz) {
        Map<String,Method> setters=null;
        
        synchronized (SETTER_CACHE) {
            // Since we don't want to have a different cache for each different subclass, we always use the class that extends the abstract bean.
            Class<?> classFromAbstractBean = getClassFromAbstractBean(clazz);
            setters = SETTER_CACHE.get(classFromAbstractBean);
            if (setters==null) {
                // WE manage these guys separately as they are not tagged at the JAVA level.
                setters = new HashMap<String,Method>();
                // These keys are never column names, so row lookups by column never hit them. The
                // PK and REVISION columns are resolved by the fallback in transformRow instead.
                setters.put("setPrimaryKeyId", PK_SETTER);
                setters.put("setRevision", REV_SETTER);
                Method[] methods = classFromAbstractBean.getMethods();
                for (Method meth : methods) {
                    String name = meth.getName();
                    if (meth.isAnnotationPresent(AbstractBean.ColumnMethod.class) && meth.getName().startsWith("set")) {
                        setters.put(getClassAttributesDbName(name.substring(3)), meth);
                    }
                }
                setters = Collections.unmodifiableMap(setters);
                SETTER_CACHE.put(classFromAbstractBean, setters);
            }
        }

        return setters;
    }
    
    public static <U extends AbstractBean<U>> U getSingleRowByTemplate(U bean) throws Database.DBException {
        List<U> list=getByTemplate(bean, true);
        if (list.isEmpty()) return null; 
        if (list.size()>1) throw new TooManyRowsException("The request to find one row returned too many rows ("+list.size()+").");
        return list.get(0);
    }
        
    public static <U extends AbstractBean<U>> Map<Long,U> toMap(Collection<U> coll) {
        Map<Long,U> retVal=new HashMap<Long,U>(coll.size());
        // When ids repeat, the later bean wins; beans with a null id share one null key.
        for (U u : coll) {
            retVal.put(u.getPrimaryKeyId(), u);
        }
        return retVal;
    }
    
    /**
     * Retrieves a list of beans that match the template bean given. All getters are called to determine whether a particular search critera
     * should be included in the search. 
     * @param bean The bean which determines what is to be retrieved
     * @return The list of beans returned, if any.
     * @throws Database.DBException
     */
    public static <U extends AbstractBean<U>> List<U> getByTemplate(U bean) throws Database.DBException {
        return getByTemplate(bean, false);
    }

    /**
     * Retrieves a list of beans that match the template bean given. All getters are called to determine whether a particular search critera
     * should be included in the search. 
     * @param bean The bean which determines what is to be retrieved
     * @return The list of beans returned, if any.
     * @throws Database.DBException
     */
    private static <U extends AbstractBean<U>> List<U> getByTemplate(U bean, boolean singleRow) throws Database.DBException {
        try {
            List<Object> bindVariables = new ArrayList<Object>();
            List<Connection.DBType> bindTypes = new ArrayList<Connection.DBType>();
            List<Connection.DBType> returnTypes = new ArrayList<Connection.DBType>();
            
            StringBuilder sb = new StringBuilder();
            String sql = null;
            // SELECT_SQL is read reflectively by field name once per concrete class, then served
            // from the cache.
            synchronized (SELECT_CACHE) {
                sql = SELECT_CACHE.get(bean.getClass());
                if (sql==null) {
                    sql = (String) Reflection.getFieldValue(bean, "SELECT_SQL");
                    SELECT_CACHE.put(bean.getClass(), sql);
                }
            }
            sb.append(sql);
            
            Map<String, Method> getters = manageGetterCache(bean.getClass());
            sb.append(" where ");
            
            // We build up the SQL statement
            for (Map.Entry<String, Method> entry : getters.entrySet()) {
                Method getter = entry.getValue();
                Object member = getter.invoke(bean, (Object[])null);
                
                // If we have a value here, then it is appropriate to add this to the query.
                if (member != null) {
                    sb.append(BeanUtil.getColumnNameForGetterName(bean.getClass(), entry.getKey()));
                    sb.append(" = ? and ");
                    // Revision is bound as its plain Long value. This is why CLASS_TYPE_MAP maps
                    // Revision to LONG.
                    if (member instanceof StatementDefinition.Revision) {
                        member = ((StatementDefinition.Revision) member).getRevision();
                    }
                    bindVariables.add(member);
                    // Yields null for any return type not listed in CLASS_TYPE_MAP.
                    bindTypes.add(BeanUtil.CLASS_TYPE_MAP.get(getter.getReturnType()));
                }
            }
            
            // Strip the trailing "and " (4 chars) left by the last bound column, unless
            // null-checks follow, which remove it themselves. Example: "where FOO = ? and "
            // becomes "where FOO = ? ".
            if (! bindVariables.isEmpty() && bean.mExplicitNullFields.isEmpty()) {
                sb.setLength(sb.length()-4);
            }
            
            // Deal with any set-to-null attributes
            for (String nullField : bean.mExplicitNullFields) {
                sb.append(nullField);
                sb.append(" is null and ");
            }
            
            if (! bean.mExplicitNullFields.isEmpty()) {
                sb.setLength(sb.length()-4);
            }
            
            // With no bound values and no null fields, drop the 7-char " where " so the base
            // SELECT runs unfiltered and returns every row.
            if (bean.mExplicitNullFields.isEmpty() && bindVariables.isEmpty()) {
                sb.setLength(sb.length()-7);
            }

            StatementDefinition.ReadStmtDefinition readDef = new StatementDefinition.ReadStmtDefinition( sb.toString(), 
                    bindTypes.toArray(new Connection.DBType[bindTypes.size()]), 
                    returnTypes.toArray(new Connection.DBType[returnTypes.size()]));
            Map<String, Method> setters = BeanUtil.manageSetterCache(bean.getClass());
            Class<U> clazz = (Class<U>) bean.getClass();
            Connection conn = ThreadContext.get();
            List<U> retVal = new ArrayList<U>();
            if (singleRow) {
                Connection.Row row = conn.getSingleRow(readDef, bindVariables.toArray());
                retVal.add(transformRow(row, clazz, setters));
            } else {
                List<Connection.Row> rows = conn.executeQueryDisconnected(readDef, bindVariables.toArray());
                for (Connection.Row row : rows) {
                    retVal.add(transformRow(row, clazz, setters));
                }
            }
            return retVal;
        } catch (Database.DBException e) {
            throw e;
        } catch (Exception e) {
            throw new Database.DBException(e);
        }
    }
    
    /**
     * Retrieves a column name for a given getter. The expectation is that getPrimaryKey maps to T_ID and that the pascalCased (after get-prefix) 
     * portion of the method name maps to the underscore all uppercase version. For example getFooBar maps to FOO_BAR.
     * Keys that are already column names are returned unchanged.
     * @param clazz The bean class of the getter
     * @param getterName The getter name or column name as keyed in the getter cache
     * @return The column name
     */
    private static <T extends AbstractBean<T>> String getColumnNameForGetterName(Class<T> clazz, String getterName) {
        if ("getPrimaryKeyId".equals(getterName)) {
            return getPrimaryKeyColumnName(clazz);
        }
        if ("getRevision".equals(getterName)) {
            return "REVISION";
        }
        // Column-name keys are upper case and never start with "get", so they pass through as they
        // are.
        if (!getterName.startsWith("get")) {
            return getterName;
        }
        return getClassAttributesDbName(getterName.substring(3));
    }
    
    private static String getPrimaryKeyColumnName(Class<? extends AbstractBean<?>> name) {
        return getTableName(name) + "_ID";
    }
    
    private static String getTableName(Class<? extends AbstractBean<?>> name) {
        // A subclass of a bean maps to the table of the class that extends AbstractBean.
        Class<?> beanClass = name;
        while (!beanClass.getSuperclass().equals(AbstractBean.class)) {
            beanClass = beanClass.getSuperclass();
        }
        // Every "Bean" in the simple name is removed first. Example: FooBarBean gives table
        // FOO_BAR and key column FOO_BAR_ID.
        return getClassAttributesDbName(beanClass.getSimpleName().replaceAll("Bean", ""));
    }

    public static <U extends AbstractBean<U>> U transformRow(Connection.Row row, Class<U> clazz) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        return  transformRow(row, clazz, manageSetterCache(clazz));
    }

    static <U extends AbstractBean<?>> U transformRow(Connection.Row row, Class<U> clazz, Map<String, Method> setters) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        // Requires an accessible no-argument constructor.
        U t=clazz.newInstance();
        int cntr = 0;
        String pkColName = getPrimaryKeyColumnName(clazz);
        // Values are read by position, so cntr must advance once per column name. Every column
        // needs a setter or must be the PK or REVISION column; otherwise setter stays null when it
        // is invoked.
        for (String colName : row.getColumnNames()) {
            Method setter = setters.get(colName);
            Object obj = row.getValues().get(cntr++);

            if (setter==null) {
                if (colName.equals(pkColName)) {
                    setter = BeanUtil.PK_SETTER;
                } else if (colName.equals("REVISION")) {
                    setter = BeanUtil.REV_SETTER;                            
                    // The Long from the row is wrapped with the bean's table name, matching what
                    // setRevision expects.
                    obj = new StatementDefinition.Revision(BeanUtil.getTableName(clazz), (Long) obj);
                }
            }
            setter.invoke(t, obj);
        }
        // Resets the change tracking left behind by the setters, so a freshly loaded bean starts
        // out unchanged.
        t.mAuditItems.clear();
        t.mExplicitNullFields.clear();
        t.mIsBeanChanged = false;
        t.mOldVals.clear();
        return t;
    }
    
    public static <T extends AbstractBean<T>> List<T> createSortedListById(List<T> modes) {
        List<T> newList = new ArrayList<T>(modes);
        Collections.sort(newList, new Comparator<T>() {
            @Override
            public int compare(T o1, T o2) {
                // Null ids sort first; an id of Long.MIN_VALUE ties with them. The input list is
                // copied, not reordered.
                long id1 = o1.getPrimaryKeyId()==null ? Long.MIN_VALUE : o1.getPrimaryKeyId();
                long id2 = o2.getPrimaryKeyId()==null ? Long.MIN_VALUE : o2.getPrimaryKeyId();
                return Long.valueOf(id1).compareTo(id2);
            }
        });
        return newList;
    }

    public static class TooManyRowsException extends Database.DBException {
        /**
         * The private constructor means only BeanUtil raises this exception.
         */
        private TooManyRowsException(String message) {
            super(message);
        }

        private static final long serialVersionUID = 6713288103608925085L;
    }
}
