package com.dorvodor.reactor.scheduling;

import com.dorvodor.i18n.Localizer;
import com.dorvodor.reactor.ReactorProperties;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The purpose of the SchedulingFactory is to create the SchedulingThreadManager
 *   and SchedulingRequestHandler objects from the configured scheduling module.
 */
public class SchedulingFactory {
	/**
	 * For logging
	 */
	private static Log log = LogFactory.getLog(SchedulingFactory.class);

	/**
	 * Module containing the scheduling implementation
	 */
	protected SchedulingModule module;

	/**
	 * Constructor
	 */
	public SchedulingFactory() {
		// The module class name comes from the scheduling.module key in TimerService.properties.
		Properties p = ReactorProperties.getProperties("TimerService.properties");
		
		String moduleName = p.getProperty("scheduling.module");
		// Every failure below logs and returns, leaving module null, so createThreadManager then
		// returns null instead of the constructor throwing.
		if (moduleName == null) {
			log.error(Localizer.localize("LsBpmErrors", "error.schedulingModuleConfig.txt"));
			return;
		}
		
		// Load the module class and construct new modules
		Class objClass = null;
		Object obj = null;
		try {
			// moduleName must be a fully qualified class name on the classpath.
			objClass = Class.forName(moduleName);
		} catch (ClassNotFoundException e) {
			log.error(Localizer.localizeWithParams("LsBpmErrors", "error.missingSchedulingModule.fmt", moduleName));
			return;
		}
		
		try {
			// The module class needs an accessible no-argument constructor.
			obj = objClass.newInstance();
		} catch (IllegalAccessException e) {
			log.error(Localizer.localizeWithParams("LsBpmErrors", "error.schedulingModule.missingConstructor.fmt", moduleName), e);
			return;
		} catch (InstantiationException e) {
			log.error(Localizer.localizeWithParams("LsBpmErrors", "error.schedulingModule.failedConstructor.fmt", moduleName), e);
			return;
		}
		
		if (obj == null) {
			log.error(Localizer.localizeWithParams("LsBpmErrors", "error.schedulingModule.nullFromConstructor.fmt", moduleName));
			return;
		}
		
		// The class must implement SchedulingModule, or this cast throws ClassCastException.
		module = (SchedulingModule) obj;
		
	}
	
	/**
	 * Create a SchedulingThreadManager, or return null if the scheduling module could not be loaded
	 */
	public SchedulingThreadManager createThreadManager() {
		// null means the constructor could not load the module; the reason was already logged.
		return (this.module == null ? null : this.module.createThreadManager());
	}
	
	/**
	 * Create and return a new SchedulingRequestHandler object for setting timers.
	 */
	public SchedulingRequestHandler createRequestHandler() {
		return this.module.createRequestHandler();
	}
}
