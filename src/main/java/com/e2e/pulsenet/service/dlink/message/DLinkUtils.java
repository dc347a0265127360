package com.e2e.pulsenet.service.dlink.message;

import com.e2e.pulsenet.common.model.MdsData;
import com.e2e.pulsenet.common.model.dlink.DlinkDeviceConfiguration;
import com.e2e.pulsenet.common.model.dlink.DlinkServiceConfiguration;
import com.e2e.pulsenet.service.dlink.common.DLinkConstants;
import com.e2e.pulsenet.service.dlink.common.DPCDeviceResponse;
import com.e2e.pulsenet.service.dlink.common.IDLinkConnection;
import com.e2e.pulsenet.service.dlink.common.ResponseTime;
import com.e2e.pulsenet.service.dlink.monitoring.UnableToGetMasterSerialNumberException;
import com.e2e.pulsenet.service.dlink.registry.MasterNetwork;
import com.e2e.pulsenet.service.dlink.registry.RedundantCluster;
import com.e2e.pulsenet.service.dlink.service.AbstractPersistentConnectionStateDetails;
import com.e2e.pulsenet.service.dlink.service.ConnectionId;
import com.e2e.pulsenet.service.dlink.service.DlinkServiceLocator;
import com.e2e.pulsenet.service.dlink.service.MasterSchedule;
import com.e2e.pulsenet.service.dlink.util.AspBeanUtils;
import com.e2e.stingray.common.util.IteratorUtils;
import com.e2e.stingray.core.data.model.cluster.Cluster;
import com.e2e.stingray.core.data.model.cluster.ClusterType;
import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.core.service.ServiceLocator;
import com.e2e.stingray.core.service.license.LicenseService;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DLinkUtils
{
    private static final Logger                    logger   = LoggerFactory.getLogger(DLinkUtils.class);

    /**
     * Keys are whole log message texts; an entry expires 30 minutes after it is written, so each
     * distinct text is logged at most once per 30 minutes.
     */
    private static final Cache<String, String>     logCache = CacheBuilder.newBuilder().expireAfterWrite(30, TimeUnit.MINUTES).build();

    public static DLinkVariable     createVariable( int value )
    {
        return new IntDLinkVariable(value);
    }

    public static DLinkVariable     createVariable( String value )
    {
        return new StringDLinkVariable(value);
    }

    public static DLinkVariable     createVariable( long value )
    {
        return new LongDLinkVariable(value);
    }

    public static DLinkVariable     createVariable( boolean value )
    {
        return new BooleanDLinkVariable(value);
    }

    public static  String   getRadioTextPutValue( boolean active, int unitAddr, int textId, int startCol, String value )
    {
        StringBuilder   buf = new StringBuilder();

        // The length field is 7 plus the character count of value in two hex digits, e.g. "ABC"
        // gives 7 + 3 = 10, written "0A". The upper-case prefix is used only when active and
        // passive-only polling is off. The field stays two digits only while 7 + value.length() is
        // at most 0xFF.
        buf.append( ((active && !isPassivePollingOnly()) ? "P" : "p") ).append( String.format("%02X", 7 + value.length()) );
        // The unit address is four hex digits, e.g. 65279 becomes "FEFF".
        buf.append( String.format("%04X", unitAddr) ).append( "8160" );
        buf.append( String.format("%02X", textId) ).append( String.format("%02X", startCol) );
        buf.append( EncodingUtils.encodeString(value) );

        return  buf.toString();
    }

    public static  String   getRadioTextPut( boolean active, int unitAddr, int fieldID, int startCol )
    {
        StringBuilder   buf = new StringBuilder();

        // A fixed length of 06 matches the four fixed hex fields that follow and carries no text.
        buf.append( ((active && !isPassivePollingOnly()) ? "P" : "p") ).append( "06" );
        buf.append( String.format("%04X", unitAddr) ).append( "8160" );
        buf.append( String.format("%02X", fieldID) ).append( String.format("%02X", startCol) );

        return  buf.toString();
    }

    public static  String   getRadioTextGet( boolean active, int unitAddr )
    {
        StringBuilder   buf = new StringBuilder();

        buf.append( ((active && !isPassivePollingOnly()) ? "G" : "g") ).append( "04" );
        buf.append( String.format("%04X", unitAddr) ).append( "8160" );

        return  buf.toString();
    }

    public static  String   getRadioTextPutResponse( boolean active, int unitAddr )
    {
        StringBuilder   buf = new StringBuilder();

        buf.append( ((active && !isPassivePollingOnly()) ? "R" : "r") ).append( "04" );
        buf.append( String.format("%04X", unitAddr) ).append( "8160" );

        return  buf.toString();
    }

    public static  String   getRadioTextGetResponse( boolean active, int unitAddr, String value )
    {
        StringBuilder   buf = new StringBuilder();

        // The length field is 4 plus the character count of value, e.g. "HELLO" gives 9, written
        // "09".
        buf.append( ((active && !isPassivePollingOnly()) ? "R" : "r") ).append( String.format("%02X", 4 + value.length()) );
        buf.append( String.format("%04X", unitAddr) ).append( "8160" );
        buf.append( EncodingUtils.encodeString(value) );

        return  buf.toString();
    }

    public static  String[] getAlertMsgs( int bits, String equipmentModel )
    {
        // A null or unrecognised model gives an empty array rather than null, so callers can
        // iterate without checks.
        if ( equipmentModel == null )
        {
            return  new String[0];
        }
        DLinkRadioType  radioType = DLinkRadioType.get( equipmentModel );
        if (radioType == null)
        {
            return  new String[0];
        }
        return  EncodingUtils.decodeAlarm( radioType, bits );
    }

    public static String    getParity( int val )
    {
        return  EncodingUtils.getParity( val );
    }

    /**
     * The tokenizer reads fields in wire order, so each of these helpers calls the earlier getters
     * first to advance past them. A format error yields null here.
     */
    public static DLinkMsg.Type  getType( String msg )
    {
        try
        {
            Tokenizer   tokenizer = new Tokenizer(msg);

            EncodingUtils.TypeInfo  typeInfo = tokenizer.getType();
            if ( typeInfo == null )
            {
                return  null;
            }
            return  typeInfo.type;
        }
        catch ( DLinkMsgFormatException ex )
        {
            return  null;
        }
    }

    public static int   getLength( String msg )
    {
        try
        {
            Tokenizer   tokenizer = new Tokenizer(msg);

            tokenizer.getType();
            return  tokenizer.getLength();
        }
        catch ( DLinkMsgFormatException ex )
        {
            // -1 signals a format error; callers cannot tell it apart from a decoded value of -1.
            return  -1;
        }
    }

    public static int   getUnitAddr( String msg )
    {
        try
        {
            Tokenizer   tokenizer = new Tokenizer(msg);

            tokenizer.getType();
            tokenizer.getLength();
            return  tokenizer.getUnitAddr();
        }
        catch ( DLinkMsgFormatException ex )
        {
            return  -1;
        }
    }

    public static int   getRegister( String msg )
    {
        try
        {
            Tokenizer   tokenizer = new Tokenizer(msg);

            tokenizer.getType();
            tokenizer.getLength();
            tokenizer.getUnitAddr();
            return  tokenizer.getRegister();
        }
        catch ( DLinkMsgFormatException ex )
        {
            return  -1;
        }
    }

    /**
     * Only r, R, p, P, x and X count as leading characters; g and G are not in this set.
     */
    static boolean  isSupportedControlCharacter( char c )
    {
        return  ( (c == 'r') ||
                  (c == 'R') ||
                  (c == 'p') ||
                  (c == 'P') ||
                  (c == 'x') ||
                  (c == 'X') );
    }

    public static  String   getMessage( DPCDeviceResponse response )
    {
        String  msg = response.getResponse();
        // An empty response makes charAt(0) throw StringIndexOutOfBoundsException.
        if ( !isSupportedControlCharacter( msg.charAt(0) ) )
        {
            if ( msg.charAt(0) == '>' )
            {
                String  logMsg = "Response from " + response.getConnectionId() + " starts with > character. Master seems to be in Console mode.";
                // The text includes the connection ID, so each connection is throttled separately.
                if ( isTimeToLogMessage(logMsg) )
                {
                    logger.warn(logMsg);
                }
            }

            // Index 0 is already known to be unsupported, so the do-while starts its check at
            // index 1.
            int i = 0;
            do
            {
                i++;
            } while ( (i < msg.length()) && !isSupportedControlCharacter( msg.charAt(i) ) );

            // The message probably starts with an invalid character
            if (i < msg.length())
            {
                return  msg.substring(i, msg.length());
            }
        }
        // If no supported control character appears anywhere, the response is returned unchanged.
        return  msg;
    }

    public static  DLinkMsgInfo getMsgInfo( DPCDeviceResponse response ) throws DLinkMsgFormatException
    {
        // Leading unsupported characters are stripped first; the fields are then read in the order
        // type, length, unit address, register, as the tokenizer requires.
        Tokenizer   tokenizer = new Tokenizer( getMessage(response) );

        EncodingUtils.TypeInfo    typeInfo = tokenizer.getType();
        int length = tokenizer.getLength();
        int uid = tokenizer.getUnitAddr();
        int reg = tokenizer.getRegister();

        return  new DLinkMsgInfo( typeInfo.type, typeInfo.active, length, uid, reg, typeInfo.success );
    }

    public static DLinkVariable[]   createDlinkVariables(Object... dlinkVariableValues)
    {
        // A null array gives null, while unsupported elements become null entries in a same-length
        // array.
        if (dlinkVariableValues == null)
        {
            return  null;
        }

        DLinkVariable[] variables = new DLinkVariable[dlinkVariableValues.length];
        for (int i = 0; i < dlinkVariableValues.length; i++)
        {
            Object  value   = dlinkVariableValues[i]; 
            variables[i] = createDlinkVariable(value);
        }

        return  variables;
    }

    /**
     * Create an object of DLinkVariable using an object of Boolean/String/Integer/Long type 
     */
    public static  DLinkVariable     createDlinkVariable(Object value)
    {
        // Only Boolean, String, Integer and Long are converted; any other type, including Short,
        // Byte or null, returns null after an info log.
        DLinkVariable   nextVar = null;
        if (value instanceof Boolean)
        {
            nextVar = new BooleanDLinkVariable( (Boolean)value );
        }
        else if (value instanceof String)
        {
            nextVar = new StringDLinkVariable( (String)value );
        }
        else if (value instanceof Integer)
        {
            nextVar = new IntDLinkVariable( (Integer)value );
        }
        else if (value instanceof Long)
        {
            nextVar = new LongDLinkVariable( (Long)value );
        }
        else
        {
            logger.info("Cannot convert value to DLinkVariable: not one of String/boolean/int/long: " + value);
        }
        return nextVar;
    }

    /**
     * A regular unit address is a chained unit address (0-65000); the special addresses above it,
     * such as the master address 65279 (0xFEFF) and the broadcast address 65024 (0xFE00), are not.
     */
    public static boolean isValidRegularUnitAddress(int unitAddr)
    {
        return unitAddr >= 0 && unitAddr <= 65000;
    }

    public static boolean isDLinkMaster(Device authorizedDevice)
    {
        // This checks the same ROLE value as isAccessPoint, so the two always agree.
        return authorizedDevice != null && StringUtils.equals("AccessPoint", authorizedDevice.getDataAsString(CoreDeviceData.ROLE));
    }

    public static boolean isAccessPoint(Device authorizedDevice)
    {
        return authorizedDevice != null && StringUtils.equals("AccessPoint", authorizedDevice.getDataAsString(CoreDeviceData.ROLE));
    }

    public static String    getMasterSerialNumber( IDLinkConnection connection, int maxRetryCount ) throws UnableToGetMasterSerialNumberException
    {
        try
        {
            // Master serial number register is always on Unit Id 65279
            int masterUnitAddr = 65279;
            // Master serial number register is always 104
            int register = DLinkConstants.REGISTER_SERIAL_NUMBER;
            boolean isDone = false;
            boolean reconnected = false;
            while (!isDone)
            {
                // Each round makes up to max(1, maxRetryCount) requests, and a second round
                // follows one reconnect, so at most 2 * max(1, maxRetryCount) reads are sent, e.g.
                // 6 for maxRetryCount 3.
                DLinkResponseMsg response = getRegisterValue(connection, masterUnitAddr, register, maxRetryCount, null);
                // A successful but empty response counts as a failure here and triggers the
                // reconnect, the same as an unsuccessful one.
                if (isSuccessMsg(response) && !response.isEmpty())
                {
                    return  response.getStringValue();
                }
                else
                {
                    if (!reconnected)
                    {
                        connection.reconnect();
                        reconnected = true;
                    }
                    else
                    {
                        isDone = true;
                    }
                }           
            }
        }
        catch (IOException e)
        {
            throw new UnableToGetMasterSerialNumberException("Connection error when retrieving master serial number register");
        }
        throw new UnableToGetMasterSerialNumberException("Null or empty response returned when retrieving master serial number register");
    }

    public static DLinkResponseMsg getRegisterValue(IDLinkConnection connection, int unitAddr, int register, int maxRetryCount, ResponseTime responseTime) throws IOException
    {

        // Values below 1 are raised to 1 so at least one request is always sent and the loop never
        // returns its initial null.
        if (maxRetryCount < 1)
        {
            maxRetryCount = 1;
        }
        DLinkResponseMsg response = null;
        int retries = 0;
        // Stops at the first successful response; if every attempt fails, the last unsuccessful
        // response is returned rather than null.
        while (!isSuccessMsg(response) && retries < maxRetryCount)
        {
            response = connection.getRegisterValue(unitAddr, register, true, responseTime);
            retries++;
        }

        return response;
    }

    public static DLinkResponseMsg putRegisterValue(IDLinkConnection connection, int unitAddr, int register, int maxRetryCount, DLinkVariable[] values) throws IOException
    {

        // Same retry rule as getRegisterValue: at least one write, stop on first success, return
        // the last response.
        if (maxRetryCount < 1)
        {
            maxRetryCount = 1;
        }
        DLinkResponseMsg response = null;
        int retries = 0;
        while (!isSuccessMsg(response) && retries < maxRetryCount)
        {
            response = connection.putRegisterValue(unitAddr, register, true, values);
            retries++;
        }

        return response;
    }

    /**
     * Determine whether message should be logged.
     * 
     * @param msg Query message to log. 
     * @return True if message is to be logged, false otherwise
     */
    public static boolean isTimeToLogMessage(String msg)
    {

        boolean isTimeToLog = true;
        // Locking keeps the check and the put together, so two threads with the same text cannot
        // both be told to log.
        synchronized (logCache)
        {
            if (logCache.getIfPresent(msg) == null)
            {
                logCache.put(msg, "");
            }
            else
            {
                isTimeToLog = false;
            }
        }
        return isTimeToLog;
    }

    /**
     * Create a discovery remote
     */
    public static Device   createDiscoveryRemote(String serialNumber, String unitId, Date detectTime, Device accessPoint, String networkMode)
    {
        // The serial number serves as both the device ID and SERIAL_NUMBER. accessPoint must not
        // be null; its model falls back to "-" and its model number to "Dlink" when unset.
        Device remote = new Device(serialNumber);
        remote.setData(CoreDeviceData.ROLE, "Remote");
        remote.setData(MdsData.IS_DLINK_DEVICE, true);
        remote.setData(CoreDeviceData.MANAGED_WITH_PARENT, true);
        remote.setData(CoreDeviceData.SERIAL_NUMBER, serialNumber);
        remote.setData(CoreDeviceData.UNIT_ID, unitId);
        remote.setData(CoreDeviceData.DISCOVERY_TIME, detectTime);
        remote.setData(CoreDeviceData.ACCESS_POINT, accessPoint.getId());
        remote.setData(CoreDeviceData.PARENT, accessPoint.getId());
        remote.setData(CoreDeviceData.MODEL, Optional.ofNullable(accessPoint.getDataAsString(CoreDeviceData.MODEL)).orElse("-"));
        remote.setData(CoreDeviceData.MODEL_NUMBER, Optional.ofNullable(accessPoint.getDataAsString(CoreDeviceData.MODEL_NUMBER)).orElse("Dlink"));
        remote.setData(MdsData.NETWORK_MODE, networkMode);
        return remote;
    }

    /**
     * Add the discovered device to the collected devices
     * 
     * @param discoveredRadioList List collection of discovered devices 
     * @param remote A discovered device
     * @param type Device type
     * @param connId Device connection ID
     * @param masterSerialNumbers Master serial number
     */
    public static void    addDiscoveredDeviceToList( List<Device> discoveredRadioList, Device remote, String type, ConnectionId connId, Collection<String> masterSerialNumbers )
    {
        // Deduplication is by device ID, via a linear scan of the list, and only a newly added
        // device is logged.
        if ( !contains( discoveredRadioList, remote.getId()) )
        {
            logger.info( "Master: {} (Serial={}) - Continuous Passive Discovery found a {} (serial={})", new Object[] { connId, masterSerialNumbers, type, 
                    remote.getDataAsString(CoreDeviceData.SERIAL_NUMBER)} );
            discoveredRadioList.add( remote );
        }
    }

    public static boolean  contains( List<Device> discoveredRadioList, final String deviceId )
    {
        Device  radio = IteratorUtils.find( discoveredRadioList, new Predicate<Device>()
        {
            @Override
            public boolean apply( Device currRadio )
            {
                return  currRadio.getId().equals( deviceId );
            }
        } );
        return  radio != null;
    }

    public static boolean isSuccessMsg(DLinkMsg dLinkMsg)
    {
        return dLinkMsg != null && dLinkMsg.isSuccess();
    }

    /**
     * Return the serial numbers from a collection of devices
     * 
     * @return a collection of serial numbers or an empty collection if (devices == null)
     */
    public static Collection<String> getSerialNumbers(Collection<Device> devices)
    {
        // Collections2.transform returns a live view: the function runs again on every iteration
        // and later changes to devices show through. Copy it to keep a snapshot.
        return devices != null ? Collections2.transform(devices, new Function<Device, String>()
        {

            @Override
            public String apply(Device authorizedDevice)
            {
                return authorizedDevice.getDataAsString(CoreDeviceData.SERIAL_NUMBER);
            }
        }) : Collections.emptyList();
    }

    /**
     * Return the unit IDs from a collection of devices
     * 
     * @return a collection of unit IDs or an empty collection if (devices == null)
     */
    public static Collection<String> getUnitIds(Collection<Device> devices)
    {
        return devices != null ? Collections2.transform(devices, getUnitIdAsStringFunction()) : Collections.emptyList();
    }

    /**
     * Get the unit ID as a String from an instance of a device
     * 
     * @return a String containing the unit ID value
     */
    public static Function<Device, String> getUnitIdAsStringFunction()
    {
        return new Function<Device, String>()
        {
            @Override
            public String apply(Device authorizedDevice)
            {
                return authorizedDevice.getDataAsString(CoreDeviceData.UNIT_ID);
            }
        };
    }

    /**
     * Get the unit ID as an Integer from an instance of a device
     * 
     * @return an Integer containing the unit ID value
     */
    public static Function<Device, Integer> getUnitIdAsIntegerFunction()
    {
        return new Function<Device, Integer>()
        {

            @Override
            public Integer apply(Device authorizedDevice)
            {
                // A missing or non-numeric unit ID makes parseInt throw NumberFormatException.
                return Integer.parseInt(authorizedDevice.getDataAsString(CoreDeviceData.UNIT_ID));
            }
        };
    }

    /**
     * Return the cluster IDs from a collection of Clusters.
     * 
     * @return a collection of cluster IDs or an empty collection if (clusters == null)
     */
    public static Collection<String> getClusterIds(Collection<Cluster> clusters)
    {
        return clusters != null ? Collections2.transform(clusters, new Function<Cluster, String>()
        {
            @Override
            public String apply(final Cluster cluster)
            {
                return cluster.getId();
            }
        }) : Collections.emptyList();
    }

    /**
     * Predicate to find a device by serial number.
     * 
     * @return a Predicate of Device matching the given serial number
     */
    public static final Predicate<Device> findBySerialNumberPredicate(final String serialNumber)
    {
        return new Predicate<Device>()
        {

            @Override
            public boolean apply(Device device)
            {
                return device != null && StringUtils.equals(device.getDataAsString(CoreDeviceData.SERIAL_NUMBER), serialNumber);
            }
        };
    }

    /**
     * Find a Master in a cluster
     * 
     * @return a Predicate of Device matching masters in the given cluster
     */
    public static final Predicate<Device> findByClusterPredicate(final String clusterId)
    {

        return new Predicate<Device>()
        {
            @Override
            public boolean apply(Device master)
            {
                // clusterId must not be null, since equals is called on it.
                return clusterId.equals(master.getDataAsString(CoreDeviceData.CLUSTER));
            }
        };
    }

    /**
     * Find a MasterNetwork by Cluster ID
     * 
     * @param clusterId the Cluster ID
     * @return a Predicate of MasterNetwork to be used with IteratorUtils.find() and IteratorUtils.filter()
     */
    public static final Predicate<MasterNetwork> findMasterNetworkByClusterPredicate(final String clusterId)
    {

        return new Predicate<MasterNetwork>()
        {
            @Override
            public boolean apply(MasterNetwork masterNetwork)
            {
                // A null clusterId matches networks whose master has no cluster, because
                // StringUtils.equals treats two nulls as equal.
                return StringUtils.equals(clusterId, masterNetwork.getMaster().getDataAsString(CoreDeviceData.CLUSTER));
            }
        };
    }

    /**
     * Find a child cluster by the parent cluster id
     * 
     * @return a Predicate of RedundantCluster matching the given parent cluster ID
     */
    public static final Predicate<RedundantCluster> findChildClusterByParentClusterIdPredicate(final String parentClusterId)
    {

        return new Predicate<RedundantCluster>()
        {
            @Override
            public boolean apply(RedundantCluster cluster)
            {
                // A null parentClusterId matches clusters with no parent ID.
                return StringUtils.equals(parentClusterId, cluster.getParentId());
            }
        };
    }

    /**
     * Find an access point by role
     * 
     * @return a Predicate of Device to be used with IteratorUtils.find() and IteratorUtils.filter()
     */
    public static final Predicate<Device> findAccessPointByRolePredicate()
    {
        return new Predicate<Device>()
        {
            @Override
            public boolean apply(Device device)
            {
                return isAccessPoint(device);
            }
        };
    }

    public static final Predicate<Device> findByUnitIdPredicate(final String unitId) 
    {

        return new Predicate<Device>()
        {
            @Override
            public boolean apply(Device device)
            {
                // Unit IDs are compared as exact strings, so "7" and "07" do not match; a null
                // unitId matches devices with no unit ID.
                return device != null && StringUtils.equals(device.getDataAsString(CoreDeviceData.UNIT_ID), unitId);
            }
        };
    }

    /**
     * Get the connection ID from a device
     * 
     * @return Function that returns the connection ID of a device
     */
    public static final Function<Device, ConnectionId> transAuthorizedDevices2ConnectionIdFunction()
    {
        return new Function<Device, ConnectionId>()
        {
            @Override
            public ConnectionId apply(Device device)
            {
                return  ConnectionId.getConnectionId( device );
            }
        };
    }

    public static final Predicate<Device>  isBlackedOutPredicate = new Predicate<Device>()
                                                                   {
                                                                       @Override
                                                                       public boolean apply( Device device )
                                                                       {
                                                                           // A device without a serial number, or one the
                                                                           // device service does not know, is treated as
                                                                           // blacked out, so it drops out of
                                                                           // findNotBlackedoutDevices and
                                                                           // findLicensedNotBlackedoutDevices.
                                                                           String serialNumber = device.getDataAsString( CoreDeviceData.SERIAL_NUMBER );
                                                                           if ( serialNumber == null )
                                                                           {
                                                                               logger.info( "missing serial number for device {}; returning blacked out as true", device.getId() );
                                                                               return  true;
                                                                           }
                                                                           Device    authzDev = DlinkServiceLocator.getDlinkDeviceService().findDeviceBySerial( serialNumber );
                                                                           if (authzDev == null)
                                                                           {
                                                                               logger.info( "could not find device with serial number {}; returning blacked out as true", device.getId() );
                                                                               return  true;
                                                                           }
                                                                           // The blackout state is read from the device held by
                                                                           // the device service for this serial, not from the
                                                                           // instance passed in.
                                                                           return  authzDev.isBlackedOut();
                                                                       }
                                                                   };

    public static boolean isBlackedOut( Device device )
    {
        return  isBlackedOutPredicate.apply( device );
    }

    public static final Predicate<Device>  isNotBlackedOutPredicate = Predicates.not( isBlackedOutPredicate );

    public static final Predicate<Device>  isLicensedPredicate()
    {
        // The service is looked up once per predicate and captured, so isLicenseNotExpired and
        // each findLicensedNotBlackedoutDevices call fetch it afresh, unlike the static
        // isNotLicensedPredicate.
        final LicenseService    licenseService = ServiceLocator.getLicenseService();
        Predicate<Device>   predicate = new Predicate<Device>(){
            @Override
            public boolean apply( Device input )
            {
                return  licenseService.isObjectLicensed( input.getId() );
            }};
        return  predicate;
    }

    /**
     * This is built once when the class loads, so it binds the LicenseService that ServiceLocator
     * returns at that moment; ServiceLocator must be ready before DLinkUtils is first touched, and
     * isLicenseExpired keeps using that instance afterwards.
     */
    public static final Predicate<Device>  isNotLicensedPredicate = Predicates.not( isLicensedPredicate() );

    /**
     * Find a device using its serial number
     * 
     * @param serialNumber serial number of device
     * @return Device if found or null if not found
     */
    public static Device findDeviceBySerialNumber(Collection<Device> devices, String serialNumber)
    {
        return IteratorUtils.find(devices, findBySerialNumberPredicate(serialNumber));
    }

    /**
     * Find a device using its serial number
     * 
     * @param serialNumber serial number of device
     * @return Device if found or null if not found
     */
    public static Device findDeviceBySerialNumberInCluster(AbstractPersistentConnectionStateDetails connStateDetails, String serialNumber)
    {
        // A null argument throws IllegalArgumentException rather than returning null.
        Preconditions.checkArgument(connStateDetails != null, "Connection state details must not be null");
        return connStateDetails.findDeviceBySerialNumber(serialNumber);
    }

    /**
     * Find a device using its unit ID
     * 
     * @param unitId unit ID of device
     * @return Device if found or null if not found
     */
    public static Device findDeviceByUnitId(Collection<Device> devices, String unitId)
    {

        return IteratorUtils.find(devices, findByUnitIdPredicate(unitId));
    }

    /**
     * Filter not blacked out devices from a list.
     * 
     * @return a filtered List containing not blacked out devices or an empty collection if (devices == null)
     */
    public static Collection<Device> findNotBlackedoutDevices(Collection<Device> devices)
    {
        // A non-null input gives a new mutable ArrayList snapshot, while a null input gives the
        // immutable empty list.
        return devices != null ? Lists.newArrayList(IteratorUtils.filter(devices, isNotBlackedOutPredicate)) : Collections.<Device> emptyList();
    }

    public static Collection<Device> findLicensedNotBlackedoutDevices(Collection<Device> devices)
    {
        // Predicates.and short-circuits, so the license service is consulted only for devices that
        // are not blacked out.
        return devices != null ? Lists.newArrayList(IteratorUtils.filter(devices, Predicates.and(isNotBlackedOutPredicate, isLicensedPredicate()))) : Collections.<Device> emptyList();
    }

    public static  boolean    isLicenseNotExpired( Device input )
    {
        return  isLicensedPredicate().apply( input );
    }

    public static  boolean    isLicenseExpired( Device input )
    {
        return  isNotLicensedPredicate.apply( input );
    }

    /**
     * Generates the checksum for a D-Link object.
     * 
     * @param props {@link DlinkDeviceConfiguration} to get checksum for.
     * 
     * @return {@link DlinkDeviceConfiguration} checksum.
     */
    public static int getChecksum(final DlinkDeviceConfiguration props)
    {
        // A null configuration gives 0, which cannot be told apart from a configuration whose
        // checksum is 0.
        return props != null ? AspBeanUtils.calculateChecksumForBean(props) : 0;
    }

    /**
     * Returns the checksum value of the master schedule proxy.
     * 
     * @param sched the master schedule.
     * @return the checksum value.
     */
    public static int getChecksum(final MasterSchedule sched)
    {
        return sched != null ? sched.getChecksum() : 0;
    }

    /**
     * Finds all devices that are not part of a collection of serial numbers
     * 
     * @param devices The devices to filter
     * @param set The collection of serial numbers
     * @return A collection of devices that are not part of the serial number collection
     */
    public static Collection<Device> findAllDevicesNotInSet(Collection<Device> devices, final Set<String> set)
    {
        // Guava rejects a null devices collection; the result is a live filtered view of devices,
        // not a copy.
        return Collections2.filter(devices, new Predicate<Device>()
        {
            @Override
            public boolean apply(Device device)
            {
                return !set.contains(device.getDataAsString(CoreDeviceData.SERIAL_NUMBER));
            }
        });
    }

    /**
     * Determine whether cluster is a hot standby cluster
     * 
     * @return True if this is a hot standby cluster, false otherwise
     */
    public static boolean isHotCluster(final Cluster cluster)
    {
        // A null cluster or a null type gives false.
        return ClusterType.HOT.equals(cluster != null ? cluster.getType() : null);
    }

    /**
     * Determine whether cluster is a cold standby cluster
     * 
     * @return True if this is a cold standby cluster, false otherwise
     */
    public static boolean isColdCluster(final Cluster cluster)
    {
        return ClusterType.COLD.equals(cluster != null ? cluster.getType() : null);
    }

    /**
     * Get the cluster ID from a cluster object.
     * 
     * @return Function that returns the cluster ID
     */
    public static Function<RedundantCluster, String> getClusterIdFromClusterFunction()
    {
        return new Function<RedundantCluster, String>()
        {
            @Override
            public String apply(RedundantCluster crc)
            {
                return crc.getClusterId();
            }
        };
    }

    /**
     * Function which returns the serial number from an authorized device
     * 
     * @return Function which takes an authorized device and returns the serial number
     */
    public static Function<Device, String> getSerialNumberFromAuthorizedDeviceFunction()
    {
        return new Function<Device, String>()
        {
            @Override
            public String apply(Device device)
            {
                return device.getDataAsString(CoreDeviceData.SERIAL_NUMBER);
            }
        };
    }

    /**
     * Get the connection ID from a MasterNetwork object
     * 
     * @return Function that returns the connection ID
     */
    public static Function<MasterNetwork, ConnectionId> getConnectionIdFromMasterNetworkFunction()
    {
        return new Function<MasterNetwork, ConnectionId>()
        {
            @Override
            public ConnectionId apply(MasterNetwork master)
            {
                return  ConnectionId.getConnectionId( master.getMaster() );
            }
        };
    }

    public static String getMasterNetworkName(MasterNetwork masterNetwork)
    {
        // The literal text "null" is returned for use in log messages.
        return masterNetwork != null ? masterNetwork.getName() : "null";
    }

    public static String getMasterNetworkNames(Collection<MasterNetwork> masterNetworks)
    {
        // Null and empty both give "null"; otherwise the result is list form, e.g. "[north,
        // south]".
        if (CollectionUtils.isEmpty(masterNetworks))
        {
            return "null";
        }

        Collection<String> masterNetworkNames = Lists.newArrayListWithExpectedSize(masterNetworks.size());
        for (MasterNetwork masterNetwork : masterNetworks)
        {
            masterNetworkNames.add(getMasterNetworkName(masterNetwork));
        }

        return masterNetworkNames.toString();
    }

    /**
     * Function for converting a Remote to a String
     * 
     * @return Function which takes a Remote and converts to a String
     */
    public static Function<Device, String> getDeviceUnitIdStringFunction()
    {
        return new Function<Device, String>()
        {
            @Override
            public String apply(Device remote)
            {
                // The helper uses the instance's simple class name, e.g. "Device{UnitID=12}".
                return Objects.toStringHelper(remote).add("UnitID", remote.getDataAsString(CoreDeviceData.UNIT_ID)).toString();
            }
        };
    }

    /**
     * Find a Master by IP Address and Port. Returns first device with IP address and port that match input.
     * 
     * @param deviceCollection collection of authorized devices to be queried.
     * @param ipAddress IP Address of Master
     * @param port port of Master
     * @return Returns Master with the specified IP Address and port
     */
    public static Device findMasterByIpAddressAndPort(Collection<Device> deviceCollection, final String ipAddress, final int port)
    {
        return IteratorUtils.find(deviceCollection, findByIpAddressAndPortPredicate(ipAddress, port));
    }

    /**
     * Predicate to find a Master by IP Address and Port. Returns first device with IP address and port that match input.
     */
    public static final Predicate<Device> findByIpAddressAndPortPredicate(final String ipAddress, final int port)
    {
        return new Predicate<Device>()
        {

            @Override
            public boolean apply(Device device)
            {
                return device != null && StringUtils.equals("AccessPoint", device.getDataAsString(CoreDeviceData.ROLE))
                        && StringUtils.equals(device.getDataAsString(CoreDeviceData.IP_ADDRESS), ipAddress)
                        && Objects.equal(device.getDataAsNumber(CoreDeviceData.PORT), port);
            }
        };
    }

    public static boolean   isPassivePollingOnly()
    {
        // The configuration is fetched on every call, so each message built reflects the current
        // setting; an unset flag counts as false.
        DlinkServiceConfiguration   configuration = ServiceLocator.getConfigurationService().retrieveConfiguration(DlinkServiceConfiguration.class);
        return  BooleanUtils.isTrue( configuration.isPassivePollingOnly() );
    }
}
