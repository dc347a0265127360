/*
 * Unchecked exception for configuration errors in this package; here it is thrown when a change
 * names an item that DlinkConfigurationItem does not define.
 */
package com.e2e.pulsenet.service.dlink.changemanagement;

public class DlinkConfigurationException extends RuntimeException {

    public DlinkConfigurationException(String message) {
        super(message);
    }
    
    public DlinkConfigurationException(Throwable cause) {
        super(cause);
    }
    
    public DlinkConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

}
