/*
 * Presents an XDB-backed resource as a W3C DOM Document by forwarding most Document and Node
 * calls, plus XDB-specific calls such as toCState, setXobCstate and write, to the XDBDocument that
 * the abstract getBaseDocument() returns. Subclasses supply that delegate; OCIResourceImpl returns
 * its stored XDBResource and prints a diagnostic line on each access when DEBUG is true. Nothing
 * is cached here: every forwarding method calls getBaseDocument() anew, so a subclass that swaps
 * its delegate changes every later result, including hashCode and toString.
 */
package com.oracle.st.xmldb.pm.jndi.shared;

import com.oracle.st.xmldb.pm.jndi.DocumentExtensions;

import java.io.IOException;
import java.io.OutputStream;

import oracle.xdb.dom.XDBDocument;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.UserDataHandler;

/*
 * Document implementation that delegates DOM operations to the XDBDocument
 * returned by getBaseDocument().
 */
public abstract class DocumentImpl implements DocumentExtensions, org.w3c.dom.Document {

  /**
   * Global Level Debugging
   */
  public static boolean DEBUG = true;

  public static int TRACE_LEVEL = 0;
  
  


  /**
   * The node must belong to the base document; the base decides whether to rename in place or
   * return a replacement node, and that result is passed back unchanged.
   */
  public Node renameNode(Node n, String namespaceURI, String qualifiedName) {
    return getBaseDocument().renameNode(n, namespaceURI, qualifiedName);
  }



  /**
   * Normalization runs over the base document's tree, using the configuration that getDomConfig
   * also reads from the base.
   */
  public void normalizeDocument() {
    getBaseDocument().normalizeDocument();
  }



  public DOMConfiguration getDomConfig() {
    return getBaseDocument().getDomConfig();
  }



  /**
   * An adopted node becomes owned by the base document, so it can then be inserted through
   * appendChild or insertBefore on this wrapper; DOM Level 3 allows null here when the base cannot
   * adopt the node.
   */
  public Node adoptNode(Node source) {
    return getBaseDocument().adoptNode(source);
  }



  public void setDocumentURI(String documentURI) {
    getBaseDocument().setDocumentURI(documentURI);
  }



  public void setStrictErrorChecking(boolean strictErrorChecking) {
    getBaseDocument().setStrictErrorChecking(strictErrorChecking);
  }



  public void setXmlVersion(String xmlVersion) {
    getBaseDocument().setXmlVersion(xmlVersion);
  }



  public void setXmlStandalone(boolean xmlStandalone) {
    
  }



  public String getDocumentURI() {
    return getBaseDocument().getDocumentURI();
  }



  public boolean getStrictErrorChecking() {
    return getBaseDocument().getStrictErrorChecking();
  }



  public String getXmlVersion() {
    return getBaseDocument().getXmlVersion();
  }



  public boolean getXmlStandalone() {
    return getBaseDocument().getXmlStandalone();
  }



  public String getXmlEncoding() {
    return getBaseDocument().getXmlEncoding();
  }



  /**
   * User data is stored on the base document, so a key set here is also visible to anyone holding
   * the base directly; the value previously stored under the key is returned.
   */
  public Object setUserData(String key, Object data, UserDataHandler handler) {
    return getBaseDocument().setUserData(key, data, handler);
  }



  public Object getUserData(String key) {
    return getBaseDocument().getUserData(key);
  }



  public Object getFeature(String feature, String version) {
    return getBaseDocument().getFeature(feature, version);
  }



  public boolean isEqualNode(Node arg) {
    return getBaseDocument().isEqualNode(arg);
  }



  public String lookupNamespaceURI(String prefix) {
    return getBaseDocument().lookupNamespaceURI(prefix);
  }



  public String lookupPrefix(String namespaceURI) {
    return getBaseDocument().lookupPrefix(namespaceURI);
  }



  public boolean isDefaultNamespace(String namespaceURI) {
    return getBaseDocument().isDefaultNamespace(namespaceURI);
  }



  public boolean isSameNode(Node other) {
    return getBaseDocument().isSameNode(other);
  }



  public void setTextContent(String textContent) {
    
  }



  public String getTextContent() {
    return null;
  }



  public short compareDocumentPosition(Node other) {
    return getBaseDocument().compareDocumentPosition(other);
  }



  public String getBaseURI() {
    return getBaseDocument().getBaseURI();
  }



  public String getInputEncoding() {
    return getBaseDocument().getInputEncoding();
  }



  /**
   * Insertion follows the base document's rules: a Document holds at most one element child, and
   * newChild must already be owned by the base (see importNode and adoptNode), otherwise DOM
   * raises WRONG_DOCUMENT_ERR.
   */
  public Node appendChild(Node newChild) throws DOMException {
    return getBaseDocument().appendChild(newChild);
  }



  /**
   * The copy is made by the base document; deep selects whether descendants are cloned as well.
   */
  public Node cloneNode(boolean deep) throws DOMException {
    return getBaseDocument().cloneNode(deep);
  }



  public Attr createAttribute(String name) throws DOMException {
    return getBaseDocument().createAttribute(name);
  }



  public Attr createAttributeNS(String namespaceURI, String qualifiedName) throws DOMException {
    return getBaseDocument().createAttributeNS(namespaceURI, qualifiedName);
  }



  public CDATASection createCDATASection(String data) throws DOMException {
    return getBaseDocument().createCDATASection(data);
  }



  public Comment createComment(String data) {
    return getBaseDocument().createComment(data);
  }



  public DocumentFragment createDocumentFragment() {
    return getBaseDocument().createDocumentFragment();
  }



