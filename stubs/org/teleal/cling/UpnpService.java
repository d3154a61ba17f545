// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.transport.Router;

/**
 * The UPnP stack: registry, control point and router, with their daemon threads. Registry
 * maintenance (expiry) runs every maintenanceIntervalSeconds.
 */
public class UpnpService {

	private final ExecutorService executor;
	private final ScheduledExecutorService scheduler;
	private final Registry registry;
	private final ControlPoint controlPoint;
	private final Router router;

	public UpnpService(int maintenanceIntervalSeconds) {
		executor = Executors.newCachedThreadPool(daemonThreads("upnp-worker"));
		scheduler = Executors.newSingleThreadScheduledExecutor(daemonThreads("upnp-timer"));
		registry = new Registry(this);
		controlPoint = new ControlPoint(this);
		router = new Router(this);
		int interval = Math.max(1, maintenanceIntervalSeconds);
		scheduler.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				try {
					registry.maintenance();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}, interval, interval, TimeUnit.SECONDS);
	}

	private static ThreadFactory daemonThreads(final String name) {
		final AtomicInteger count = new AtomicInteger();
		return new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, name + "-" + count.incrementAndGet());
				t.setDaemon(true);
				return t;
			}
		};
	}

	public Registry getRegistry() {
		return registry;
	}

	public ControlPoint getControlPoint() {
		return controlPoint;
	}

	/** The router. */
	public Router getRouter() {
		return router;
	}

	public ExecutorService getExecutor() {
		return executor;
	}

	public ScheduledExecutorService getScheduler() {
		return scheduler;
	}

	/** Ends the subscriptions, closes the sockets and stops the threads. */
	public void shutdown() {
		controlPoint.shutdown();
		router.shutdown();
		scheduler.shutdownNow();
		executor.shutdown();
	}
}
