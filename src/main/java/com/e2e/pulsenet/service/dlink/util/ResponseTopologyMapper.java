/*
 * Turns decoded DLink register responses into data fields on device records, and reconciles each
 * device's alarm word with the alert service. mapResponse is the entry point. It switches on the
 * register number and writes values onto the remote radio, or for alarm sense onto the master
 * device. It calls helpers that filter signal readings, resolve sync-status topology and handle
 * alarms. For a remote, the sync-status register resolves its parent through the connection state
 * kept by the DLink device service, and tree depth decides whether masters or downstream devices
 * are searched. Alarm words become "dlink:"-prefixed names stored on the device and compared with
 * active alerts, so stale alerts are cleared and new ones raised, all gated by the "Dlink -
 * Alerts" rule.
 */
package com.e2e.pulsenet.service.dlink.util;

import com.e2e.pulsenet.common.model.MdsData;
import com.e2e.pulsenet.common.model.types.AlarmSense;
import com.e2e.pulsenet.common.model.types.DualRadioConfig;
import com.e2e.pulsenet.common.model.types.RelaySwitchStation;
import com.e2e.pulsenet.common.model.types.SdDevBehavior;
import com.e2e.pulsenet.common.model.types.SdDtype;
import com.e2e.pulsenet.common.model.types.SdMasterType;
import com.e2e.pulsenet.common.model.types.SdModemSetting;
import com.e2e.pulsenet.common.model.types.SdRadioMode;
import com.e2e.pulsenet.common.model.types.SdRadioModeType;
import com.e2e.pulsenet.common.model.types.SerialPort;
import com.e2e.pulsenet.service.dlink.common.DLinkConstants;
import com.e2e.pulsenet.service.dlink.message.DLinkRadioType;
import com.e2e.pulsenet.service.dlink.message.DLinkResponseMsg;
import com.e2e.pulsenet.service.dlink.message.DLinkUtils;
import com.e2e.pulsenet.service.dlink.message.DLinkVariable;
import com.e2e.pulsenet.service.dlink.message.EncodingUtils;
import com.e2e.pulsenet.service.dlink.service.ConnectionStateDetails;
import com.e2e.pulsenet.service.dlink.service.DlinkServiceLocator;
import com.e2e.stingray.common.util.ListUtils;
import com.e2e.stingray.core.data.model.alert.Alert;
import com.e2e.stingray.core.data.model.alert.AlertSeverity;
import com.e2e.stingray.core.data.model.data.Timestamp;
import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.core.data.model.rule.Rule;
import com.e2e.stingray.core.service.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static methods and constants; all mutable state lives on the Device objects passed in
 * and in the services reached through the locators.
 */
public class ResponseTopologyMapper {

    private static final Logger logger = LoggerFactory.getLogger(ResponseTopologyMapper.class);
    /**
     * Rule looked up by name to gate alert processing; it is also the rule placed on the update
     * record sent when an alert is cleared.
     */
    private static final String ALERTS_RULE = "Dlink - Alerts";
    /**
     * Matches a day count, the literal "days, " text, then exactly six digits read as HHMMSS, with
     * optional surrounding whitespace; matches() requires the whole string to fit.
     */
    private static final Pattern SD_UPTIME_PATTERN = Pattern.compile("\\s*(\\d+) days, (\\d\\d\\d\\d\\d\\d)\\s*");

