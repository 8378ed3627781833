/*
 * Tests for NetworkInterfaceSelector in two groups: a few run against the host's real adapters and
 * check only properties that hold on any machine, while the rest pass fixed Adapter lists and a
 * default-route address to the three-argument resolve so choices, flags and warning text are
 * predictable. The shared fixtures are two private LAN adapters, a public physical one and a
 * docker adapter, and tests only read them. One test changes the airplay.defaultRouteProbe system
 * property and puts a value back in a finally block.
 */
package wtf.nanoka.airplay.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import org.junit.jupiter.api.Test;
import wtf.nanoka.airplay.lib.NetworkInterfaceSelector.Adapter;
import wtf.nanoka.airplay.lib.NetworkInterfaceSelector.Resolution;

class NetworkInterfaceSelectorTest {
    private static final Adapter ETH0 = lan("eth0", "192.168.1.10");
    private static final Adapter WLAN0 = lan("wlan0", "10.0.0.7");
    /**
     * Of the three flags, the first is set only on the docker fixture, the second only on 169.254
     * addresses and the third on the private-range LAN fixtures.
     */
    private static final Adapter PUBLIC = new Adapter("eth2", "Uplink", "203.0.113.5", false, false, false);
    private static final Adapter DOCKER = new Adapter("docker0", "docker0", "172.17.0.1", true, false, true);

    /**
     * The display name is the upper-cased name, so ETH0 and WLAN0 differ from their names only in
     * case.
     */
    private static Adapter lan(String name, String ipv4) {
        return new Adapter(name, name.toUpperCase(Locale.ROOT), ipv4, false, false, true);
    }

    @Test
    void listAllGivesOneSortedIpv4AdapterPerInterface() {
        List<Adapter> all = NetworkInterfaceSelector.listAll();
        // Counting distinct names against the list size proves no interface appears twice.
        assertEquals(all.size(), all.stream().map(Adapter::name).distinct().count());
        for (Adapter adapter : all) {
            assertTrue(adapter.ipv4().matches("\\d{1,3}(\\.\\d{1,3}){3}"), adapter.ipv4());
            assertFalse(adapter.ipv4().startsWith("127."), adapter.ipv4());
        }
        // Each neighbouring pair must be in display-name order ignoring case.
        for (int i = 1; i < all.size(); i++) {
            assertTrue(all.get(i - 1).displayName().compareToIgnoreCase(all.get(i).displayName()) <= 0);
        }
    }

    @Test
    void resolveOnThisMachineFallsBackForUnknownNamesAndMatchesListedOnes() {
        // An unknown name sets configuredMissing and falls back to automatic choice over the same
        // adapters listAll returns.
        Resolution unknown = NetworkInterfaceSelector.resolve("no-such-adapter");
        assertTrue(unknown.configuredMissing());
        assertTrue(unknown.automatic());
        assertEquals(NetworkInterfaceSelector.listAll(), unknown.all());
        for (Adapter adapter : unknown.all()) {
            // Upper-casing the name shows the lookup ignores case.
            Resolution named = NetworkInterfaceSelector.resolve(adapter.name().toUpperCase(Locale.ROOT));
            assertEquals(adapter, named.chosen());
            assertFalse(named.automatic());
        }
    }

    @Test
    void defaultRouteProbeFollowsItsSetting() {
        assertNull(NetworkInterfaceSelector.detectDefaultRouteIpv4());
        for (Adapter adapter : NetworkInterfaceSelector.listAll()) {
            System.setProperty("airplay.defaultRouteProbe", adapter.ipv4());
            try {
                assertEquals(adapter.ipv4(), NetworkInterfaceSelector.detectDefaultRouteIpv4());
            } finally {
                // The reset runs even when the assertion fails, so no adapter address stays set
                // for later iterations or tests.
                System.setProperty("airplay.defaultRouteProbe", "127.0.0.1");
            }
        }
    }

    @Test
    void warningListsTheLanAdaptersAndTheOneInUse() {
        // ETH0 and WLAN0 score equally, so the later one, wlan0, is used; the warning lists the
        // candidates in the order given.
        Resolution resolution = NetworkInterfaceSelector.resolve("auto", List.of(ETH0, WLAN0), null);
        assertEquals(Optional.of("Multiple LAN interfaces can advertise AirPlay ("
                + "[eth0] ETH0 (192.168.1.10), [wlan0] WLAN0 (10.0.0.7)). "
                + "Using [wlan0] WLAN0 (10.0.0.7) (airplay.networkInterface=auto). "
                + "Pick one in Settings if iPhone cannot find this receiver."), resolution.warning());
    }

    @Test
    void settingValueIsNormalizedAndBlankIsRejected() {
        assertEquals("auto", NetworkInterfaceSelector.normalize(null));
        assertEquals("auto", NetworkInterfaceSelector.normalize("  "));
        assertEquals("eth0", NetworkInterfaceSelector.normalize(" eth0 "));
        IllegalArgumentException blank = assertThrows(IllegalArgumentException.class,
                () -> NetworkInterfaceSelector.requireConfigured(" "));
        assertEquals("airplay.networkInterface must be auto or a network interface name", blank.getMessage());
    }

