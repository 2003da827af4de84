/*
 * Rebuilds an object graph from the XML that the marshaller writes. The constructors parse the
 * input into an XMLDocument, and reconstruct() walks it from the root. processElement creates each
 * value from its type attribute and fills arrays, maps, collections or fields by calling
 * reconstruct on the child nodes. mRestoredIdentities maps each id already seen to its rebuilt
 * instance, so a repeated id resolves to one shared object and a cycle closes on the instance
 * being filled. A reference met before its source is resolved by searching the document for the
 * node marked ref.
 */
package com.renvilia.jdk.text;

import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.lang.ClassUtil;
import com.renvilia.jdk.lang.Date;
import com.renvilia.jdk.lang.DateFormat;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.lang.Reflection;
import com.renvilia.jdk.lang.Time;
import com.renvilia.jdk.log.Logger;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * XML Unmarshaller, responsible for deserializing XML into an in-memory object graph.
 */
class XMLUnmarshaller
{
    private static final Logger LOGGER = Logger.get();

    /**
     * Caches the result; a null result is not cached, so a later call walks the document again.
     */
    private Object mReconstructedObject;
    /**
     * Filled as soon as an object with an id is created and before its children are read, so a
     * child that refers back to its parent gets the same instance.
     */
    private Map<Long, Object> mRestoredIdentities = new HashMap<>();
    private XMLDocument mDoc;

    /**
     * Constructor
     * 
     * @param is InputStream to unmarshal from
     * @throws XMLDocument.XMLException thrown on error
     */
    XMLUnmarshaller(InputStream is) throws XMLDocument.XMLException
    {
        // Parsing happens here, so malformed input fails at construction and not in reconstruct().
        mDoc = new XMLDocument(is);
    }

    /**
     * Constructor
     * 
     * @param xml XML String to unmarshal from
     * @throws XMLDocument.XMLException thrown on error
     */
    XMLUnmarshaller(String xml) throws XMLDocument.XMLException
    {
        mDoc = new XMLDocument(xml);
    }

    /**
     * Reconstruct the XML
     * 
     * @return the deserialized in-memory object graph
     * @throws Exception thrown on error
     */
    Object reconstruct() throws Exception
    {
        if (mReconstructedObject == null)
        {
            XMLDocument.Node rootNode = mDoc.getRootNode();
            mReconstructedObject = reconstruct(rootNode);
        }
        return mReconstructedObject;
    }

    /**
     * Returns the object for one node, or null for a node marked null or one without a type
     * attribute.
     */
    private Object reconstruct(XMLDocument.Node node) throws Exception
    {
        String className = node.getAttributes().get("type");
        Object obj = null;

        String id = node.getAttributes().get("id");
        // There are three cases. An id already restored returns the shared instance. An id not yet
        // restored on a node without ref is a bare reference, so its source node is found
        // elsewhere and built. Otherwise the node is built from its own type unless it carries the
        // null attribute. A node with both id and ref that is not yet restored falls to the third
        // case and registers itself.
        if (id != null && mRestoredIdentities.get(Long.valueOf(id)) != null)
        {
            //this is a reference to an already deserialized object
            obj = mRestoredIdentities.get(Long.valueOf(id));
        }
        else if (id != null && mRestoredIdentities.get(Long.valueOf(id)) == null &&
                node.getAttributes().get("ref") == null)
        {
            //id is set and is not reference, but was not previously deserialized.
            //it will be by the time the document has been fully processed, find it
            XMLDocument.Node sourceNode = findSourceNode(id, mDoc.getRootNode());
            // A bare reference has no type attribute, so the type comes from the source node.
            // Building the source here registers the id, so when the walk later reaches the source
            // node it returns this same instance.
            className = sourceNode.getAttributes().get("type");
            obj = processElement(sourceNode, className, id);
        }
        else if (className != null && !node.getAttributes().containsKey("null"))
        {
            obj = processElement(node, className, id);
        }

        return obj;
    }