    /**
     * Writes one register's values onto sdRadio, except alarm sense, which goes onto masterDevice.
     * Passing the same object for both means the master is answering for itself, and several cases
     * test this with ==. A null response does nothing, and a response without successful values
     * can only set the default name.
     */
    public static void mapResponse(DLinkResponseMsg response, Device sdRadio, Device masterDevice, DLinkRadioType radioType, ConnectionStateDetails.RadioMasterIndex index) {
        // Fills an empty NAME with the unit address (unit 17 gives "17"), even when the response
        // carries no usable values.
        if (response != null && StringUtils.isEmpty(sdRadio.getDataAsString(CoreDeviceData.NAME))) {
            sdRadio.setData(CoreDeviceData.NAME, Integer.toString(response.getUnitAddr()));
        }
        if (response != null && response.isSuccessfulResponseWithValues()) {
            logger.debug("Register in response: " + response.getRegister());

            // Any register without a case here reaches the default branch and is logged as an
            // error, so a newly polled register needs its own case or a place in the ignored list.
            switch (response.getRegister()) {

                // Enum-index registers in this switch map the integer to an enum ordinal;
                // out-of-range values such as -1, or a value equal to values().length, leave the
                // stored field as it was.
                case 0x0032: { //50
                    int db = response.getIntValue();
                    if (db >= 0 && db < SdDevBehavior.values().length) {
                        SdDevBehavior behavior = SdDevBehavior.values()[db];
                        sdRadio.setData(MdsData.SD_DEV_BEHAVIOR, behavior);
                    }
                    break;
                }
                case 0x0033: { //51
                    List<SerialPort> serialPorts = new ArrayList<>();
                    // The stored list holds one port built from this response and replaces any
                    // earlier list.
                    serialPorts.add(TopologyUtils.createPnSerialPort(sdRadio, response));
                    sdRadio.setData(MdsData.SERIAL_PORTS, serialPorts);
                    break;
                }
                case 0x0034: { //52
                    sdRadio.setData(CoreDeviceData.POWER_SETTING, response.getIntValue());
                    break;
                }
                case 0x004d: { //77
                    // Register 77 packs several readings: RSSI at index 0, SNR at 1, a flag at 2,
                    // TX power at 3, and an alarm word at 4, which is read only when the flag is
                    // true and more than four values came back.
                    processRssi(sdRadio, response.getValue(0).toDouble());
                    processSnr(sdRadio, response.getValue(1).toDouble());
                    sdRadio.setData(CoreDeviceData.TX_POWER, response.getValue(3).toDouble());
                    int alertResponses = 0;
                    if (response.getValue(2).toBoolean() && response.getValues().length > 4) {
                        alertResponses = response.getValue(4).toInt();
                    }
                    // Called even with 0, so a false flag or a short response clears ALERTS and
                    // the device's active alerts.
                    addAlerts(alertResponses, sdRadio, radioType);
                    break;
                }
                case 0x0050: { // 80
                    sdRadio.setData(CoreDeviceData.TX_POWER, response.getDoubleValue());
                    break;
                }
                case 0x005c: { // 92
                    // Register 92 carries only the alarm word; zero clears alerts as described in
                    // addAlerts.
                    addAlerts(response.getIntValue(), sdRadio, radioType);
                    break;
                }
                case 0x005f: { // 95
                    sdRadio.setData(MdsData.DC_VOLTAGE2, response.getDoubleValue());
                    break;
                }
                case 0x0061: { // 97
                    // Scaled down by 1000, e.g. 12500 becomes 12.5.
                    sdRadio.setData(CoreDeviceData.DC_VOLTAGE, response.getDoubleValue() / 1000);
                    break;
                }
                case 0x0062: { // 98
                    sdRadio.setData(CoreDeviceData.TEMPERATURE, response.getDoubleValue());
                    break;
                }
                case 0x0063: { // 99
                    processSnr(sdRadio, response.getDoubleValue());
                    break;
                }
                case 0x0064: { // 100
                    processRssi(sdRadio, response.getDoubleValue());
                    break;
                }
                case 0x0065: { // 101
                    sdRadio.setData(CoreDeviceData.SOFTWARE_REV_ID, response.getStringValue());
                    break;
                }
                case 0x0066: { // 102
                    sdRadio.setData(CoreDeviceData.MODEL_NUMBER, response.getStringValue());
                    break;
                }
                case 0x0067: { // 103
                    sdRadio.setData(CoreDeviceData.SOFTWARE_REV_NUM, response.getStringValue());
                    break;
                }
                case 0x0068: { // 104
                    sdRadio.setData(CoreDeviceData.SERIAL_NUMBER, response.getStringValue());
                    // The unit id comes from the response header, not from its values.
                    sdRadio.setData(CoreDeviceData.UNIT_ID, response.getUnitAddr());
                    break;
                }
                case 0x0069: { // 105
                    sdRadio.setData(CoreDeviceData.HARDWARE_REVISION, response.getStringValue());
                    break;
                }
                // Both registers feed the same boolean field.
                case 0x006c: // 108
                case 0x07c3: { // 1987
                    sdRadio.setData(MdsData.STANDBY_EQUIPPED_STATUS, response.getBooleanValue());
                    break;
                }
                case 0x006b: { // 107
                    sdRadio.setData(CoreDeviceData.RX_FREQ, response.getValue(0).toInt());
                    sdRadio.setData(CoreDeviceData.TX_FREQ, response.getValue(1).toInt());
                    break;
                }
                case 0x0078: { // 120
                    int dt = response.getIntValue();
                    if (dt >= 0 && dt < SdDtype.values().length) {
                        SdDtype dtype = SdDtype.values()[dt];
                        sdRadio.setData(MdsData.SD_DTYPE, dtype);
                    }
                    break;
                }
                // Registers acknowledged but not mapped; listing them keeps them out of the
                // default branch's error log.
                case 0x0044: // 68
                case 0x006a: // 106
                case 0x0070: // 112
                case 0x0079: // 121
                case 0x007a: // 122
                case 0x007b: // 123
                case 0x007c: // 124
                case 0x007d: // 125
                case 0x0124: // 292
                case 0x0142: // 322
                case 0x0143: // 323
                    break;
                case 0x0120:  //288
                    sdRadio.setData(CoreDeviceData.CTS_DELAY, response.getIntValue());
                    break;
                case 0x0121: // 289
                    sdRadio.setData(MdsData.PTT_DELAY, response.getIntValue());
                    break;
                case 0x0122: // 290
                    sdRadio.setData(MdsData.SCD_DELAY, response.getIntValue());
                    break;
                case 0x0123: { //291
                    DLinkVariable[] vals = response.getValues();
                    // Expects at least two values: seconds at index 0 and the state as text at
                    // index 1.
                    sdRadio.setData(MdsData.TIMEOUT_TIMER_SECS, vals[0].toInt());
                    sdRadio.setData(MdsData.TIMEOUT_TIMER_STATE, vals[1].toString());
                    break;
                }
                case 0x0130: // 304
                    sdRadio.setData(MdsData.DATA_KEY_MODE, response.getStringValue());
                    break;
                case 0x0131: // 305
                    sdRadio.setData(MdsData.CONTINUOUS_KEY, response.getStringValue());
                    break;
                case 0x0132: // 306
                    sdRadio.setData(MdsData.EMPHASIS, response.getStringValue());
                    break;
                case 0x0133: // 307
                    sdRadio.setData(MdsData.SEAMLESS_SETTING, response.getBooleanValue());
                    break;
                case 0x0134: // 308
                    sdRadio.setData(MdsData.SEAMLESS_TIMER, response.getIntValue());
                    break;
                case 0x0140: { // 320
                    int setting = response.getIntValue();
                    if (setting >= 0 && setting < SdModemSetting.values().length) {
                        sdRadio.setData(MdsData.SD_MODEM_SETTING, SdModemSetting.values()[setting]);
                    }
                    break;
                }
                case 0x0150: // 336
                    // Stored on the master device, not the remote. A failed inner check yields
                    // NONE, and any successful value other than ASENSE_LO yields HI.
                    masterDevice.setData(MdsData.ALARM_SENSE, parseAlarmSense(response));
                    break;
                case 0x0160: { // 352
                    DLinkVariable[] vars = response.getValues();
                    // Applied only when exactly two values arrive; a null entry stores null for
                    // that field.
                    if (vars.length == 2)  {
                        sdRadio.setData(CoreDeviceData.DEVICE_CONTACT, vars[0] != null ? vars[0].toString() : null);
                        sdRadio.setData(CoreDeviceData.DESCRIPTION, vars[1] != null ? vars[1].toString() : null);
                    }
                    break;
                }
                case 0x0200: { // 512
                    DLinkVariable[] vars = response.getValues();
                    // Same exact-pair rule as register 352, but here the entries are not
                    // null-checked.
                    if (vars.length == 2)  {
                        sdRadio.setData(CoreDeviceData.RTU_SIM_ID, vars[0].toInt());
                        sdRadio.setData(CoreDeviceData.RTU_SIM_STATE, vars[1].toString());
                    }
                    break;
                }
                case 0x04e8: { // 1256
                    sdRadio.setData(CoreDeviceData.NETWORK_ADDRESS, response.getIntValue());
                    break;
                }
                case 0x04ee: { // 1262
                    int modeType = response.getIntValue();
                    if (modeType >= 0 && modeType < SdRadioModeType.values().length) {
                        sdRadio.setData(MdsData.SD_RADIO_MODE_TYPE, SdRadioModeType.values()[modeType]);
                    }
                    break;
                }
                case 0x04f0: { // 1264
                    sdRadio.setData(MdsData.EXTENSION_ADDRESS, response.getIntValue());
                    break;
                }
                case 0x04f6: { // 1270
                    // Identity decides the role: the same object for both parameters means the
                    // master is reporting its own sync state; otherwise the remote's parent is
                    // resolved.
                    if (sdRadio == masterDevice) mapSyncStatusRegisterMaster(response, sdRadio);
                    else mapSyncStatusRegisterRemote(response, sdRadio, masterDevice, index);
                    break;
                }
                case 0x04f8: { // 1272
                    // Ignored when the master itself answers.
                    if (sdRadio != masterDevice) {
                        sdRadio.setData(MdsData.EXTENSION_MAP, response.getIntValue());
                    }
                    break;
                }
                case 0x04f9: { // 1273
                    sdRadio.setData(MdsData.PRIMARY_EXTENSION_ADDRESS, response.getIntValue());
                    break;
                }
                case 0x0510: { // 1296
                    int i = response.getIntValue();
                    // Raw count multiplied by a fixed factor and by 10, e.g. 1000 gives about
                    // 8.0586.
                    double voltage = 0.0008058608058608059 * i * 10.0;
                    sdRadio.setData(CoreDeviceData.POWER_CONTACT_VOLTAGE, voltage);
                    break;
                }
                case 0x07f0: { // 2032
                    // 0 gives "A"; any other value, including negatives, gives "B".
                    sdRadio.setData(MdsData.ACTIVE_RADIO, (response.getIntValue() == 0 ? "A" : "B"));
                    break;
                }
                case 0x07f2:  // 2034
                    sdRadio.setData(MdsData.REPEATER_SETTING, response.getBooleanValue());
                    break;
                case 0x07f1: { // 2033
                    int i = response.getIntValue();
                    if (i >= 0 && i < RelaySwitchStation.values().length) {
                        sdRadio.setData(MdsData.RELAY_SWITCH_STATION, RelaySwitchStation.values()[i]);
                    }
                    break;
                }
                case 0x0937: { // 2359
                    String s = response.getStringValue();
                    // The uptime text must match SD_UPTIME_PATTERN in full; otherwise UPTIME is
                    // left unchanged.
                    Matcher uptimeMatcher = SD_UPTIME_PATTERN.matcher(s);
                        if (uptimeMatcher.matches()) {
                            String hms = uptimeMatcher.group(2);
                            int days = Integer.parseInt(uptimeMatcher.group(1));
                            int hours = Integer.parseInt(hms.substring(0,2));
                            int minutes = Integer.parseInt(hms.substring(2, 4));
                            int seconds = Integer.parseInt(hms.substring(4, 6));
                            // Example: "3 days, 041530" gives 3*86400 + 4*3600 + 15*60 + 30 =
                            // 274530 seconds.
                            int uptime  = (days * 86400) + (hours * 3600) + (minutes * 60) + seconds;
                            sdRadio.setData(CoreDeviceData.UPTIME, uptime);

                    }
                    break;
                }
                case 0x0938: { // 2360
                       sdRadio.setData(MdsData.SD_AUTO_FREQ, response.getBooleanValue());
                       break;
                }
                case 0x09b1: { // 2481
                    int m = response.getIntValue();
                    if (m >= 0 && m < SdRadioMode.values().length) {
                        SdRadioMode mode = SdRadioMode.values()[m];
                        sdRadio.setData(MdsData.SD_RADIO_MODE, mode);
                    }
                    break;
                }
                case 0x09ea: { // 2538
                    sdRadio.setData(MdsData.SD_SYSTEM_ID, response.getIntValue());
                    break;
                }
                case 0x0868: {// 2152
                    sdRadio.setData(MdsData.SERIAL_NUMBER_A, response.getIntValue());
                    break;
                }
                case 0x08e8: {// 2280
                    sdRadio.setData(MdsData.SERIAL_NUMBER_B, response.getIntValue());
                    break;
                }
                case 0x0900: {  //2304
                    logger.debug("Setting firmwareVersion " + response.getStringValue());
                    sdRadio.setData(CoreDeviceData.FIRMWARE_VERSION, response.getStringValue());
                    break;
                }
                case 0x0909: {//2313
                    sdRadio.setData(CoreDeviceData.DEVICE_CONTACT, response.getStringValue());
                    break;
                }
                case 0x090a: {//2314
                    sdRadio.setData(CoreDeviceData.DESCRIPTION, response.getStringValue());
                    break;
                }
                case 0x0920:  { //2336
                    sdRadio.setData(CoreDeviceData.MAC_ADDRESS, response.getStringValue());
                    break;
                }
                case 0x0924: {//2340
                    // Remote-only; the address, netmask and gateway are read from value indexes 0,
                    // 1 and 2.
                    if (sdRadio != masterDevice) {
                        sdRadio.setData(MdsData.SD_IP_ADDRESS, response.getStringValue());
                        sdRadio.setData(CoreDeviceData.NETMASK, response.getValues()[1].toString());
                        sdRadio.setData(CoreDeviceData.GATEWAY, response.getValues()[2].toString());
                    }
                    break;
                }
                default:
                    // Logs the master's address, port and serial with the remote id, so the
                    // unexpected register can be traced to a link.
                    logger.error("Master: " + masterDevice.getDataAsString(CoreDeviceData.IP_ADDRESS) +
                            ":" + masterDevice.getDataAsInteger(CoreDeviceData.PORT) +
                            " (Serial: " + masterDevice.getDataAsString(CoreDeviceData.SERIAL_NUMBER) +
                            ") remote: " + sdRadio.getId() + " Unexpected register encountered: " + response.getRegister());
            }
        }
    }

