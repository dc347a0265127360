// Stand-in for the platform change template: the configuration changes, or the firmware file and server, of a request.
package com.e2e.stingray.core.data.model.changemanagement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChangeTemplate implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<ConfigChange> configChanges = new ArrayList<>();
    private String firmwareFile;
    private String firmwareServer;

    public ChangeTemplate() {
    }

    public List<ConfigChange> getConfigChanges() {
        return configChanges;
    }

    public void setConfigChanges(List<ConfigChange> configChanges) {
        this.configChanges = configChanges == null ? new ArrayList<>() : configChanges;
    }

    public String getFirmwareFile() {
        return firmwareFile;
    }

    public void setFirmwareFile(String firmwareFile) {
        this.firmwareFile = firmwareFile;
    }

    /** Name of the firmware server, looked up in the firmware-management service. */
    public String getFirmwareServer() {
        return firmwareServer;
    }

    public void setFirmwareServer(String firmwareServer) {
        this.firmwareServer = firmwareServer;
    }

    @Override
    public String toString() {
        return "ChangeTemplate[configChanges=" + configChanges + ", firmwareFile=" + firmwareFile + ", firmwareServer="
                + firmwareServer + "]";
    }
}
