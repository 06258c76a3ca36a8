package com.dorvodor.reactor.services.timer;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/**
 * EJB Home Interface for the Timer Service
 * @see {@link TimerServiceBean}
 */
public interface TimerServiceHome extends EJBLocalHome {
    public TimerService create() throws CreateException;
}
