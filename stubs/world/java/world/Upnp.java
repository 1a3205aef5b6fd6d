package world;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;

/**
 * Stand-in LAN devices' UPnP stack, not a real device's: one jUPnP service on stream port 8200 that holds the
 * speaker and the NAS of the world program.
 */
final class Upnp {

	static final int STREAM_PORT = 8200;

	private static UpnpService service;

	private Upnp() {
	}

	static synchronized UpnpService service() {
		if (service == null) {
			// The protected constructor with a fixed stream port (GENA callbacks need one) and no runtime check.
			service = new UpnpServiceImpl(new DefaultUpnpServiceConfiguration(STREAM_PORT, 0, false) {
			});
			service.startup();
		}
		return service;
	}

	/** This world's address on the LAN: the name "world" of stubs/hosts (the JVM gets -Djdk.net.hosts.file). */
	static String host() throws UnknownHostException {
		return InetAddress.getByName("world").getHostAddress();
	}
}
