/*
 * Builds monitoring Device records for a DLink master and its remotes from the responses held in a
 * DLinkMasterContext. mapMaster picks or creates the master device and fills it through
 * populateMaster, while mapRemote builds one remote and fills it through populateRemoteResponses.
 * Both paths set response time and availability from the context, then fetch that unit's responses
 * with removeResponses and hand each one to ResponseTopologyMapper. Each instance stamps every
 * device it updates with the one poll time captured at construction, and its collection type and
 * limited flag decide which extra poll-time fields are written.
 */
package com.e2e.pulsenet.service.dlink.monitoring;

import com.e2e.pulsenet.common.model.MdsData;
import com.e2e.pulsenet.service.dlink.common.DLinkConstants;
import com.e2e.pulsenet.service.dlink.message.DLinkRadioType;
import com.e2e.pulsenet.service.dlink.message.DLinkResponseMsg;
import com.e2e.pulsenet.service.dlink.message.DLinkUtils;
import com.e2e.pulsenet.service.dlink.pipeline.DLinkMasterContext;
import com.e2e.pulsenet.service.dlink.service.ConnectionId;
import com.e2e.pulsenet.service.dlink.service.ConnectionState;
import com.e2e.pulsenet.service.dlink.service.ConnectionStateDetails;
import com.e2e.pulsenet.service.dlink.service.DlinkServiceLocator;
import com.e2e.pulsenet.service.dlink.util.DlinkCollectionUtils;
import com.e2e.pulsenet.service.dlink.util.ResponseTopologyMapper;
import com.e2e.pulsenet.service.dlink.util.TopologyUtils;
import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResultsMapper
{
  private static final Logger logger = LoggerFactory.getLogger(ResultsMapper.class);

  public enum CollectionType { PERF, CONFIG, INITIAL_CONFIG, ON_DEMAND_CONFIGURATION_COLLECTION }
  
  /**
   * Captured once in the constructor, so all devices mapped by one instance share the same poll
   * timestamp.
   */
  private final long lastPollTime;
  private final CollectionType collectionType;
  private final boolean isLimited;
  
  public ResultsMapper(CollectionType collType, boolean isLimited)
  {
    this.isLimited = isLimited;
    
    collectionType = collType;
    
    lastPollTime = System.currentTimeMillis();
    
    logger.debug("Creating " + ResultsMapper.class.getSimpleName() + ": (" 
        + collType.toString() + ": " + (isLimited ? " limited " : " extended : ") + ")");
  }
  
  /**
   * Returns the sorted active master set from the connection state, or a new set when there is no
   * state. Only the first device in iteration order is populated; any others are returned without
   * being touched here.
   */
  public Collection<Device> mapMaster(DLinkMasterContext context)
  {
    ConnectionStateDetails connStateDetails = DlinkServiceLocator.getDlinkDeviceService().getConnectionStateDetails(context);

    Set<Device> masters = connStateDetails != null 
        ? connStateDetails.getSortedMasterRadioSet(ConnectionStateDetails.RadioMasterIndex.ACTIVE)
        : Sets.<Device>newLinkedHashSetWithExpectedSize(2);
        
    // With no known masters, a new radio carrying the context's serial number is added, so the
    // returned collection is not empty.
    if (masters.isEmpty()) masters.add(createEmptyMaster(context));

    processMaster(masters.iterator().next(), connStateDetails, context);
    
    return masters;
  }

  private Device createEmptyMaster(DLinkMasterContext context)
  {
    return TopologyUtils.createSdRadio(context.getSerialNumber());
  }
  
  private void processMaster(Device masterDevice, ConnectionStateDetails connStateDetails, DLinkMasterContext context)
  {
    if (logger.isTraceEnabled())
    {
      Collection<DLinkResponseMsg> masterResponses = context.getResponses(context.getSerialNumber());  // diagnostics
      logger.debug("Populating master: (unit: " + context.getUnitAddr() + ", serial: " + context.getSerialNumber()
        + ",  responses: " + masterResponses.size() + "(" + StringUtils.join(masterResponses, ",") + ")");
    }
    
    // Without connection state, only the context's own serial is used for response time,
    // availability and response lookup.
    final Set<String> masterSerialNumbers = connStateDetails != null 
        ? connStateDetails.getMasterSerialNumbers() 
        : Sets.newHashSet(context.getSerialNumber());
        
    populateMaster(masterSerialNumbers, connStateDetails, context, masterDevice);
  }

  /**
   * Package-private; the remote is built from scratch, so data from earlier polls is not carried
   * over. Response time and availability are set even when the master's serial is in doubt, but
   * responses are mapped only when it is not.
   */
  Device mapRemote(String serialNumber, DLinkMasterContext context)
  {
    Device remote =  TopologyUtils.createSdRadio(serialNumber);
    
    remote.setData(CoreDeviceData.ROLE, "Remote");

    // wrap it in a set
    Set<String> remoteSerialNumbers = Sets.newHashSet(serialNumber);

    setDeviceDetailResponseTimeFromContext(context, remoteSerialNumbers, remote);
    setDeviceDetailAvailabilityFromContext(context, remoteSerialNumbers, remote);

    if (!context.isMasterReportingUnexpectedSerialNumber()
        && !context.isErrorRetrievingMasterSerialNumber())
    {
      populateRemoteResponses(context, context.getAuthorizedMasterDevice(), remote);
    }

    return remote;
  }

  /**
   * True for initial config collections or for any radio type other than TRANSNET; for example, a
   * TRANSNET remote during a CONFIG poll gets no parent from populateRemoteResponses.
   */
  static boolean deviceParentShouldBeReported(boolean isInitialConfigCollection, DLinkRadioType radioType)
  {
    return isInitialConfigCollection || radioType != DLinkRadioType.TRANSNET;
  }

  private void populateRemoteResponses(DLinkMasterContext context, Device masterDevice, Device remote)
  {
    final String serialNumber = remote.getId();

    logger.debug("<populateRemoteResponses> (serial: " + serialNumber + ", master serial id: " + masterDevice.getId() + ")");

    final Collection<DLinkResponseMsg> responses = context.removeResponses(serialNumber);
    // A null or empty result leaves the remote without a poll time or mapped data; its
    // availability and response time were already set in mapRemote.
    if (CollectionUtils.isEmpty(responses))
    {
      logger.debug("Master: " + context.getHostAddress() + ":" + String.valueOf(context.getDLinkTCPPort())
        + "(Serial=" + context.getSerialNumber() + ", Unit: " + serialNumber + ") did not return any Dlink responses: unit will be reported as unavailable");
      return;
    }

    updatePollTime(remote);
    
    final DLinkRadioType radioType = context.getRadioType();
    for (DLinkResponseMsg response : responses)
    {
      ResponseTopologyMapper.mapResponse(response, remote, masterDevice, radioType, ConnectionStateDetails.RadioMasterIndex.ACTIVE);
    }

    // Mapping may already have set a parent or a cluster, so a computed parent is applied only
    // when both are still null and the radio type or collection type allows it.
    if (remote.getDataAsString(CoreDeviceData.PARENT) == null && remote.getDataAsString(CoreDeviceData.CLUSTER) == null
      && deviceParentShouldBeReported(context.isInitialConfigCollection(), radioType))
    {
      TopologyUtils.setParentForRemote(remote, getParentForRemote(context, masterDevice));
    }
  }

  private Device getParentForRemote(DLinkMasterContext context, Device masterDevice)
  {
    Device authorizedDevice = DLinkUtils.findDeviceBySerialNumber(context.getAuthorizedDevices(), masterDevice.getId());
    return DlinkCollectionUtils.getInstance().findParentForRemote(masterDevice, authorizedDevice);
  }

  private void setDeviceDetailAvailabilityFromContext(DLinkMasterContext context, Collection<String> masterSerialNumbers, Device device)
  {
    final Boolean availability = context.isAvailable(masterSerialNumbers);
    logger.debug("<populateRemote>availability for " + context.getSerialNumber() + ": " + availability);
    
    // The ternary promotes both branches to double, so AVAILABILITY is 100.0 or 0.0; a null
    // availability counts as false.
    device.setData(CoreDeviceData.AVAILABILITY, (BooleanUtils.isTrue(availability) ? 100.0 : 0));
    device.setData(CoreDeviceData.AVAILABLE, BooleanUtils.isTrue(availability));
  }
  
  private void setDeviceDetailResponseTimeFromContext(final DLinkMasterContext context,
      final Collection<String> masterSerialNumbers, Device device)
  {
    final Long responseTime = getClusterResponseTime(context, masterSerialNumbers);
    
    // A null result means no serial reported a positive time; the device's RESPONSE_TIME is then
    // left as it was.
    if (responseTime == null || responseTime == 0)
    {
      // Don't populate NULL value for response time
      return;
    }
    
    device.setData(CoreDeviceData.RESPONSE_TIME, responseTime.doubleValue());
  }
  
  /**
   * Returns the largest positive response time among the serials, or null when none is positive;
   * for times 0, 120 and 80 the result is 120.
   */
  private Long getClusterResponseTime(final DLinkMasterContext context, Collection<String> masterSerialNumbers)
  {
    Long responseTime = null;
    
    for(String masterSerialNumber : masterSerialNumbers)
    {
      Long masterResponseTime = context.getResponseTime(masterSerialNumber);
      if(masterResponseTime == null || masterResponseTime <= 0)
      {
        continue; // skip for this master
      }
      
      if (responseTime == null || responseTime < masterResponseTime)
      {
        responseTime = masterResponseTime;
      }
    }
    
    return responseTime;
  }
  
  /**
   * LAST_POLL_TIME is always written; the collection type then picks which extra field, if any,
   * gets the same value.
   */
  private void updatePollTime(Device device)
  {
    final Long thePollTime = lastPollTime;
    device.setData(CoreDeviceData.LAST_POLL_TIME, thePollTime);
    
    switch(collectionType)
    {
      case CONFIG:
        // A CONFIG poll writes LAST_CONFIG_POLL_TIME when limited and LAST_EXTENDED_POLL_TIME
        // otherwise.
        if (isLimited)
        {
          device.setData(CoreDeviceData.LAST_CONFIG_POLL_TIME, thePollTime);
        }
        else
        {
          // extended config retrieval time
          device.setData(CoreDeviceData.LAST_EXTENDED_POLL_TIME, thePollTime);
        }
        break;
        
      // On-demand and initial config polls both count as extended; falling through into PERF and
      // default does nothing more, and PERF itself writes only LAST_POLL_TIME.
      case ON_DEMAND_CONFIGURATION_COLLECTION:
      case INITIAL_CONFIG:
        device.setData(CoreDeviceData.LAST_EXTENDED_POLL_TIME, thePollTime);
      case PERF:
        
      default:
    }
  }
  
  private void populateMaster(Set<String> masterSerialNumbers, 
      ConnectionStateDetails connStateDetails, 
      DLinkMasterContext context, 
      Device masterDevice)
  {
    logger.debug("<populateMaster> " + context.getSerialNumber());
    
    setDeviceDetailResponseTimeFromContext(context, masterSerialNumbers, masterDevice);
    setDeviceDetailAvailabilityFromContext(context, masterSerialNumbers, masterDevice);

    // The connection state is looked up by a connection id built from the context, separately from
    // the details passed in; when it is found, its downstream device count becomes CONN_REMOTES.
    ConnectionState connState = DlinkServiceLocator.getDlinkDeviceService().getConnectionState(ConnectionId.getConnectionId(context));
    if (connState != null)
    {
      masterDevice.setData(CoreDeviceData.CONN_REMOTES, connState.getConnectionStateDetails().getNumDownstreamDevices());
    }
      
    // Same guard as in mapRemote: normal status and mapped data apply only when the master's
    // serial was retrieved without error and was not unexpected.
    if (!context.isMasterReportingUnexpectedSerialNumber() && !context.isErrorRetrievingMasterSerialNumber())
    {
      // An unavailable master keeps its earlier poll times but still gets status, settings and
      // mapped responses.
      if (context.isAvailable(masterSerialNumbers))
      {
        updatePollTime(masterDevice);
      }

      masterDevice.setData(CoreDeviceData.DEVICE_STATUS, DLinkConstants.DEVICE_STATUS_NORMAL);
      masterDevice.setData(MdsData.ALARM_SENSE, context.getAlarmSense());
      masterDevice.setData(MdsData.DUAL_RADIO_CONFIG, context.getDualRadioConfig());
      
      final DLinkRadioType radioType = context.getRadioType();
      // Responses for every master serial in the set are gathered into one collection.
      final Collection<DLinkResponseMsg> responses = context.removeResponses(masterSerialNumbers);
      
      for (DLinkResponseMsg response : responses)
      {
        // The master is passed both as the device to fill and as its own master.
        ResponseTopologyMapper.mapResponse(response, masterDevice, masterDevice, radioType, ConnectionStateDetails.RadioMasterIndex.ACTIVE);
      }

      // Transnet remotes will have their parent set when we populate them individually
    }
    else
    {
      /* 
       * The master could not be identified by its serial number: report it as unrecognized,
       * unless its connection is suspended.
       */
      masterDevice.setData(CoreDeviceData.DEVICE_STATUS
          , connStateDetails != null && connStateDetails.isSuspended() 
              ? DLinkConstants.DEVICE_STATUS_NORMAL
              : DLinkConstants.DEVICE_STATUS_UNRECOGNIZED_SERIAL_NUMBER);
    }
  }
}
