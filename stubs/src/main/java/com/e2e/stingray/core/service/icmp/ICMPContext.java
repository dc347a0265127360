// Stand-in for the platform ICMP context: a commons-chain context for one host holding its ping outcome (also the executor's per-host result); identity is the host.
package com.e2e.stingray.core.service.icmp;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Objects;

import org.apache.commons.chain.impl.ContextBase;

public class ICMPContext extends ContextBase implements Serializable {
    private static final long serialVersionUID = 1L;

    private final InetAddress host;
    protected boolean reachableByIcmp;
    protected int icmpResponseTime;
    protected Exception exception;
    private transient ICMPHandler icmpHandler;

    public ICMPContext(InetAddress host) {
        this.host = host;
    }

    public InetAddress getHost() {
        return host;
    }

    public String getHostAddress() {
        return host == null ? null : host.getHostAddress();
    }

    public boolean isReachableByIcmp() {
        return reachableByIcmp;
    }

    /** Milliseconds until the echo reply, when reachable. */
    public int getIcmpResponseTime() {
        return icmpResponseTime;
    }

    public Exception getException() {
        return exception;
    }

    public ICMPHandler getIcmpHandler() {
        return icmpHandler;
    }

    public void setIcmpHandler(ICMPHandler icmpHandler) {
        this.icmpHandler = icmpHandler;
    }

    /** Takes over the outcome of one ping result. */
    public void updatePingResult(ICMPContext result) {
        reachableByIcmp = result.reachableByIcmp;
        icmpResponseTime = result.icmpResponseTime;
        exception = result.exception;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return obj != null && getClass() == obj.getClass() && Objects.equals(host, ((ICMPContext) obj).host);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(host);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getHostAddress() + "]";
    }
}
