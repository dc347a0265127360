package com.e2e.pulsenet.service.dlink.util;

import com.e2e.pulsenet.common.model.MdsData;
import com.e2e.pulsenet.common.model.types.SerialPort;
import com.e2e.pulsenet.service.dlink.message.DLinkRadioType;
import com.e2e.pulsenet.service.dlink.message.DLinkResponseMsg;
import com.e2e.pulsenet.service.dlink.message.DLinkVariable;
import com.e2e.pulsenet.service.dlink.service.AbstractPersistentConnectionStateDetails;
import com.e2e.pulsenet.service.dlink.service.DlinkServiceLocator;
import com.e2e.stingray.core.data.model.cluster.Cluster;
import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.core.service.ServiceLocator;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for topology related function
 */
public class TopologyUtils 
{
	private static final Logger logger = LoggerFactory.getLogger(TopologyUtils.class);

	public static Device createSdRadio()
	{
		// The empty string becomes both the device id and its serial number.
		return createSdRadio("");
	}
	
	public static Device createSdRadio(String serialNumber)
	{
		Device device = new Device(serialNumber);
		device.setData(CoreDeviceData.SERIAL_NUMBER, serialNumber);
		
		return device;
	}

	/**
	 * Find the parent of a remote under the given master. Transnet radios have no parent.
	 */
	public static Device getParentDeviceForRemote(Device masterDevice,
			AbstractPersistentConnectionStateDetails connStateDetails)
	{
		Device parentDevice = null;
		// Transnet radios always get null; others resolve the parent from the master and the
		// device found by the master's serial.
		if(connStateDetails.getRadioType() != DLinkRadioType.TRANSNET)
		{
			parentDevice = DlinkCollectionUtils.getInstance().findParentForRemote(masterDevice,
					DlinkServiceLocator.getDlinkDeviceService().findDeviceBySerial(masterDevice.getDataAsString(CoreDeviceData.SERIAL_NUMBER)));
		}
		return parentDevice;
	}

	/**
	 * Create an access point with specific value
	 */
	public static Device createPnSdDiscoveryAccessPoint(String serialNumber, String unitAddr, boolean isAuthorized, 
			String ip, String port)
	{
		// A blank serial falls back to the IP for the id, but the serial is still stored as given.
		String deviceId = StringUtils.isNotBlank(serialNumber) ? serialNumber : ip;
		Device device = new Device(deviceId);
		device.setData(CoreDeviceData.ROLE, "AccessPoint");
		device.setData(MdsData.IS_DLINK_DEVICE, true);
		device.setData(CoreDeviceData.MANAGED_WITH_PARENT, true);
		device.setData(CoreDeviceData.SERIAL_NUMBER, serialNumber);
		device.setData(CoreDeviceData.UNIT_ID, unitAddr);
		device.setData(CoreDeviceData.IP_ADDRESS, ip);
		// A null or non-numeric port throws NumberFormatException.
		device.setData(CoreDeviceData.PORT, Integer.valueOf(port));
		return device;
	}
	

	/**
	 * Create an empty PN remote radio for the given parent
	 * @param pnDevice
	 */
	public static Device createEmptyPnSdRadio(Device pnDevice)
	{
		// Null in gives null out; the copy holds only the id and the serial number.
		if(pnDevice == null)
		{
			return null;
		}		
		Device device = new Device(pnDevice.getId());
		device.setData(CoreDeviceData.SERIAL_NUMBER, pnDevice.getDataAsString(CoreDeviceData.SERIAL_NUMBER));
		return device;
	}


	public static SerialPort createPnSerialPort(Device device, DLinkResponseMsg response)
	{
		// Values are read in the order baud, data bits, parity, stop bits; fewer than four throws
		// ArrayIndexOutOfBoundsException.
		DLinkVariable[] vals = response.getValues();
		return createPnSerialPort(device, vals[0].toInt(), vals[1].toInt(), vals[2].toString(), vals[3].toInt());
	}

	public static SerialPort createPnSerialPort(Device device, int baud, int dataBits, String parity, int stopBits)
	{
		// The port id is always "1".
		SerialPort port = new SerialPort("1");
		port.setData(CoreDeviceData.DESCRIPTION, "serialPort");
		port.setData(CoreDeviceData.BAUD, baud);
		port.setData(CoreDeviceData.DATA_BITS, dataBits);
		port.setData(CoreDeviceData.PARITY, parity);
		port.setData(CoreDeviceData.STOP_BITS, stopBits);
		return port;
	}
	
	public static Cluster retrieveTopCluster(Cluster cluster)
	{
		if(cluster == null)
		{
			return cluster;
		}

		Cluster topCluster = cluster;
		// Ids of the clusters reached so far; a parent link back to one of them ends the walk.
		Set<String> visited = Sets.newHashSet(cluster.getId());
		// Follows PARENT links to the top; a parent id that can't be retrieved makes topCluster
		// null, and null is returned.
		for(String parent = cluster.getDataAsString(CoreDeviceData.PARENT); parent != null && visited.add(parent); parent = (topCluster != null) ? topCluster.getDataAsString(CoreDeviceData.PARENT) : null)
		{
			topCluster = ServiceLocator.getClusterService().retrieveCluster(parent);
		}
		
		return topCluster;
	}
	
