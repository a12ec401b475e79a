/*
 * Stand-in for the database-side packages the servlets call (XDBQBE, XFILES, XMLRef
 * dereferencing, HTML rendering, repository search): their statement texts and handlers, added to
 * the one statement table of Statements. Handlers get the binds, out values, result rows, the
 * session's user and the repository through Jdbc.Call (see Repository for the model's API).
 *
 * Query by example: the XMLType table OWNER.TABLE holds the XML resources of OWNER whose root
 * element's local name, upper-cased, is TABLE; an XMLIndex path table of OWNER indexes all of
 * OWNER's XML resources; a registered schema URL of OWNER is the XSD stored at
 * /sys/schemas/OWNER/<URL less http://>. A node map is <NodeMap> of nested
 * <Node ID name path="/a/b" or "/a/@c" kind="element|attribute"> (index ids hex, schema ids
 * numbers); a query block is <Query table owner column rowCount> of nested <Element path predicate>
 * and <Attribute path predicate>.
 */
package standin;

import com.oracle.st.xmldb.pm.jndi.sql.SQLCache;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.sql.CLOB;
import oracle.sql.NUMBER;
import oracle.xdb.XMLType;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import standin.Jdbc.Call;
import standin.Jdbc.Handler;
import standin.Repository.Res;

final class ServletStatements
{
  private static final String XMLNS = "http://www.w3.org/2000/xmlns/";

  private ServletStatements()
  {
  }

  /** The child paths of a path of a document tree; "" gives the root paths. */
  private interface Children
  {
    Set<String> of(String path) throws SQLException;
  }

  /** Adds the servlets' statements to the table, each with Statements.put(table, text, handler). */
  static void register(Map<String, Handler> table)
  {
    // xdbqbe over XMLIndex path tables (binds: table name, owner) and registered schemas (URL, owner).
    Statements.put(table, SQLCache.XMLIDX_ROOT_NODEMAP, c -> c.out(1, nodeMap(c, null, null, index(c, c.string(3)), true)));
    Statements.put(table, SQLCache.XMLIDX_GET_NAMESPACES, c -> {
      Set<String> uris = new LinkedHashSet<String>();
      for (Document d : documents(c, c.string(3), null))
      {
        NodeList all = d.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++)
          if (all.item(i).getNamespaceURI() != null)
            uris.add(all.item(i).getNamespaceURI());
      }
      c.out(1, namespaces(c, uris));
    });
    Statements.put(table, SQLCache.XMLIDX_EXPAND_NODEMAP,
                   c -> c.out(1, nodeMap(c, c.string(2), c.string(3), index(c, c.string(5)), true)));
    Statements.put(table, SQLCache.XMLSCH_ROOT_NODEMAP,
                   c -> c.out(1, nodeMap(c, null, null, schema(c, c.string(2), c.string(3)), false)));
    Statements.put(table, SQLCache.XMLSCH_GET_NAMESPACES, c -> {
      Element schema = schemaDocument(c, c.string(2), c.string(3)).getDocumentElement();
      Set<String> uris = new LinkedHashSet<String>();
      if (schema.getAttribute("targetNamespace").length() > 0)
        uris.add(schema.getAttribute("targetNamespace"));
      c.out(1, namespaces(c, uris));
    });
    Statements.put(table, SQLCache.XMLSCH_EXPAND_NODEMAP,
                   c -> c.out(1, nodeMap(c, c.string(2), c.string(5), schema(c, c.string(3), c.string(4)), false)));

