/*
 * Serial port type that adds no state or behaviour to Device, so it differs from a plain device
 * record only by its class.
 */
package com.e2e.pulsenet.common.model.types;

import com.e2e.stingray.core.data.model.device.Device;

/**
 * A serial port of a radio: an id plus data (description, baud, data bits, parity, stop bits), stored in
 * the radio's device data. It reuses the platform's id-plus-data record.
 */
public class SerialPort extends Device {
    private static final long serialVersionUID = 1L;

    public SerialPort() {
    }

    public SerialPort(String id) {
        super(id);
    }
}
