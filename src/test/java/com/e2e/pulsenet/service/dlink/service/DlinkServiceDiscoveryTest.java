package com.e2e.pulsenet.service.dlink.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.jms.Connection;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;

import com.e2e.pulsenet.common.model.dlink.DlinkDiscoveryRequest;
import com.e2e.pulsenet.common.model.dlink.DlinkDiscoveryResult;
import com.e2e.pulsenet.common.model.dlink.DlinkServiceConfiguration;
import com.e2e.pulsenet.common.model.dlink.SeededMaster;
import com.e2e.pulsenet.service.dlink.datasource.DataSubmitter;
import com.e2e.pulsenet.service.dlink.discovery.DiscoveryRunner;
import com.e2e.pulsenet.service.dlink.state.DLinkMasterState;
import com.e2e.pulsenet.service.dlink.state.Intrusiveness;
import com.e2e.pulsenet.service.dlink.state.Operation;
import com.e2e.pulsenet.service.dlink.state.OperationDepth;
import com.e2e.stingray.common.cdi.Initializer;
import com.e2e.stingray.core.data.model.configuration.IcmpConfiguration;
import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.core.data.model.discovery.CancelDiscoveryRequest;
import com.e2e.stingray.core.service.DataFolder;
import com.e2e.stingray.core.service.configuration.ConfigurationService;
import com.fasterxml.jackson.databind.JsonNode;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import stubs.DLinkMasterStandIn;
import stubs.StandIns;

