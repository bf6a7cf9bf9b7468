/*
 * Stands in for the system's handling of services under Robolectric. services holds one controller
 * per class name, built on first use. run idles the main looper for 10 ms, then drains the intents
 * Robolectric recorded as started, skips bind intents, logs each one in delivered and calls
 * onStartCommand with a rising start id. runUntil repeats run every 5 ms until a condition holds
 * or time runs out. settle uses lastActive, refreshed whenever the looper had work or a service
 * was started, to wait for a quiet stretch.
 */
package net.priretro.Animalringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the app under Robolectric: one instance a service, created when first
 * started or bound, each start intent delivered to it, the binder handed to bindService, media
 * info for any file, and the loopers let run.
 */
final class Host
{
	final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private final List<Intent> delivered = new ArrayList<>();
	private final List<Intent> bindIntents = new ArrayList<>();
	/**
	 * Shared by all services, so ids rise 1, 2, 3 in delivery order across services.
	 */
	private int startId;
	private long lastActive;

	Host() {
		// LocalBroadcastManager is a process-wide singleton: each test gets a new one, without
		// the receivers of an earlier test's services.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// Every media source is reported with a 400 ms duration and no preparation delay, so
		// MediaPlayer can prepare any path.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> serviceClass) {
		return (T) controller(serviceClass).get();
	}

	private ServiceController<? extends Service> controller(Class<? extends Service> serviceClass) {
		// create() runs onCreate only the first time; later calls return the same controller and
		// service instance.
		return services.computeIfAbsent(serviceClass.getName(), name -> Robolectric.buildService(serviceClass).create());
	}

	/** Robolectric records a bindService intent as started too: that one is not delivered. */
	void bindable(Class<? extends Service> serviceClass) {
		// The bind intent is kept so run can recognise it among the started intents and skip it.
		final Intent bind = new Intent(app, serviceClass);
		bindIntents.add(bind);
		// Creates the service now, if needed, and registers its onBind result as the binder for
		// this component.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
				service(serviceClass).onBind(bind));
	}

	/** Records the local broadcasts of the given actions. */
	List<Intent> record(String... actions) {
		// Each call registers a new receiver; it stays until a later Host clears the broadcast
		// manager.
		final List<Intent> received = new CopyOnWriteArrayList<>();
		final IntentFilter filter = new IntentFilter();
		for (String action : actions) filter.addAction(action);
		// A broadcast matches only if all of its categories are in the filter, so adding DEFAULT
		// also admits broadcasts that carry that category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}

	/** The start intents delivered to the service so far. */
	List<Intent> delivered(Class<? extends Service> serviceClass) {
		final List<Intent> result = new ArrayList<>();
		for (Intent intent : delivered) if (intent.getComponent().getClassName().equals(serviceClass.getName())) result.add(intent);
		return result;
	}

	/** Runs the app until done answers true; false after timeoutMillis. */
	boolean runUntil(BooleanSupplier done, long timeoutMillis) {
		// The deadline is checked after run and the condition, so even a zero timeout gives the
		// condition one run.
		final long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			run();
			if (done.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as though it had timed out.
				return false;
			}
		}
	}

	/** Runs the app until nothing has been started or posted for quietMillis. */
	void settle(long quietMillis) {
		// Starting the quiet period now makes settle last at least quietMillis; settle(1000)
		// returns about a second after the last looper work or service start, and never waits more
		// than 30 seconds.
		lastActive = System.currentTimeMillis();
		runUntil(() -> System.currentTimeMillis() - lastActive > quietMillis, 30000);
	}

	private void run() {
		// Checked before idling, so tasks already queued count as activity.
		if (!shadowOf(Looper.getMainLooper()).isIdle()) lastActive = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// continue has already taken the intent off Robolectric's queue, so a bind intent is
			// dropped rather than delivered.
			if (bindIntents.stream().anyMatch(intent::filterEquals)) continue;
			lastActive = System.currentTimeMillis();
			delivered.add(intent);
			try {
				// A service started this way is created on its first start; flags are always 0.
				service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
						.onStartCommand(intent, 0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
