/*
 * Carries one raw text line received on a DLink connection, with its connection id and timestamp.
 * Parsing into DLinkMsgInfo waits until getMsgInfo is called and is memoized in a static cache
 * shared by all instances. The connection state is not stored; it is fetched from the device
 * service on each request. Equality compares the text after the inherited check.
 */
package com.e2e.pulsenet.service.dlink.common;

import com.e2e.pulsenet.service.dlink.message.DLinkMsgFormatException;
import com.e2e.pulsenet.service.dlink.message.DLinkMsgInfo;
import com.e2e.pulsenet.service.dlink.message.DLinkUtils;
import com.e2e.pulsenet.service.dlink.service.AbstractPersistentConnectionStateDetails;
import com.e2e.pulsenet.service.dlink.service.ConnectionId;
import com.e2e.pulsenet.service.dlink.service.DlinkServiceLocator;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import org.apache.commons.lang3.StringUtils;

public class DPCDeviceResponse extends DPCResponse {

	/**
	 * Shared by all instances and keyed by the raw text, so identical lines are parsed once. Holds
	 * at most 1024 lines; beyond that the least recently used are dropped.
	 */
	private final static Cache<String, DLinkMsgInfo> rspMsgInfoCache = CacheBuilder.newBuilder().maximumSize(1024).build();

    private final String response;
    private final ConnectionId connId;

    public DPCDeviceResponse(String response, ConnectionId connId) {
		Preconditions.checkArgument(connId != null, "Connection id must not be null");
		Preconditions.checkArgument(response != null, "Response must not be null");
		this.connId = connId;
		this.response = response;
	}
    
    public DPCDeviceResponse(String response, ConnectionId connId, long timestamp) {
    	this(response, connId);
		this.responseTimestamp = timestamp;
	}
	
    public ConnectionId getConnectionId() {
		return connId;
	}
	
	@Override
	public AbstractPersistentConnectionStateDetails retrieveConnectionStateDetails() {
		// Unlike the control response, the state is looked up anew on each call, so it follows
		// whatever the device service holds for this id at call time.
		return DlinkServiceLocator
				.getDlinkDeviceService()
				.getConnectionStateDetails(getConnectionId());
	}
	
	public String getResponse() {
		return response;
	}

	public boolean isActiveResponse() {
		// An uppercase first character marks the line as active; an empty response makes charAt
		// throw StringIndexOutOfBoundsException.
		return Character.isUpperCase(response.charAt(0));
	}

	public DLinkMsgInfo getMsgInfo() throws DLinkMsgFormatException {
		// Only the text forms the key, so a later line with the same text, from any connection,
		// gets the object parsed for the first one.
		DLinkMsgInfo msgInfo = rspMsgInfoCache.getIfPresent(response);

		if (msgInfo == null) {
			// If parsing throws, nothing is cached and the same text is parsed again on the next
			// call. Two threads that miss at once may both parse, and the later put is kept.
			msgInfo = DLinkUtils.getMsgInfo(this);
			rspMsgInfoCache.put(response, msgInfo);
		}

		return msgInfo;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		final long rspTimestamp = getResponseTimestamp();
		result = prime * result + ((response == null) ? 0 : response.hashCode());
		result = prime * result + (int) (rspTimestamp ^ (rspTimestamp >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		DPCDeviceResponse other = (DPCDeviceResponse) obj;
		return StringUtils.equals(response, other.response);
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("DLink Reader Device Response [connId=").append(connId)
			.append(", timestamp=").append(getResponseTimestamp())
			.append(", response=").append(response)
			.append("]");
		return builder.toString();
	}
	
}