	/**
	 * Create a cluster topology for a given cluster and its ancestors. Each created cluster
	 * only holds its id and the link to its parent.
	 * 
	 * @param cluster
	 */
	public static Cluster createClusterTopology(Cluster cluster)
	{
		return recursivelyCreateClusterTopology(cluster, null);
	}
	
	private static Cluster recursivelyCreateClusterTopology(Cluster cluster, Set<Cluster> visitedSet)
	{
		if(cluster == null)
		{
			return null;
		}
		
		// The set is created on the first call and shared along the whole parent chain.
		if(visitedSet == null)
		{
			 visitedSet = Sets.newHashSet();
		}

		// On a repeat, per Cluster's equals, the chain stops, so the cluster before it ends up
		// with no parent link.
		if(!visitedSet.add(cluster))
		{
			logger.warn("Cluster="+cluster+" is already visited. There exists a cycle among clusters in the domain");
			return null;
		}
		
		Cluster newCluster = new Cluster(cluster.getId());
		Cluster parentCluster = DlinkServiceLocator.getDlinkDeviceService().getCluster(cluster.getDataAsString(CoreDeviceData.PARENT));
		
		// Recursion depth equals the length of the parent chain.
		Cluster parentDevice = recursivelyCreateClusterTopology(parentCluster, visitedSet);
		
		//if we have a parent, add it in
		if(parentDevice != null)
		{
			newCluster.setData(CoreDeviceData.PARENT, parentDevice.getId());
		}

		return newCluster;
	}

	public static void setParentForRemote(Device remote, Device parent)
	{
		if(parent == null)
		{
			return;
		}
		
		if(parent instanceof Cluster)
		{
			// Parent and cluster exclude each other; the unused one is set to "" rather than left
			// as before.
			remote.setData(CoreDeviceData.PARENT, "");
			remote.setData(CoreDeviceData.CLUSTER, parent.getId());
		}else
		{
			remote.setData(CoreDeviceData.PARENT, parent.getId());
			remote.setData(CoreDeviceData.CLUSTER, "");
		}
	}
	
	/**
	 * Set last poll time only if the new poll time is not null and is greater than the current value.
	 * @param device The device.
	 * @param newPollTime new poll time.
	 */
	public static void setLastPollTime(Device device, Long newPollTime)
	{
		// A null device throws IllegalArgumentException.
		Preconditions.checkArgument(device != null, "Can't set last poll time for null device detail");

		if (newPollTime == null)
		{
			logger.warn("Try to set last poll time to null - Ingore this operation");
			return;
		}
		Long lastPollTime = device.getDataAsLong(CoreDeviceData.LAST_POLL_TIME);
	
		// The time only moves forward: with 100 stored, 100 is ignored and 101 is taken.
		if (lastPollTime == null || lastPollTime < newPollTime)
		{
			device.setData(CoreDeviceData.LAST_POLL_TIME, newPollTime);
		}
	}
	
	/**
	 * Set last config poll time only if the new config poll time is not null and is greater
	 * than the current value
	 * @param device The device.
	 * @param newPollTime new config poll time.
	 */
	public static void setLastConfigPollTime(Device device, Long newPollTime)
	{
		Preconditions.checkArgument(device != null, "Can't set last config poll time for null device detail");

		if (newPollTime == null)
		{
			logger.warn("Try to set last config poll time to null - Ingore this operation");
			return;
		}
		Long lastConfigPollTime = device.getDataAsLong(CoreDeviceData.LAST_CONFIG_POLL_TIME);
	
		if (lastConfigPollTime == null || lastConfigPollTime < newPollTime)
		{
			device.setData(CoreDeviceData.LAST_CONFIG_POLL_TIME, newPollTime);
			// A newer config poll also advances the general last poll time, which applies its own
			// forward-only check.
			setLastPollTime(device, newPollTime);
		}
	}
	
	/**
	 * Set last extended poll time only if the new extended poll time is not null and is greater
	 * than the current value
	 * @param device The device.
	 * @param newPollTime new extended poll time.
	 */
	public static void setLastExtendedPollTime(Device device, Long newPollTime)
	{
		Preconditions.checkArgument(device != null, "Can't set last extended poll time for null device detail");

		if (newPollTime == null)
		{
			logger.warn("Try to set last extended poll time to null - Ingore this operation");
			return;
		}
		Long lastExtendedPollTime = device.getDataAsLong(CoreDeviceData.LAST_EXTENDED_POLL_TIME);
	
		if (lastExtendedPollTime == null || lastExtendedPollTime < newPollTime)
		{
			device.setData(CoreDeviceData.LAST_EXTENDED_POLL_TIME, newPollTime);
			// A newer extended poll also advances the general last poll time in the same way.
			setLastPollTime(device, newPollTime);
		}
	}

}