  /**
   * Factory methods like this one create nodes owned by the base document, which is why those
   * nodes can be inserted back through this wrapper without importNode.
   */
  public Element createElement(String tagName) throws DOMException {
    return getBaseDocument().createElement(tagName);
  }



  public Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException {
    return getBaseDocument().createElementNS(namespaceURI, qualifiedName);
  }



  public EntityReference createEntityReference(String name) throws DOMException {
    return getBaseDocument().createEntityReference(name);
  }



  public ProcessingInstruction createProcessingInstruction(String target, String data) throws DOMException {
    return getBaseDocument().createProcessingInstruction(target, data);
  }



  public boolean equals(Object obj) {
    return getBaseDocument().equals(obj);
  }



  public Text createTextNode(String data) {
    return getBaseDocument().createTextNode(data);
  }



  public void finalize() throws Throwable {
    getBaseDocument().finalize();
  }



  public NamedNodeMap getAttributes() {
    return getBaseDocument().getAttributes();
  }



  public NodeList getChildNodes() {
    return getBaseDocument().getChildNodes();
  }



  /**
   * Returns the base document reference itself, not a copy, so changes made to it show up through
   * every method of this wrapper.
   */
  public Document getContentXML() {
    return getBaseDocument();
  }



  public DocumentType getDoctype() {
    return getBaseDocument().getDoctype();
  }



  public Element getDocumentElement() {
    return getBaseDocument().getDocumentElement();
  }



  public Element getElementById(String elementId) {
    return getBaseDocument().getElementById(elementId);
  }



  public NodeList getElementsByTagName(String tagname) {
    return getBaseDocument().getElementsByTagName(tagname);
  }



  public NodeList getElementsByTagNameNS(String namespaceURI, String tagName) {
    return getBaseDocument().getElementsByTagNameNS(namespaceURI, tagName);
  }



  public String getExpandedName() {
    return getBaseDocument().getExpandedName();
  }



  public Node getFirstChild() {
    return getBaseDocument().getFirstChild();
  }



  public DOMImplementation getImplementation() {
    return getBaseDocument().getImplementation();
  }



  public Node getLastChild() {
    return getBaseDocument().getLastChild();
  }



  public String getLocalName() {
    return getBaseDocument().getLocalName();
  }



  public String getNamespaceURI() {
    return getBaseDocument().getNamespaceURI();
  }



  public Node getNextSibling() {
    return getBaseDocument().getNextSibling();
  }



  public String getNodeName() {
    return getBaseDocument().getNodeName();
  }



  public short getNodeType() {
    return getBaseDocument().getNodeType();
  }



  public String getNodeValue() {
    return getBaseDocument().getNodeValue();
  }



  /**
   * For a Document node the DOM rules give null here.
   */
  public Document getOwnerDocument() {
    return getBaseDocument().getOwnerDocument();
  }



  public Node getPreviousSibling() {
    return getBaseDocument().getPreviousSibling();
  }



  public Node getParentNode() {
    return getBaseDocument().getParentNode();
  }



  public String getPrefix() {
    return getBaseDocument().getPrefix();
  }



  public String getQualifiedName() {
    return getBaseDocument().getQualifiedName();
  }



  public Node getSchemaNode() {
    return getBaseDocument().getSchemaNode();
  }



  public boolean hasAttributes() {
    return getBaseDocument().hasAttributes();
  }



  public boolean hasChildNodes() {
    return getBaseDocument().hasChildNodes();
  }



  /**
   * Hashing forwards to the base document, so the value changes if getBaseDocument() starts
   * returning a different object.
   */
  public int hashCode() {
    return getBaseDocument().hashCode();
  }



  /**
   * Copies a node from another document into the base document's ownership, leaving the source
   * untouched; deep controls whether descendants are copied too.
   */
  public Node importNode(Node importedNode, boolean deep) throws DOMException {
    return getBaseDocument().importNode(importedNode, deep);
  }



  public Node insertBefore(Node newChild, Node refChild) throws DOMException {
    return getBaseDocument().insertBefore(newChild, refChild);
  }



  public boolean isClosed() {
    return getBaseDocument().isClosed();
  }



  public boolean isSupported(String feature, String version) {
    return getBaseDocument().isSupported(feature, version);
  }



  public void normalize() {
    getBaseDocument().normalize();
  }



  public Node removeChild(Node oldChild) throws DOMException {
    return getBaseDocument().removeChild(oldChild);
  }



  public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
    return getBaseDocument().replaceChild(newChild, oldChild);
  }



  public void setNodeValue(String nodeValue) throws DOMException {
    getBaseDocument().setNodeValue(nodeValue);
  }



  public void setNodeXob(int xobid) {
    getBaseDocument().setNodeXob(xobid);    
  }



  public void setPrefix(String prefix) throws DOMException {
    getBaseDocument().setPrefix(prefix);    
  }



  public void setXobCstate(long XobID) {
    getBaseDocument().setXobCstate(XobID);    
  }



  public long toCState() {
    return getBaseDocument().toCState();
  }



  /**
   * The text comes from the base document; OCIResourceImpl.getXMLDocument(boolean) feeds this
   * string to a DOMParser, so it must stay well-formed XML for that caller to succeed.
   */
  public String toString() {
    return getBaseDocument().toString();
  }



  /**
   * Serialization is done by the base document into os with the given encoding and mode; any
   * IOException from the stream propagates to the caller.
   */
  public void write(OutputStream os, String encoding, short mode) throws IOException {
    getBaseDocument().write(os, encoding, mode);
  }


  /**
   * Must return a non-null delegate, because each forwarding method dereferences the result at
   * once and null would give a NullPointerException. It runs once per forwarded call, so it should
   * be cheap; in the OCI subclass it prints a debug line each time DEBUG is true.
   */
  public abstract XDBDocument getBaseDocument();

}