    /**
     * An RSSI of exactly -120.0 is treated as no reading and skipped, so the previous RSSI stays;
     * any other value, e.g. -95.5, is stored.
     */
    private static void processRssi(Device device, double rssi) {
        if (Double.compare(rssi, -120.0) != 0) {
            device.setData(CoreDeviceData.RSSI, rssi);
        }
    }

    /**
     * An SNR of exactly 0.0 is likewise skipped and leaves the stored SNR untouched.
     */
    private static void processSnr(Device device, double snr) {
        if (Double.compare(snr, 0.0) != 0) {
            device.setData(CoreDeviceData.SNR, snr);
        }
    }

    private static boolean isSdMasterStation(Device sdRadio) {
        return "06-6793A01".equals(sdRadio.getDataAsString(CoreDeviceData.FIRMWARE_VERSION));
    }

    /**
     * Sets the master type on the master. The sync master's unit id is kept as text only when
     * three values came back.
     */
    private static void mapSyncStatusRegisterMaster(DLinkResponseMsg response, Device masterDevice) {
        SdMasterType masterType;

        //The 3rd value that is returned is the Unit ID that this master synchronizes with.
        //Its value is 0 when it is a master of a system, the address of the main master otherwise.
        if (response.getValue() != null && response.hasSize(3)) {
            DLinkVariable syncMaster = response.getValue(2);
            // A third value of 0 gives MASTER; 12 gives SUBSERVIENTMASTER with SYNC_MASTER set to
            // "12".
            masterType = syncMaster.toInt() == 0 ? SdMasterType.MASTER : SdMasterType.SUBSERVIENTMASTER;
            masterDevice.setData(MdsData.SYNC_MASTER, syncMaster.toString());
        } else {
            // With fewer values, MASTER is assumed and SYNC_MASTER keeps whatever it held before.
            masterType = SdMasterType.MASTER;
        }

        masterDevice.setData(MdsData.SD_MASTER_TYPE, masterType);
    }

