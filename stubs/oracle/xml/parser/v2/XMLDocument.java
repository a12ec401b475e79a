/*
 * Stand-in for the database client's DOM document class: a Xerces document whose elements are
 * XMLElements, and which prints itself as XML text.
 */
package oracle.xml.parser.v2;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xerces.dom.DocumentImpl;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

public class XMLDocument extends DocumentImpl
{
  public XMLDocument()
  {
    super();
  }

  public Element createElement(String tagName) throws DOMException
  {
    if (getErrorChecking() && !isXMLName(tagName, "1.1".equals(getXmlVersion())))
      throw new DOMException(DOMException.INVALID_CHARACTER_ERR, "Invalid element name: " + tagName);
    return new XMLElement(this, tagName);
  }

  public Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException
  {
    return new XMLElement(this, namespaceURI, qualifiedName);
  }

  /**
   * Writes the document as UTF-8 XML text with an XML declaration. The stream is flushed but
   * left open.
   */
  public void print(OutputStream os) throws IOException
  {
    print(os, "UTF-8");
  }

  /**
   * Writes the document as XML text (the declaration names UTF-8). The writer is flushed but left
   * open.
   */
  public void print(Writer writer) throws IOException
  {
    print(new StreamResult(writer), "UTF-8");
    writer.flush();
  }

  /**
   * Writes the document as XML text in the given encoding (null = UTF-8), leaving the stream
   * open.
   */
  protected void print(OutputStream os, String encoding) throws IOException
  {
    OutputStream unclosable = new FilterOutputStream(os)
    {
      public void write(byte[] b, int off, int len) throws IOException
      {
        out.write(b, off, len);
      }

      public void close() throws IOException
      {
        flush();
      }
    };
    print(new StreamResult(unclosable), encoding == null ? "UTF-8" : encoding);
    os.flush();
  }

  private void print(Result result, String encoding) throws IOException
  {
    try
    {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
      transformer.setOutputProperty(OutputKeys.METHOD, "xml");
      transformer.transform(new DOMSource(this), result);
    } catch (TransformerException te)
    {
      throw new IOException(te.getMessage(), te);
    }
  }
}
