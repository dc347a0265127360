/*
 * Maps a context's change type to its command: passphrase changes to ChangePassphrase, and
 * configuration changes and active restarts to ChangeRegister.
 */
package com.e2e.pulsenet.service.dlink.changemanagement;

import com.e2e.pulsenet.service.dlink.pipeline.DLinkMasterContext;

/**
 * Creates the configuration command for a context's change type
 */
public class ConfigurationCommandFactory
{
    public static AbstractConfigurationCommand createCommand( final DLinkMasterContext context, final ConfigController controller )
    {
        switch(context.getChangeType()) 
        {
            case PASSPHRASE_CHANGE:
                return new ChangePassphrase(controller);
            case CONFIGURATION_CHANGE:
            case RESTART_ACTIVE:
                return new ChangeRegister(controller);
            default:
              break;
        }
        
        // Any other change type yields null, which ConfigurationRunner stores as its command.
        return null;        
    }
    
    
}
