/*
 * Extracts a zip archive held in the XML DB repository into a repository folder. unzip reads the
 * archive as a BLOB on the server-side default connection and passes its stream to
 * processInputStream, then commits once at the end. For each entry, resolveEntryPath normalises
 * the name under the target folder and the parent directory is created with the mkdir call. File
 * entries are then copied into one reusable temporary BLOB and stored with
 * dbms_xdb.createResource.
 */
package com.oracle.st.xmldb.pm.common.zip;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleDriver;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;

public class XDBZipUtilities
{

    /**
     * Fetches the resource at the bound repository path as a BLOB; unzip extracts every row this
     * returns as a separate archive.
     */
    private static String GET_BINARY_CONTENT = "select xdburitype(:1).getBlob() from dual";
    
    public XDBZipUtilities()
    {
      super();
    }

    public static void unzip(String zipFilePath, String targetFolder) throws SQLException
    {
        Connection connection = null;
      
        try 
        {
          DriverManager.registerDriver(new OracleDriver());        
                
          OracleDriver ora = new OracleDriver();
          // defaultConnection gives the session's own server-side connection, so the resources are
          // created in the calling session and become permanent only at the commit below.
          connection = ora.defaultConnection();
      
          OraclePreparedStatement getBinaryContent       = (OraclePreparedStatement)connection.prepareStatement(GET_BINARY_CONTENT);
          getBinaryContent.setString(1,zipFilePath);

          OracleResultSet resultSet = (OracleResultSet)getBinaryContent.executeQuery();
          
          BLOB blob = null;
          while (resultSet.next())
          {
            blob = resultSet.getBLOB(1);
            processInputStream(connection,blob.getBinaryStream(),targetFolder);  
          }

          if (blob.isOpen()) {
            blob.close();
          }
          
          resultSet.close();
          getBinaryContent.close();
          // This commit makes the created folders and resources permanent. If anything earlier
          // throws, the exception is printed to System.out, the session's changes are rolled back
          // and the caller gets the error.
          connection.commit();
        }
        catch (Exception e)
        {
          e.printStackTrace(System.out);
          System.out.flush();
          if (connection != null)
          {
            connection.rollback();
          }
          throw new SQLException("Unzip of " + zipFilePath + " failed: " + e, e);
        }
    }
    
    /**
     * Returns how many entries were read, directory entries included. Both calls are prepared once
     * and reused for every entry, and the whole stream is consumed.
     */
    protected static int processInputStream(Connection connection, InputStream is, String targetFolder) throws SQLException, IOException
    {
        String statementText = "declare res boolean; begin res := dbms_xdb.createResource(:1,:2); end;";
        OracleCallableStatement createResource = (OracleCallableStatement)connection.prepareCall(statementText);

        statementText = "begin xdb_utilities.mkdir(:1,TRUE); end;";
        OracleCallableStatement createDirectory = (OracleCallableStatement)connection.prepareCall(statementText);
        
        ZipInputStream zis = new ZipInputStream(is);
        ZipEntry zipEntry = null;
        int count = 0;
      
        // One session-duration temporary BLOB serves all entries; truncate(0) below clears the
        // previous entry's bytes so a short file does not keep the tail of a longer one.
        BLOB newContent = BLOB.createTemporary(connection, true, BLOB.DURATION_SESSION);        
        
        while( (zipEntry = zis.getNextEntry()) != null){
            count++;
            String targetPath = resolveEntryPath(targetFolder, zipEntry.getName());
            // Example: target /public/out and entry a/b.xml give /public/out/a/b.xml with parent
            // /public/out/a; a directory entry a/ gives /public/out/a/ with the same parent, and a
            // top-level x.txt gives the target folder itself.
            String targetDirectory = targetPath.substring(0,targetPath.lastIndexOf('/'));
            createFolders(createDirectory,targetDirectory);
            if (!zipEntry.isDirectory()) {
                newContent.truncate(0);
                OutputStream os = newContent.setBinaryStream(0);
                byte[] buffer = new byte[32*1024];
                int read;
                // read returns -1 at the end of the current entry, not of the archive.
                while (-1 != (read = zis.read(buffer, 0, buffer.length)))
                  os.write(buffer, 0, read);

                os.flush();
                os.close();
                
                createResource.setString(1,targetPath); 
                createResource.setBLOB(2,newContent);
                createResource.execute();
                zis.closeEntry();
            }
        }
        
        newContent.freeTemporary();
         
        createDirectory.close();
        createResource.close();  
        return count;
    }  
  
    
    /**
     * Empty and . segments are dropped and .. removes the previous segment, so a/./b/../c.txt
     * becomes targetFolder/a/c.txt, while ../x throws because nothing is left to remove. A
     * trailing slash is kept so directory paths still end in /.
     */
    private static String resolveEntryPath(String targetFolder, String entryName) throws IOException {
      List<String> segments = new ArrayList<String>();
      for (String segment : entryName.split("/")) {
        if (segment.length() == 0 || segment.equals(".")) {
          continue;
        }
        if (segment.equals("..")) {
          if (segments.isEmpty()) {
            throw new IOException("Zip entry outside target folder: " + entryName);
          }
          segments.remove(segments.size() - 1);
        } else {
          segments.add(segment);
        }
      }
      StringBuilder path = new StringBuilder(targetFolder);
      for (String segment : segments) {
        path.append('/').append(segment);
      }
      if (entryName.endsWith("/")) {
        path.append('/');
      }
      return path.toString();
    }

    protected static void createFolders(OracleCallableStatement createFolders, String path) throws SQLException {
      createFolders.setString(1,path);
      createFolders.execute();
    }
}
