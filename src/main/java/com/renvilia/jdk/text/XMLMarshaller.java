/*
 * Walks a Java object graph reflectively and builds a dom4j Document that mirrors it, with one
 * element per value. marshall() creates the document once and hands the source object to
 * writeObject. writeObject picks an element name, adds type attributes and passes the value to the
 * collection, array, map, scalar or field-by-field writer, and each of these calls writeObject
 * again for every nested value. The stack mNodes holds the element being filled, so each nested
 * write is pushed before it starts and popped after. mSerializedObjects remembers each recorded
 * instance by identity, so a repeat or a cycle becomes an id reference instead of a second copy.
 */
package com.renvilia.jdk.text;

import com.renvilia.jdk.collection.Stack;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.lang.Date;
import com.renvilia.jdk.lang.DateFormat;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.lang.Reflection;
import com.renvilia.jdk.lang.Time;
import com.renvilia.jdk.log.Logger;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * An XML Marshaller, responsible for serializing a java object into a {@link Document}.
 */
class XMLMarshaller
{
    private static final Logger LOGGER = Logger.get();

    /**
     * Built lazily by marshall(); stays null until the first call and is reused afterwards.
     */
    private Document mDoc;
    /**
     * The top element is the parent for the next value written; the stack is empty only before the
     * root is created and after the root is popped again.
     */
    private Stack<Element> mNodes = new Stack<Element>();
    /**
     * Keyed by identity, not equals(), so two equal but distinct objects are each written in full,
     * while one instance met twice is written once. Values handled by writeStandardObject are
     * never recorded here.
     */
    private IdentityHashMap<Object, NodeEntry> mSerializedObjects = new IdentityHashMap<Object, NodeEntry>();
    private Object mSourceObject;
    /**
     * Next id to hand out; ids start at 1 and grow by one for each recorded object.
     */
    private long mId = 1;
    /**
     * Applies to the top-level value and to object fields; array, collection and map items are
     * always written even when null, so their index positions survive.
     */
    private boolean mIncludeNulls;

    /**
     * Constructor.
     * 
     * @param object Object to marshal
     * @param includeNulls If nulls are to be included in the XML
     */
    XMLMarshaller(Object object, boolean includeNulls)
    {
        mSourceObject = object;
        mIncludeNulls = includeNulls;
    }

    /**
     * Marshal the object.
     * 
     * @return Document
     * @throws Exception thrown on error
     */
    Document marshall() throws Exception
    {
        // A second call returns the same document without walking the graph again.
        if (mDoc == null)
        {
            mDoc = DocumentHelper.createDocument();
            // A null declaring class, name and field mark the root call, whose element is named
            // root because the node stack is still empty.
            writeObject(mSourceObject, null, null, null, false, mIncludeNulls);
        }
        return mDoc;
    }

