/*
 * Writes new passphrases to a device through register sends that wait for no reply. For each
 * device it first sends a wake-up that sets the sleep-inhibit register. For the payload phrase and
 * then the dlink phrase, it writes the phrase into the special-function buffer and triggers the
 * matching special-function command, first repeated on unit id 0xFE00 and then once on 0xFEFF.
 * Finally it sends the wake-up again with a smaller inhibit value. No reply is read at any step,
 * so nothing here reports whether the device accepted the change.
 */
package com.e2e.pulsenet.service.dlink.changemanagement;

import com.e2e.pulsenet.service.dlink.common.DLinkConstants;
import com.e2e.pulsenet.service.dlink.common.IDLinkConnection;
import com.e2e.pulsenet.service.dlink.message.DLinkUtils;
import com.e2e.pulsenet.service.dlink.message.DLinkVariable;
import com.e2e.pulsenet.service.dlink.pipeline.DLinkMasterContext;
import com.e2e.stingray.core.data.model.device.Device;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
 * Command for changing device passphrase
 */
public class ChangePassphrase extends AbstractConfigurationCommand {

    /**
     * Buffer and command register addresses used by both passphrase steps; ChangeRegister builds
     * its command write with the same 0x7B.
     */
    private static final int REG_SPC_FUNC_BUFFER  = 0x7C;
    private static final int REG_SPC_FUNC_CMD     = 0x7B;

    private static final int SFCC_PAYLOAD_PHRASE  = 12;
    private static final int SFCC_DLINK_PHRASE    = 13;
    
    private static final int SFCC_UNDEFINED       = 0;
    
    private static final int WAKEUP_ITERATIONS = 20;
    private static final int WAKEUP_GAP = 500;
    private static final int SLEEP_INHIBIT = 0xFFFF;
    private static final int PASSPHRASE_ITERATIONS = 10;
    private static final int PASSPHRASE_GAP = 500;
    
    public ChangePassphrase(ConfigController controller)
    {
        super(controller);
    }
    
    @Override
    protected void changeConfiguration(final IDLinkConnection connection,
            final DLinkMasterContext context,
            Device device) throws Exception
    {
        
        // The context's change value must be a PassphraseValue, which
        // ConfigController.changePassphrase supplies.
        final PassphraseValue value = (PassphraseValue)context.getChangeValue();
        
        sendWakeupSequence(connection);
        
        changePassphrase(connection, SFCC_PAYLOAD_PHRASE, value.getPayloadPhrase());
        changePassphrase(connection, SFCC_DLINK_PHRASE, value.getDlinkPhrase());
        
        sendCancelWakeupSequence(connection);
    }
    
    private void sendWakeupSequence(final IDLinkConnection connection) throws IOException
    {
        sendWakeupSequence(connection, WAKEUP_ITERATIONS, WAKEUP_GAP, SLEEP_INHIBIT);
    }
    
    private void sendWakeupSequence(
            final IDLinkConnection connection,
            final int wakeupIterations,
            final int wakeupGapMillis,
            final int sleepInhibitTimeoutMillis) throws IOException
    {
        // The register value is in tens of milliseconds and the division truncates: 0xFFFF (65535)
        // becomes 6553, and the 10000 used by the cancel sequence becomes 1000.
        final int sleepInhibitTimeoutInTensOfMillis = sleepInhibitTimeoutMillis / 10;
        final DLinkVariable[] values = { DLinkUtils.createVariable(sleepInhibitTimeoutInTensOfMillis) };
        
        sendRegister(connection, 0xFE00, DLinkConstants.REGISTER_SLEEP_INHIBIT, values, wakeupIterations, wakeupGapMillis);
    }
    
    private void changePassphrase(final IDLinkConnection connection, final int command, final String passphrase) throws IOException
    {
        // A blank phrase (null, empty or whitespace only) is skipped, so either phrase can be
        // changed without the other.
        if(StringUtils.isBlank(passphrase))
            return;
        
        final DLinkVariable[] value = buildPassphraseValue(command, passphrase);
        
        changeRemotePassphrase(connection, command, value);
        changeLocalPassphrase(connection, command, value);
    }
    
    private DLinkVariable[] buildPassphraseValue(final int command, final String passphrase)
    {
        // The buffer payload is the special-function code followed by the phrase text.
        final DLinkVariable[] vars = new DLinkVariable[2];
        vars[0] = DLinkUtils.createVariable(command);
        vars[1] = DLinkUtils.createVariable(passphrase);
        
        return vars;
    }
    
    private void changeRemotePassphrase(
            final IDLinkConnection connection,
            final int command,
            final DLinkVariable[] passphrase) throws IOException
    {
        sendRegister(connection, 0xFE00, REG_SPC_FUNC_BUFFER, passphrase, PASSPHRASE_ITERATIONS, PASSPHRASE_GAP);

        // The command register is set to SFCC_UNDEFINED once, before the real code is written with
        // repeated sends.
        DLinkVariable[] value = { DLinkUtils.createVariable(SFCC_UNDEFINED) };
        sendRegister(connection, 0xFEFF, REG_SPC_FUNC_CMD, value, 1, 0);

        value = new DLinkVariable[] { DLinkUtils.createVariable(command) };
        sendRegister(connection, 0xFE00, REG_SPC_FUNC_CMD, value, PASSPHRASE_ITERATIONS, PASSPHRASE_GAP);
    }
    
    private void changeLocalPassphrase(
            final IDLinkConnection connection,
            final int command,
            final DLinkVariable[] passphrase) throws IOException
    {
        // Both writes here go out once with no gap, unlike the repeated sends in
        // changeRemotePassphrase.
        sendRegister(connection, 0xFEFF, REG_SPC_FUNC_BUFFER, passphrase, 1, 0);

        DLinkVariable[] value = { DLinkUtils.createVariable(command) };
        sendRegister(connection, 0xFEFF, REG_SPC_FUNC_CMD, value, 1, 0);
    }
    
    private void sendCancelWakeupSequence(final IDLinkConnection connection) throws IOException
    {
        // Repeats the wake-up with a 10000 ms inhibit value in place of the 0xFFFF set at the
        // start.
        sendWakeupSequence(connection, WAKEUP_ITERATIONS, WAKEUP_GAP, 10000);
    }
    
    private void sendRegister(
            final IDLinkConnection connection,
            final int unitId,
            final int register,
            final DLinkVariable[] values,
            final int numIterations,
            final int sendGapMillis) throws IOException
    {
        connection.sendNoReply(unitId, register, values, numIterations, sendGapMillis);
    }
    
}