    //Register 0x4F6 - The first of the 3 returned values is the parent base address,
    //the second the tree depth and the third the parent UID.
    private static void mapSyncStatusRegisterRemote(DLinkResponseMsg response, Device remote, Device masterDevice, ConnectionStateDetails.RadioMasterIndex index) {
        String remoteId = remote.getId();
        logger.debug("<populateRemote>got register 0x4f6 (1269 - Synchronization Status) for {}", remoteId);
        // The master's id is used as its serial number when looking up connection state.
        String masterSerialNumber = masterDevice.getId();
        if (response.hasSize(3)) {

            remote.setData(MdsData.PARENT_X_ADDR, response.getValue(0).toInt());
            int depth = response.getValue(1).toInt();
            remote.setData(CoreDeviceData.DEPTH, depth);

            String parentUID = response.getValue(2).toString();
            logger.debug("<populateRemoteResponses>got register 0x4f6 (1269 - Synchronization Status) for {} and the parent UID is {}", remoteId, parentUID);
            if (parentUID != null) {

                // The reported depth picks the search: see getPnDeviceByParentUID.
                Device pnDevice = getPnDeviceByParentUID(getConnectionStateDetailsByMasterSerialNumber(masterSerialNumber), parentUID, depth, index);
                // When no parent resolves, PARENT keeps its previous value and only a warning is
                // logged.
                if (pnDevice != null) {
                    remote.setData(CoreDeviceData.PARENT, pnDevice.getId());
                } else {
                    logger.warn("Master: Serial={}, Unit {} reporting unauthorized device as parent (parent unitID={})", masterSerialNumber, remoteId, parentUID);
                }
            }
        } else {
            // Without all three values, nothing on the remote changes.
            logger.warn("Master: Serial={}, Unit {} - Sync status register 0x4f6 (1269) response missing expected values - ({})", masterSerialNumber, remoteId, response);
        }
    }

