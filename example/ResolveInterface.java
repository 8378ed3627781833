/*
 * Command-line check of interface selection: it validates an optional first argument as the
 * setting or falls back to the automatic default, then prints each adapter found, the one resolve
 * picks, its flags and any warning.
 */
import wtf.nanoka.airplay.lib.NetworkInterfaceSelector;
import wtf.nanoka.airplay.lib.NetworkInterfaceSelector.Adapter;
import wtf.nanoka.airplay.lib.NetworkInterfaceSelector.Resolution;

/**
 * Plays the receiver's part: takes the airplay.networkInterface value as its argument, lists the
 * adapters and shows which one the receiver would advertise itself on.
 */
public class ResolveInterface {
    public static void main(String[] args) {
        // normalize(null) gives "auto", so a run without arguments resolves automatically.
        String configured = NetworkInterfaceSelector.normalize(null);
        if (args.length > 0) {
            try {
                NetworkInterfaceSelector.requireConfigured(args[0]);
            } catch (IllegalArgumentException e) {
                System.err.println(e.getMessage());
                // Exit status 2 marks a rejected value such as a blank argument, before anything
                // is listed.
                System.exit(2);
            }
            configured = args[0];
        }
        System.out.println("Adapters:");
        NetworkInterfaceSelector.listAll().forEach(adapter -> System.out.println("  " + adapter.description()));
        // The one-argument resolve works on this machine's adapters, the same list printed above.
        Resolution resolution = NetworkInterfaceSelector.resolve(configured);
        Adapter chosen = resolution.chosen();
        System.out.println("Chosen for " + configured + ": "
                + (chosen == null ? "no usable IPv4 adapter was found" : chosen.description()));
        System.out.println("automatic=" + resolution.automatic()
                + " configuredMissing=" + resolution.configuredMissing()
                + " usedVirtualFallback=" + resolution.usedVirtualFallback());
        resolution.warning().ifPresent(warning -> System.out.println("Warning: " + warning));
    }
}
