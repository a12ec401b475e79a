/*
 * Stand-in for the database client's XMLType value: holds one live DOM, an XDBDocument.
 */
package oracle.xdb;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.xdb.dom.XDBDocument;
import oracle.xml.parser.v2.DOMParser;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import org.xml.sax.SAXException;

public class XMLType
{
  private XDBDocument document;
  private boolean closed = false;

  /**
   * An XDBDocument is kept as it is; any other document has its root element, processing
   * instructions and comments copied into a new XDBDocument.
   */
  public XMLType(Connection connection, Document doc) throws SQLException
  {
    if (doc == null)
      throw new SQLException("No document for XMLType");
    if (doc instanceof XDBDocument)
    {
      this.document = (XDBDocument) doc;
    } else
    {
      XDBDocument copy = new XDBDocument();
      for (Node child = doc.getFirstChild(); child != null; child = child.getNextSibling())
      {
        short type = child.getNodeType();
        if (type == Node.ELEMENT_NODE || type == Node.PROCESSING_INSTRUCTION_NODE || type == Node.COMMENT_NODE)
          copy.appendChild(copy.importNode(child, true));
      }
      this.document = copy;
    }
  }

  /**
   * Text that does not parse gives an SQLException.
   */
  public static XMLType createXML(Connection connection, String xml) throws SQLException
  {
    if (xml == null)
      throw new SQLException("No XML text for XMLType");
    DOMParser parser = new DOMParser();
    try
    {
      parser.parse(new StringReader(xml));
    } catch (SAXException saxe)
    {
      throw new SQLException("Invalid XML: " + saxe.getMessage(), saxe);
    } catch (IOException ioe)
    {
      throw new SQLException("Invalid XML: " + ioe.getMessage(), ioe);
    }
    return new XMLType(connection, parser.getDocument());
  }

  public static XMLType createXML(Connection connection, Document doc) throws SQLException
  {
    return new XMLType(connection, doc);
  }

  /**
   * The same document object on every call.
   */
  public Document getDOM() throws SQLException
  {
    checkOpen();
    return document;
  }

  public String getStringVal() throws SQLException
  {
    checkOpen();
    StringWriter writer = new StringWriter();
    try
    {
      document.print(writer);
    } catch (IOException ioe)
    {
      throw new SQLException(ioe.getMessage(), ioe);
    }
    return writer.toString();
  }

  /**
   * UTF-8 XML text; the stream is flushed, not closed.
   */
  public void writeToOutputStream(OutputStream os) throws SQLException
  {
    checkOpen();
    try
    {
      document.print(os);
    } catch (IOException ioe)
    {
      throw new SQLException(ioe.getMessage(), ioe);
    }
  }

  /**
   * The UTF-8 XML text as it is now.
   */
  public InputStream getInputStream() throws SQLException
  {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    writeToOutputStream(bos);
    return new ByteArrayInputStream(bos.toByteArray());
  }

  /**
   * Releases this value; the document itself is left alone.
   */
  public void close()
  {
    closed = true;
  }

  private void checkOpen() throws SQLException
  {
    if (closed)
      throw new SQLException("XMLType has been closed");
  }
}
