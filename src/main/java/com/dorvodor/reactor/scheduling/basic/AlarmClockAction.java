package com.dorvodor.reactor.scheduling.basic;

/**
 * Action run by an AlarmClock when its time arrives
 */
public interface AlarmClockAction {
	public void run();
}
