/*
 * Stand-in for the database client's XML DB document: an XMLDocument with the few XML DB extras
 * the project calls (names of the root element, closed state, printing in an encoding).
 */
package oracle.xdb.dom;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XDBDocument extends XMLDocument
{
  private boolean closed = false;
  private long xobCstate = 0;

  public XDBDocument()
  {
    super();
  }

  /**
   * The root element's name as {namespace}localName (just the local name without a namespace);
   * "" without a root element.
   */
  public String getExpandedName()
  {
    Element root = getDocumentElement();
    if (root == null)
      return "";
    String localName = root.getLocalName() != null ? root.getLocalName() : root.getNodeName();
    String namespace = root.getNamespaceURI();
    return (namespace == null || namespace.length() == 0) ? localName : "{" + namespace + "}" + localName;
  }

  /**
   * The root element's qualified name; "" without a root element.
   */
  public String getQualifiedName()
  {
    Element root = getDocumentElement();
    return (root == null) ? "" : root.getNodeName();
  }

  /**
   * Documents here are never schema-based.
   */
  public Node getSchemaNode()
  {
    return null;
  }

  public boolean isClosed()
  {
    return closed;
  }

  public void close()
  {
    closed = true;
  }

  /** The stand-in keeps no node ids. */
  public void setNodeXob(int xobid)
  {
  }

  public void setXobCstate(long xobID)
  {
    xobCstate = xobID;
  }

  public long toCState()
  {
    return xobCstate;
  }

  /**
   * Prints the document in the given encoding; mode is not used.
   */
  public void write(OutputStream os, String encoding, short mode) throws IOException
  {
    print(os, encoding);
  }

  /**
   * Nothing to release.
   */
  public void finalize() throws Throwable
  {
  }

  /**
   * The document as XML text.
   */
  public String toString()
  {
    StringWriter writer = new StringWriter();
    try
    {
      print(writer);
    } catch (IOException ioe)
    {
      throw new IllegalStateException(ioe.getMessage(), ioe);
    }
    return writer.toString();
  }
}
