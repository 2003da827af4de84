package com.renvilia.jdk.text;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Entry points of the XML object marshalling (XMLMarshaller / XMLUnmarshaller) and the primitive
 * type tables they share.
 */
public class XMLUtil {

/** Primitive type name to primitive class, e.g. "int" to int.class. */
public static final Map<String, Class<?>> PRIMITIVE_CLASSES;
/** Primitive type name to its wrapper class, e.g. "int" to Integer.class. */
public static final Map<String, Class<?>> PRIMITIVE_TO_REF_MAP;
/** Wrapper class name to primitive class, e.g. "java.lang.Integer" to int.class. */
public static final Map<String, Class<?>> REFERENCE_TO_PRIM_MAP;

static {
	Class<?>[][] pairs = {
			{ boolean.class, Boolean.class }, { byte.class, Byte.class }, { char.class, Character.class },
			{ short.class, Short.class }, { int.class, Integer.class }, { long.class, Long.class },
			{ float.class, Float.class }, { double.class, Double.class } };
	Map<String, Class<?>> prims = new HashMap<String, Class<?>>();
	Map<String, Class<?>> primToRef = new HashMap<String, Class<?>>();
	Map<String, Class<?>> refToPrim = new HashMap<String, Class<?>>();
	for (Class<?>[] pair : pairs) {
		prims.put(pair[0].getName(), pair[0]);
		primToRef.put(pair[0].getName(), pair[1]);
		refToPrim.put(pair[1].getName(), pair[0]);
	}
	PRIMITIVE_CLASSES = Collections.unmodifiableMap(prims);
	PRIMITIVE_TO_REF_MAP = Collections.unmodifiableMap(primToRef);
	REFERENCE_TO_PRIM_MAP = Collections.unmodifiableMap(refToPrim);
}

private XMLUtil() {
}

/**
 * Rebuilds the object graph written by writeXml.
 */
public static Object fromXmlStream(InputStream in) throws Exception {
	return new XMLUnmarshaller(in).reconstruct();
}

/**
 * Writes the object graph as XML (UTF-8). The stream is flushed, not closed.
 *
 * @param includeNulls whether null fields are written (needed to read them back as null)
 * @param prettyPrint whether the XML is indented over several lines
 */
public static void writeXml(OutputStream out, Object o, boolean includeNulls, boolean prettyPrint) throws Exception {
	Document doc = new XMLMarshaller(o, includeNulls).marshall();
	// Text is never trimmed, so string values read back unchanged.
	OutputFormat format = prettyPrint ? new OutputFormat("  ", true) : new OutputFormat();
	format.setEncoding("UTF-8");
	XMLWriter writer = new XMLWriter(out, format);
	writer.write(doc);
	writer.flush();
}

}
