// Stand-in for the platform NETCONF session settings of a request: port, SSH credentials, timeout in milliseconds.
package com.e2e.stingray.core.data.model.configuration;

import java.io.Serializable;

public class NetconfConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer port = 830;
    private String sshUser = "admin";
    private String sshPassword = "";
    private Integer timeout = 30000;

    public NetconfConfiguration() {
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getSshUser() {
        return sshUser;
    }

    public void setSshUser(String sshUser) {
        this.sshUser = sshUser;
    }

    public String getSshPassword() {
        return sshPassword;
    }

    public void setSshPassword(String sshPassword) {
        this.sshPassword = sshPassword;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    @Override
    public String toString() {
        return "NetconfConfiguration[port=" + port + ", sshUser=" + sshUser + ", timeout=" + timeout + "]";
    }
}
