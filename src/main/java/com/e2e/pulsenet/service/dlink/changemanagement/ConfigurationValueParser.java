/*
 * Turns a configuration item and its text value into a RegisterValue, which is a register number
 * plus an ordered list of DLink variables. parse picks the register and the leading arguments for
 * each item and converts the text as that item needs: splitting it, parsing it as a number,
 * looking up a mode, or passing it through. registerValue then wraps each argument with
 * DLinkUtils.createDlinkVariable. Items without a case, such as IP_INFO, yield null.
 */
package com.e2e.pulsenet.service.dlink.changemanagement;

import com.e2e.pulsenet.common.model.dlink.DlinkConfigurationItem;
import com.e2e.pulsenet.common.model.types.SdRadioMode;
import com.e2e.pulsenet.service.dlink.common.DLinkConstants;
import com.e2e.pulsenet.service.dlink.message.DLinkUtils;
import com.e2e.pulsenet.service.dlink.message.DLinkVariable;
import com.e2e.pulsenet.service.dlink.message.EncodingUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class ConfigurationValueParser {
    
    /**
     * Text that is not a number throws NumberFormatException for every item that parses its value.
     * A null return means the item is not handled here, and DlinkConfigChange stores that null as
     * is.
     */
    public static RegisterValue parse(DlinkConfigurationItem item, String configurationValue) {
        switch (item) {
            case OWNER_MESSAGE:
                // OWNER_MESSAGE and OWNER_NAME write to the same register and differ only in the
                // leading index argument (1 or 0) placed before the text.
                return registerValue(DLinkConstants.REGISTER_RADIO_TEXT, 1, configurationValue);
            case OWNER_NAME:
                return registerValue(DLinkConstants.REGISTER_RADIO_TEXT, 0, configurationValue);
            case REBOOT:
                // REBOOT ignores configurationValue; only the index 4 is sent to the buffer
                // register.
                return registerValue(DLinkConstants.REGISTER_SPECIAL_FUNCTION_BUFFER, 4);
            case FREQUENCY: {
                // The value must be two comma-separated whole numbers, e.g. "100,200": each is
                // encoded by encodeLong with length 4 and the two results are concatenated into
                // one argument. A value with no comma throws ArrayIndexOutOfBoundsException, and
                // parts after the second are ignored.
                String[] freq = configurationValue.split(",");
                return registerValue(DLinkConstants.REGISTER_SPECIAL_FUNCTION_BUFFER, 1, 
                        EncodingUtils.encodeLong(Long.valueOf(freq[0]), 4)
                        + EncodingUtils.encodeLong(Long.valueOf(freq[1]), 4));
            }
            case TX_POWER:
                return registerValue(52, Integer.parseInt(configurationValue));
            case SD_RADIO_MODE:
                return registerValue(DLinkConstants.REGISTER_SPECIAL_FUNCTION_BUFFER, 6, EncodingUtils.encodeInt(getSdRadioMode(configurationValue)));
            case BAUD_INFO:
                // Only the first argument comes from the value; the three after it are fixed
                // strings.
                return registerValue(51, configurationValue, "8", "None", "1");
            case MODEM_SETTING:
                return registerValue(DLinkConstants.REGISTER_SPECIAL_FUNCTION_BUFFER, 7, EncodingUtils.encodeInt(Integer.parseInt(configurationValue)));
            case AUTO_FREQ:
                return registerValue(2360, Integer.parseInt(configurationValue));
            case CLEAR_TO_SEND_TIMER:
                return registerValue(288, Integer.parseInt(configurationValue));
            case SYSTEM_ID:
                return registerValue(DLinkConstants.REGISTER_SPECIAL_FUNCTION_BUFFER, 10, EncodingUtils.encodeInt(Integer.parseInt(configurationValue)));
            default:
                return null;
        }
    }
    
    /**
     * Builds one variable per argument, keeping the argument order. With no arguments the register
     * gets an empty array.
     */
    public static RegisterValue registerValue(int register, Object... values) {
        List<DLinkVariable> variables = new ArrayList<>();
        for (Object v: values) {
            variables.add(DLinkUtils.createDlinkVariable(v));
        }
        return new RegisterValue(register, variables.toArray(new DLinkVariable[0]));
    }
    
    private static int getSdRadioMode(String sdRadioMode) {
        // Text that matches no mode falls back to PACKETWITHMAC. Through the default branch that
        // gives 3, as does any mode not listed below.
        SdRadioMode mode = Stream.of(SdRadioMode.values()).filter(s -> s.getValue().equals(sdRadioMode))
                .findFirst().orElse(SdRadioMode.PACKETWITHMAC);
        switch (mode) {
        case X710: return 0;
        case PACKET: return 2;
        case TRANSPARENT : return 1;
        default: return 3;
        }
    }
}