    /**
     * Two service lookups: the serial to a device, then that device to its connection state.
     */
    private static ConnectionStateDetails getConnectionStateDetailsByMasterSerialNumber(String masterSerialNumber) {
        return DlinkServiceLocator.getDlinkDeviceService().getConnectionStateDetails(DlinkServiceLocator.getDlinkDeviceService().findDeviceBySerial(masterSerialNumber));
    }

    private static Device getPnDeviceByParentUID(ConnectionStateDetails connStateDetails, String parentUID, int depth, ConnectionStateDetails.RadioMasterIndex index) {
        // Without connection state no parent can be resolved, so the caller logs a warning.
        if (connStateDetails == null) return null;
        // Depth 0 or 1 searches the masters tied to the indexed radio master; depth 2 and deeper
        // search downstream devices by unit id.
        return (depth < 2) ? getClusterOrMasterByParentUID(connStateDetails, parentUID, index) : getSAFByParentUID(connStateDetails, parentUID);
    }

    private static Device getSAFByParentUID(ConnectionStateDetails connStateDetails, String parentUID) {
        Device parentDevice = DLinkUtils.findDeviceByUnitId(connStateDetails.getDownstreamDevices(), parentUID);
        if (parentDevice != null) {
            // Returns a new Device carrying only the parent's id and serial number; the caller
            // reads only the id.
            Device device = new Device(parentDevice.getId());
            device.setData(CoreDeviceData.SERIAL_NUMBER, parentDevice.getDataAsString(CoreDeviceData.SERIAL_NUMBER));
            return device;
        }

        return null;
    }

