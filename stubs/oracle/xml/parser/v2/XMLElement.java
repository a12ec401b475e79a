/*
 * Stand-in for the database client's DOM element class: a Xerces namespace-aware element that
 * can list its direct children by name.
 */
package oracle.xml.parser.v2;

import java.util.ArrayList;
import java.util.List;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.ElementNSImpl;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLElement extends ElementNSImpl
{
  /**
   * A namespace-aware element.
   */
  protected XMLElement(CoreDocumentImpl ownerDocument, String namespaceURI, String qualifiedName) 
  {
    super(ownerDocument, namespaceURI, qualifiedName);
  }

  /**
   * An element without namespace information (DOM Level 1); its local name is null.
   */
  protected XMLElement(CoreDocumentImpl ownerDocument, String tagName)
  {
    super(ownerDocument, tagName);
  }

  /**
   * The direct child elements whose local name (or, for an element without one, node name) is
   * name, in any namespace.
   */
  public NodeList getChildrenByTagName(String name)
  {
    List matches = new ArrayList();
    for (Node child = getFirstChild(); child != null; child = child.getNextSibling())
    {
      if (child.getNodeType() == Node.ELEMENT_NODE)
      {
        String childName = child.getLocalName() != null ? child.getLocalName() : child.getNodeName();
        if (childName.equals(name))
          matches.add(child);
      }
    }
    return new ChildList(matches);
  }

  /**
   * The direct child elements with this local name in this namespace (null or "" = no namespace).
   */
  public NodeList getChildrenByTagName(String localName, String namespace)
  {
    String ns = (namespace == null) ? "" : namespace;
    List matches = new ArrayList();
    for (Node child = getFirstChild(); child != null; child = child.getNextSibling())
    {
      if (child.getNodeType() == Node.ELEMENT_NODE && localName.equals(child.getLocalName()))
      {
        String childNs = (child.getNamespaceURI() == null) ? "" : child.getNamespaceURI();
        if (childNs.equals(ns))
          matches.add(child);
      }
    }
    return new ChildList(matches);
  }

  private static class ChildList implements NodeList
  {
    private List nodes;

    ChildList(List nodes)
    {
      this.nodes = nodes;
    }

    public Node item(int index)
    {
      return (index >= 0 && index < nodes.size()) ? (Node) nodes.get(index) : null;
    }

    public int getLength()
    {
      return nodes.size();
    }
  }
}
