package com.dorvodor.reactor.processMediation;

import java.io.Serializable;

/**
 * A change made to a process when a change condition becomes true.
 * Changes are immutable.
 */
public abstract class ProcessChange implements Serializable {
}
