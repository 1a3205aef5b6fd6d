package world;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.model.ModelUtil;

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
			// The world runs with the test class path, Android's classes (android-all) included. jUPnP takes a
			// loadable android.os.Build for an Android runtime, and Build cannot start outside Robolectric; so it
			// first looks with a class loader that hides android.*.
			Thread thread = Thread.currentThread();
			ClassLoader loader = thread.getContextClassLoader();
			thread.setContextClassLoader(new ClassLoader(loader) {
				@Override
				protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
					if (name.startsWith("android."))
						throw new ClassNotFoundException(name);
					return super.loadClass(name, resolve);
				}
			});
			try {
				Class.forName(ModelUtil.class.getName(), true, Upnp.class.getClassLoader());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			} finally {
				thread.setContextClassLoader(loader);
			}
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
