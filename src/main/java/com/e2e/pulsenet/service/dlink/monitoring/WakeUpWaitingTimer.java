/*
 * Single-method contract implemented by the timers that WakeUpWaitingTimerFactory returns.
 */
package com.e2e.pulsenet.service.dlink.monitoring;

interface WakeUpWaitingTimer
{
  public abstract void waiting4Collect(int register, long waitTime);
}