    /**
     * Writes one value as a new element under the current parent and returns it, or writes nothing
     * and returns null when the value is null and includeNulls is false. The element is named root
     * for the first value, member for a reflected field, and fieldName otherwise (entry, key or
     * value for container items). isPrimitive means the value came from a primitive array, so its
     * type attribute should name the primitive.
     */
    @SuppressWarnings("unchecked")
    private Element writeObject(Object obj, Class declaringClass, String fieldName, Field field, boolean isPrimitive, boolean includeNulls) throws Exception
    {
        if (includeNulls || obj != null)
        {
            Element thisNode;
            if (mNodes.isEmpty())
            {
                thisNode = mDoc.addElement("root");
            }
            else
            {
                Element parent = mNodes.peek();
                thisNode = parent.addElement(field == null ? fieldName : "member");
            }

            // Pushed before the value is written out so that every nested write attaches here; it
            // is popped again just before returning.
            mNodes.push(thisNode);

            // For a null value the type comes from the field's declared type when there is a
            // field; a null container item ends up with no type attribute at all.
            Class clazz = obj == null ? (field == null ? null : field.getType()) : obj.getClass();
            if (obj != null && isPrimitive)
            {
                // Swaps the wrapper class for its primitive by name, so an Integer taken from an
                // int[] is typed int by writeStandardObject.
                clazz = XMLUtil.REFERENCE_TO_PRIM_MAP.get(clazz.getName());
            }

            if (field != null && fieldName != null)
            {
                thisNode.addAttribute("name", fieldName);
            }
            // Set only for fields inherited from a superclass, so the reader can look the field up
            // on the class that declares it.
            if (declaringClass != null)
            {
                thisNode.addAttribute("declaringClass", declaringClass.getName());
            }
            if (obj == null)
            {
                if (clazz != null)
                {
                    thisNode.addAttribute("type", clazz.getName());
                }
                thisNode.addAttribute("null", String.valueOf(true));
            }
            else
            {
                // The first element written for an instance gets id and ref=true the first time
                // that instance is met again, and each later occurrence is an empty element
                // carrying only the id. For example, a list holding one object twice gets id 1 and
                // the object id 2: entry 0 has the full content plus id=2 ref=true, and entry 1
                // has only id=2.
                NodeEntry previousNode = mSerializedObjects.get(obj);
                if (previousNode != null)
                {
                    if (previousNode.mElement.attributeValue("id") == null)
                    {
                        previousNode.mElement.addAttribute("id", previousNode.mId.toString());
                        previousNode.mElement.addAttribute("ref", String.valueOf(true));
                    }
                    thisNode.addAttribute("id", previousNode.mId.toString());
                }
                else
                {
                    if (Collection.class.isAssignableFrom(clazz))
                    {
                        // Registered before the contents are written, so an item that refers back
                        // to its own container becomes an id reference instead of recursing
                        // without end.
                        mSerializedObjects.put(obj, new NodeEntry(nextId(), thisNode));
                        writeCollection(field, obj, clazz);
                    }
                    else if (clazz.isArray())
                    {
                        mSerializedObjects.put(obj, new NodeEntry(nextId(), thisNode));
                        writeArray(obj, clazz);
                    }
                    else if (Map.class.isAssignableFrom(clazz))
                    {
                        mSerializedObjects.put(obj, new NodeEntry(nextId(), thisNode));
                        writeMap(field, obj, clazz);
                    }
                    else
                    {
                        // Scalars, dates, classes, enums and revisions are written as text here
                        // and are not recorded for identity sharing.
                        boolean written = writeStandardObject(thisNode, obj, clazz, fieldName);
                        if (!written)
                        {
                            try
                            {
                                // Only checks that a no-arg constructor exists, because the reader
                                // creates such objects through it; any access level passes the
                                // check.
                                obj.getClass().getDeclaredConstructor((Class[])null);
                            }
                            catch (NoSuchMethodException ex)
                            {
                                throw new XMLWriteException("Objects must be serializable or have default constructor to be serialized: " +
                                        obj.getClass(), ex);
                            }

                            // Recorded before the fields are walked, so a cycle through this
                            // object ends in a reference.
                            mSerializedObjects.put(obj, new NodeEntry(nextId(), thisNode));
                            writeComplexUndefinedType(obj, obj.getClass());
                        }
                    }
                }
            }

            mNodes.pop();
            return thisNode;
        }
        else
        {
            return null;
        }
    }

    /**
     * Post-increment: returns the current value and then advances, so the first id handed out is
     * 1.
     */
    private Long nextId()
    {
        return mId++;
    }

