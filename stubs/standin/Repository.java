/*
 * Stand-in for the database's XML repository: resources (properties, content, owner, ACL, lock,
 * versions) and the links that name them, kept in one file between runs (system property
 * xdb.store, default target/xdb-store.ser). It applies the repository's rules (ACLs, locks,
 * versioning) and renders a resource as its resource XML document.
 *
 * API for other stand-in code (package standin; every change acts for the named session user and
 * raises an SQLException with the database's error number: 31001 no such path, 31003 the name
 * exists, 31050 access denied, 31101 locked by another user; all methods are synchronized):
 *   open(), startSession(user)                the repository of the store file (re-read when the
 *                                             file changed); a user's first session adds (and commits)
 *                                             /home/<USER>
 *   find(path) / get(path)                    a resource by path or /sys/oid/<resid> (null / 31001)
 *   byResid(resid), anyPath(res)              a resource by resid; one path of a resource
 *   children(folder), under(folder)           child paths in name order; everything below, by path
 *   createFile(user, path, bytes), createFolder(user, path), createTree(user, path), rebind(...)
 *   delete(user, path, recursive), rename(user, path, newParent, newName), link(user, source, folder, name)
 *   writeContent(user, resid, bytes)
 *   resourceXml(res)                          the resource XML document (text)
 *   update(user, path, xml)                   stores the writable properties of a changed document
 *   mayWrite(user, res), setAcl, lock/lockToken/unlock, makeVersioned/checkOut/checkIn, versions(res)
 *   commit(), rollback()                      write the store file / drop the changes since
 *   servletContexts, changed()                the xfiles package's state (ServletStatements); changed()
 *                                             marks a change to it for commitIfChanged
 * Res is one resource; its public fields are the model (read them, change them only through the
 * methods above).
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.InputSource;

public class Repository implements Serializable
{
  private static final long serialVersionUID = 1L;

  public static final String NAMESPACE = "http://xmlns.oracle.com/xdb/XDBResource.xsd";
  public static final String SCHEMA = "http://xmlns.oracle.com/xdb/XDBSchema.xsd";
  public static final String ALL_ALL_ACL = "/sys/acls/all_all_acl.xml";
  public static final String ALL_OWNER_ACL = "/sys/acls/all_owner_acl.xml";
  public static final String BOOTSTRAP_ACL = "/sys/acls/bootstrap_acl.xml";
  public static final String RO_ALL_ACL = "/sys/acls/ro_all_acl.xml";
  public static final String SYS = "SYS";
  public static final String ANONYMOUS = "ANONYMOUS";
  public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";

  /** One resource: its properties, content and repository state. */
  public static class Res implements Serializable
  {
    private static final long serialVersionUID = 1L;
    public String resid;
    public boolean folder;
    public String displayName, comment, author, language = "en-US", characterSet = "UTF-8", contentType;
    public byte[] content = new byte[0];
    public boolean xml;
    public String owner, creator, lastModifier, acl;
    public String lockOwner, lockToken;
    public String vcruid, checkedOutBy;
    public int versionId = 1;
    public long created, modified;
    /** Previous versions (resids), oldest first; kept on the current resource of a version series. */
    public List<String> history = new ArrayList<String>();
    /** A folder's links: name -> resid. */
    public TreeMap<String, String> children = new TreeMap<String, String>();
    /** The links that name this resource, each "parentResid/name". */
    public List<String> parents = new ArrayList<String>();
  }

  private Map<String, Res> resources = new HashMap<String, Res>();
  private String rootId;
  private Map<String, Integer> userIds = new LinkedHashMap<String, Integer>();
  /** The xfiles package's state (ServletStatements): servlet contexts by session id. */
  public TreeMap<Integer, String> servletContexts = new TreeMap<Integer, String>();

  private transient File file;
  private transient String fileKey;
  private transient boolean dirty;

  private static final Map<String, Repository> OPEN = new HashMap<String, Repository>();

  // *********************************************************************
  // *                          The store file                           *
  // *********************************************************************

  /**
   * The repository kept in the xdb.store file; re-read when the file changed since it was last
   * read or written here.
   */
  public static Repository open() throws SQLException
  {
    File f = new File(System.getProperty("xdb.store", "target/xdb-store.ser")).getAbsoluteFile();
    synchronized (OPEN)
    {
      Repository repo = OPEN.get(f.getPath());
      if (repo == null)
      {
        repo = new Repository();
        repo.file = f;
        OPEN.put(f.getPath(), repo);
      }
      synchronized (repo)
      {
        if (!keyOf(f).equals(repo.fileKey))
          repo.reload();
      }
      return repo;
    }
  }

  private static String keyOf(File f)
  {
    return f.exists() ? f.lastModified() + ":" + f.length() : "none";
  }

  private void reload() throws SQLException
  {
    Repository loaded;
    if (file.exists())
    {
      try
      {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
        try
        {
          loaded = (Repository) in.readObject();
        } finally
        {
          in.close();
        }
      } catch (Exception e)
      {
        throw new SQLException("Cannot read the repository store " + file + ": " + e, e);
      }
    } else
    {
      loaded = new Repository();
      loaded.bootstrap();
    }
    resources = loaded.resources;
    rootId = loaded.rootId;
    userIds = loaded.userIds;
    servletContexts = loaded.servletContexts == null ? new TreeMap<Integer, String>() : loaded.servletContexts;
    fileKey = keyOf(file);
    dirty = false;
  }

  /** Writes the repository to its store file. */
  public synchronized void commit() throws SQLException
  {
    try
    {
      File dir = file.getParentFile();
      if (dir != null)
        dir.mkdirs();
      File tmp = new File(file.getPath() + ".tmp");
      ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp));
      try
      {
        out.writeObject(this);
      } finally
      {
        out.close();
      }
      if (!tmp.renameTo(file))
      {
        file.delete();
        if (!tmp.renameTo(file))
          throw new IOException("cannot rename " + tmp + " to " + file);
      }
    } catch (IOException ioe)
    {
      throw new SQLException("Cannot write the repository store " + file + ": " + ioe, ioe);
    }
    fileKey = keyOf(file);
    dirty = false;
  }

  /** Marks a change to the public state fields, for commitIfChanged. */
  public synchronized void changed()
  {
    dirty = true;
  }

  /** Commits when something changed since the last commit. */
  public synchronized void commitIfChanged() throws SQLException
  {
    if (dirty)
      commit();
  }

  /** Drops the changes made since the store was last read or written. */
  public synchronized void rollback() throws SQLException
  {
    reload();
  }

  private void bootstrap()
  {
    Res root = make(null, "", true, SYS, BOOTSTRAP_ACL);
    rootId = root.resid;
    make(root, "home", true, SYS, BOOTSTRAP_ACL);
    make(root, "public", true, SYS, ALL_ALL_ACL);
    Res sys = make(root, "sys", true, SYS, BOOTSTRAP_ACL);
    Res acls = make(sys, "acls", true, SYS, BOOTSTRAP_ACL);
    make(sys, "schemas", true, SYS, BOOTSTRAP_ACL);
    makeAcl(acls, "all_all_acl.xml", "Everyone has all privileges", "PUBLIC", "<all/>");
    makeAcl(acls, "all_owner_acl.xml", "The owner has all privileges", "dav:owner", "<all/>");
    makeAcl(acls, "bootstrap_acl.xml", "The owner has all privileges", "dav:owner", "<all/>");
    makeAcl(acls, "ro_all_acl.xml", "Everyone may read", "PUBLIC", "<read-properties/><read-contents/>");
  }

  private void makeAcl(Res acls, String name, String description, String principal, String privileges)
  {
    Res acl = make(acls, name, false, SYS, BOOTSTRAP_ACL);
    setContent(acl, ("<acl description=\"" + description + "\" xmlns=\"http://xmlns.oracle.com/xdb/acl.xsd\">" +
                     "<ace><grant>true</grant><principal>" + principal + "</principal><privilege>" + privileges +
                     "</privilege></ace></acl>").getBytes(java.nio.charset.StandardCharsets.UTF_8));
  }

  /** A session's start: a user other than ANONYMOUS gets /home/<USER> on first use. */
  public synchronized void startSession(String user) throws SQLException
  {
    if (!ANONYMOUS.equals(user) && find("/home/" + user) == null)
    {
      make(find("/home"), user, true, user, ALL_OWNER_ACL);
      commit();
    }
  }

  // *********************************************************************
  // *                         Paths and lookups                         *
  // *********************************************************************

  /** Absolute, "//" folded to "/", no trailing "/". */
  public static String normalize(String path)
  {
    if (path == null)
      path = "/";
    path = ("/" + path.trim()).replaceAll("/+", "/");
    if (path.length() > 1 && path.endsWith("/"))
      path = path.substring(0, path.length() - 1);
    return path;
  }

  public static String parentOf(String path)
  {
    path = normalize(path);
    int i = path.lastIndexOf('/');
    return i == 0 ? "/" : path.substring(0, i);
  }

  public static String nameOf(String path)
  {
    path = normalize(path);
    return path.substring(path.lastIndexOf('/') + 1);
  }

  /** The resource at a path or /sys/oid/<resid>, or null. */
  public synchronized Res find(String path)
  {
    path = normalize(path);
    if (path.startsWith("/sys/oid/"))
      return byResid(path.substring("/sys/oid/".length()));
    Res r = resources.get(rootId);
    for (String name : path.substring(1).split("/"))
    {
      if (name.length() == 0)
        continue;
      if (r == null || !r.folder)
        return null;
      r = resources.get(r.children.get(name));
    }
    return r;
  }

  /** The resource at a path; 31001 when there is none. */
  public synchronized Res get(String path) throws SQLException
  {
    Res r = find(path);
    if (r == null)
      throw error(31001, "ORA-31001: Invalid resource handle or path name \"" + normalize(path) + "\"");
    return r;
  }

  public synchronized Res byResid(String resid)
  {
    return resid == null ? null : resources.get(resid.trim().toUpperCase());
  }

  private Res folder(String path) throws SQLException
  {
    Res f = get(path);
    if (!f.folder)
      throw error(31001, "ORA-31001: Invalid resource handle or path name \"" + normalize(path) + "\" (not a folder)");
    return f;
  }

  /** One path of the resource (its first link), "/sys/oid/<resid>" when it has none. */
  public synchronized String anyPath(Res r)
  {
    if (r.resid.equals(rootId))
      return "/";
    if (r.parents.isEmpty())
      return "/sys/oid/" + r.resid;
    String link = r.parents.get(0);
    String parent = anyPath(resources.get(link.substring(0, link.indexOf('/'))));
    return (parent.equals("/") ? "" : parent) + "/" + link.substring(link.indexOf('/') + 1);
  }

  /** Paths of a folder's children in name order; none when the folder does not exist. */
  public synchronized List<String> children(String folderPath)
  {
    List<String> paths = new ArrayList<String>();
    Res f = find(folderPath);
    if (f != null && f.folder)
    {
      String base = normalize(folderPath).startsWith("/sys/oid/") ? anyPath(f) : normalize(folderPath);
      String prefix = base.equals("/") ? "" : base;
      for (String name : f.children.keySet())
        paths.add(prefix + "/" + name);
    }
    return paths;
  }

  /** Every resource below a folder (any depth, each once), as its path below that folder. */
  public synchronized Map<String, Res> under(String folderPath)
  {
    Map<String, Res> found = new LinkedHashMap<String, Res>();
    under(normalize(folderPath), find(folderPath), found, new TreeSet<String>());
    return found;
  }

  private void under(String path, Res f, Map<String, Res> found, TreeSet<String> seen)
  {
    if (f == null || !f.folder)
      return;
    for (Map.Entry<String, String> e : f.children.entrySet())
    {
      Res child = resources.get(e.getValue());
      if (!seen.add(child.resid))
        continue;
      String childPath = (path.equals("/") ? "" : path) + "/" + e.getKey();
      found.put(childPath, child);
      under(childPath, child, found, seen);
    }
  }

  /** The folders the user may write to, by path. */
  public synchronized List<String> writableFolders(String user)
  {
    TreeSet<String> paths = new TreeSet<String>();
    for (Res r : resources.values())
      if (r.folder && (r.resid.equals(rootId) || !r.parents.isEmpty()) && mayWrite(user, r))
        paths.add(anyPath(r));
    return new ArrayList<String>(paths);
  }

  // *********************************************************************
  // *                              Rules                                *
  // *********************************************************************

  /** The ACL grants write: all_all_acl everyone, ro_all_acl nobody, the others the owner. */
  public synchronized boolean mayWrite(String user, Res r)
  {
    if (ALL_ALL_ACL.equals(r.acl))
      return true;
    if (RO_ALL_ACL.equals(r.acl))
      return false;
    return user.equals(r.owner);
  }

  /** 31050 without write access, 31101 when another user holds the lock. */
  private void checkWrite(String user, Res r) throws SQLException
  {
    if (!mayWrite(user, r))
      throw error(31050, "ORA-31050: Access denied (" + user + " may not change " + anyPath(r) + ")");
    checkLock(user, r);
  }

  private void checkLock(String user, Res r) throws SQLException
  {
    if (r.lockOwner != null && !r.lockOwner.equals(user))
      throw error(31101, "ORA-31101: " + anyPath(r) + " is locked by " + r.lockOwner);
  }

  static SQLException error(int code, String message)
  {
    return new SQLException(message, "99999", code);
  }

  // *********************************************************************
  // *                   Creating, linking, deleting                     *
  // *********************************************************************

  /** Makes a resource in a folder with no checks (the start tree and the database's own work). */
  private Res make(Res parent, String name, boolean folder, String owner, String acl)
  {
    Res r = new Res();
    r.resid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
    r.folder = folder;
    r.displayName = name;
    r.contentType = folder ? "application/octet-stream" : contentTypeOf(name);
    r.owner = r.creator = r.lastModifier = owner;
    r.acl = acl;
    r.created = r.modified = System.currentTimeMillis();
    resources.put(r.resid, r);
    if (parent != null)
      addLink(parent, name, r);
    dirty = true;
    return r;
  }

  private void addLink(Res parent, String name, Res r)
  {
    parent.children.put(name, r.resid);
    r.parents.add(parent.resid + "/" + name);
    parent.modified = System.currentTimeMillis();
    dirty = true;
  }

  private void removeLink(Res parent, String name)
  {
    Res r = resources.get(parent.children.remove(name));
    r.parents.remove(parent.resid + "/" + name);
    parent.modified = System.currentTimeMillis();
    if (r.parents.isEmpty() && !r.resid.equals(rootId))
      resources.remove(r.resid);
    dirty = true;
  }

  /** Creates a resource: write on the folder needed, 31003 when the name exists. */
  private Res create(String user, String path, boolean folder) throws SQLException
  {
    path = normalize(path);
    Res parent = folder(parentOf(path));
    checkWrite(user, parent);
    String name = nameOf(path);
    if (name.length() == 0 || parent.children.containsKey(name))
      throw error(31003, "ORA-31003: Parent " + parentOf(path) + " already contains child entry " + name);
    return make(parent, name, folder, user, parent.acl);
  }

  /** SYS storing a file under /sys/schemas registers a schema, which creates its folders first. */
  public synchronized Res createFile(String user, String path, byte[] content) throws SQLException
  {
    if (SYS.equals(user) && normalize(path).startsWith("/sys/schemas/"))
      createTree(user, parentOf(path));
    Res r = create(user, path, false);
    setContent(r, content);
    return r;
  }

  public synchronized Res createFolder(String user, String path) throws SQLException
  {
    return create(user, path, true);
  }

  /** xdb_utilities.createPublicFolder: /home/PUBLIC (SYS's) and /home/PUBLIC/<user> (the user's). */
  public synchronized Res createPublicFolder(String user) throws SQLException
  {
    Res publicFolder = find("/home/PUBLIC");
    if (publicFolder == null)
      publicFolder = make(folder("/home"), "PUBLIC", true, SYS, BOOTSTRAP_ACL);
    Res r = find("/home/PUBLIC/" + user);
    return r != null ? r : make(publicFolder, user, true, user, ALL_OWNER_ACL);
  }

  /** Creates the missing folders of a path; no error for the ones that exist. */
  public synchronized Res createTree(String user, String path) throws SQLException
  {
    path = normalize(path);
    Res f = find(path);
    if (f != null)
    {
      if (!f.folder)
        throw error(31003, "ORA-31003: " + path + " exists and is not a folder");
      return f;
    }
    createTree(user, parentOf(path));
    return create(user, path, true);
  }

  /** Replaces the content of a file, or creates it. */
  public synchronized Res rebind(String user, String path, byte[] content) throws SQLException
  {
    Res r = find(path);
    if (r == null)
      return createFile(user, path, content);
    writeContent(user, r.resid, content, true);
    return r;
  }

  /**
   * Deletes the link at path (the resource goes with its last link). A folder that still has
   * children needs recursive; each link removed needs write on its folder.
   */
  public synchronized void delete(String user, String path, boolean recursive) throws SQLException
  {
    path = normalize(path);
    Res r = get(path);
    if (path.equals("/") || path.startsWith("/sys/oid/"))
      throw error(31050, "ORA-31050: Access denied (" + path + " cannot be deleted)");
    Res parent = get(parentOf(path));
    checkWrite(user, parent);
    checkLock(user, r);
    if (r.folder && r.parents.size() == 1 && !r.children.isEmpty())
    {
      if (!recursive)
        throw error(31007, "ORA-31007: Attempted to delete non-empty container " + path);
      for (String child : children(path))
        delete(user, child, true);
    }
    removeLink(parent, nameOf(path));
  }

  /** Moves the link at path to newParent/newName. */
  public synchronized void rename(String user, String path, String newParent, String newName) throws SQLException
  {
    path = normalize(path);
    Res r = get(path);
    Res from = get(parentOf(path));
    Res to = folder(newParent);
    checkWrite(user, from);
    checkWrite(user, to);
    checkLock(user, r);
    checkNewLink(to, newName, r);
    addLink(to, newName, r);
    removeLink(from, nameOf(path));
  }

  /** Adds a link folder/name to the resource at source. */
  public synchronized void link(String user, String source, String folder, String name) throws SQLException
  {
    Res r = get(source);
    Res to = folder(folder);
    checkWrite(user, to);
    checkNewLink(to, name, r);
    addLink(to, name, r);
  }

  private void checkNewLink(Res to, String name, Res r) throws SQLException
  {
    if (name == null || name.length() == 0 || name.indexOf('/') >= 0 || to.children.containsKey(name))
      throw error(31003, "ORA-31003: Parent " + anyPath(to) + " already contains child entry " + name);
    if (r.folder && (r == to || contains(r, to.resid)))
      throw error(20000, "ORA-20000: a folder cannot be linked below itself");
  }

  private boolean contains(Res folder, String resid)
  {
    for (String child : folder.children.values())
      if (child.equals(resid) || contains(resources.get(child), resid))
        return true;
    return false;
  }

  /** Deletes, directly under a folder, the links to folders that have other links too. */
  public synchronized void deleteFolderLinks(String user, String folderPath) throws SQLException
  {
    for (String child : children(folderPath))
    {
      Res r = find(child);
      if (r.folder && r.parents.size() > 1)
        delete(user, child, false);
    }
  }

  // *********************************************************************
  // *                        Content and properties                     *
  // *********************************************************************

  /** New content for a file: write on it needed. */
  public synchronized void writeContent(String user, String resid, byte[] content) throws SQLException
  {
    writeContent(user, resid, content, true);
  }

  /** New content; unchecked for the database's own packages (definer rights, e.g. the importer's). */
  public synchronized void writeContent(String user, String resid, byte[] content, boolean checked) throws SQLException
  {
    Res r = byResid(resid);
    if (r == null)
      return;
    if (checked)
      checkWrite(user, r);
    setContent(r, content);
    r.modified = System.currentTimeMillis();
    r.lastModifier = user;
  }

  private void setContent(Res r, byte[] content)
  {
    r.content = content == null ? new byte[0] : content.clone();
    r.xml = parses(r.content) != null;
    dirty = true;
  }

  /** The content as a DOM when it parses as XML, else null. */
  public static Document parses(byte[] content)
  {
    int i = 0;
    while (i < content.length && (content[i] == ' ' || content[i] == '\n' || content[i] == '\r' || content[i] == '\t' ||
                                  (content[i] & 0xFF) == 0xEF || (content[i] & 0xFF) == 0xBB || (content[i] & 0xFF) == 0xBF))
      i++;
    if (i >= content.length || content[i] != '<')
      return null;
    try
    {
      return builder().parse(new ByteArrayInputStream(content));
    } catch (Exception e)
    {
      return null;
    }
  }

  public static Document parse(String xml) throws SQLException
  {
    try
    {
      return builder().parse(new InputSource(new StringReader(xml)));
    } catch (Exception e)
    {
      throw error(31011, "ORA-31011: XML parsing failed: " + e.getMessage());
    }
  }

  private static javax.xml.parsers.DocumentBuilder builder() throws Exception
  {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    dbf.setExpandEntityReferences(false);
    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    javax.xml.parsers.DocumentBuilder db = dbf.newDocumentBuilder();
    db.setErrorHandler(new org.xml.sax.helpers.DefaultHandler()
    {
      public void error(org.xml.sax.SAXParseException e) throws org.xml.sax.SAXException
      {
        throw e;
      }

      public void fatalError(org.xml.sax.SAXParseException e) throws org.xml.sax.SAXException
      {
        throw e;
      }
    });
    return db;
  }

  public static String contentTypeOf(String name)
  {
    String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
    String[][] types = {
      {"xml", "text/xml"}, {"xsd", "text/xml"}, {"xsl", "text/xml"}, {"xslt", "text/xml"}, {"txt", "text/plain"},
      {"log", "text/plain"}, {"sql", "text/plain"}, {"java", "text/plain"}, {"properties", "text/plain"},
      {"html", "text/html"}, {"htm", "text/html"}, {"css", "text/css"}, {"js", "application/javascript"},
      {"gif", "image/gif"}, {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"},
      {"pdf", "application/pdf"}, {"zip", "application/zip"}, {"doc", "application/msword"}};
    if (name.indexOf('.') >= 0)
      for (String[] type : types)
        if (type[0].equals(ext))
          return type[1];
    return "application/octet-stream";
  }

  public static String date(long time)
  {
    return new SimpleDateFormat(DATE_FORMAT).format(new Date(time));
  }

  /** The resource XML document of a resource (root Resource in the XDBResource namespace). */
  public synchronized String resourceXml(Res r)
  {
    StringBuilder b = new StringBuilder();
    b.append("<Resource xmlns=\"").append(NAMESPACE).append("\" Container=\"").append(r.folder)
     .append("\" VersionID=\"").append(r.versionId).append("\">");
    element(b, "CreationDate", date(r.created));
    element(b, "ModificationDate", date(r.modified));
    element(b, "Author", r.author);
    element(b, "DisplayName", r.displayName);
    element(b, "Comment", r.comment);
    element(b, "Language", r.language);
    element(b, "CharacterSet", r.characterSet);
    element(b, "ContentType", r.contentType);
    element(b, "RefCount", String.valueOf(r.resid.equals(rootId) ? 1 : r.parents.size()));
    if (r.lockOwner == null)
      b.append("<Locks/>");
    else
    {
      b.append("<Locks><Lock>");
      element(b, "LockOwner", r.lockOwner);
      element(b, "Mode", "exclusive");
      element(b, "Token", r.lockToken);
      b.append("</Lock></Locks>");
    }
    element(b, "ACL", r.acl);
    Res acl = find(r.acl);
    element(b, "ACLOID", acl == null ? "" : acl.resid);
    element(b, "Owner", r.owner);
    element(b, "OwnerID", String.valueOf(userId(r.owner)));
    element(b, "Creator", r.creator);
    element(b, "LastModifier", r.lastModifier);
    element(b, "SchemaElement", SCHEMA + (r.folder ? "#folder" : r.contentType.startsWith("text/") ? "#text" : "#binary"));
    if (!r.folder && r.xml)
      element(b, "XMLRef", r.resid);
    if (!r.folder)
      element(b, "XMLLob", "LOB:" + r.resid);
    element(b, "VCRUID", r.vcruid);
    element(b, "ContentSize", String.valueOf(r.content.length));
    element(b, "CheckedOutBy", r.checkedOutBy);
    return b.append("</Resource>").toString();
  }

  private static void element(StringBuilder b, String name, String value)
  {
    if (value == null)
      return;
    b.append('<').append(name).append('>');
    for (char c : value.toCharArray())
      b.append(c == '<' ? "&lt;" : c == '&' ? "&amp;" : c == '>' ? "&gt;" : String.valueOf(c));
    b.append("</").append(name).append('>');
  }

  private int userId(String user)
  {
    Integer id = userIds.get(user);
    if (id == null)
    {
      id = SYS.equals(user) ? 0 : 100 + userIds.size();
      userIds.put(user, id);
    }
    return id;
  }

  /**
   * Stores the writable properties of a changed resource document (DisplayName, Comment, Author,
   * Language, CharacterSet, ContentType); unknown children are ignored. Nothing when no resource.
   */
  public synchronized void update(String user, String path, String xml) throws SQLException
  {
    Res r = find(path);
    if (r == null)
      return;
    checkWrite(user, r);
    apply(r, parse(xml).getDocumentElement(), false);
    r.modified = System.currentTimeMillis();
    r.lastModifier = user;
    dirty = true;
  }

  private void apply(Res r, Element root, boolean withDates)
  {
    r.displayName = text(root, "DisplayName", r.displayName);
    r.comment = text(root, "Comment", null);
    r.author = text(root, "Author", null);
    r.language = text(root, "Language", r.language);
    r.characterSet = text(root, "CharacterSet", r.characterSet);
    r.contentType = text(root, "ContentType", r.contentType);
    if (withDates)
    {
      r.created = time(text(root, "CreationDate", null), r.created);
      r.modified = time(text(root, "ModificationDate", null), r.modified);
    }
  }

  private static String text(Element root, String name, String otherwise)
  {
    for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
      if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getLocalName()) &&
          (n.getNamespaceURI() == null || NAMESPACE.equals(n.getNamespaceURI())))
        return n.getTextContent();
    return otherwise;
  }

  private static long time(String value, long otherwise)
  {
    try
    {
      return value == null ? otherwise : new SimpleDateFormat(DATE_FORMAT).parse(value).getTime();
    } catch (ParseException pe)
    {
      return otherwise;
    }
  }

  // *********************************************************************
  // *                     ACLs, locks and versions                      *
  // *********************************************************************

  public synchronized void setAcl(String user, String path, String aclPath) throws SQLException
  {
    Res r = get(path);
    checkWrite(user, r);
    Res acl = get(aclPath);
    if (acl.folder)
      throw error(31001, "ORA-31001: Invalid ACL " + aclPath);
    r.acl = normalize(aclPath);
    dirty = true;
  }

  public synchronized void makeReadableByAll(String user, String path) throws SQLException
  {
    setAcl(user, path, RO_ALL_ACL);
  }

  /** Locks the resource for the user and returns the lock token (the same one when held already). */
  public synchronized String lock(String user, String path) throws SQLException
  {
    Res r = get(path);
    checkWrite(user, r);
    if (r.lockOwner == null)
    {
      r.lockOwner = user;
      r.lockToken = "opaquelocktoken:" + UUID.randomUUID();
      dirty = true;
    }
    return r.lockToken;
  }

  /** The token of the user's own lock on the resource, or null. */
  public synchronized String lockToken(String user, String path) throws SQLException
  {
    Res r = get(path);
    return user.equals(r.lockOwner) ? r.lockToken : null;
  }

  /** Releases the user's lock; false when the resource is not locked or the token differs. */
  public synchronized boolean unlock(String user, String path, String token) throws SQLException
  {
    Res r = get(path);
    if (r.lockOwner == null)
      return false;
    checkLock(user, r);
    if (token != null && !token.equals(r.lockToken))
      return false;
    r.lockOwner = r.lockToken = null;
    dirty = true;
    return true;
  }

  /** VCRUID = resid; returns it. */
  public synchronized String makeVersioned(String user, String path) throws SQLException
  {
    Res r = get(path);
    if (r.folder)
      throw error(20000, "ORA-20000: a folder cannot be versioned: " + normalize(path));
    checkWrite(user, r);
    if (r.vcruid == null)
    {
      r.vcruid = r.resid;
      dirty = true;
    }
    return r.vcruid;
  }

  /** Keeps the current state as a previous version and marks the resource checked out. */
  public synchronized void checkOut(String user, String path) throws SQLException
  {
    Res r = get(path);
    checkWrite(user, r);
    if (r.vcruid == null)
      throw error(20000, "ORA-20000: " + normalize(path) + " is not versioned");
    if (r.checkedOutBy != null)
      throw error(20000, "ORA-20000: " + normalize(path) + " is already checked out by " + r.checkedOutBy);
    Res v = new Res();
    v.resid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
    v.folder = false;
    v.displayName = r.displayName;
    v.comment = r.comment;
    v.author = r.author;
    v.language = r.language;
    v.characterSet = r.characterSet;
    v.contentType = r.contentType;
    v.content = r.content.clone();
    v.xml = r.xml;
    v.owner = r.owner;
    v.creator = r.creator;
    v.lastModifier = r.lastModifier;
    v.acl = r.acl;
    v.vcruid = r.vcruid;
    v.versionId = r.versionId;
    v.created = r.created;
    v.modified = r.modified;
    resources.put(v.resid, v);
    r.history.add(v.resid);
    r.checkedOutBy = user;
    dirty = true;
  }

  /** Ends a check-out: VersionID goes up by one; returns the resid. */
  public synchronized String checkIn(String user, String path) throws SQLException
  {
    Res r = get(path);
    checkWrite(user, r);
    if (r.checkedOutBy == null)
      throw error(20000, "ORA-20000: " + normalize(path) + " is not checked out");
    r.checkedOutBy = null;
    r.versionId++;
    dirty = true;
    return r.resid;
  }

  /** A version's history: its series' previous versions, oldest first, then the current one. */
  public synchronized List<Res> versions(Res r)
  {
    List<Res> list = new ArrayList<Res>();
    Res current = r.vcruid == null ? r : byResid(r.vcruid);
    if (current == null)
      current = r;
    for (String resid : current.history)
      list.add(resources.get(resid));
    list.add(current);
    return list;
  }

  // *********************************************************************
  // *                      The importer's package                       *
  // *********************************************************************

  /**
   * xdb_repository_import.importResource: recreates an exported resource document at
   * targetFolder/linkName (a version of a series at targetFolder itself), and links a file that has
   * content into residFolder under the document's Resid so its content can be written later.
   */
  public synchronized void importResource(String user, String targetFolder, String linkName, String xml,
                                          String residFolder) throws SQLException
  {
    Document doc = parse(xml);
    String resid = null, aclPath = null;
    for (Node n = doc.getFirstChild(); n != null; n = n.getNextSibling())
      if (n.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE)
      {
        ProcessingInstruction pi = (ProcessingInstruction) n;
        if (pi.getTarget().equals("Resid"))
          resid = pi.getData().trim();
        if (pi.getTarget().equals("AclPath"))
          aclPath = pi.getData().trim();
      }
    Element root = doc.getDocumentElement();
    boolean folder = "true".equalsIgnoreCase(root.getAttribute("Container"));
    Res r;
    if (text(root, "VCRUID", null) != null)
    {
      String path = normalize(targetFolder);
      r = find(path);
      if (r == null)
      {
        createTree(user, parentOf(path));
        r = createFile(user, path, null);
        apply(r, root, true);
        makeVersioned(user, path);
      } else
      {
        checkOut(user, path);
        apply(r, root, true);
        checkIn(user, path);
      }
    } else
    {
      String path = normalize(targetFolder + "/" + linkName);
      createTree(user, targetFolder);
      r = find(path);
      if (r == null)
        r = folder ? createFolder(user, path) : createFile(user, path, null);
      else
        checkWrite(user, r);
      apply(r, root, true);
      Res acl = aclPath == null ? null : find(aclPath);
      if (acl != null && !acl.folder)
        r.acl = normalize(aclPath);
    }
    dirty = true;
    if (!r.folder && resid != null && text(root, "XMLLob", null) != null && residFolder != null)
    {
      Res scratch = folder(residFolder);
      if (!scratch.children.containsKey(resid))
        link(user, anyPath(r), residFolder, resid);
    }
  }
}
