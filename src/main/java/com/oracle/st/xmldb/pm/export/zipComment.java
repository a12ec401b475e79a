/*
 * Writes a one-entry zip file at a fixed Windows path with a comment on the entry, then reopens
 * the file and prints the entry comment as set and as read back.
 */
package com.oracle.st.xmldb.pm.export;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

    public class zipComment {

  public static void main(String[] args) {

    try {
      File file = new File("c:\\temp\\testfile.zip");

      ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file));
      ZipEntry ze = new ZipEntry("test.txt");
      ze.setComment("This is a comment");
      zos.putNextEntry(ze);
      
      String text = "Mary had a little Lamb";
      // getBytes uses the platform default charset.
      byte[] bytes = text.getBytes();
      zos.write(bytes);
      zos.flush();
      
      // Prints the comment from the entry object set above, not from the file.
      System.out.println("Comment = " + ze.getComment());
      zos.close();
      ze = null;
      ZipInputStream zis = new ZipInputStream(new FileInputStream(file));
      ze = zis.getNextEntry();
      
      // ZipInputStream builds entries from local headers, which have no comment field, so this
      // prints null rather than the stored comment.
      System.out.println("Comment = " + ze.getComment());
      zis.close();
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }

  }

}
