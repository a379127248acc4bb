/*
 * Runs the socket searches of HHRSocket against simulated scanners on loopback addresses and
 * steers them through the IpWhitelist and IpBlacklist settings. setting writes straight into the
 * static localValue map of ConfigProps, so values take effect without a settings file. Both tests
 * reset those keys to empty in finally blocks. The first test covers TCP and UDP results, the MAC
 * map, an NP40 connection and the blacklist. The second checks that mDNS reports one device
 * although three hosts are whitelisted.
 */
package legacy.smart.hhr.connection.socket;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.belnozo.model.resource.ConfigProps;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.device.DeviceId;
import simdevice.SimScanner;

/** The TCP and UDP searches find the simulated scanners on the hosts the settings name, and only there
 *  (one device per host: a UDP result names the host only); mDNS lists a scanner service once. */
class NetworkSearchTest {

    /**
     * Reflection opens the private static field. The unchecked cast assumes a map of strings, and
     * put replaces any earlier value for the key.
     */
    @SuppressWarnings("unchecked")
    static void setting(String key, String value) throws Exception {
        Field f = ConfigProps.class.getDeclaredField("localValue");
        f.setAccessible(true);
        ((Map<String, String>) f.get(null)).put(key, value);
    }

    /**
     * Builds a connection line from the ip text through HHRSocket and requires exactly one device
     * there.
     */
    static DeviceId probe(String ip) {
        List<?> l = Connection.searchDevice(HHRSocket.getConnectionLineByIp(HHRSocket.getIp(ip)));
        assertEquals(1, l.size(), "no device at " + ip);
        return (DeviceId) l.get(0);
    }

    @Test
    void tcpAndUdpFindTheScannerThroughTheSettings() throws Exception {
        SimScanner s = new SimScanner(new String[] {"hhs", "--port", "0", "--udp"});
        SimScanner m = new SimScanner(new String[] {"frs", "--port", "0", "--np40", "--bind", "127.0.0.2"});
        try {
            // Entries are separated by semicolons and may carry a port. The TCP results show
            // localhost as 127.0.0.1.
            setting("IpWhitelist", "localhost:" + s.getPort() + ";127.0.0.2:" + m.getPort());
            setting("IpBlacklist", " ");
            List<String> tcp = new ArrayList<>();
            HHRSocket.searchSyncByTCPSocket(tcp);
            // Compared as sets so the order in which hosts answer does not matter.
            assertEquals(Set.of("127.0.0.1:" + s.getPort(), "127.0.0.2:" + m.getPort()), new HashSet<>(tcp));
            assertEquals("SIMHS100", probe("127.0.0.1:" + s.getPort()).getModel());

            List<String> udp = new ArrayList<>();
            HHRSocket.searchSyncByUDPSocket(udp);
            assertEquals(2, udp.size(), udp.toString());
            // UDP results take the form prefix:ip, for example 01:127.0.0.1. The device entry and
            // the module entry are told apart by their subservice prefix.
            String dev = udp.stream().filter(i -> i.startsWith(NP40ProtocolParameter.constSubservice1 + ":")).findFirst().get();
            assertEquals("01:127.0.0.1", dev);
            // The UDP search also records the simulator's MAC under its IP.
            assertEquals(s.state.mac, HHRSocket.mapIPpAndMacAddress.get("127.0.0.1"));
            DeviceId id = probe(dev.split(":")[1]);
            // The UDP result carries no port, so the probe takes it from the whitelist entry for
            // that host.
            assertEquals("ETHERNET:127.0.0.1:" + s.getPort(), id.getConnectionLine(), "port taken from the whitelist");

            String module = udp.stream().filter(i -> i.startsWith(NP40ProtocolParameter.constSubservice2 + ":")).findFirst().get();
            // The text after the first colon is parsed as module parameters, which give the model
            // name and the module description used in the NP40 line.
            NP40ProtocolParameter np = new NP40ProtocolParameter(module.split(":")[1]);
            assertEquals("SIMFR200", np.modelName);
            Connection c = Connection.get("NP40:" + np.getModuleDescription());
            assertTrue(new DeviceId(Connection.readIdentification(c)).isFRS(), "an NP40 line reaches the device behind the module");
            c.close();

            setting("IpBlacklist", "127.0.0.1;127.0.0.2:" + m.getPort());
            tcp.clear();
            udp.clear();
            HHRSocket.searchSyncByTCPSocket(tcp);
            HHRSocket.searchSyncByUDPSocket(udp);
            assertTrue(tcp.isEmpty() && udp.isEmpty(), "a blacklisted host is not probed");
        } finally {
            setting("IpWhitelist", "");
            setting("IpBlacklist", "");
            s.close();
            m.close();
        }
    }

    @Test
    void mdnsListsTheScannerServiceOnceForSeveralHosts() throws Exception {
        SimScanner s = new SimScanner(new String[] {"frs", "--port", "0", "--mdns", "scanner"});
        try {
            setting("IpWhitelist", "127.0.0.1;127.0.0.2;127.0.0.3");
            setting("IpBlacklist", " ");
            List<DeviceId> ids = new ArrayList<>();
            // Although three hosts are whitelisted, the single scanner service is reported once,
            // under 127.0.0.1.
            HHRSocket.searchDeviceByMDNS(new ArrayList<>(), ids);
            assertEquals(List.of("ETHERNET:127.0.0.1:" + s.getPort()), ids.stream().map(DeviceId::getConnectionLine).toList());
        } finally {
            setting("IpWhitelist", "");
            setting("IpBlacklist", "");
            s.close();
        }
    }
}
