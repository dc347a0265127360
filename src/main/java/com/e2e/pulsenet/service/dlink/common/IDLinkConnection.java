/*
 * Contract for a closeable DLink connection. It covers single register reads and writes addressed
 * by unit, bulk trending and discovery reads that fill a caller-supplied collection, wakeup and
 * no-reply sends, spy-stream hooks, and timing and retry settings. Being Closeable, an
 * implementation can be held in try-with-resources. Every I/O method declares IOException, of
 * which SocketException is a subclass.
 */
package com.e2e.pulsenet.service.dlink.common;

import com.e2e.pulsenet.service.dlink.message.DLinkResponseMsg;
import com.e2e.pulsenet.service.dlink.message.DLinkVariable;
import com.e2e.pulsenet.service.dlink.service.ConnectionId;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.SocketException;
import java.util.Collection;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public interface IDLinkConnection extends Closeable {
	
	/**
	 * ResponseTime's setters are package-private, so only an implementation in this package can
	 * record the timing it passes back.
	 */
	public DLinkResponseMsg getRegisterValue(int unitAddr, int register, boolean active, ResponseTime responseTime) throws SocketException, IOException;

	/**
	 * Same request as above, with TimeoutException added to the declared failures.
	 */
	public DLinkResponseMsg getRegisterValueWithTimeout(int unitAddr, int register, boolean active, ResponseTime responseTime) 
			throws SocketException, IOException, TimeoutException;
	
	/**
	 * Returns nothing; replies are added to the given collection, and the AtomicBoolean is the
	 * caller's shared handle for asking the operation to stop.
	 */
	public void getTrendingRegisterValues(int register, boolean active,
			Collection<DLinkResponseMsg> responses, AtomicBoolean cancelFlag)
			throws SocketException, IOException;
	
	public void getNodeDiscoveryValues(int maxDelay, int repeats, boolean active,
			Collection<DLinkResponseMsg> responses, AtomicBoolean cancelFlag)
			throws SocketException, IOException;

	/**
	 * Returns the reply message; the active flag is passed through with the request.
	 */
	public DLinkResponseMsg putRegisterValue(int unitAddr, int register, boolean active,
			DLinkVariable[] values) throws SocketException, IOException;
	
	public boolean sendWakeupSequence(int unitAddr, boolean active, int wakeupIterations, int wakeupGapMillis, int sleepInhibitTimeoutMillis)
			throws SocketException, IOException;

	public boolean sendCancelWakeup(int unitAddr, boolean active) throws SocketException, IOException;

	/**
	 * Returns nothing, so no reply is handed back to the caller.
	 */
	public void sendNoReply(int unitAddr, int register, DLinkVariable[] values, int numIterations, int sendGapMillis)
			throws IOException;
	
	public boolean isConnected();
	
	public void registerSpyStream(BufferedOutputStream spyOutputStream);

	public void stopSpyStream();

	public void setMaxConnectRetries(int retries);
	
	public int getMaxConnectRetries();

	public void setDirectedRequestTimeout(long timeout);
	
	public long getDirectedRequestTimeout();

	public void setMinDirectedRequestGap(long millis);

	public void setDiscoveryPassiveRepeatTrendingInterval(long interval);

	public void setCollectionPassiveRepeatTrendingInterval(long interval);

	public long getDiscoveryPassiveRepeatTrendingInterval();

	public long getCollectionPassiveRepeatTrendingInterval();

	public void setPassivePollTimeout(long timeout);

	public long getPassivePollTimeout();

	public long getMinDirectedRequestGap();

	public void setMaxTrendingRequestGap(long millis);
	
	public long getMaxTrendingRequestGap();

	/**
	 * Takes a DPCControlResponse, whose control code is one of the DLinkControlCodeEnum values.
	 */
	public void sendContinuousTrendingCtrlMsg(DPCControlResponse response);

	public boolean reconnect() throws SocketException, IOException;
	
	public ConnectionId getConnectionId();
	
}