    /**
     * Pairs the radio master chosen by index with the master matching parentUID, and lets
     * findParentForRemote decide which device is the parent.
     */
    private static Device getClusterOrMasterByParentUID(ConnectionStateDetails connStateDetails, String parentUID, ConnectionStateDetails.RadioMasterIndex index) {
        //only authorized masters are considered as parents.
        return DlinkCollectionUtils.getInstance().findParentForRemote(connStateDetails.getRadioMaster(index), connStateDetails.findOnlyAuthorizedMasterByUnitId(parentUID));
    }

    /**
     * Resets ALERTS first so an earlier list never survives a new alarm word. With a nonzero word
     * but a null radio type, the alert service is not called, so active alerts stay as they were.
     */
    private static void addAlerts(int alertResponses, Device device, DLinkRadioType radioType) {
        device.setData(CoreDeviceData.ALERTS, null);
        // ALERTS is already cleared, so a zero alarm word or a null radio type leaves ALERTS null;
        // a zero alarm word also clears the device's active alerts in the alert service.
        if (alertResponses == 0 || radioType == null) {
            if (alertResponses == 0) processAlerts(device, Collections.emptyList());
            return;
        }

        // Each decoded message gets a "dlink:" prefix, e.g. "X" becomes "dlink:X"; createAlert
        // later relies on that colon. An empty decode result gives an empty list, which clears
        // every active alert.
        String[] msgs = EncodingUtils.decodeAlarm(radioType, alertResponses);
        List<String> alerts = new ArrayList<>();
        if (ArrayUtils.isNotEmpty(msgs)) {
            for (String msg : msgs) {
                alerts.add("dlink:" + msg);
            }
        }
        device.setData(CoreDeviceData.ALERTS, alerts);
        processAlerts(device, alerts);
    }