/**
 * Discovery and its cancel through the running service (DlinkServiceApp on a temporary data folder and an in-VM broker),
 * against device stand-ins; then the rules they rest on. One class, one container: the discovery commands are built
 * once per JVM with the first container's beans. Name order only lets the sleepy discovery (its wake-up is cancelled
 * for 10 s) finish while the later tests run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DlinkServiceDiscoveryTest {

    /** A network no device record knows: TN master 3900 with remotes 3001 and 3002. */
    private static final String NEW_NETWORK = "profile TN\nmaster 3900 1390000\nremote 3001 3001001\nremote 3002 3001002\n";

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static final ListAppender<ILoggingEvent> deviceLog = new ListAppender<>();
    /**
     * Each property's value before the class changed it, null when it was unset; the teardown
     * restores or clears each one from here.
     */
    private static final Map<String, String> savedProperties = new TreeMap<>();
    private static DlinkServiceApp app;
    /** Stand-ins of NEW_NETWORK (the default DLink port of the data folder), and of other networks for the cancel and the seed mode. */
    private static int newNetwork, forCancel, forSeedMode;
    /** The authorised sample network answering on another port than its device record's. */
    private static int movedSample;
    /** Same remotes as NEW_NETWORK under master 3901. */
    private static int sharedRemotes;
    /** Master serial authorised as a remote, diagnostic type not root. */
    private static int badMaster;

    @BeforeClass
    public static void startService() throws Exception {
        Logger standInLogger = (Logger) LoggerFactory.getLogger(DLinkMasterStandIn.class);
        deviceLog.start();
        standInLogger.addAppender(deviceLog);
        newNetwork = standIn(NEW_NETWORK);
        forCancel = standIn("profile TN\nmaster 3910 1391000\nremote 3101 3101001\n");
        forSeedMode = standIn("profile TN\nmaster 3920 1392000\nremote 3201 3201001\n");
        movedSample = standIn(new String(Files.readAllBytes(new File("stubs/data/network/sample-network.txt").toPath())));
        // slower, so that the remotes reach the first master's reports before its own
        sharedRemotes = standIn("profile TN\ndelay-ms 50\nmaster 3901 1390001\nremote 3001 3001001\nremote 3002 3001002\n");
        badMaster = standIn("profile TN\nmaster 3902 1001001\nmaster 120 00\n");
        int sampleAuthorised = StandIns.freePort();

        File data = folder.newFolder("data");
        // newNetwork becomes the default port, so an address taken from an include range is tried
        // there; the short timeout, zero interval and single retry keep scans of silent unit ids
        // brief.
        write(data, "configuration/DlinkServiceConfiguration.json", "{\"port\": " + newNetwork + ", \"numThreads\": 4,"
                + " \"activeDiscoveryTimeout\": 300, \"activeDiscoveryInterval\": 0, \"activeDiscoveryRetryCount\": 1}");
        // A 300 ms ICMP timeout with no retries, so an address that does not answer ping is given
        // up quickly.
        write(data, "configuration/IcmpConfiguration.json", "{\"timeout\": 300, \"retryCount\": 0, \"pingTime\": 1000}");
        write(data, "devices/1293823.json", device("1293823", "AccessPoint", null, "3823", sampleAuthorised));
        write(data, "deviceConfiguration/1293823.json", "{\"collectionPollType\": \"ACTIVE\", \"collectionSize\": \"EXTENDED\","
                + " \"collectionSchedule\": {\"performanceInterval\": 60, \"continuous\": false}}");
        // Remote files and ids come from the unit id with 100 in front: unit 1001 gives 1001001,
        // up to 1003 giving 1001003.
        for (int unit = 1001; unit <= 1003; unit++) {
            write(data, "devices/100" + unit + ".json", device("100" + unit, "Remote", "1293823", String.valueOf(unit), sampleAuthorised));
        }
        // setProperty remembers each old value first, so stopService can put it back.
        setProperty("stingray.data", data.getPath());
        setProperty("stingray.broker", "vm://dlink-discovery-test");
        app = new DlinkServiceApp();
        app.start();
    }

    @AfterClass
    public static void stopService() {
        // app is still null if startService failed before creating it; the appender and properties
        // are restored either way.
        if (app != null) {
            app.stop();
        }
        ((Logger) LoggerFactory.getLogger(DLinkMasterStandIn.class)).detachAppender(deviceLog);
        savedProperties.forEach((key, value) -> {
            if (value == null) {
                System.clearProperty(key);
            } else {
                System.setProperty(key, value);
            }
        });
    }

    // ---- the jobs, through the route ----

    @Test
    public void aSeededMasterIsDiscoveredWithItsRemotes() throws Exception {
        send(request("job-discovery", seed(newNetwork), "3001-3003"));
        JsonNode result = finalResult("job-discovery", 20000);
        assertFalse(result.path("cancelled").asBoolean());
        assertEquals(100.0, result.path("dlinkProgress").asDouble(), 0);
        Map<String, JsonNode> devices = devices(result);
        assertEquals(devices.keySet().toString(), 3, devices.size()); // unit 3003 did not answer
        JsonNode master = devices.get("1390000").path("data");
        assertEquals("AccessPoint", master.path("role").asText());
        assertEquals("3900", master.path("unitId").asText());
        assertEquals("TRANSNET", master.path("model").asText());
        assertEquals(newNetwork, master.path("port").asInt());
        for (String unit : new String[] { "3001", "3002" }) {
            // Remote serials come from the last digit of the unit id: "300100" plus '1' from 3001
            // gives 3001001.
            JsonNode remote = devices.get("300100" + unit.charAt(3)).path("data");
            assertEquals("Remote", remote.path("role").asText());
            assertEquals(unit, remote.path("unitId").asText());
            assertEquals("1390000", remote.path("accessPoint").asText());
        }
        // The master and both remotes count as eligible, since none of them is reported as a
        // problem.
        assertEquals(3, result.path("eligibleDeviceCount").asInt());
    }

    @Test
    public void aCancelEndsARunningDiscoveryWithACompleteResult() throws Exception {
        long start = System.currentTimeMillis();
        send(request("job-cancel", seed(forCancel), "3101-3999")); // about 270 s of unit ids
        awaitDeviceLine(line -> line.endsWith("> G030C1E68"), "the second unit id polled"); // unit 3102: 3101 answered
        send(cancel("job-cancel"));
        // Cancelled mid-scan, the result must still be complete, at full progress, and hold only
        // what was found before the cancel; the 15 s bound shows the scan of about 270 s did not
        // run on.
        JsonNode result = finalResult("job-cancel", 10000);
        assertTrue(result.path("cancelled").asBoolean());
        assertEquals(100.0, result.path("dlinkProgress").asDouble(), 0);
        assertEquals("[1391000, 3101001]", devices(result).keySet().toString()); // what was found until then
        assertTrue(System.currentTimeMillis() - start < 15000);
    }

    @Test
    public void aCancelOfAnUnknownRequestSubmitsACompleteResultAtOnce() throws Exception {
        send(cancel("job-no-such-discovery"));
        // An id with no running discovery still gets a stored result within 2 s, complete and not
        // marked cancelled.
        JsonNode result = finalResult("job-no-such-discovery", 2000);
        assertFalse(result.path("cancelled").asBoolean());
        assertEquals(100.0, result.path("icmpProgress").asDouble(), 0);
        assertEquals(0, result.path("devices").size());
    }

    // ---- the checks the service makes on the request ----

    @Test
    public void aRequestWithoutSeedsOrAddressesEndsWithACompleteEmptyResult() throws Exception {
        // Passing null for both the seed and the unit ids leaves the request with neither, yet a
        // complete result at full progress must still be stored.
        send(request("check-empty", null, null));
        JsonNode result = finalResult("check-empty", 5000);
        assertEquals(0, result.path("devices").size());
        assertEquals(100.0, result.path("dlinkProgress").asDouble(), 0);
    }

    @Test
    public void aSeedOnTheDefaultPortIsNotScannedAgainFromTheIncludeRange() throws Exception {
        DlinkDiscoveryRequest request = request("check-default-port", seed(newNetwork), "3001-3002");
        request.setIncludeIps(Arrays.asList("127.0.0.1-127.0.0.3"));
        request.setExcludeIps(new ArrayList<>(Arrays.asList("127.0.0.3")));
        send(request);
        JsonNode result = finalResult("check-default-port", 20000);
        // scanned again, 127.0.0.1 would be a second master reporting the same remotes: both a problem
        assertEquals("[]", result.path("problemAPs").toString());
        assertTrue(devices(result).containsKey("1390000"));
        // 127.0.0.2 answers ping, not DLink; 127.0.0.3 is excluded
        assertEquals("[\"127.0.0.2\"]", result.path("ineligibleAPs").toString());
    }

    // ---- the rules: seed mode, ICMP, master versus remote, problems, progress ----

    @Test
    public void aPassiveAndSleepySeedIsDiscoveredTheSleepyWay() throws Exception {
        SeededMaster seed = seed(forSeedMode);
        // Both passive and sleepy are set; the waits below show that the sleepy wake-up is sent
        // and the trending request never is.
        seed.setPassiveDiscovery(true);
        seed.setSleepyDiscovery(true);
        send(request("rule-seed-mode", seed, "3201"));
        awaitDeviceLine(line -> line.endsWith("> P05FE0070FFFF"), "the wake-up broadcast"); // sleepy, not trending
        // The sleepy wake-up is held off for 10 s, so the test cancels rather than waiting;
        // finalResult still requires a complete record before the logged lines are checked.
        send(cancel("rule-seed-mode"));
        finalResult("rule-seed-mode", 10000);
        assertFalse(deviceLines().stream().anyMatch(line -> line.endsWith("> p04FE007E68")));
    }

    @Test
    public void anAddressThatDoesNotAnswerPingIsNotContactedAndAllItsHostsAreDone() throws Exception {
        // No seed is given, so the include address is the only place the discovery can look for a
        // master.
        DlinkDiscoveryRequest request = request("rule-icmp", null, "3001-3002");
        request.setIncludeIps(Arrays.asList("240.0.0.1")); // reserved, never routed
        // discover returns two results: the progress snapshot at index 0 and the final result at
        // index 1.
        List<DlinkDiscoveryResult> submitted = discover(request);
        // progress: the master and both unit ids of the address are done, before the final result too
        assertEquals(100.0, submitted.get(0).getIcmpProgress(), 0);
        assertEquals(100.0, submitted.get(0).getDlinkProgress(), 0);
        DlinkDiscoveryResult result = submitted.get(1);
        assertEquals(Arrays.asList("240.0.0.1"), result.getIneligibleAPs());
        // no operation was begun on it, so none was ended: its state still admits one operation at a time
        DLinkMasterState state = DlinkServiceLocator.getMasterStateRegistry()
                .getMasterState(ConnectionId.getConnectionId("240.0.0.1", newNetwork));
        // The first begin succeeding shows the discovery left no operation open on this address;
        // the second one being refused shows only one runs at a time, and finally releases it
        // again.
        assertTrue(state.beginOperation(null, Operation.DISCOVERY, Intrusiveness.ACTIVE, OperationDepth.NONE, -1));
        try {
            assertFalse(state.beginOperation(null, Operation.DISCOVERY, Intrusiveness.ACTIVE, OperationDepth.NONE, -1));
        } finally {
            state.endOperation();
        }
    }

    /**
     * Every task given to a shut-down executor is rejected; the test passes only if runAndWait
     * still returns, and the 20 s timeout turns a hang into a failure.
     */
    @Test(timeout = 20000)
    public void aDiscoveryWhoseTasksTheExecutorRejectsEnds() throws Exception {
        ExecutorService stopped = Executors.newSingleThreadExecutor();
        stopped.shutdown();
        ServiceBeans beans = ServiceBeans.current;
        DlinkDiscoveryRequest request = request("rule-rejected", seed(newNetwork), "3001");
        // Built like discover's runner, but with null include and exclude lists and the shut-down
        // executor in place of the service's.
        new DiscoveryRunner(beans.configurationService.retrieveConfiguration(DlinkServiceConfiguration.class),
                beans.configurationService.retrieveConfiguration(IcmpConfiguration.class), null, null, request,
                beans.connectionManager, new DlinkExecutor() {
                    @Override
                    public ExecutorService getExecutorService() {
                        return stopped;
                    }
                }, beans.icmpExecutor).runAndWait();
    }

    @Test
    public void theMasterAnsweringForItsOwnUnitIdIsNotAlsoARemote() throws Exception {
        // Unit 3900 is the master's own unit id: it answers as the master, so only 3001 joins as a
        // remote and two devices are eligible.
        DlinkDiscoveryResult result = discover(request("rule-master", seed(newNetwork), "3001", "3900")).get(1);
        Map<String, String> roles = result.getDevices().stream().collect(Collectors.toMap(Device::getId,
                d -> d.getDataAsString(CoreDeviceData.ROLE) + "/" + d.getDataAsString(CoreDeviceData.UNIT_ID)));
        // The TreeMap gives sorted keys, so the expected string does not depend on the order of
        // the devices.
        assertEquals("{1390000=AccessPoint/3900, 3001001=Remote/3001}", new TreeMap<>(roles).toString());
        assertEquals(2, result.getEligibleDeviceCount());
    }

    @Test
    public void problemMastersAreReportedWithoutTheirRemotes() throws Exception {
        DlinkDiscoveryRequest request = request("rule-problems", seed(newNetwork), "3001-3002");
        // Replaces the single seed with four: the new network, the master sharing its remotes, the
        // sample network on its moved port, and the master whose serial is a sample remote.
        request.setSeededMasters(Arrays.asList(seed(newNetwork), seed(sharedRemotes), seed(movedSample), seed(badMaster)));
        DlinkDiscoveryResult result = discover(request).get(1);
        Map<String, String> problems = new TreeMap<>();
        for (Device device : result.getDevices()) {
            problems.put(device.getId(), device.getDataAsString(CoreDeviceData.ROLE) + " "
                    + device.getDataAsList(CoreDeviceData.DISCOVERY_PROBLEMS));
        }
        // Each problem master appears with its own problems and no remote appears at all; with all
        // four masters reported as problems, nothing is eligible.
        assertEquals("{1001001=AccessPoint [DTYPENOTROOT, DEVICEALREADYAUTHORIZEDWITHDIFFERENTROLE], "
                + "1293823=AccessPoint [MASTERALREADYAUTHORIZEDWITHDIFFERENTIPADDRESS], "
                + "1390000=AccessPoint [REMOTECONNECTEDTOMULTIPLEMASTERSINCURRENTDISCOVERY], "
                + "1390001=AccessPoint [REMOTECONNECTEDTOMULTIPLEMASTERSINCURRENTDISCOVERY]}", problems.toString());
        assertEquals(4, result.getProblemAPs().size());
        assertEquals(0, result.getEligibleDeviceCount());
    }

    // ---- helpers ----

    /** The service's beans, created by its container at start as DlinkServiceLocator.Services is. */
    @Initializer
    @ApplicationScoped
    public static class ServiceBeans {
        /**
         * Static, so the rule tests can reach the container's instance; it is assigned only in
         * init.
         */
        private static ServiceBeans current;
        @Inject
        private ConfigurationService configurationService;
        @Inject
        private ConnectionManager connectionManager;
        @Inject
        private DlinkExecutor dlinkExecutor;
        @Inject
        private IcmpExecutor icmpExecutor;

        @PostConstruct
        void init() {
            // Runs once injection is done, so current is published only with all four beans set.
            current = this;
        }
    }

    /**
     * What discoverDevices runs, without the route and the 3 s timer: the runner with the service's beans, then the
     * submit task once for a progress snapshot and once ended for the final result.
     */
    private static List<DlinkDiscoveryResult> discover(DlinkDiscoveryRequest request) {
        ServiceBeans beans = ServiceBeans.current;
        DiscoveryRunner runner = new DiscoveryRunner(beans.configurationService.retrieveConfiguration(DlinkServiceConfiguration.class),
                beans.configurationService.retrieveConfiguration(IcmpConfiguration.class), request.getIncludeIps(),
                request.getExcludeIps(), request, beans.connectionManager, beans.dlinkExecutor, beans.icmpExecutor);
        // The runner is run to its end first, so the snapshot taken next already carries the final
        // progress.
        runner.runAndWait();
        List<DlinkDiscoveryResult> submitted = new ArrayList<>();
        SubmitDiscoveryResultsTask task = new SubmitDiscoveryResultsTask(request.getRequestId(), runner, new DataSubmitter() {
            @Override
            public void submit(DlinkDiscoveryResult result) {
                submitted.add(result);
            }
        });
        // First run while the task is not ended gives the progress snapshot; endTask marks it
        // ended, so the second run submits the final result, at index 1.
        task.run();
        task.endTask();
        task.run();
        return submitted;
    }

    private static DlinkDiscoveryRequest request(String id, SeededMaster seed, String... unitIds) {
        DlinkDiscoveryRequest request = new DlinkDiscoveryRequest();
        request.setRequestId(id);
        if (seed != null) {
            request.setSeededMasters(Arrays.asList(seed));
        }
        // A lone null for the varargs arrives as a null array, as in the empty-request test, and
        // is passed on as null instead of being wrapped in a list.
        request.setUnitIds(unitIds == null ? null : Arrays.asList(unitIds));
        return request;
    }

    private static SeededMaster seed(int port) {
        SeededMaster seed = new SeededMaster();
        seed.setIpAddress("127.0.0.1");
        seed.setPort(port);
        return seed;
    }

    private static CancelDiscoveryRequest cancel(String id) {
        CancelDiscoveryRequest cancel = new CancelDiscoveryRequest();
        cancel.setRequestId(id);
        return cancel;
    }

    private static void send(Serializable body) throws Exception {
        // Uses the broker named by the property set at start, with a new connection per message
        // that is closed even when sending fails.
        Connection connection = new ActiveMQConnectionFactory(System.getProperty("stingray.broker")).createConnection();
        try {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            session.createProducer(session.createQueue("dlinkService")).send(session.createObjectMessage(body));
        } finally {
            connection.close();
        }
    }

    /** The result the service stored for the request once it is complete. */
    private static JsonNode finalResult(String id, long timeoutMillis) throws Exception {
        // Polls every 50 ms. The deadline is checked only after a read, so one last read happens
        // past the timeout, and the error shows that last record, possibly null.
        for (long end = System.currentTimeMillis() + timeoutMillis; ; Thread.sleep(50)) {
            JsonNode result = DataFolder.read("discoveryResults", id, JsonNode.class);
            // A record that exists but is not complete is only a progress snapshot and is not
            // returned.
            if (result != null && result.path("complete").asBoolean()) {
                return result;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no complete result for " + id + ": " + result);
            }
        }
    }

    private static Map<String, JsonNode> devices(JsonNode result) {
        Map<String, JsonNode> devices = new TreeMap<>();
        // A TreeMap keyed by device id, so keySet prints sorted, as the cancel test's exact string
        // needs; a repeated id keeps the last device.
        result.path("devices").forEach(d -> devices.put(d.path("id").asText(), d));
        return devices;
    }

    private static void awaitDeviceLine(Predicate<String> line, String what) throws InterruptedException {
        // Polls the captured lines every 20 ms for up to 10 s.
        for (long end = System.currentTimeMillis() + 10000; !deviceLines().stream().anyMatch(line); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the device stand-in never received " + what);
            }
        }
    }

    private static List<String> deviceLines() {
        synchronized (deviceLog) { // appends hold the appender's lock
            // The copy is made inside the lock, so the caller can scan its snapshot without
            // holding it.
            return deviceLog.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList());
        }
    }

    private static String device(String serial, String role, String master, String unitId, int port) {
        return "{\"id\": \"" + serial + "\", \"data\": {\"service\": \"dlink\", \"role\": \"" + role + "\""
                + (master == null ? "" : ", \"accessPoint\": \"" + master + "\", \"parent\": \"" + master + "\"")
                + ", \"ipAddress\": \"127.0.0.1\", \"port\": " + port + ", \"unitId\": \"" + unitId + "\", \"model\": \"TRANSNET\""
                + ", \"serialNumber\": \"" + serial + "\"}}";
    }

    private static void write(File data, String path, String text) throws IOException {
        File file = new File(data, path);
        // The record's folders are created first, since the new data folder starts empty.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    private static void setProperty(String key, String value) {
        // Remembers the value before the change, null when the property was unset.
        savedProperties.put(key, System.getProperty(key));
        System.setProperty(key, value);
    }

    /** A device stand-in of this network (no reply delay) on a free port, ready. */
    private static int standIn(String network) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), network.getBytes());
        return StandIns.start(file.getPath(), "--netconf-port", "0");
    }
}
