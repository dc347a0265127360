/*
 * Delays register collection for a TransNet remote until a per-register waiting time, counted from
 * the moment the timer was created, has passed. waiting4Collect walks the RegisterWaitingTimeEnum
 * entries found for this class, and for each one that matches the requested register on a device
 * whose role is Remote, it sleeps for whatever time is still left. An interrupted sleep restores
 * the interrupt flag and lets collection go on.
 */
package com.e2e.pulsenet.service.dlink.monitoring;

import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;
import com.google.common.base.Preconditions;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TransNetRemoteWakeUpWaitingTimer implements WakeUpWaitingTimer
{
  private static final Logger logger = LoggerFactory.getLogger(TransNetRemoteWakeUpWaitingTimer.class);

  /**
   * Set when the timer is created and never reset, so every wait is counted down from this one
   * moment.
   */
  private long awakenTime = System.currentTimeMillis();
  private final Device authorizedDevice;

  public TransNetRemoteWakeUpWaitingTimer(Device authDev)
  {
    Preconditions.checkArgument(null != authDev, "AuthorizedDevices must not be null");
    this.authorizedDevice = authDev;
  }

  /**
   * Ready, meaning no wait is needed, when the device is not a Remote or the register differs from
   * this entry's register.
   */
  private boolean isReady(RegisterWaitingTimeEnum registerWaitingTimeEnum, int register)
  {
    return !StringUtils.equals("Remote", authorizedDevice.getDataAsString(CoreDeviceData.ROLE))
      || register != registerWaitingTimeEnum.getRegister();
  }

  @Override
  public void waiting4Collect(int register, long waitTime)
  {
    final String serialNumber = authorizedDevice.getDataAsString(CoreDeviceData.SERIAL_NUMBER);
    Collection<RegisterWaitingTimeEnum> registerWaitingTimeEnums
      = RegisterWaitingTimeEnum.findRegisterWaitingTimeEnum(this.getClass());

    for (RegisterWaitingTimeEnum registerWaitingTimeEnum : registerWaitingTimeEnums)
    {
      if (!isReady(registerWaitingTimeEnum, register))
      {
        String formattedRegister = String.format("0x%X", registerWaitingTimeEnum.getRegister());
        
        long delayTime = -1;
        // A waitTime of zero or more is used only when the register argument equals 100; otherwise
        // the entry's own waiting time applies.
        if (register == 100 && waitTime >= 0)
        {
          logger.debug("Using preconfigured wait time for collecting register " + formattedRegister
            + " for device(" + serialNumber + ")");
          delayTime = calcWaitingTime(waitTime);
        }
        else
        {
          logger.debug("No valid preconfigured wait time found for collecting register " + formattedRegister 
              + " for device(" + serialNumber + "), looking up default...");
          delayTime = calcWaitingTime(registerWaitingTimeEnum);
        }
        
        // A wait that has already elapsed gives a negative delay and ends the whole method, so
        // later entries are not checked; a delay of exactly zero still calls sleep.
        if (delayTime < 0)
        {
          logger.debug("No wait time defined for collecting register " + formattedRegister 
              + " for device(" + serialNumber + ")");
          return;
        }
        logger.debug("Waiting " + delayTime + " millisecond for collect device(" + serialNumber + ")"
          + ", register " + formattedRegister);
        try
        {
          Thread.sleep(delayTime);
        }
        catch (InterruptedException e)
        {
          // Restoring the interrupt flag keeps the interruption visible to callers while
          // collection proceeds.
          Thread.currentThread().interrupt();
          logger.error("Interrupted the delay processing for waiting device(" + serialNumber + ") prepare register "
            + formattedRegister + ", collect will continue...", e);
        }
      }
    }
  }
  
  private long calcWaitingTime(RegisterWaitingTimeEnum registerWaitingTimeEnum)
  {
    return calcWaitingTime(registerWaitingTimeEnum.getWaitingTime());
  }
  
  /**
   * The remaining wait is the target minus the time elapsed since awakenTime; for 5000 ms with
   * 2000 ms elapsed it is 3000, and with 6000 ms elapsed it is -1000.
   */
  private long calcWaitingTime(long waitTime)
  {
    return waitTime - (System.currentTimeMillis() - awakenTime);
  }
}