    @Test
    void scoringPrefersPhysicalPrivateDefaultRouteAndNeverApipa() {
        // The physical public adapter beats the virtual one, yet the private LAN adapter beats the
        // public one.
        assertEquals(PUBLIC, NetworkInterfaceSelector.resolve(null, List.of(DOCKER, PUBLIC), null).chosen());
        assertEquals(ETH0, NetworkInterfaceSelector.resolve(null, List.of(PUBLIC, ETH0), null).chosen());
        // Equal scores go to the last in stability order; the default route outweighs that.
        assertEquals(WLAN0, NetworkInterfaceSelector.resolve(null, List.of(ETH0, WLAN0), null).chosen());
        // Passing ETH0's address as the default route lifts it above WLAN0.
        assertEquals(ETH0, NetworkInterfaceSelector.resolve(null, List.of(ETH0, WLAN0), "192.168.1.10").chosen());
        Adapter apipa = new Adapter("eth1", "eth1", "169.254.3.4", false, true, false);
        // With only a 169.254 address and a virtual adapter, the virtual one is chosen and flagged
        // as a fallback.
        Resolution resolution = NetworkInterfaceSelector.resolve(null, List.of(apipa, DOCKER), null);
        assertEquals(DOCKER, resolution.chosen());
        assertTrue(resolution.usedVirtualFallback());
    }

    @Test
    void configuredValueMatchesNameDisplayNameOrIpv4() {
        List<Adapter> adapters = List.of(ETH0, WLAN0, DOCKER);
        // Surrounding spaces are trimmed and case ignored when matching the setting.
        assertEquals(ETH0, NetworkInterfaceSelector.resolve(" ETH0 ", adapters, null).chosen());
        assertEquals(WLAN0, NetworkInterfaceSelector.resolve("wlan0", adapters, null).chosen());
        assertEquals(WLAN0, NetworkInterfaceSelector.resolve("10.0.0.7", adapters, null).chosen());
        // Naming a virtual adapter outright selects it with no fallback flag, missing flag or
        // warning.
        Resolution virtual = NetworkInterfaceSelector.resolve("DOCKER0", adapters, null);
        assertEquals(DOCKER, virtual.chosen());
        assertFalse(virtual.automatic() || virtual.configuredMissing() || virtual.usedVirtualFallback());
        assertEquals(Optional.empty(), virtual.warning());
    }

    @Test
    void nullBlankAndAutoSelectAutomaticallyAndNoAdaptersChooseNothing() {
        // Null, blank and "auto" in any case all mean automatic selection.
        for (String automatic : new String[] {null, "  ", "AUTO"}) {
            Resolution resolution = NetworkInterfaceSelector.resolve(automatic, List.of(ETH0), null);
            assertTrue(resolution.automatic() && !resolution.configuredMissing(), String.valueOf(automatic));
            assertEquals(ETH0, resolution.chosen());
        }
        // With no adapters nothing is chosen and no warning is given, whether the setting is
        // automatic or a name.
        for (String configured : new String[] {null, "eth0"}) {
            Resolution none = NetworkInterfaceSelector.resolve(configured, List.of(), null);
            assertNull(none.chosen());
            assertEquals(Optional.empty(), none.warning());
        }
    }

    @Test
    void warningsFollowTheirPrecedence() {
        // Only DOCKER is left, which alone would raise the virtual-adapter warning, so the
        // missing-interface message must take precedence.
        String missing = NetworkInterfaceSelector.resolve("eth9", List.of(DOCKER), null).warning().orElseThrow();
        assertEquals("Configured AirPlay interface was not found; falling back to automatic selection: "
                + "[docker0] docker0 (172.17.0.1)", missing);
        String virtual = NetworkInterfaceSelector.resolve(null, List.of(DOCKER), null).warning().orElseThrow();
        assertTrue(virtual.startsWith("No physical LAN adapter was found; advertising AirPlay on virtual adapter "
                + "[docker0] docker0 (172.17.0.1)."), virtual);
        // A found named adapter gives no warning even when a second LAN adapter exists.
        assertEquals(Optional.empty(), NetworkInterfaceSelector.resolve("eth0", List.of(ETH0, WLAN0), null).warning());
        // A single private LAN adapter next to public and virtual ones raises no warning.
        assertEquals(Optional.empty(), NetworkInterfaceSelector.resolve(null, List.of(ETH0, PUBLIC, DOCKER), null).warning());
    }

    @Test
    void uniqueByInterfaceKeepsTheBetterAddressAndSortsByDisplayNameThenName() {
        Adapter apipa = new Adapter("eth0", "ETH0", "169.254.9.9", false, true, false);
        Adapter beta = new Adapter("b", "same", "10.0.0.2", false, false, true);
        Adapter alpha = new Adapter("A", "Same", "10.0.0.1", false, false, true);
        // The 169.254 entry for eth0 is dropped in favour of ETH0; "Same" and "same" tie ignoring
        // case, so the name decides and "A" precedes "b".
        assertEquals(List.of(ETH0, alpha, beta),
                NetworkInterfaceSelector.uniqueByInterface(List.of(apipa, beta, alpha, ETH0)));
    }

    @Test
    void virtualNamesNeedWholeWordsForShortTerms() {
        assertTrue(NetworkInterfaceSelector.isVirtualName("TAP-Windows Adapter V9"));
        assertTrue(NetworkInterfaceSelector.isVirtualName("docker0"));
        // "laptop" contains "tap" only inside a longer word and is not flagged, unlike the
        // hyphen-separated "TAP" above.
        assertFalse(NetworkInterfaceSelector.isVirtualName("laptop"));
        assertFalse(NetworkInterfaceSelector.isVirtualName("eth0"));
    }
}