    /**
     * Fills the element that writeObject already pushed with the array's type name, its length and
     * its items.
     */
    private void writeArray(Object obj, Class clazz) throws Exception
    {
        String arrayClass = getArrayClassName(clazz);

        Element thisNode = mNodes.peek();
        thisNode.addAttribute("type", arrayClass);

        int length = Array.getLength(obj);
        thisNode.addAttribute("length", String.valueOf(length));

        //special base64 encoded byte array processing
        if (obj instanceof byte[])
        {
            // A byte[] becomes one Base64 text and a char[] one string, with no per-item children.
            thisNode.setText(Base64.encodeBytes((byte[])obj));
        }
        else if (obj instanceof char[])
        {
            thisNode.setText(new String((char[])obj));
        }
        else
        {
            for (int i = 0; i < length; i++)
            {
                Object arrObject = Array.get(obj, i);

                // The key is the type name with its first [] removed, so int[] gives int and
                // int[][] gives int[]; a hit in the primitive table marks the items as primitive,
                // so their type attribute names the primitive.
                Class elementClass = XMLUtil.PRIMITIVE_CLASSES.get(arrayClass.replaceFirst("\\[\\]", ""));
                // includeNulls is true, so a null item still gets an element and keeps its index;
                // it also means writeObject cannot return null here.
                Element element = writeObject(arrObject, null, "entry", null, elementClass != null, true);
                element.addAttribute("index", String.valueOf(i));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void writeMap(Field field, Object obj, Class clazz) throws Exception
    {
        // Entries are written in the map's own iteration order and numbered by index.
        Element thisNode = mNodes.peek();
        thisNode.addAttribute("type", clazz.getName());
        Map<?, ?> map = (Map<?, ?>)obj;
        thisNode.addAttribute("size", String.valueOf(map.size()));

        int index = 0;
        for (Map.Entry entry : map.entrySet())
        {
            Element mapNode = thisNode.addElement("entry");
            mapNode.addAttribute("index", String.valueOf(index));

            // Each entry element is pushed so that the key and value elements are created inside
            // it and not on the map element.
            mNodes.push(mapNode);

            Object key = entry.getKey();
            Object value = entry.getValue();

            writeObject(key, null, "key", null, false, true);
            writeObject(value, null, "value", null, false, true);

            mNodes.pop();

            index++;
        }

        // Only a map reached through a field has a field to check against; root maps and maps held
        // as container items skip this step.
        if (field != null)
        {
            Reflection.verifyTypeSafety(map, field);
        }
    }

    private void writeCollection(Field field, Object obj, Class clazz) throws Exception
    {
        Collection col = (Collection)obj;
        Element thisNode = mNodes.peek();
        thisNode.addAttribute("type", clazz.getName());
        thisNode.addAttribute("size", String.valueOf(col.size()));

        int index = 0;
        for (Object object : col)
        {
            // Items are numbered in the collection's iteration order, which the reader restores by
            // sorting on index.
            Element element = writeObject(object, null, "entry", null, false, true);
            element.addAttribute("index", String.valueOf(index));
            index++;
        }

        // Skipped for collections that are not held directly in a field.
        if (field != null)
        {
            Reflection.verifyTypeSafety(col, field);
        }
    }

    /**
     * Writes each non-transient field found in the class hierarchy as a member element, passing
     * the field so the element can be typed from it when the value is null.
     */
    private void writeComplexUndefinedType(Object obj, Class clazz) throws Exception
    {
        List<Field> declaredFieldsFromHierarchy = Reflection.getDeclaredFieldsFromHierarchy(obj.getClass());

        Element node = mNodes.peek();
        node.addAttribute("type", clazz.getName());

        for (Field field : declaredFieldsFromHierarchy)
        {
            int mod = field.getModifiers();
            if (Modifier.isTransient(mod))
            {
                LOGGER.debug("Ignoring transient field " + field.getName());
            }
            else
            {
                Object fieldValue = Reflection.getFieldValue(obj, field);
                Class<?> declaringClass = field.getDeclaringClass();
                // Null fields follow the marshaller-wide include-nulls flag; the declaring class
                // is left out when the field is declared on the runtime class itself.
                writeObject(fieldValue, declaringClass.equals(clazz) ? null : declaringClass, field.getName(), field, false, mIncludeNulls);
            }
        }
    }

    /**
     * Builds a readable array type name. For int[][].class the component is int[], the buffer
     * starts as [], the loop adds a second [] and reaches int, and inserting int gives int[][].
     */
    private static String getArrayClassName(Class clazz)
    {
        Class<?> componentType = clazz.getComponentType();
        StringBuilder buffer = new StringBuilder();
        buffer.append("[]");
        while (componentType.isArray())
        {
            buffer.append("[]");
            componentType = componentType.getComponentType();
        }
        buffer.insert(0, componentType.getName());
        return buffer.toString();
    }

    /**
     * Returns false and writes nothing for a value that has no text form here; writeObject then
     * falls back to writing it field by field.
     */
    private static boolean writeStandardObject(Element node, Object obj, Class clazz, String name)
    {
        boolean written = true;
        if (obj instanceof Number || obj instanceof Boolean || obj instanceof Character || obj instanceof String || obj instanceof DateFormat)
        {
            // clazz is primitive only after writeObject swapped it for a primitive array item;
            // otherwise the runtime class name is written.
            if (clazz.isPrimitive())
            {
                node.addAttribute("type", clazz.getName());
            }
            else
            {
                node.addAttribute("type", obj.getClass().getName());
            }

            node.setText(toString(obj));
        }
        else if (obj instanceof Class)
        {
            node.addAttribute("type", obj.getClass().getName());
            node.setText(((Class) obj).getName());
        }
        else if (obj instanceof Date)
        {
            node.addAttribute("type", obj.getClass().getName());
            // Both date branches format with the DateTime pattern and a US locale, and record the
            // pattern in a format attribute so the reader parses with the same pattern.
            node.addAttribute("format", DateTime.DATETIME_FORMAT.toString());
            node.setText(new DateFormat(DateTime.DATETIME_FORMAT.toString(), Locale.US).format((Date)obj));
        }
        else if (obj instanceof Time)
        {
            node.addAttribute("type", obj.getClass().getName());
            node.addAttribute("format", Time.TIME_FORMAT.toString());
            node.setText(toString(obj));
        }
        else if (obj instanceof java.util.Date)
        {
            node.addAttribute("type", obj.getClass().getName());
            node.addAttribute("format", DateTime.DATETIME_FORMAT.toString());
            // The value's milliseconds are converted to a DateTime before formatting; this branch
            // is tested only after the Date and Time branches above, so those types take their own
            // branches first.
            DateTime dt = new DateTime(((java.util.Date)obj).getTime());
            node.setText(new DateFormat(DateTime.DATETIME_FORMAT.toString(), Locale.US).format(dt));
        }
        else if (obj != null && obj.getClass().isEnum())
        {
            // Enums store their toString text, which the reader passes to Enum.valueOf.
            node.addAttribute("type", obj.getClass().getName());
            node.addAttribute("enum", String.valueOf(true));
            node.setText(toString(obj));
        }
        else if (obj instanceof StatementDefinition.Revision)
        {
            StatementDefinition.Revision rev = (StatementDefinition.Revision)obj;
            node.addAttribute("type", obj.getClass().getName());
            // The table name goes into an attribute and the revision value into the text.
            node.addAttribute("table", rev.getTableName());
            node.setText(rev.getRevision().toString());
        }
        else
        {
            written = false;
        }

        return written;
    }

    private static String toString(Object o)
    {
        // Maps null to an empty string.
        return o == null ? "" : o.toString();
    }

    /**
     * Exception indicating an error during writing of an object to xml.
     */
    public static class XMLWriteException extends Exception
    {
        /**
         * Generated serial version ID.
         */
        private static final long serialVersionUID = 5850254136553565224L;

        /**
         * The constructor is private, so only the marshaller creates this exception.
         */
        private XMLWriteException(String msg, Throwable t)
        {
            super(msg, t);
        }
    }

    /**
     * Pairs the id given to an object with the first element written for it, so a later reference
     * can add the id and ref attributes to that element.
     */
    private static class NodeEntry
    {
        private Long mId;
        private Element mElement;

        private NodeEntry(Long id, Element element)
        {
            mId = id;
            mElement = element;
        }
    }
}
