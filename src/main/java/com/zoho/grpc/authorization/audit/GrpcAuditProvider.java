/*
 * Loads gRPC audit settings from a properties file under a base directory, then answers lookups
 * and builds audit descriptions from them. The first getInstance call fixes the base path, and
 * later calls return that same instance whatever path they pass. Lookups fall back to the key
 * itself when no entry exists. getGrpcDescription reads "<method>.params" and "<method>.detail",
 * collects the named request values in order, and formats them with MessageFormat.
 */
package com.zoho.grpc.authorization.audit;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GrpcAuditProvider
{
private static final Logger LOGGER = Logger.getLogger(GrpcAudit.class.getName());

  private static final String GRPC_PROPS= "grpc/grpc.properties";

  private static Properties props;

  private static GrpcAuditProvider grpcAuditProvider;

  private GrpcAuditProvider(String path)
  {
    load(path);
  }

  /**
   * Synchronized, so concurrent first calls still create only one instance.
   */
  public static synchronized GrpcAuditProvider getInstance(String path)
  {
    if (grpcAuditProvider == null)
    {
      grpcAuditProvider = new GrpcAuditProvider(path);
      return grpcAuditProvider;
    }
    return grpcAuditProvider;

  }

  /**
   * load the properties file containing the gRPC Audit details
   */
  private void load(String path)
  {
    InputStream in = null;
    // The table is replaced before reading, so if the file is missing or unreadable the table
    // stays empty and every lookup falls back to its key.
    props = new Properties();
    try
    {
      // A base path of "/opt/app" resolves to "/opt/app/grpc/grpc.properties".
      Path propsFilePath = Paths.get(path, GRPC_PROPS);
      if(!Files.exists(propsFilePath)){
        throw new FileNotFoundException();
      }
      in = Files.newInputStream(propsFilePath);     
      if (in == null)
      {
        throw new Exception("File not found");
      }
      props.load(in);     
    }
    catch (Exception e)
    {
      // Failures are logged, not thrown, so construction always completes.
      LOGGER.log(Level.WARNING, "Exception while loading the Grpc audit properties", e);
    }
    finally
    {
      try
      {
        if (in != null)
        {
          in.close();
        }
      }
      catch (Exception e)
      {
        LOGGER.log(Level.INFO, "Exception while closing input stream after loading grpc audit properties", e);
      }
    }
  }

  /**
   * Returns the property for the argument.
   * If null then return the argument itself
   * @param key
   * @return
   */
  public String getProperty(String key)
  {
    String value = props.getProperty(key);
    if (value == null)
    {
      return key;
    }
    return value;
  }

  /**
   * Returns the module for the argument.
   * If null then return the argument itself
   * @param key
   * @return
   */
  public String getModule(String key)
  {
    String value = props.getProperty(key + ".module");
    if (value == null)
    {
      return key;
    }
    return value;
  }
  public String getGrpcDescription(String method, Map<String,Object> grpcFields){

    String params = props.getProperty(method + ".params");

    // A "<method>.params" entry lists request field names separated by commas; without one the
    // detail gets no values.
    String[] paramNames = params == null ? new String[0] : params.split(",");

    Object[] paramvalues = getParamValues(paramNames, grpcFields);

    // With no detail entry, the pattern is the text "<method>.detail" itself; a detail "User {0}
    // in {1}" with params "user, org" fills {0} and {1} in that order.
    return MessageFormat.format(getProperty(method + ".detail"), paramvalues);
  }
  private Object[] getParamValues(String[] paramNames, Map<String,Object> grpcFields){

    List<Object> paramValues = new ArrayList<Object>();

    for(String param : paramNames){

      // Trimming lets "user, org" match the field "org" despite the space after the comma.
      String key = param.trim();

      if(grpcFields.containsKey(key)){

        paramValues.add(grpcFields.get(key));
      } else{
        // A null keeps later values at their placeholder positions; MessageFormat prints it as
        // "null".
        paramValues.add(null);
      }
    }
    return paramValues.toArray();
  }
}
