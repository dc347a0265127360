// Stand-in for the platform device-data keys: the String keys of Device.setData/getDataAs* (camelCase of the constant name).
package com.e2e.stingray.core.data.model.device;

public final class CoreDeviceData {
    public static final String ACCESS_POINT = "accessPoint";
    public static final String ACTIVE_DEVICE = "activeDevice";
    public static final String ALERTS = "alerts";
    public static final String AVAILABILITY = "availability";
    public static final String AVAILABLE = "available";
    public static final String BAUD = "baud";
    public static final String CLUSTER = "cluster";
    public static final String CONN_REMOTES = "connRemotes";
    public static final String CTS_DELAY = "ctsDelay";
    public static final String DATA_BITS = "dataBits";
    public static final String DC_VOLTAGE = "dcVoltage";
    public static final String DEPTH = "depth";
    public static final String DESCRIPTION = "description";
    public static final String DEVICE_CONTACT = "deviceContact";
    public static final String DEVICE_ID = "deviceId";
    public static final String DEVICE_STATUS = "deviceStatus";
    public static final String DISCOVERY_MODIFIED = "discoveryModified";
    public static final String DISCOVERY_PROBLEMS = "discoveryProblems";
    public static final String DISCOVERY_TIME = "discoveryTime";
    public static final String FAILOVER_DEVICE = "failoverDevice";
    public static final String FAILOVER_EVENT = "failoverEvent";
    public static final String FIRMWARE_VERSION = "firmwareVersion";
    public static final String GATEWAY = "gateway";
    public static final String HARDWARE_REVISION = "hardwareRevision";
    public static final String IP_ADDRESS = "ipAddress";
    public static final String LAST_CONFIG_POLL_TIME = "lastConfigPollTime";
    public static final String LAST_EXTENDED_POLL_TIME = "lastExtendedPollTime";
    public static final String LAST_FAILOVER_TIME = "lastFailoverTime";
    public static final String LAST_POLL_TIME = "lastPollTime";
    public static final String MAC_ADDRESS = "macAddress";
    public static final String MANAGED_WITH_PARENT = "managedWithParent";
    public static final String MODEL = "model";
    public static final String MODEL_NUMBER = "modelNumber";
    public static final String NAME = "name";
    public static final String NETMASK = "netmask";
    public static final String NETWORK_ADDRESS = "networkAddress";
    public static final String PARENT = "parent";
    public static final String PARITY = "parity";
    public static final String PORT = "port";
    public static final String POWER_CONTACT_VOLTAGE = "powerContactVoltage";
    public static final String POWER_SETTING = "powerSetting";
    public static final String RESPONSE_TIME = "responseTime";
    public static final String ROLE = "role";
    public static final String RSSI = "rssi";
    public static final String RTU_SIM_ID = "rtuSimId";
    public static final String RTU_SIM_STATE = "rtuSimState";
    public static final String RX_FREQ = "rxFreq";
    public static final String SERIAL_NUMBER = "serialNumber";
    public static final String SNR = "snr";
    public static final String SOFTWARE_REV_ID = "softwareRevId";
    public static final String SOFTWARE_REV_NUM = "softwareRevNum";
    public static final String SSH_PASSWORD = "sshPassword";
    public static final String SSH_USER = "sshUser";
    public static final String STOP_BITS = "stopBits";
    public static final String TEMPERATURE = "temperature";
    public static final String TLS_PASSPHRASE = "tlsPassphrase";
    public static final String TX_FREQ = "txFreq";
    public static final String TX_POWER = "txPower";
    public static final String UNIT_ID = "unitId";
    public static final String UPTIME = "uptime";

    private CoreDeviceData() {
    }
}