    /**
     * Reconciles the wanted alert names with the device's active alerts. Skips silently when the
     * rule is missing, disabled or blacked out, or when the device service does not know the
     * device.
     */
    private static void processAlerts(Device device, List<String> alerts) {
        Rule rule = ServiceLocator.getRuleService().retrieveRule(ALERTS_RULE);

        if (rule == null) {
            logger.debug("rule for dlink alerts not found... skipping alerts");
            return;
        }
        if (!rule.isEnabled() || rule.isBlackedOut()) {
            return;
        }

        Device curDevice = ServiceLocator.getDeviceService().retrieveDevice(device.getId());
        if (curDevice == null) {
            logger.debug("device {} not found... skipping alerts", device.getId());
            return;
        }

        // The active alerts are collected into a list because both the clear and the create step
        // read them.
        List<Alert> curAlerts = StreamSupport.stream(ServiceLocator.getAlertService().retrieveActiveAlerts(device.getId()).spliterator(), false).collect(Collectors.toList());
        //all good, no alerts
        if (ListUtils.isNullOrEmpty(alerts) && ListUtils.isNullOrEmpty(curAlerts)) return;
        // Clearing runs before creating; both compare names against the alert's rule string, which
        // createAlert sets to the full "dlink:" name.
        clearDeviceAlerts(curAlerts, alerts);
        createDeviceAlerts(device, curAlerts, alerts);
    }

