package com.dorvodor.reactor;

import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import net.sf.hibernate.SessionFactory;
import net.sf.hibernate.cfg.Configuration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Finds the Hibernate SessionFactory in JNDI.  Where none is bound, builds
 * one from the Hibernate configuration (hibernate.cfg.xml on the classpath),
 * whose hbm2ddl update creates missing tables, and binds it under the given name.
 */
public class FindHibernate
{
  private static Log log = LogFactory.getLog(FindHibernate.class);

  /** Factories built here, by JNDI name, for when binding them failed. */
  private static Map built = new HashMap();

  /**
   * Gets the SessionFactory bound under a JNDI name, building and binding it
   * if it is absent.
   * 
   * @param jndiName The JNDI name of the SessionFactory
   * @return The SessionFactory, or null on failure (logged)
   */
  public static synchronized SessionFactory getSessionFactory(String jndiName)
  {
    if (jndiName == null)
    {
      log.error("No JNDI name given for the Hibernate SessionFactory.");
      return null;
    }
    SessionFactory factory = (SessionFactory)built.get(jndiName);
    if (factory != null)
      return factory;

    Context ctx;
    try
    {
      ctx = new InitialContext();
    }
    catch (NamingException e)
    {
      log.error("Unable to get the initial JNDI context: ", e);
      return null;
    }

    try
    {
      try
      {
        return (SessionFactory)ctx.lookup(jndiName);
      }
      catch (NamingException absent)
      {
        if (log.isDebugEnabled())
          log.debug("No SessionFactory at " + jndiName + "; building one.");
      }

      try
      {
        Configuration cfg = new Configuration().configure();
        factory = cfg.buildSessionFactory();
      }
      catch (Exception e)
      {
        log.error("Unable to build the Hibernate SessionFactory: ", e);
        return null;
      }

      try
      {
        bind(ctx, jndiName, factory);
      }
      catch (NamingException e)
      {
        log.warn("Unable to bind the SessionFactory at " + jndiName + ": ", e);
        built.put(jndiName, factory);
      }
      return factory;
    }
    finally
    {
      try
      {
        ctx.close();
      }
      catch (NamingException ignore)
      {
      }
    }
  }

  /**
   * Binds an object, creating missing intermediate contexts.
   */
  private static void bind(Context ctx, String name, Object obj)
    throws NamingException
  {
    String[] parts = name.split("/");
    Context current = ctx;
    for (int i = 0; i < parts.length - 1; i++)
    {
      try
      {
        current = (Context)current.lookup(parts[i]);
      }
      catch (NameNotFoundException e)
      {
        current = current.createSubcontext(parts[i]);
      }
    }
    current.rebind(parts[parts.length - 1], obj);
  }
}
