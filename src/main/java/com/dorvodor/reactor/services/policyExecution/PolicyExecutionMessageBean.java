package com.dorvodor.reactor.services.policyExecution;

import com.dorvodor.i18n.Localizer;
import com.dorvodor.reactor.ReactorEvent;
import com.dorvodor.reactor.ReactorObjectId;
import com.dorvodor.reactor.processMediation.Policy;
import com.dorvodor.reactor.services.ServiceLookupException;
import com.dorvodor.reactor.services.ServiceRequestObj;
import com.dorvodor.reactor.services.ServiceResponseObj;
import com.dorvodor.reactor.services.ServiceWrapper;
import com.dorvodor.util.ErrorHandler;
import com.dorvodor.util.ExceptionHandler;
import com.dorvodor.util.UniqueId;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.ejb.EJBException;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Message bean that handles policy execution requests and takes appropriate
 * action.
 */
public class PolicyExecutionMessageBean implements MessageDrivenBean, MessageListener
{
	private Log log = LogFactory.getLog(PolicyExecutionMessageBean.class);

	protected MessageDrivenContext context = null;
	protected PolicyCache pCache = null;
	protected PolicyExecutor exec = null;
	protected BsfProperties bsfProperties = null;

	/**
	 * Sets the associated context. The container calls this method
	 * after the instance creation.
	 *
	 * The enterprise Bean instance should store the reference to the
	 * context object in an instance variable.
	 *
	 * This method is called with no transaction context.
	 *
	 * @param context A MessageDrivenContext interface for the instance.
	 */
	public void setMessageDrivenContext(MessageDrivenContext context)
		throws EJBException
	{
		this.context = context;
	}

		
	/**
	 * Sets up the policy cache and the policy executor for this bean.
	 */
	public void ejbCreate()
	{
		boolean useThreads = false;
		try
		{
			if ( ServiceWrapper.getDeployType() == 2 )
				useThreads = false;
		}
		catch ( ServiceLookupException e )
		{
			log.error( "Unable to get deployment type for policy thread config.", e);
		}
		
		bsfProperties = new BsfProperties();
		pCache = new PolicyCache();
		exec = new PolicyExecutor("Executing Policies");
		exec.setUseThread(useThreads);
		exec.setBsfProperties(bsfProperties);
		exec.setErrorHandler(new ErrorHandler()
			{
				public void handle(Error er)
				{
					log.error(Localizer.localizeWithParams(
							"LsBpmErrors",
							"error.policyThreadError.fmt",
							Thread.currentThread().getName(),
							er.toString()));
				}
			}
		);

		exec.setExceptionHandler(new ExceptionHandler()
			{
				public void handle(Exception ex)
				{
					log.error(Localizer.localizeWithParams(
							"LsBpmErrors",
							"error.policyThreadException.fmt",
							Thread.currentThread().getName(),
							ex.toString()));
				}
			}
		);
	}
		
	
	/**
	 * A container invokes this method before it ends the life of the
	 * Message-Driven object.
	 *
	 * This method is called with no transaction context.
	 */
	public void ejbRemove()
	{
		context = null;
	}
	
	
	/**
	 * Callback method invoked by the container when JMS messages are
	 * delivered to this Bean.
	 */
	public void onMessage(Message m)
	{
		try
		{
			if ( !(m instanceof ObjectMessage) )
			{
				log.error(
					Localizer.localizeWithParams(
						"LsBpmErrors",
						"error.policyExec.objectMismatch.fmt",
						m.getClass().getName(), m ) );
				return;
			}
			
			Object objectMsg = ((ObjectMessage)m).getObject();
			if ( log.isDebugEnabled() )
				log.debug( "Got message: " + objectMsg );
					
			//  Check for composite message.
			if (objectMsg instanceof CompositePolicyMessage)
			{
				CompositePolicyMessage cpm = (CompositePolicyMessage)objectMsg;
				
				Object part = null;					
				Iterator i = cpm.messages();
				while (i.hasNext())
				{
					part = i.next();
					if (part instanceof PolicyEventMessage)
						handleEventMessage((PolicyEventMessage)part);
					else if (part instanceof PolicyExecuteMessage)
						handleExecuteMessage((PolicyExecuteMessage)part);
				}
			}
			else if (objectMsg instanceof PolicyEventMessage)
				handleEventMessage((PolicyEventMessage)objectMsg);
			else if (objectMsg instanceof PolicyExecuteMessage)
				handleExecuteMessage((PolicyExecuteMessage)objectMsg);
			else
				throw new JMSException(
					"Got unexpected message object type " + objectMsg.getClass().getName() );
		}
		catch(Throwable error)
		{
			log.error(
				Localizer.localize("LsBpmErrors", "error.policyExec.getJMSMessage.txt"),
				error);
		}
		
		return;
	}

	
	protected void handleEventMessage(final PolicyEventMessage message)
	{
		try
		{
			final ReactorEvent event = message.getEvent();

			if (event == null)
			{
				//  Shouldn't ever happen
				log.error(
					Localizer.localize("LsBpmErrors", "error.policyExec.noEvent.txt"));
				return;
			}

			ReactorObjectId scopeNodeId = event.getScopeNodeId();
			List applicablePolicies = pCache.retrieve(event, scopeNodeId);
			if (applicablePolicies == null)
			{
				log.error(
						Localizer.localize("LsBpmErrors", "error.polixyExec.queryAll.txt"));
				return;
			}

			if ( log.isDebugEnabled() )
				log.debug(
					"PolicyExecutionService received event '" + event +
					"' and retrieved " + applicablePolicies.size() +
					" Policies for execution." );
			
			//  We require all policies/events to be executed, so
			//  don't stop because of an error.
			Set errorSet = new HashSet();
			Iterator i = applicablePolicies.iterator();
			
			while(i.hasNext())
			{
				Policy p = (Policy)i.next();
				try {
					execute(p, event);
				} catch (PolicyInstantiationException e) {
					errorSet.add(e);
				}
			}
			
			if (errorSet.isEmpty())
				return;
			
			//  We have at least one failure here, report out the errors.
			log.error(
					Localizer.localizeWithParams(
						"LsBpmErrors", "error.policyExec.someNoExecuted.fmt", errorSet));
		}
		catch(Exception e)
		{
			log.error(
				Localizer.localize("LsBpmErrors", "error.policyExec.eventHandling.txt"),
				e);
		}
	}
	
	
	protected void handleExecuteMessage(PolicyExecuteMessage message)
	{
		try
		{
			ReactorObjectId policyID = message.getPolicyID();
			ReactorEvent event = message.getEvent();
			
			if (policyID == null)
			{
				log.error(Localizer.localize("LsBpmErrors", "error.policyExec.nullPolicy"));
				return;
			}

			Policy p = pCache.retrieve(policyID);
			if (p == null)
			{
				log.error(
						Localizer.localizeWithParams("LsBpmErrors", "error.getObjectForId.fmt", policyID));
				return;
			}
			
			execute(p, event);
		}
		catch (Exception e)
		{
			log.error(
				Localizer.localize(
					"LsBpmErrors", "error.policyExec.eventHandling.txt"), e);
		}
	}
	
	
	protected void execute(final Policy p, final ReactorEvent event)
		throws PolicyException
	{
		exec.execute(
				p,
				event,
				"Policy: " + p.getId() +
				" Instantiation ID: " + UniqueId.getId(),
				null,
				getAuthToken(),
				new ErrorHandler()
				{
					public void handle(Error er)
					{
						log.error(Localizer.localizeWithParams("LsBpmErrors", "error.policyExec.error.fmt", er.toString()));
					}
				},
				new ExceptionHandler()
				{
					public void handle(Exception ex)
					{
						log.error(Localizer.localizeWithParams("LsBpmErrors", "error.policyExec.exception.fmt", ex.toString()));
					}
				});
	}

	
	protected String getAuthToken()
		throws PolicyInstantiationException
	{
		ServiceRequestObj request = new ServiceRequestObj(
				"authentication_get_system_token", null);
		ServiceResponseObj response = request.send("AuthenticationService");
		//  First check - Did we even get the authentication token?
		if (response.failed())
		{
			String message = Localizer.localizeWithParams(
					"LsBpmErrors", "error.policyExec.getSystemToken.fmt", response);
			log.error(message);
			throw new PolicyInstantiationException(message);
		}
		
		String authToken =
			(String)response.getReturnValue("authentication_token", String.class);
		if (authToken == null)
		{
			//  Second check - We got a response, but no token?
			String message = Localizer.localize("LsBpmErrors", "error.policyExec.nullToken.txt");
			log.error(message);
			throw new PolicyInstantiationException(message);
		}
		
		return authToken;
	}
}
