/*
 * Chooses which local IPv4 adapter to advertise AirPlay on, either from a configured value or
 * automatically. Live interfaces are filtered to those that are up, not loopback and not
 * point-to-point, and each IPv4 address becomes one Adapter. These are then collapsed to one entry
 * per interface name and sorted. Automatic selection scores each adapter, favouring physical,
 * private and default-route addresses and pushing link-local ones to the bottom. resolve packages
 * the choice with flags that Resolution.warning turns into a user-facing message.
 */
package wtf.nanoka.airplay.lib;

import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class NetworkInterfaceSelector {
    /**
     * Sentinel that requests automatic selection; resolve matches it ignoring case after trimming.
     */
    public static final String AUTO = "auto";

    /**
     * Matched with find, so a hit anywhere in the name counts: "vEthernet (WSL)" matches, plain
     * "Ethernet" does not. Only wsl, tap and tun need word boundaries, so "tunnel" is not caught,
     * but "vpn" inside a longer word is.
     */
    private static final Pattern VIRTUAL_NAME = Pattern.compile(
            "vethernet|hyper-v|\\bwsl\\b|virtualbox|vmware|vboxnet|docker|npcap|"
            + "tap-windows|\\btap\\b|\\btun\\b|bluetooth|pseudo-interface|vpn|wireguard|"
            + "zerotier|hamachi|default switch|virtual adapter|virtual network|loopback",
            Pattern.CASE_INSENSITIVE
    );

    private NetworkInterfaceSelector() {}

    /**
     * Deduplicated, sorted view of the live adapters, without running selection or probing the
     * default route.
     */
    public static List<Adapter> listAll() {
        return uniqueByInterface(enumerateLive());
    }

    /**
     * Works on live state; the package-private overload takes the adapters and route address
     * directly, so selection can run on supplied lists.
     */
    public static Resolution resolve(String configured) {
        return resolve(configured, enumerateLive(), detectDefaultRouteIpv4());
    }

    static Resolution resolve(String configured, List<Adapter> adapters, String defaultRouteIpv4) {
        List<Adapter> unique = uniqueByInterface(adapters);
        // Null, blank, or auto in any case with surrounding spaces means automatic.
        boolean automatic = configured == null || configured.isBlank()
                || AUTO.equalsIgnoreCase(configured.trim());
        Adapter matched = automatic ? null : match(configured.trim(), unique);
        boolean configuredMissing = !automatic && matched == null;
        // A configured value that matches nothing falls through to automatic picking; chosen is
        // null only when there are no adapters at all.
        Adapter chosen = matched != null ? matched : pickAutomatic(unique, defaultRouteIpv4);
        // Set only when selection was automatic; an explicitly matched virtual adapter is used
        // without raising this flag.
        boolean usedVirtualFallback = (automatic || configuredMissing)
                && chosen != null
                && chosen.virtual();
        // Passed as Resolution.automatic, so that field is also true when a configured adapter was
        // missing.
        boolean automaticOrMissing = automatic || configuredMissing;
        return new Resolution(chosen, unique, automaticOrMissing, configuredMissing, usedVirtualFallback);
    }

    static List<Adapter> uniqueByInterface(List<Adapter> adapters) {
        Map<String, Adapter> unique = new LinkedHashMap<>();
        for (Adapter adapter : adapters) {
            unique.merge(adapter.name(), adapter, NetworkInterfaceSelector::preferAddress);
        }
        List<Adapter> ordered = new ArrayList<>(unique.values());
        // Sorting makes the order independent of enumeration order, which match relies on when
        // several adapters fit.
        ordered.sort(stabilityOrder());
        return List.copyOf(ordered);
    }

    static Adapter pickAutomatic(List<Adapter> adapters, String defaultRouteIpv4) {
        // Highest score wins; equal scores fall to stabilityOrder, so the adapter whose display
        // name sorts last is taken. Returns null for an empty list.
        return adapters.stream()
                .max(preferenceOrder(defaultRouteIpv4))
                .orElse(null);
    }

    private static Adapter match(String configured, List<Adapter> adapters) {
        for (Adapter adapter : adapters) {
            // Returns the first adapter in sorted order whose name or display name equals the
            // value ignoring case, or whose IPv4 text equals it exactly.
            if (configured.equalsIgnoreCase(adapter.name())
                    || configured.equalsIgnoreCase(adapter.displayName())
                    || configured.equals(adapter.ipv4())
                    || configured.equalsIgnoreCase(adapter.id())) {
                return adapter;
            }
        }
        return null;
    }

    private static Adapter preferAddress(Adapter left, Adapter right) {
        // Ignores the default route; on a full tie the adapter already stored in the map is kept.
        return preferenceOrder(null).compare(left, right) >= 0 ? left : right;
    }

    private static Comparator<Adapter> preferenceOrder(String defaultRouteIpv4) {
        return Comparator.comparingInt((Adapter adapter) -> score(adapter, defaultRouteIpv4))
                        .thenComparing(stabilityOrder());
    }

    private static Comparator<Adapter> stabilityOrder() {
        // Null display names sort as empty; ties fall back to name, then to IPv4 text compared as
        // plain strings.
        return Comparator.comparing((Adapter adapter) -> adapter.displayName() == null ? "" : adapter.displayName(), String.CASE_INSENSITIVE_ORDER)
                .thenComparing(Adapter::name, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(Adapter::ipv4);
    }

    static int score(Adapter adapter, String defaultRouteIpv4) {
        if (adapter.apipa()) {
            return -10_000;
        }
        int score = 0;
        if (!adapter.virtual()) {
            score += 1_000;
        }
        if (adapter.rfc1918()) {
            score += 100;
        }
        if (defaultRouteIpv4 != null && defaultRouteIpv4.equals(adapter.ipv4())) {
            score += 50;
        }
        return score;
    }

    /**
     * Same criteria that earn a score of at least 1100; used to decide whether the multiple-LAN
     * warning applies.
     */
    static List<Adapter> lanCandidates(List<Adapter> adapters) {
        return adapters.stream()
                .filter(adapter -> !adapter.virtual() && !adapter.apipa() && adapter.rfc1918())
                .toList();
    }

    static List<Adapter> enumerateLive() {
        try {
            // One interface can yield several adapters, one per IPv4 address; adaptersOn drops
            // IPv6 addresses.
            return NetworkInterface.networkInterfaces()
                    .filter(NetworkInterfaceSelector::usableInterface)
                    .flatMap(NetworkInterfaceSelector::adaptersOn)
                    .toList();
        } catch (SocketException e) {
            // A failed enumeration yields no adapters, so resolve returns a null choice and
            // warning stays empty.
            return List.of();
        }
    }

    // Connecting a UDP socket sends nothing; it only lets the OS pick the local address of the default route.
    static String detectDefaultRouteIpv4() {
        try (DatagramSocket socket = new DatagramSocket()) {
            // The probe host can be overridden through the airplay.defaultRouteProbe system
            // property.
            socket.connect(InetAddress.getByName(System.getProperty("airplay.defaultRouteProbe", "8.8.8.8")), 53);
            InetAddress local = socket.getLocalAddress();
            // A wildcard or loopback result means no usable route, giving null and so no 50-point
            // bonus in score.
            if (local instanceof Inet4Address && !local.isAnyLocalAddress() && !local.isLoopbackAddress()) {
                return local.getHostAddress();
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    static boolean isVirtualName(String value) {
        return value != null && VIRTUAL_NAME.matcher(value).find();
    }

    /**
     * A failed query counts the interface as unusable rather than aborting enumeration.
     */
    private static boolean usableInterface(NetworkInterface networkInterface) {
        try {
            return networkInterface.isUp()
                    && !networkInterface.isLoopback()
                    && !networkInterface.isPointToPoint();
        } catch (SocketException e) {
            return false;
        }
    }

    private static Stream<Adapter> adaptersOn(NetworkInterface networkInterface) {
        // Computed once per interface, so every address on it shares the same virtual flag.
        boolean virtual = isVirtual(networkInterface);
        // Null display names become empty, so id falls back to name.
        String displayName = Optional.ofNullable(networkInterface.getDisplayName()).orElse("");
        return networkInterface.inetAddresses()
                .filter(Inet4Address.class::isInstance)
                .map(Inet4Address.class::cast)
                .map(address -> new Adapter(
                        networkInterface.getName(),
                        displayName,
                        address.getHostAddress(),
                        virtual,
                        isApipa(address),
                        isRfc1918(address)
                ));
    }

    /**
     * True when the OS flags the interface as virtual, or when its name or display name matches
     * VIRTUAL_NAME.
     */
    private static boolean isVirtual(NetworkInterface networkInterface) {
        return networkInterface.isVirtual()
                || isVirtualName(networkInterface.getName())
                || isVirtualName(networkInterface.getDisplayName());
    }

    private static boolean isApipa(Inet4Address address) {
        byte[] octets = address.getAddress();
        return (octets[0] & 0xFF) == 169 && (octets[1] & 0xFF) == 254;
    }

    private static boolean isRfc1918(Inet4Address address) {
        byte[] octets = address.getAddress();
        int first = octets[0] & 0xFF;
        int second = octets[1] & 0xFF;
        return first == 10
                || (first == 192 && second == 168)
                || (first == 172 && second >= 16 && second <= 31);
    }

    /**
     * Maps null or blank to auto and trims anything else without changing case; "AUTO" stays as
     * given, but resolve still treats it as automatic.
     */
    public static String normalize(String configured) {
        if (configured == null || configured.isBlank()) {
            return AUTO;
        }
        return configured.trim();
    }

    /**
     * Unlike normalize, rejects null or blank instead of defaulting to auto.
     */
    public static void requireConfigured(String configured) {
        if (configured == null || configured.isBlank()) {
            throw new IllegalArgumentException("airplay.networkInterface must be auto or a network interface name");
        }
    }

    public record Adapter(
            String name,
            String displayName,
            String ipv4,
            boolean virtual,
            boolean apipa,
            boolean rfc1918
    ) {
        /**
         * Display name when it has non-blank text, else the interface name; match also accepts
         * this value.
         */
        public String id() {
            if (displayName != null && !displayName.isBlank()) {
                return displayName;
            }
            return name;
        }

        public String description() {
            return "[" + name + "] " + id() + " (" + ipv4 + ")";
        }
    }

    public record Resolution(
            Adapter chosen,
            List<Adapter> all,
            boolean automatic,
            boolean configuredMissing,
            boolean usedVirtualFallback
    ) {
        /**
         * Checks run in priority order. No choice gives nothing; next come a missing configured
         * adapter, then a virtual fallback. An explicit match gets no warning. Automatic choice
         * warns only when the deduplicated list holds two or more LAN candidates.
         */
        public Optional<String> warning() {
            if (chosen == null) {
                return Optional.empty();
            }
            if (configuredMissing) {
                return Optional.of(
                        "Configured AirPlay interface was not found; falling back to automatic selection: "
                                + chosen.description()
                );
            }
            if (usedVirtualFallback) {
                return Optional.of(
                        "No physical LAN adapter was found; advertising AirPlay on virtual adapter "
                                + chosen.description()
                                + ". iPhone may fail to connect. Choose a LAN adapter in Settings."
                );
            }
            if (!automatic) {
                return Optional.empty();
            }
            List<Adapter> lan = lanCandidates(all);
            if (lan.size() < 2) {
                return Optional.empty();
            }
            String listed = lan.stream()
                    .map(Adapter::description)
                    .collect(Collectors.joining(", "));
            return Optional.of(
                    "Multiple LAN interfaces can advertise AirPlay (" + listed + "). "
                            + "Using " + chosen.description() + " (airplay.networkInterface=auto). "
                            + "Pick one in Settings if iPhone cannot find this receiver."
            );
        }
    }
}