    // Query blocks.
    Statements.put(table, SQLCache.XDBQBE_CREATE_QUERY, c -> {
      Document query = Repository.parse("<Query/>");
      Element root = query.getDocumentElement();
      root.setAttribute("table", c.string(4).toUpperCase());
      root.setAttribute("owner", c.string(5).toUpperCase());
      root.setAttribute("column", c.string(6));
      root.setAttribute("rowCount", "0");
      for (Element ns : elements(Repository.parse(c.string(3)).getDocumentElement()))
        root.setAttributeNS(XMLNS, "xmlns:" + ns.getAttribute("prefix"), ns.getAttribute("uri"));
      c.out(1, xml(c, query));
    });
    Statements.put(table, SQLCache.XDBQBE_ADD_ELEMENT, c -> addItem(c, "Element"));
    Statements.put(table, SQLCache.XDBQBE_ADD_ATTRIBUTE, c -> addItem(c, "Attribute"));
    Statements.put(table, SQLCache.XDBQBE_UPDATE_PREDICATE, c -> {
      Document query = Repository.parse(c.string(2));
      item(query, c.string(3)).setAttribute("predicate", c.string(4) == null ? "" : c.string(4));
      c.out(1, xml(c, query));
    });
    Statements.put(table, SQLCache.XDBQBE_COUNT_ROWS, c -> {
      Document query = Repository.parse(c.string(2));
      query.getDocumentElement().setAttribute("rowCount", String.valueOf(rows(c, query.getDocumentElement()).size()));
      c.out(1, xml(c, query));
    });
    Statements.put(table, SQLCache.XDBQBE_EXEC_QUERY, c -> {
      Document result = Repository.parse("<Results/>");
      for (Document row : rows(c, Repository.parse(c.string(2)).getDocumentElement()))
        result.getDocumentElement().appendChild(result.importNode(row.getDocumentElement(), true));
      c.out(1, xml(c, result));
    });
    Statements.put(table, SQLCache.DEREF_REF_XMLTYPE, c -> {
      Res r = c.repo().byResid(c.string(1));
      if (r == null || r.folder || !r.xml)
        throw Repository.error(31001, "ORA-31001: Invalid XMLRef \"" + c.string(1) + "\"");
      c.out(2, xml(c, Repository.parses(r.content)));
    });

