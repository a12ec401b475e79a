/*
 * Command-line entry point that exports a repository folder tree to a file or imports one from a
 * file, using the connection BaseApplication sets up; the arguments are operation, file name and
 * repository path.
 */
package com.oracle.st.xmldb.pm.export;

import com.oracle.st.xmldb.pm.common.baseApp.BaseApplication;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;

import org.xml.sax.SAXException;

public class ExportImport extends BaseApplication
{
  public ExportImport()
  {
    super();
  }

  public void doSomething(String[] args) throws Exception
  {
    String operation;
    String filename;
    String target;
    
    try
    {
        // Fewer than three arguments throw ArrayIndexOutOfBoundsException, which is not caught
        // here and reaches main.
        operation = args[0];
        filename  = args[1];
        target    = args[2];       

        // Only "Export", in any letter case, exports; every other operation value imports.
        if (operation.equalsIgnoreCase("Export")) {
            
            Exporter exporter = new Exporter(this.getConnection());
            FileOutputStream fos = new FileOutputStream(filename);
            exporter.exportFolderTree(target,fos);
            
        } else {

            Importer importer = new Importer(this.getConnection());
            FileInputStream fis = new FileInputStream(filename);
            importer.importFolderTree(target,fis);

        }
        
    } catch(IOException ioe) {
        ioe.printStackTrace();
        throw ioe;
    } catch(SAXException saxe) {
        saxe.printStackTrace();
        throw saxe;
    } catch(SQLException sqle) {
        sqle.printStackTrace();
        throw sqle;
    }
  }

  public static void main(String[] args)
  {
    try {
      ExportImport export = new ExportImport();
      export.initializeConnection();              
      export.doSomething(args);
    } catch (Exception e) {
      e.printStackTrace();
      // Any failure, connection setup included, is printed and ends the process with status 1.
      System.exit(1);
    }
  }
}
