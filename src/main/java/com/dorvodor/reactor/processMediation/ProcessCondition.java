package com.dorvodor.reactor.processMediation;

import java.io.Serializable;

/**
 * A condition on the state or statuses of processes, used by
 * preconditions and change conditions.
 */
public abstract class ProcessCondition implements Serializable {
}