    private Object processElement(XMLDocument.Node node, String className, String id)
            throws ClassNotFoundException, XMLDocument.AttributeNotFoundException, Exception,
            XMLDocument.ElementNotFoundException, XMLDocument.TooManyElementsFoundException
    {
        // Array types are recognised by the [] suffix that the marshaller writes, as in
        // java.lang.String[][].
        boolean isArray = className.endsWith("[]");

        Object obj;
        if (isArray)
        {
            if ("char[]".equals(className))
            {
                // A char[] or byte[] arrives as one text value (Base64 for byte[]), not as entry
                // children.
                obj = node.getText().toCharArray();
                addIdToGraphIfRequired(obj, id);
            }
            else if ("byte[]".equals(className))
            {
                obj = Base64.decode(node.getText());
                addIdToGraphIfRequired(obj, id);
            }
            else
            {
                obj = instantiateArray(node, className);
                // Registered before the items are rebuilt, so an item that refers to this array
                // resolves to it.
                addIdToGraphIfRequired(obj, id);

                //load and sort children by index to ensure elements are ordered properly.
                List<XMLDocument.Node> sortedByIndex = sortByIndex(node.getChildren());
                reconstructArray(obj, sortedByIndex);
            }
        }
        else
        {
            Class clazz = getClass(className);
            if (clazz.isPrimitive())
            {
                // A primitive type name, as written for primitive array items, is swapped for its
                // wrapper so getNewInstance can parse the text through the wrapper's valueOf.
                clazz = getReferenceType(clazz);
            }

            obj = getNewInstance(clazz, node);
            // Registered before any child is read, for the same cycle handling as arrays.
            addIdToGraphIfRequired(obj, id);

            if (obj instanceof Map)
            {
                //load and sort children by index to ensure elements are ordered properly.
                List<XMLDocument.Node> sortedByIndex = sortByIndex(node.getChildren());

                Map map = (Map)obj;
                reconstructMap(sortedByIndex, map);
            }
            else if (obj instanceof Collection)
            {
                Collection collection = (Collection)obj;
                reconstructList(node, collection);
            }
            else
            {
                // Any other object treats each child element as the value of one field, looked up
                // by the child's name attribute.
                List<XMLDocument.Node> children = node.getChildren();
                for (XMLDocument.Node childNode : children)
                {
                    Object child = reconstruct(childNode);
                    setMember(node, childNode, obj, child);
                }
            }
        }
        return obj;
    }

    /**
     * Find the Node in the document that originally serialized the object with a matching ID.
     * 
     * @param id ID to match
     * @param startWith Node to search
     * @return the found Node
     */
    private XMLDocument.Node findSourceNode(String id, XMLDocument.Node startWith)
    {
        // Searches the descendants of startWith depth-first and stops at the first match;
        // startWith itself is not tested, and null comes back when nothing matches.
        XMLDocument.Node node = null;
        Iterator<XMLDocument.Node> iter = startWith.getChildren().iterator();
        while (iter.hasNext() && node == null)
        {
            XMLDocument.Node child = iter.next();
            // Only the source element carries ref, which sets it apart from the bare references
            // that share its id.
            if (id.equals(child.getAttributes().get("id")) &&
                    child.getAttributes().get("ref") != null)
            {
                node = child;
            }
            else
            {
                node = findSourceNode(id, child);
            }
        }
        return node;
    }

    private void addIdToGraphIfRequired(Object obj, String id)
    {
        // Nodes without an id are not tracked, and a null object, such as an enum with empty text,
        // is not registered.
        if (id != null && obj != null)
        {
            mRestoredIdentities.put(Long.valueOf(id), obj);
        }
    }

    private static Object instantiateArray(XMLDocument.Node node, String className) throws ClassNotFoundException, XMLDocument.AttributeNotFoundException
    {
        // For java.lang.String[][] the component name is java.lang.String, the length difference
        // is 4 and levels is 2; the loop wraps the component once into String[], so the result is
        // a String[length][].
        String componentName = className.substring(0, className.indexOf("["));
        int levels = (className.length() - componentName.length()) / 2;

        Class component = getClass(componentName);
        while (levels > 1)
        {
            levels--;
            component = Array.newInstance(component, 0).getClass();
        }

        // The length attribute sizes only the outer dimension; inner arrays come from the rebuilt
        // items.
        return Array.newInstance(component, Integer.valueOf(node.getAttribute("length")).intValue());
    }

    private void reconstructArray(Object obj, List<XMLDocument.Node> sortedByIndex) throws Exception
    {
        for (int i = 0; i < sortedByIndex.size(); i++)
        {
            Object child = reconstruct(sortedByIndex.get(i));
            // Items go into consecutive slots in sorted order, so slot i takes the item with the
            // i-th smallest index, not the slot named by the index value itself.
            Array.set(obj, i, child);
        }
    }

    @SuppressWarnings("unchecked")
    private void reconstructList(XMLDocument.Node node, Collection collection) throws Exception
    {
        //load and sort children by index to ensure elements are ordered properly.
        List<XMLDocument.Node> sortedByIndex = sortByIndex(node.getChildren());
        // Items are added in index order, which the ArrayList or LinkedHashSet defaults from
        // getNewInstance keep.
        for (XMLDocument.Node childNode : sortedByIndex)
        {
            Object child = reconstruct(childNode);
            collection.add(child);
        }
    }

