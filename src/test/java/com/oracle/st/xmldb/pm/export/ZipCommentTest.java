package com.oracle.st.xmldb.pm.export;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * zipComment writes one commented entry and reads it back: the comment is kept in the central
 * directory, which ZipInputStream does not read.
 */
public class ZipCommentTest
{
  @Test
  public void commentIsWrittenButNotReadBackFromTheLocalHeader()
  {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try
    {
      zipComment.main(new String[0]);
    }
    finally
    {
      System.setOut(out);
      new File("c:\\temp\\testfile.zip").delete();
    }
    String nl = System.getProperty("line.separator");
    assertEquals("Comment = This is a comment" + nl + "Comment = null" + nl, printed.toString());
  }
}
