// Stand-in for the NETCONF client library: the reply to the SD remote-reprogram RPC, read from the
// <rpc-reply> element: valid when it holds <ok/> and no <rpc-error>.
package com.e2e.netconf.rpc;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SdRemoteReprogramReply {
    private final boolean valid;
    private final String errorMessage;

    public SdRemoteReprogramReply(Element rpcReply) {
        NodeList errors = rpcReply.getElementsByTagNameNS("*", "rpc-error");
        NodeList messages = rpcReply.getElementsByTagNameNS("*", "error-message");
        valid = errors.getLength() == 0 && rpcReply.getElementsByTagNameNS("*", "ok").getLength() > 0;
        errorMessage = messages.getLength() > 0 ? messages.item(0).getTextContent().trim() : null;
    }

    public boolean isValid() {
        return valid;
    }

    @Override
    public String toString() {
        return valid ? "ok" : "error: " + errorMessage;
    }
}
