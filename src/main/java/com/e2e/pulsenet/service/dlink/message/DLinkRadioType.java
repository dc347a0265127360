/*
 * Maps an equipment model string, or DLink responses carrying it, to a radio type. A non-empty or
 * successful SD-only check takes precedence over the model, and an unmatched model yields null.
 */
package com.e2e.pulsenet.service.dlink.message;

import com.e2e.pulsenet.service.dlink.pipeline.DLinkMasterContext;
import com.e2e.stingray.core.data.model.device.CoreDeviceData;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public enum DLinkRadioType {
    SD,
    X710,
    X790,
    X810,
    TRANSNET;

    private static final Pattern X710_PATTERN = Pattern.compile(".*710.*");
    private static final Pattern X790_PATTERN = Pattern.compile(".*790.*");
    private static final Pattern X810_PATTERN = Pattern.compile(".*810.*");
    private static final Pattern TRANSNET_PATTERN = Pattern.compile("TransNET.*", Pattern.CASE_INSENSITIVE);

    public static DLinkRadioType get(final String equipmentModel) {
        // Patterns are tried in the order 710, 790, 810, TransNET, so a model containing both 710
        // and 810 yields X710; TransNET must start the string, in any case.
        return equipmentModel == null ? null : X710_PATTERN.matcher(equipmentModel).matches() ? X710 : X790_PATTERN.matcher(equipmentModel).matches() ? X790 : X810_PATTERN.matcher(equipmentModel).matches() ? X810 : TRANSNET_PATTERN.matcher(equipmentModel).matches() ? TRANSNET : null;
    }

    public static DLinkRadioType get(final String equipmentModel, final String sdOnlyValue) {
        // SD can only come from these SD-only overloads, since the pattern lookup never returns
        // it.
        return StringUtils.isNotEmpty(sdOnlyValue) ? SD : get(equipmentModel);
    }

    public static DLinkRadioType get(final DLinkResponseMsg equipmentModel, final DLinkResponseMsg sdOnlyMsg) {
        return DLinkUtils.isSuccessMsg(sdOnlyMsg) ? SD : get(equipmentModel);
    }

    // Register 102 carries the equipment model string
    public static DLinkRadioType get(final DLinkResponseMsg equipmentModel) {
        // A failed response, or one from any other register, gives null.
        return DLinkUtils.isSuccessMsg(equipmentModel) && equipmentModel.getRegister() == 102 ? get(equipmentModel.getStringValue()) : null;
    }

    public static DLinkRadioType getRadioTypeFromContext(final DLinkMasterContext context) throws IllegalArgumentException {
        // The stored model must be an exact constant name such as X710; any other text throws
        // IllegalArgumentException, and a null one throws NullPointerException.
        return valueOf(context.getAuthorizedMasterDevice().getDataAsString(CoreDeviceData.MODEL));
    }
}
