/*
 * Extends the DOM Document with getExpandedName, getQualifiedName, getSchemaNode and isClosed. The
 * other four methods restate signatures Document already declares.
 */
package com.oracle.st.xmldb.pm.jndi;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public interface DocumentExtensions extends Document {
 
  public Element createElementNS(String namespaceURI, String qualifiedName);
  public Attr createAttributeNS(String namespaceURI, String qualifiedName);
  public Text createTextNode(String text);
  public String getExpandedName();
  public String getQualifiedName();
  public Node getSchemaNode();
  public boolean isClosed();
  public Element getDocumentElement();
}
