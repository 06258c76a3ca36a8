package com.dorvodor.reactor.scheduling.basic;

import com.dorvodor.i18n.Localizer;
import com.dorvodor.reactor.scheduling.SchedulingThreadManager;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class manages the lifetime of the Scheduler.  On initialization, it
 * creates the scheduler and binds it with the name "lsbpm/Scheduler".
 * On destruction, it stops the scheduler and removes it from the JNDI tree.
 * 
 */
public class ThreadManager implements SchedulingThreadManager
{
	private static Log log = LogFactory.getLog(ThreadManager.class);

	private static final String JNDI_NAME = "lsbpm/Scheduler"; //$NON-NLS-1$

	/**
	 * Set when init or destroy hit a naming failure. init does not clear it.
	 */
	protected Exception initFailed;
	/**
	 * Static, so every ThreadManager instance shares one scheduler. RequestHandler's workaround
	 * path reads it through getScheduler.
	 */
	protected static Scheduler scheduler;
	
	public ThreadManager()
	{
	}
    
    /** get the scheduler object */
    public Scheduler getScheduler()
    {
        return scheduler;
    }

	/**
	 * Bind the scheduler to the name lsbpm/Scheduler within the
	 * application server's naming service.  If a scheduler already
	 * exists and is bound, nothing is done.
	 */
	public void init()
	{
		try
		{
			InitialContext context = new InitialContext();

			// On a repeat init the existing scheduler is kept. It is bound again only when "lsbpm"
			// has no entry named "Scheduler".
			if (scheduler != null)
			{
				// we were already initialized, so check whether the
				// scheduler is still in the JNDI tree before binding
				// it again.
				NamingEnumeration ne = 
					context.list("lsbpm");
				while (ne.hasMore())
				{
					NameClassPair ncp = (NameClassPair)ne.next();
					if (JNDI_NAME.equals("lsbpm/" + ncp.getName()))
						return;
				}
			}
			else
			{
				scheduler = new Scheduler();
                scheduler.setStorage(new DatabaseSchedulerStorage());
			}

			// the naming service may not create the lsbpm context itself
			try { context.lookup("lsbpm"); }
			catch (NameNotFoundException e) { context.createSubcontext("lsbpm"); }
			// Uses bind, not rebind. A name that is already taken raises a NamingException, which
			// drops the scheduler below.
			context.bind(JNDI_NAME, scheduler);
			log.info("Scheduler bound to " + JNDI_NAME); //$NON-NLS-1$
			
			if (log.isDebugEnabled())
			    log.debug("Classloader is: " + getClass().getClassLoader()); //$NON-NLS-1$
		}

		catch (NamingException e)
		{
			log.error(
                Localizer.localizeWithParams(
                    "LsBpmErrors", 
                    "error.bindScheduler.fmt", JNDI_NAME), e); //$NON-NLS-1$ //$NON-NLS-2$
			initFailed = e;
			// After any naming failure the scheduler is discarded, so the next init creates a new
			// one.
			scheduler = null;
			return;
		}
	}
	
	public boolean failed()
	{
		return initFailed != null;
	}
	
	public Exception getException()
	{
		return initFailed;
	}

	/**
	 * Stop the scheduler and remove it from the JNDI tree.
	 */
	public void destroy()
	{
		if (scheduler == null) return;

		try
		{
			// A failed stop is only logged; unbinding is still attempted.
			scheduler.stop();
		}
		catch (SchedulerException e)
		{
			log.error(Localizer.localize("LsBpmErrors", "error.stopScheduler.txt"), e); //$NON-NLS-1$ //$NON-NLS-2$
		}

		try
		{
			InitialContext context = new InitialContext();
			context.unbind(JNDI_NAME);
			
			log.info("Scheduler unbound from " + JNDI_NAME); //$NON-NLS-1$
		}
		catch (NamingException e)
		{
			log.error(
			    Localizer.localizeWithParams(
			        "LsBpmErrors", 
			        "error.unbindScheduler.fmt", JNDI_NAME), e); //$NON-NLS-1$ //$NON-NLS-2$
			// When unbinding fails, the stopped scheduler stays referenced and failed() reports
			// true.
			initFailed = e;
			return;
		}

		scheduler = null;
	}
}