    @SuppressWarnings({"unchecked" })
    private void reconstructMap(List<XMLDocument.Node> sortedByIndex, Map map) throws XMLDocument.ElementNotFoundException, XMLDocument.TooManyElementsFoundException, Exception
    {
        for (XMLDocument.Node entry : sortedByIndex)
        {
            // Each entry needs key and value children; a key or value that rebuilds to null is put
            // into the map as null.
            Object key = reconstruct(entry.getChildByName("key"));
            Object value = reconstruct(entry.getChildByName("value"));
            map.put(key, value);
        }
    }

    private static List<XMLDocument.Node> sortByIndex(List<XMLDocument.Node> children) throws Exception
    {
        // Sorts a copy and leaves the document's child list as it is. Each child needs a numeric
        // index attribute or Integer.valueOf throws; Collections.sort is stable, so equal indexes
        // keep document order.
        ArrayList<XMLDocument.Node> sorted = new ArrayList<>(children);
        Collections.sort(sorted, new Comparator<XMLDocument.Node>()
                {
                    @Override
                    public int compare(XMLDocument.Node o1, XMLDocument.Node o2)
                    {
                        return Integer.valueOf(o1.getAttributes().get("index"))
                                        .compareTo(Integer.valueOf(o2.getAttributes().get("index")));
                    }
                });
        return sorted;
    }

