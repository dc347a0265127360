// Stand-in for the platform firmware server: a named file server (IP address) holding firmware files under a directory.
package com.e2e.stingray.core.data.model.firmware;

import java.io.Serializable;

public class FirmwareServer implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String ipAddress;
    private String directory;

    public FirmwareServer() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    /** The path of a firmware file on this server: the directory joined with the file name. */
    public String getFilePath(String firmwareFile) {
        if (directory == null || directory.isEmpty()) {
            return firmwareFile;
        }
        return directory.endsWith("/") ? directory + firmwareFile : directory + "/" + firmwareFile;
    }

    @Override
    public String toString() {
        return "FirmwareServer[name=" + name + ", ipAddress=" + ipAddress + ", directory=" + directory + "]";
    }
}
