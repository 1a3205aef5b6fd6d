// Stand-in for Cling's AndroidUpnpServiceImpl: an Android Service running jUPnP's UpnpServiceImpl.
package org.fourthline.cling.android;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;
import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.UpnpServiceImpl;

public class AndroidUpnpServiceImpl extends Service {
	/** The port of the HTTP server that answers descriptor, control and event requests. */
	public static final int STREAM_PORT = 8090;

	protected UpnpService upnpService;
	protected Binder binder = new Binder();
	private Registry registry;
	private ControlPoint controlPoint;

	@Override
	public void onCreate() {
		super.onCreate();
		// Cling builds an Android router that follows Wi-Fi state; this stub starts jUPnP with its
		// default router and does not watch the network.
		upnpService = new UpnpServiceImpl(createConfiguration());
		upnpService.startup();
		registry = new Registry(upnpService.getRegistry());
		controlPoint = new ControlPoint(upnpService.getControlPoint());
	}

	/**
	 * The public constructors refuse the Android runtime; the protected one does not check it. Its thread pool grows
	 * with the work: jUPnP's queues behind 16 threads, which a registry shutdown can leave all waiting for its lock
	 * while the UNSUBSCRIBE it sends waits in the queue (10 s each).
	 */
	protected UpnpServiceConfiguration createConfiguration() {
		return new DefaultUpnpServiceConfiguration(STREAM_PORT, 0, false) {
			@Override
			protected ExecutorService createDefaultExecutorService() {
				return new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
						new ThreadPoolExecutor.DiscardPolicy());
			}
		};
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		upnpService.shutdown();
		super.onDestroy();
	}

	protected class Binder extends android.os.Binder implements AndroidUpnpService {

		public Registry getRegistry() {
			return registry;
		}

		public ControlPoint getControlPoint() {
			return controlPoint;
		}
	}
}