    /**
     * Clears each current alert whose rule is not in the new list. For example, current dlink:A
     * and dlink:B with new [dlink:B, dlink:C] clears A, leaves B untouched and leaves C to
     * createDeviceAlerts. An empty new list clears all of them.
     */
    private static void clearDeviceAlerts(List<Alert> curAlerts, List<String> alerts) {
        if (ListUtils.isNullOrEmpty(curAlerts)) return;

        List<Alert> clearedAlerts = curAlerts
                .stream()
                .filter(a -> !alerts.contains(a.getRule()))
                .collect(Collectors.toList());

        clearedAlerts.forEach(ResponseTopologyMapper::clearAlert);
    }

    private static void clearAlert(Alert alert) {
        // Sends an update built from the existing alert's id and object id, marked cleared with
        // the current time; the rule on this update record is ALERTS_RULE, not the alert's own
        // name.
        Alert a = new Alert(ALERTS_RULE, alert.getObjectId());
        a.setId(alert.getId());
        a.setCleared(true);
        a.setClearedTime(Timestamp.now());
        ServiceLocator.getAlertService().updateAlert(a);
    }

    /**
     * Raises only names that have no active alert with the same rule, so repeated polls with an
     * unchanged alarm word add nothing.
     */
    private static void createDeviceAlerts(Device device, List<Alert> curAlerts, List<String> alerts) {
        if (ListUtils.isNullOrEmpty(alerts)) return;

        Set<String> oldAlerts = curAlerts
                .stream()
                .map(a -> a.getRule())
                .collect(Collectors.toSet());

        List<String> newAlerts = alerts
                .stream()
                .filter(a -> !oldAlerts.contains(a))
                .collect(Collectors.toList());

        newAlerts.forEach(a -> createAlert(device, a));
    }

    private static void createAlert(Device device, String alert) {
        // The full "dlink:" name becomes the alert's rule and the device id its object; severity
        // is always WARNING.
        Alert a = new Alert(alert, device.getId());
        a.setSeverity(AlertSeverity.WARNING);
        a.setTimestamp(Timestamp.now());
        // The message is the text after the first colon, up to any second colon, e.g. "dlink:X"
        // gives "X".
        a.setMessage(alert.split(":")[1]);
        ServiceLocator.getAlertService().addAlert(a);
    }

    /*
     * Parse the Alarm Sense (Hi/Lo) from the response. Returns NONE if the
     * query of the alarm sense failed.
     */
    public static AlarmSense parseAlarmSense(DLinkResponseMsg alarmSense) {

        if (!DLinkUtils.isSuccessMsg(alarmSense)) {
            return AlarmSense.NONE;
        }

        // Any successful value other than ASENSE_LO, including an unrecognised code, maps to HI.
        return (alarmSense.getIntValue() == DLinkConstants.ASENSE_LO) ? AlarmSense.LO : AlarmSense.HI;
    }

    /**
     * Maps a successful value matching one of the three constants to its enum; a failed message or
     * any other value returns DISABLED.
     */
    public static DualRadioConfig parseDualRadioConfig(DLinkResponseMsg dualRadioConfig) {
        if (DLinkUtils.isSuccessMsg(dualRadioConfig)) {
            if (dualRadioConfig.getIntValue() == DLinkConstants.DUALRADIOCONFIG_RX) {
                return DualRadioConfig.RX;
            } else if (dualRadioConfig.getIntValue() == DLinkConstants.DUALRADIOCONFIG_MASTER) {
                return DualRadioConfig.MASTER;
            } else if (dualRadioConfig.getIntValue() == DLinkConstants.DUALRADIOCONFIG_REMOTE) {
                return DualRadioConfig.REMOTE;
            }
        }
        return DualRadioConfig.DISABLED;
    }
}