    private static void setMember(XMLDocument.Node node, XMLDocument.Node childNode, Object parent, Object child) throws Exception
    {
        String fieldName = childNode.getAttribute("name");
        try
        {
            //if the declaringClass attribute exists, use this class to get the field, otherwise use parent's class
            String declaringClassName = childNode.getAttributes().get("declaringClass");
            // getDeclaredField sees only the fields declared on that exact class, which is why
            // inherited fields depend on the declaringClass attribute.
            Class<?> declaringClass = declaringClassName == null ? parent.getClass() : ClassUtil.forName(declaringClassName);
            Field field = declaringClass.getDeclaredField(fieldName);

            int mod = field.getModifiers();
            // Transient and static fields are left untouched even when the XML names them.
            if (Modifier.isTransient(mod))
            {
                LOGGER.debug("Ignoring transient field " + field.getName());
            }
            else if (Modifier.isStatic(mod))
            {
                LOGGER.debug("Ignoring static field " + field.getName());
            }
            else
            {
                if (child instanceof Collection || child instanceof Map)
                {
                    Reflection.verifyTypeSafety(child, field);
                }
                Reflection.setField(parent, field, child);
            }
        }
        catch (NoSuchFieldException e)
        {
            // A field that no longer exists on the class is skipped instead of failing the read;
            // it is logged at debug when the stored value was null and at warn otherwise.
            if (childNode.getAttributes().containsKey("null"))
            {
                LOGGER.debug("Null field with name " + fieldName + " does not exist on " + parent.getClass().getName() + " - ignoring.");
            }
            else
            {
                LOGGER.warn("Field with name " + fieldName + " does not exist on " + parent.getClass().getName() + " - ignoring.", e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Object getNewInstance(Class clazz, XMLDocument.Node node) throws Exception
    {
        Object createdInstance;
        // BigInteger and BigDecimal are built through their String constructor because they have
        // no valueOf(String) for the next branch to find.
        if (BigInteger.class.isAssignableFrom(clazz) || BigDecimal.class.isAssignableFrom(clazz))
        {
            Constructor ctor = clazz.getDeclaredConstructor(String.class);
            createdInstance = ctor.newInstance(node.getText());
        }
        else if (Number.class.isAssignableFrom(clazz) || Boolean.class.isAssignableFrom(clazz))
        {
            // Other Number and Boolean types use their static valueOf(String), for example
            // Integer.valueOf("42").
            Method staticValueOfMethod = clazz.getDeclaredMethod("valueOf", String.class);
            createdInstance = staticValueOfMethod.invoke(null, node.getText());
        }
        else if (Character.class.isAssignableFrom(clazz))
        {
            Method staticValueOfMethod = clazz.getDeclaredMethod("valueOf", Character.TYPE);
            // Only the first character of the text is used, so empty text fails here.
            createdInstance = staticValueOfMethod.invoke(null, node.getText().charAt(0));
        }
        else if (String.class.isAssignableFrom(clazz))
        {
            createdInstance = node.getText();
        }
        else if (DateTime.class.isAssignableFrom(clazz))
        {
            // DateTime is tested before the other date types. Each of these branches reads its
            // pattern from the format attribute written next to the text and parses with a US
            // locale.
            DateFormat format = new DateFormat(node.getAttribute("format"), Locale.US);
            createdInstance = format.parse(node.getText());
        }
        else if (Date.class.isAssignableFrom(clazz))
        {
            DateFormat format = new DateFormat(node.getAttribute("format"), Locale.US);
            createdInstance = format.parse(node.getText()).getDate();
        }
        else if (Time.class.isAssignableFrom(clazz))
        {
            DateFormat format = new DateFormat(node.getAttribute("format"), Locale.US);
            createdInstance = new Time(format.parse(node.getText()));
        }
        else if (java.util.Date.class.isAssignableFrom(clazz))
        {
            DateFormat format = new DateFormat(node.getAttribute("format"), Locale.US);
            DateTime dt = format.parse(node.getText());
            // Other java.util.Date subclasses are rebuilt through their (long) constructor from
            // the parsed milliseconds.
            createdInstance = clazz.getDeclaredConstructor(Long.TYPE).newInstance(Long.valueOf(dt.getMillis()));
        }
        else if (clazz.isEnum())
        {
            // Empty text yields null instead of an exception.
            createdInstance = node.getText().length() > 0 ? Enum.valueOf(clazz, node.getText()) : null;
        }
        else if (List.class.isAssignableFrom(clazz))
        {
            // Declared list, map and set types are instantiated directly when possible, with
            // ArrayList, LinkedHashMap or LinkedHashSet as the fallback.
            createdInstance = defaultClass(clazz, ArrayList.class);
        }
        else if (Map.class.isAssignableFrom(clazz))
        {
            //LinkedHashMap - iterator order is ordered by Entry insertion
            createdInstance = defaultClass(clazz, LinkedHashMap.class);
        }
        else if (Set.class.isAssignableFrom(clazz))
        {
            createdInstance = defaultClass(clazz, LinkedHashSet.class);
        }
        else if (DateFormat.class.equals(clazz))
        {
            createdInstance = new DateFormat(node.getText());
        }
        else if (Class.class.equals(clazz))
        {
            //primitive classes are looked up by name, others are loaded by name
            createdInstance = XMLUtil.PRIMITIVE_CLASSES.get(node.getText());
            if (createdInstance == null)
            {
                createdInstance = ClassUtil.forName(node.getText());
            }
        }
        else if (StatementDefinition.Revision.class.equals(clazz))
        {
            // Rebuilt from the table attribute and the numeric revision in the text.
            createdInstance = new StatementDefinition.Revision(node.getAttribute("table"), Long.valueOf(node.getText()));
        }
        else
        {
            // Any other type needs a no-arg constructor of any access level. Access is raised only
            // for the call and restored in the finally block, even when construction throws.
            Constructor ctor = clazz.getDeclaredConstructor((Class[])null);
            boolean accessible = ctor.isAccessible();
            if (!accessible)
            {
                ctor.setAccessible(true);
            }
            try
            {
                createdInstance = ctor.newInstance((Object[])null);
            }
            finally
            {
                if (!accessible)
                {
                    ctor.setAccessible(false);
                }
            }
        }

        return createdInstance;
    }

    private static Class<?> getClass(String componentName) throws ClassNotFoundException
    {
        // Checked first so that a primitive name such as int never reaches class loading by name.
        Class primitiveClass = XMLUtil.PRIMITIVE_CLASSES.get(componentName);
        return primitiveClass == null ? ClassUtil.forName(componentName) : primitiveClass;
    }

    private static Class getReferenceType(Class clazz)
    {
        // Looks up the wrapper by the primitive's name; a name missing from the map gives null.
        return XMLUtil.PRIMITIVE_TO_REF_MAP.get(clazz.getName());
    }

    /**
     * Only InstantiationException triggers the fallback; other failures, such as an inaccessible
     * constructor, propagate to the caller.
     */
    private static Object defaultClass(Class clazz, Class<?> defaultClass) throws Exception
    {
        Object retVal;
        try
        {
            retVal = clazz.newInstance();
        }
        catch (InstantiationException ex)
        {
            //clazz may not be instantiable (e.g. Map interface) - default to known implementation
            LOGGER.info("Defaulting to default class " + defaultClass.getName() + " due to uninstantiable class "+clazz.getName());
            retVal = defaultClass.newInstance();
        }
        return retVal;
    }
}
