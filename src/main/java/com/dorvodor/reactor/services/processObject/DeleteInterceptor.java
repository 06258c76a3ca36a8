package com.dorvodor.reactor.services.processObject;

import com.dorvodor.i18n.Localizer;
import com.dorvodor.reactor.processMediation.hibernate.HibProcess;
import com.dorvodor.reactor.processMediation.hibernate.HibTimerSpec;
import com.dorvodor.reactor.services.ServiceRequestObj;
import com.dorvodor.reactor.services.ServiceResponseObj;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Set;

import net.sf.hibernate.Interceptor;
import net.sf.hibernate.type.Type;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Hibernate interceptor of delete sessions: when a process is deleted,
 * the timers started for it are removed from the TimerService.  It changes
 * nothing else.
 */
public class DeleteInterceptor implements Interceptor {

    private static Log log = LogFactory.getLog(DeleteInterceptor.class);

    /**
     * Removes the started timers of a deleted process.  A timer that cannot
     * be removed is logged; the delete goes on.
     */
    public void onDelete(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        if (!(entity instanceof HibProcess)) {
            return;
        }

        Set timerSpecs = ((HibProcess) entity).getTimerSpecs();

        if (timerSpecs == null) {
            return;
        }

        for (Iterator i = timerSpecs.iterator(); i.hasNext();) {
            String timerId = ((HibTimerSpec) i.next()).getStartedTimerId();

            if ((timerId == null) || (timerId.length() == 0)) {
                continue;
            }

            ServiceRequestObj request = new ServiceRequestObj("timer_remove_timer", "ProcessObjectService");
            request.setParameter("timerId", timerId);

            ServiceResponseObj response = request.send("TimerService");

            if (response.failed()) {
                log.error(Localizer.localize("LsBpmErrors", "error.removeTimer.txt") + timerId + ": " + response);
            }
        }
    }

    /** @return false: the state is not changed. */
    public boolean onLoad(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        return false;
    }

    /** @return false: the state is not changed. */
    public boolean onFlushDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState,
        String[] propertyNames, Type[] types) {
        return false;
    }

    /** @return false: the state is not changed. */
    public boolean onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        return false;
    }

    /** Does nothing. */
    public void preFlush(Iterator entities) {
    }

    /** Does nothing. */
    public void postFlush(Iterator entities) {
    }

    /** @return null: Hibernate decides. */
    public Boolean isUnsaved(Object entity) {
        return null;
    }

    /** @return null: Hibernate decides. */
    public int[] findDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState,
        String[] propertyNames, Type[] types) {
        return null;
    }

    /** @return null: Hibernate instantiates. */
    public Object instantiate(Class clazz, Serializable id) {
        return null;
    }
}
