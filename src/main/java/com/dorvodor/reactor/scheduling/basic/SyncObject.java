/*
 * Empty serializable class with no state or methods of its own.
 */
package com.dorvodor.reactor.scheduling.basic;

import java.io.Serializable;

public class SyncObject implements Serializable
{
}