    // xfiles: sessions and their servlet contexts, the log, HTML rendering, repository search.
    Statements.put(table, SQLCache.XFILES_GET_SESSION_ID, c -> {
      Repository repo = c.repo();
      int id = repo.servletContexts.isEmpty() ? 1 : repo.servletContexts.lastKey() + 1;
      repo.servletContexts.put(id, "<ServletContext/>");
      repo.changed();
      c.out(1, new NUMBER(id));
    });
    Statements.put(table, SQLCache.XFILES_GET_SERVLET_CONTEXT, c -> {
      String context = c.repo().servletContexts.get(c.number(2));
      c.out(1, context == null ? null : c.xml(context));
    });
    Statements.put(table, SQLCache.XFILES_SET_SERVLET_CONTEXT, c -> {
      c.repo().servletContexts.put(c.number(1), c.string(2));
      c.repo().changed();
    });
    // The stand-in keeps no log.
    Statements.put(table, SQLCache.XFILES_WRITE_LOG, c -> { });
    Statements.put(table, SQLCache.RENDER_HTML,
                   c -> c.out(1, new CLOB(new String(c.repo().get(c.string(2)).content, StandardCharsets.UTF_8))));
    Statements.put(table, SQLCache.FOLDER_TREE_SEARCH, c -> search(c, true));
    Statements.put(table, SQLCache.CURRENT_FOLDER_SEARCH, c -> search(c, false));
  }

  private static XMLType xml(Call c, Document doc) throws SQLException
  {
    return XMLType.createXML(c.connection(), doc);
  }

  /** The direct child elements of a node. */
  private static List<Element> elements(Node parent)
  {
    List<Element> list = new ArrayList<Element>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
      if (n.getNodeType() == Node.ELEMENT_NODE)
        list.add((Element) n);
    return list;
  }

  private static String localName(Node n)
  {
    return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
  }

  // *********************************************************************
  // *                           Node maps                               *
  // *********************************************************************

  /**
   * Without an id, a new node map of the root nodes; else the given map with the children of the
   * node of that id added (once). New nodes are numbered on from the nodes already in the map.
   */
  private static XMLType nodeMap(Call c, String map, String id, Children children, boolean hex) throws SQLException
  {
    Document doc = Repository.parse(map == null ? "<NodeMap/>" : map);
    Element parent = doc.getDocumentElement();
    if (id != null)
    {
      parent = node(doc, id);
      if ("attribute".equals(parent.getAttribute("kind")))
        return xml(c, doc);
    }
    Set<String> present = new LinkedHashSet<String>();
    for (Element child : elements(parent))
      present.add(child.getAttribute("path"));
    int count = doc.getElementsByTagName("Node").getLength();
    for (String path : children.of(id == null ? "" : parent.getAttribute("path")))
      if (present.add(path))
      {
        Element node = doc.createElementNS(null, "Node");
        count++;
        node.setAttribute("ID", hex ? String.format("%04X", count) : String.valueOf(count));
        node.setAttribute("name", path.substring(path.lastIndexOf('/') + 1).replace("@", ""));
        node.setAttribute("path", path);
        node.setAttribute("kind", path.contains("/@") ? "attribute" : "element");
        parent.appendChild(node);
      }
    return xml(c, doc);
  }

  private static Element node(Document map, String id) throws SQLException
  {
    NodeList nodes = map.getElementsByTagName("Node");
    for (int i = 0; i < nodes.getLength(); i++)
      if (((Element) nodes.item(i)).getAttribute("ID").equalsIgnoreCase(id == null ? "" : id.trim()))
        return (Element) nodes.item(i);
    throw Repository.error(20000, "ORA-20000: The node map has no node " + id);
  }

  /** <Namespaces> of a <Namespace prefix uri> for each namespace. */
  private static XMLType namespaces(Call c, Set<String> uris) throws SQLException
  {
    Document doc = Repository.parse("<Namespaces/>");
    int n = 0;
    for (String uri : uris)
    {
      Element ns = doc.createElementNS(null, "Namespace");
      ns.setAttribute("prefix", "ns" + (++n));
      ns.setAttribute("uri", uri);
      doc.getDocumentElement().appendChild(ns);
    }
    return xml(c, doc);
  }

  // *********************************************************************
  // *                  XMLIndex path tables and tables                  *
  // *********************************************************************

  /**
   * The documents of the owner's XML resources; with a table, only those whose root element's
   * local name, upper-cased, is the table's name.
   */
  private static List<Document> documents(Call c, String owner, String table)
  {
    List<Document> list = new ArrayList<Document>();
    for (Res r : c.repo().under("/").values())
      if (!r.folder && r.xml && r.owner.equalsIgnoreCase(owner))
      {
        Document d = Repository.parses(r.content);
        if (d != null && (table == null || localName(d.getDocumentElement()).toUpperCase().equals(table.toUpperCase())))
          list.add(d);
      }
    return list;
  }

  /** An owner's XMLIndex path table: the paths found in the owner's documents. */
  private static Children index(Call c, String owner)
  {
    List<Document> documents = documents(c, owner, null);
    return path -> {
      Set<String> paths = new LinkedHashSet<String>();
      for (Document d : documents)
      {
        if (path.length() == 0)
          paths.add("/" + localName(d.getDocumentElement()));
        else
          for (Node n : select(d.getDocumentElement(), path))
          {
            NamedNodeMap attributes = n.getAttributes();
            for (int i = 0; attributes != null && i < attributes.getLength(); i++)
              if (!XMLNS.equals(attributes.item(i).getNamespaceURI()))
                paths.add(path + "/@" + localName(attributes.item(i)));
            for (Element e : elements(n))
              paths.add(path + "/" + localName(e));
          }
      }
      return paths;
    };
  }

  /** The nodes of a document at a path of local names ("/a/b", "/a/@c"). */
  private static List<Node> select(Element root, String path)
  {
    String[] steps = path.substring(1).split("/");
    List<Node> nodes = new ArrayList<Node>();
    if (steps[0].equals(localName(root)))
      nodes.add(root);
    for (int i = 1; i < steps.length; i++)
    {
      List<Node> next = new ArrayList<Node>();
      for (Node n : nodes)
        if (steps[i].startsWith("@"))
        {
          NamedNodeMap attributes = n.getAttributes();
          for (int j = 0; attributes != null && j < attributes.getLength(); j++)
            if (steps[i].substring(1).equals(localName(attributes.item(j))))
              next.add(attributes.item(j));
        } else
          for (Element e : elements(n))
            if (steps[i].equals(localName(e)))
              next.add(e);
      nodes = next;
    }
    return nodes;
  }

  /** The rows of the query's table whose values equal every predicate of the query block. */
  private static List<Document> rows(Call c, Element query)
  {
    List<Document> rows = new ArrayList<Document>();
    NodeList items = query.getElementsByTagName("*");
    for (Document row : documents(c, query.getAttribute("owner"), query.getAttribute("table")))
    {
      boolean matches = true;
      for (int i = 0; matches && i < items.getLength(); i++)
      {
        String predicate = ((Element) items.item(i)).getAttribute("predicate");
        if (predicate.length() == 0)
          continue;
        matches = false;
        for (Node n : select(row.getDocumentElement(), ((Element) items.item(i)).getAttribute("path")))
          matches |= predicate.equals(n.getTextContent().trim());
      }
      if (matches)
        rows.add(row);
    }
    return rows;
  }

  /** The query block's Element or Attribute of a path. */
  private static Element item(Document query, String path) throws SQLException
  {
    NodeList items = query.getDocumentElement().getElementsByTagName("*");
    for (int i = 0; i < items.getLength(); i++)
      if (((Element) items.item(i)).getAttribute("path").equals(path))
        return (Element) items.item(i);
    throw Repository.error(20000, "ORA-20000: The query block has no item " + path);
  }

  /**
   * xdbqbe.addElement / addAttribute (query block, node map, target path, node id): adds the node
   * of the id, once, under the query block's item at the target path (the Query itself when the
   * path is empty).
   */
  private static void addItem(Call c, String tag) throws SQLException
  {
    Document query = Repository.parse(c.string(2));
    Element node = node(Repository.parse(c.string(3)), c.string(5));
    if (!tag.equalsIgnoreCase(node.getAttribute("kind")))
      throw Repository.error(20000, "ORA-20000: Node " + c.string(5) + " is not an " + tag.toLowerCase());
    String target = c.string(4) == null ? "" : c.string(4);
    Element parent = target.length() == 0 || target.equals("/") ? query.getDocumentElement() : item(query, target);
    boolean present = false;
    for (Element child : elements(parent))
      present |= child.getAttribute("path").equals(node.getAttribute("path"));
    if (!present)
    {
      Element item = query.createElementNS(null, tag);
      item.setAttribute("path", node.getAttribute("path"));
      item.setAttribute("predicate", "");
      parent.appendChild(item);
    }
    c.out(1, xml(c, query));
  }

  // *********************************************************************
  // *                        Registered schemas                         *
  // *********************************************************************

  private static Document schemaDocument(Call c, String url, String owner) throws SQLException
  {
    String path = "/sys/schemas/" + owner.toUpperCase() + "/" + url.replaceFirst("^http://", "");
    Document xsd = Repository.parses(c.repo().get(path).content);
    if (xsd == null)
      throw Repository.error(31011, "ORA-31011: XML parsing failed: " + path);
    return xsd;
  }

  /** A registered schema's tree: its global elements, and the content their types declare. */
  private static Children schema(Call c, String url, String owner) throws SQLException
  {
    Element schema = schemaDocument(c, url, owner).getDocumentElement();
    return path -> {
      Set<String> paths = new LinkedHashSet<String>();
      List<Element> declarations = global(schema, "element", null);
      if (path.length() > 0)
      {
        Element declaration = null;
        for (String step : path.substring(1).split("/"))
        {
          declaration = null;
          for (Element d : declarations)
            if (step.equals((d.getLocalName().equals("attribute") ? "@" : "") + d.getAttribute("name")))
              declaration = d;
          if (declaration == null)
            throw Repository.error(20000, "ORA-20000: The schema " + url + " declares no " + path);
          declarations = content(schema, declaration);
        }
      }
      for (Element d : declarations)
        paths.add(path + "/" + (d.getLocalName().equals("attribute") ? "@" : "") + d.getAttribute("name"));
      return paths;
    };
  }

  /** The schema's global declarations of a kind (of one name, or all when name is null). */
  private static List<Element> global(Element schema, String kind, String name)
  {
    List<Element> list = new ArrayList<Element>();
    for (Element e : elements(schema))
      if (e.getLocalName().equals(kind) && (name == null || e.getAttribute("name").equals(name.replaceFirst("^.*:", ""))))
        list.add(e);
    return list;
  }

  /** The element and attribute declarations of an element declaration's type (refs resolved). */
  private static List<Element> content(Element schema, Element declaration)
  {
    List<Element> found = new ArrayList<Element>();
    if (declaration.getLocalName().equals("element"))
    {
      List<Element> types = global(schema, "complexType", declaration.getAttribute("type"));
      for (Element e : elements(declaration))
        if (e.getLocalName().equals("complexType"))
          types.add(e);
      for (Element type : types)
        collect(schema, type, found);
    }
    return found;
  }

  private static void collect(Element schema, Element parent, List<Element> found)
  {
    for (Element e : elements(parent))
    {
      String kind = e.getLocalName();
      if (kind.equals("element") || kind.equals("attribute"))
        found.addAll(e.hasAttribute("ref") ? global(schema, kind, e.getAttribute("ref")) : Collections.singletonList(e));
      else if (kind.matches("sequence|choice|all|complexContent|simpleContent|extension|restriction"))
      {
        if (kind.equals("extension"))
          for (Element base : global(schema, "complexType", e.getAttribute("base")))
            collect(schema, base, found);
        collect(schema, e, found);
      }
    }
  }

  // *********************************************************************
  // *                        Repository search                          *
  // *********************************************************************

  /**
   * xfiles.searchFolderTree / searchFolder (folder, criteria): one row, <SearchResults> of a
   * <Result path> holding the resource document of each resource under the folder (all levels or
   * one) whose name or text content contains the criteria, ignoring case.
   */
  private static void search(Call c, boolean tree) throws SQLException
  {
    String folder = Repository.normalize(c.string(1));
    String criteria = c.string(2) == null ? "" : c.string(2);
    Map<String, Res> candidates = new LinkedHashMap<String, Res>();
    if (tree)
      candidates.putAll(c.repo().under(folder));
    else
      for (String path : c.repo().children(folder))
        candidates.put(path, c.repo().find(path));
    Document doc = Repository.parse("<SearchResults/>");
    doc.getDocumentElement().setAttribute("folder", folder);
    doc.getDocumentElement().setAttribute("criteria", criteria);
    for (Map.Entry<String, Res> e : candidates.entrySet())
    {
      Res r = e.getValue();
      String text = "";
      if (!r.folder && r.xml)
        text = Repository.parses(r.content).getDocumentElement().getTextContent();
      else if (!r.folder && r.contentType.startsWith("text/"))
        text = new String(r.content, StandardCharsets.UTF_8);
      if (Repository.nameOf(e.getKey()).toLowerCase().contains(criteria.toLowerCase()) ||
          text.toLowerCase().contains(criteria.toLowerCase()))
      {
        Element result = doc.createElementNS(null, "Result");
        result.setAttribute("path", e.getKey());
        result.appendChild(doc.importNode(Repository.parse(c.repo().resourceXml(r)).getDocumentElement(), true));
        doc.getDocumentElement().appendChild(result);
      }
    }
    c.row(xml(c, doc));
  }
}
