/*
 * Implements remote reprogramming by building one reprogram RPC and sending it over the inherited
 * NETCONF connection. The boolean result is the reply's own validity flag.
 */
package com.e2e.pulsenet.service.dlink.netconf.client;

import com.e2e.netconf.client.NetconfClientImpl;
import com.e2e.netconf.client.NetconfConnection;
import com.e2e.netconf.rpc.SdRemoteReprogramReply;
import com.e2e.netconf.rpc.SdRemoteReprogramRpc;
import com.e2e.stingray.core.data.model.changemanagement.ChangeManagementError;
import com.e2e.stingray.core.data.model.changemanagement.ChangeManagementServiceException;

public class SdmsNetconfClientImpl extends NetconfClientImpl implements SdmsNetconfClient {

    public SdmsNetconfClientImpl(NetconfConnection connection) {
        super(connection);
    }

    @Override
    public boolean reprogramRemotes(String filename, String ipAddr) {
        try {
            SdRemoteReprogramRpc sdRemoteReprogramRpc = new SdRemoteReprogramRpc();
            // The firmware file goes into the RPC's filename field and the address into its file server
            // field.
            sdRemoteReprogramRpc.setFilename(filename);
            sdRemoteReprogramRpc.setFileServer(ipAddr);
            // If the reply came back null, the next line would throw, and the catch below would
            // report it like any other failure.
            SdRemoteReprogramReply sdRemoteReprogramReply = connection.sendRpc(sdRemoteReprogramRpc, SdRemoteReprogramReply.class);
            return sdRemoteReprogramReply.isValid();
        } catch (Exception e) {
            // Every failure, from filling the RPC through reading the reply, surfaces as the same
            // REPROGRAM_RPC_ERROR, and the caught exception is not passed on with it.
            throw new ChangeManagementServiceException(ChangeManagementError.REPROGRAM_RPC_ERROR);
        }
    }

}
