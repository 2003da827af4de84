package com.renvilia.jdk.text;

import com.renvilia.jdk.collection.StringMap;
import com.renvilia.jdk.log.Logger;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Parses the whole document up front and builds the complete Node tree at construction.
 */
public class XMLDocument {

  private static final Logger LOGGER = Logger.get();

  private Document mDocument;

  private Node mRoot;

  @SuppressWarnings("javadoc")
  public XMLDocument(InputStream is) throws XMLException {
    LOGGER.entry();
    try {
      SAXReader reader = createReader();
      setDocument(reader.read(is));
    } catch (DocumentException e) {
      throw new XMLException(e);
    } finally {
      LOGGER.exit();
    }
  }

  @SuppressWarnings("javadoc")
  public XMLDocument(String xml) throws XMLException {
    LOGGER.entry();
    try {
      SAXReader reader = createReader();
      setDocument(reader.read(new StringReader(xml)));
    } catch (DocumentException e) {
      throw new XMLException(e);
    } finally {
      LOGGER.exit();
    }
  }

  /**
   * External general and parameter entities are turned off, so a document cannot pull in outside
   * files or URLs while parsing; a parser lacking these features fails with XMLException.
   */
  private SAXReader createReader() throws XMLException {
    SAXReader reader = new SAXReader();
    try {
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      reader.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    } catch (SAXException e) {
      throw new XMLException(e);
    }
    return reader;
  }

  private void setDocument(Document document) {
    LOGGER.entry();
    try {
      mDocument = document;
      // Building the root builds every descendant recursively, so the recursion is as deep as the
      // element nesting.
      mRoot = new Node(mDocument.getRootElement());
    } finally {
      LOGGER.exit();
    }
  }

  @SuppressWarnings("javadoc")
  public final Node getRootNode() {
    return mRoot;
  }

  // XMLException classes

  /**
   * Catch-all exception for any XML-related exception
   */
  public static class XMLException extends Exception {

    /**
     * Kept fixed so serialized forms stay compatible.
     */
    private static final long serialVersionUID = 3834308419191584563L;

    /**
     * Private constructors: only this class throws these exceptions.
     */
    private XMLException(Exception e) {
      super(e);
    }

    private XMLException(String message) {
      super(message);
    }
  }

  /**
   * Thrown when an element wasn't found in the context of a document or node requested
   */
  public static final class ElementNotFoundException extends XMLException {
    private static final long serialVersionUID = 3257005475257465140L;

    private ElementNotFoundException(String message) {
      super(message);
    }
  }

  /**
   * Thrown when an attribute wasn't found
   */
  public static final class AttributeNotFoundException extends XMLException {
    private static final long serialVersionUID = 3690476900770265400L;

    private AttributeNotFoundException(String message) {
      super(message);
    }
  }

  /**
   * Thrown when multiple elements were found in the context requested and only a unique result was allowed
   */
  public static final class TooManyElementsFoundException extends XMLException {
    private static final long serialVersionUID = 3257006553310770486L;

    private TooManyElementsFoundException(String message) {
      super(message);
    }
  }

  // Node class

  /**
   * Encapsulates an XML node that allows easy access to itself, its children and attributes
   */
  public static class Node {

    private Element mEl;

    private List<Node> mChildren;

    private StringMap mAttributes = new StringMap();

    private boolean mHasChildren;

    private Node(Element el) {
      setElement(el);
    }

    private void setElement(Element el) {
      LOGGER.entry();
      try {
        // Cleared first so that setting a new element leaves no attributes from the previous one.
        mAttributes.clear();
        mEl = el;
        mChildren = getChildren(mEl);
        // Counts only child elements; text and comments do not make a node have children.
        mHasChildren = mChildren.size() > 0;
        if (mEl.attributeCount() > 0) {
          for (int i = 0; i < mEl.attributeCount(); i++) {
            Attribute att = mEl.attributes().get(i);
            // A repeated name would overwrite the earlier value.
            mAttributes.put(att.getName(), att.getValue());
          }
        }
      } finally {
        LOGGER.exit();
      }
    }

    private static List<Node> getChildren(Element el) {
      LOGGER.entry();
      try {
        List<Node> retVal = new ArrayList<>();
        // Children keep document order, so index positions follow the source.
        if (el.elements() != null && el.elements().size() > 0) {
          for (int i = 0; i < el.elements().size(); i++) {
            Element child = el.elements().get(i);
            retVal.add(new Node(child));
          }
        }
        return retVal;
      } finally {
        LOGGER.exit();
      }
    }

    @SuppressWarnings("javadoc")
    public final boolean hasChildren() {
      return mHasChildren;
    }

    @SuppressWarnings("javadoc")
    public final List<Node> getChildren() {
      // Returns the internal list itself; changes by the caller alter this node.
      return mChildren;
    }

    /**
     * Gets a child node by name (case sensitive)
     * @param nodeName Node name (case-sensitive)
     * @return {@link Node} with this name
     * @throws ElementNotFoundException
     * @throws TooManyElementsFoundException
     */
    @SuppressWarnings("javadoc")
    public final Node getChildByName(String nodeName, boolean failOnTooManyElements)
            throws ElementNotFoundException, TooManyElementsFoundException {
      // Only direct children are searched. The first match wins; when failOnTooManyElements is
      // false, later duplicates are silently ignored.
      Node retVal = null;
      for (Node childNode : mChildren) {
        if (childNode.getName().equals(nodeName)) {
          if (retVal == null) {
            retVal = childNode;
          } else {
            if (failOnTooManyElements) {
              throw new TooManyElementsFoundException("Multiple elements by the name " + nodeName
                      + " found on a request to uniquely return child.");
            }
          }
        }
      }
      if (retVal == null) {
        throw new ElementNotFoundException(nodeName + " element not found.");
      }
      return retVal;
    }

    @SuppressWarnings("javadoc")
    public String getName() {
      return mEl.getName();
    }

    /**
     * Same as {@link #getChildByName(String, boolean)} with failOnTooManyElements as true
     * @param nodeName Node name (case-sensitive)
     * @return {@link Node} with this name
     * @throws ElementNotFoundException
     * @throws TooManyElementsFoundException
     */
    public final Node getChildByName(String nodeName) throws ElementNotFoundException, TooManyElementsFoundException {
      return getChildByName(nodeName, true);
    }

    @SuppressWarnings("javadoc")
    public final Map<String, String> getAttributes() {
      // Returns the internal map itself; changes by the caller alter getAttribute results.
      return mAttributes;
    }

    /**
     * Get the attribute for this node by name
     * @param key Attribute name (case-sensitive)
     * @return Value
     * @throws AttributeNotFoundException If key wasn't found
     */
    @SuppressWarnings("javadoc")
    public final String getAttribute(String key) throws AttributeNotFoundException {
      // Checked by key, so an attribute with an empty value is returned rather than treated as
      // missing.
      if (mAttributes.containsKey(key)) {
        return mAttributes.get(key);
      }
      throw new AttributeNotFoundException(key + " not found.");
    }

    @SuppressWarnings("javadoc")
    @Override
    public String toString() {
      // Serializes this element together with all of its descendants.
      return mEl.asXML();
    }

    /**
     * Get node's text data
     */
    @SuppressWarnings("javadoc")
    public final String getText() {
      return mEl.getText();
    }
  }
}
