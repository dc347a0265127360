/*
 * Counts down a per-device budget of missed collection responses and maps the count to three
 * availability states. A reset loads the forgive value, each miss decrements toward zero, and the
 * state is read against that same forgive value.
 */
package com.e2e.pulsenet.service.dlink.service;

import com.google.common.base.Preconditions;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceResponseCounter {

  private static final Logger logger = LoggerFactory.getLogger(DeviceResponseCounter.class);

  private final String serialNumber;
  private int missedCollectionCounter;

  /**
   * Zero is both the counter's floor and the unavailable state; ConnectionStateDetails uses it to
   * tag devices.
   */
  public static final int UNAVAILABLE = 0;
  private static final int MISSED_COLLECTION = 1;
  private static final int AVAILABLE = 2;

  public DeviceResponseCounter() {
    this((String) null);
  }

  public DeviceResponseCounter(final String serialNumber) {
    this.serialNumber = serialNumber;
    setUnavailable();
  }

  /**
   * Copies the count as it stands rather than resetting it.
   */
  public DeviceResponseCounter(final DeviceResponseCounter rspCounter) {
    Preconditions.checkArgument(rspCounter != null, "Response counter must not be null");
    this.serialNumber = rspCounter.serialNumber;
    this.missedCollectionCounter = rspCounter.missedCollectionCounter;
  }

  public void setUnavailable() {
    missedCollectionCounter = UNAVAILABLE;
  }

  // returns the counter value from before the decrement
  public int decrementCounter() {
    int state;
    // Stops at zero. Counter 2 returns 2 and becomes 1; at 0 it returns 0 and stays there.
    if (missedCollectionCounter > UNAVAILABLE) {
      state = missedCollectionCounter;
      missedCollectionCounter--;
    } else {
      state = UNAVAILABLE;
    }
    return state;
  }

  public void resetCounter(final int forgiveMissedResponses) {
    logger.debug("Resetting missed collection counter to {} for {}", forgiveMissedResponses,
        ObjectUtils.defaultIfNull(this.serialNumber, "Master"));
    this.missedCollectionCounter = forgiveMissedResponses;
  }

  public int getAvailableState(final int forgiveMissedResponses) {
    // With forgive 3, a counter of 3 gives AVAILABLE, 1 or 2 give MISSED_COLLECTION, and 0 gives
    // UNAVAILABLE. With forgive 0, this first check wins, so 0 reads AVAILABLE.
    if (missedCollectionCounter == forgiveMissedResponses) {
      return AVAILABLE;
    }
    if (missedCollectionCounter == UNAVAILABLE) {
      return UNAVAILABLE;
    }
    return MISSED_COLLECTION;
  }

  public String getSerialNumber() {
    return serialNumber;
  }

  @Override
  public String toString() {
    return "DeviceResponseCounter [serialNumber=" + serialNumber + ", missedCollectionCounter=" + missedCollectionCounter + "]";
  }
}
