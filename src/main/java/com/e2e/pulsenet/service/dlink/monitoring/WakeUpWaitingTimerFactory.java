/*
 * Chooses a wake-up timer for an authorized device from the radio type of its master.
 */
package com.e2e.pulsenet.service.dlink.monitoring;

import com.e2e.pulsenet.service.dlink.message.DLinkRadioType;
import com.e2e.pulsenet.service.dlink.service.DlinkServiceLocator;
import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

class WakeUpWaitingTimerFactory
{
  static WakeUpWaitingTimer getWakeUpWaitingTimer(Device authorizedDevice)
  {
    // A Remote is resolved to its master through the serial stored in ACCESS_POINT; a device with
    // any other role is treated as its own master.
    Device master = StringUtils.equals("Remote", authorizedDevice.getDataAsString(CoreDeviceData.ROLE))
      ? DlinkServiceLocator.getDlinkDeviceService().findDeviceBySerial(authorizedDevice.getDataAsString(CoreDeviceData.ACCESS_POINT))
      : authorizedDevice;

    // A model that DLinkRadioType.get maps to null defaults to SD, so only a TRANSNET master
    // yields the TransNet timer and every other type gets the default one.
    switch (ObjectUtils.defaultIfNull(
      DLinkRadioType.get(master.getDataAsString(CoreDeviceData.MODEL)), DLinkRadioType.SD))
    {
      case TRANSNET:
        return new TransNetRemoteWakeUpWaitingTimer(authorizedDevice);
      default:
        return new DefaultWakeUpWaitingTimer();
    }
  }
}
