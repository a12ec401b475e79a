/*
 * Holds one OracleConnection per instance, opened by initializeConnection from a properties file
 * in the working directory. Subclasses put their work in doSomething and read the connection
 * through getConnection, which returns null until initializeConnection has run.
 */
package com.oracle.st.xmldb.pm.common.baseApp;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleDriver;

/**
 * Base of the command-line programs: connects with the url, user and password read from
 * ./connection.properties, then runs doSomething.
 */
public abstract class BaseApplication
{
  public static final String CONNECTION_PROPERTIES = "connection.properties";

  private OracleConnection connection;

  public void initializeConnection() throws SQLException, IOException
  {
    DriverManager.registerDriver(new OracleDriver());

    Properties properties = new Properties();
    // The relative name resolves against the process's working directory; a missing file fails
    // here with an IOException.
    FileInputStream fis = new FileInputStream(CONNECTION_PROPERTIES);
    try
    {
      properties.load(fis);
    }
    finally
    {
      fis.close();
    }

    // The whole property set goes to the driver as connection info, so the user and password keys
    // travel alongside url.
    connection = (OracleConnection) DriverManager.getConnection(properties.getProperty("url"), properties);
  }

  public OracleConnection getConnection()
  {
    return connection;
  }

  public abstract void doSomething(String[] args) throws Exception;
}
