/*
 * Runs SingleLocationJob through WorkManager on Robolectric with simulated location providers, and
 * checks what it emits on the "singleLocation" event and the final state of its unique work, named
 * "single-location:" plus the action. setUp collects every payload in events, and idling the main
 * looper lets fixes arrive and time pass. The cases cover a fresh fix, a recent last fix, falling
 * back to an older last fix by age and permission, a missing provider, cancellation and
 * replacement, the foreground notification, and rejection of bad parameters.
 */
package com.dorbefen.locationmanager.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestListenableWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.dorbefen.locationmanager.event.SingleLocationResult;
import com.dorbefen.locationmanager.notification.NotificationHelper;
import com.dorbefen.locationmanager.util.TSEventBus;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class SingleLocationJobTest {
    private final List<SingleLocationResult> events = new ArrayList<>();
    private Application app;
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The synchronous executor runs WorkManager's own work on the calling thread, so enqueues
        // and state queries take effect without waiting.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        locations = shadowOf(app.getSystemService(LocationManager.class));
        // The bus is process-wide and keeps every listener, so each test instance adds one more;
        // only this instance's list is asserted on.
        TSEventBus.get().subscribe("singleLocation", payload -> events.add((SingleLocationResult) payload));
        // Robolectric hands out a fix younger than 10 s at once: start later so that older fixes exist.
        idle(Duration.ofSeconds(20));
    }

    private void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static void idle(Duration duration) {
        // Advances the main looper's clock by duration and runs each task due by then;
        // Duration.ZERO runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static Location fix(String provider, long ageMs) {
        Location location = new Location(provider);
        location.setLatitude(45.5);
        location.setLongitude(-73.6);
        location.setTime(System.currentTimeMillis() - ageMs);
        // The stub compares ages by this elapsed-realtime stamp in nanoseconds, hence the
        // millisecond difference times 1_000_000.
        location.setElapsedRealtimeNanos((SystemClock.elapsedRealtime() - ageMs) * 1_000_000L);
        return location;
    }

    private WorkInfo.State state(int action) throws Exception {
        // The last entry under the unique name is read as the current run.
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("single-location:" + action).get();
        return infos.get(infos.size() - 1).getState();
    }

    @Test
    public void singleFixIsEmittedWithActionAndInput() throws Exception {
        grantLocation();
        SingleLocationJob.enqueue(app, 7, new Data.Builder().putLong(SingleLocationJob.KEY_DURATION_MS, 5_000L).build());
        Location fix = fix(LocationManager.GPS_PROVIDER, 0);
        locations.simulateLocation(fix);
        // Delivers the simulated fix so that the worker has finished before the asserts.
        idle(Duration.ZERO);

        assertEquals(1, events.size());
        SingleLocationResult result = events.get(0);
        assertEquals(7, result.action);
        assertEquals(fix.getLatitude(), result.location.getLatitude(), 0);
        // The emitted input carries the action under KEY_ACTION next to the caller's own
        // parameters.
        assertEquals(7, result.input.getInt(SingleLocationJob.KEY_ACTION, 0));
        assertEquals(5_000L, result.input.getLong(SingleLocationJob.KEY_DURATION_MS, 0));
        assertEquals(WorkInfo.State.SUCCEEDED, state(7));
    }

    @Test
    public void lastFixWithinMaxUpdateAgeAnswersAtOnce() throws Exception {
        grantLocation();
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 15_000));
        // The last fix is 15 s old and the allowed update age is 20 s; since 15_000 < 20_000, the
        // stub returns it without asking a provider.
        SingleLocationJob.enqueue(app, 1, new Data.Builder().putLong(SingleLocationJob.KEY_MAX_UPDATE_AGE_MS, 20_000L).build());
        idle(Duration.ZERO);

        assertEquals(1, events.size());
        assertNotNull(events.get(0).location);
        assertEquals(WorkInfo.State.SUCCEEDED, state(1));
    }

    @Test
    public void fallbackToLastFix() throws Exception {
        // action, permission, age of the last fix's time, fallbackMaxAgeMs, whether that fix is emitted;
        // with fallbackMaxAgeMs 0, not even a fix stamped in the future is taken
        Object[][] cases = {
                {1, true, 30_000L, SingleLocationJob.DEFAULT_FALLBACK_MAX_AGE_MS, true},
                {2, true, 90_000L, SingleLocationJob.DEFAULT_FALLBACK_MAX_AGE_MS, false},
                {3, true, -5_000L, 0L, false},
                {4, false, 30_000L, SingleLocationJob.DEFAULT_FALLBACK_MAX_AGE_MS, false},
        };
        for (Object[] c : cases) {
            int action = (int) c[0];
            // Permission is reset each round, so a grant from an earlier case does not carry into
            // case 4.
            shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            if ((boolean) c[1]) grantLocation();
            Location last = fix(LocationManager.GPS_PROVIDER, 30_000);
            // Only the fix's wall-clock time varies between cases, and it is what the
            // fallbackMaxAgeMs column is set against.
            last.setTime(System.currentTimeMillis() - (long) c[2]);
            locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
            events.clear();
            SingleLocationJob.enqueue(app, action, new Data.Builder()
                    .putLong(SingleLocationJob.KEY_FALLBACK_MAX_AGE_MS, (long) c[3]).build());
            // The location manager gives up after 30 s and answers null.
            idle(Duration.ofSeconds(31));

            // Whether or not a fix is taken, exactly one event fires and the work succeeds; a
            // rejected fix or missing permission gives a null location.
            assertEquals("action " + action, 1, events.size());
            assertEquals("action " + action, c[4], events.get(0).location != null);
            assertEquals(WorkInfo.State.SUCCEEDED, state(action));
        }
    }

    @Test
    public void failedCurrentFixFallsBackToLastFix() throws Exception {
        grantLocation();
        // Without a GPS provider the current-location request fails at once, so the network
        // provider's 30 s old last fix must come through the fallback.
        locations.removeProvider(LocationManager.GPS_PROVIDER);
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 30_000));
        // A null input is accepted and the job runs on its defaults.
        SingleLocationJob.enqueue(app, 5, null);
        idle(Duration.ZERO);

        assertEquals(1, events.size());
        assertEquals(LocationManager.NETWORK_PROVIDER, events.get(0).location.getProvider());
        assertEquals(WorkInfo.State.SUCCEEDED, state(5));
    }

    @Test
    public void stopCancelsThePendingRequest() throws Exception {
        grantLocation();
        SingleLocationJob.enqueue(app, 7, null);
        idle(Duration.ZERO);
        // Cancelling the unique work must also cancel the pending location request, or the fix
        // simulated next would still be emitted.
        WorkManager.getInstance(app).cancelUniqueWork("single-location:7").getResult().get();
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 0));
        idle(Duration.ZERO);
        assertTrue(events.isEmpty());
        assertEquals(WorkInfo.State.CANCELLED, state(7));

        // A new enqueue for the same action replaces the waiting one: only the new one emits.
        idle(Duration.ofSeconds(20));
        SingleLocationJob.enqueue(app, 8, new Data.Builder().putLong(SingleLocationJob.KEY_DURATION_MS, 20_000L).build());
        idle(Duration.ZERO);
        // Enqueued while the first run for action 8 still waits; the emitted input lacks
        // KEY_DURATION_MS, which shows it came from this second run.
        SingleLocationJob.enqueue(app, 8, null);
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 0));
        idle(Duration.ZERO);
        assertEquals(1, events.size());
        assertEquals(0, events.get(0).input.getLong(SingleLocationJob.KEY_DURATION_MS, 0));
        assertEquals(WorkInfo.State.SUCCEEDED, state(8));
    }

    @Test
    public void foregroundInfoCarriesTheLibraryNotification() throws Exception {
        SingleLocationJob worker = TestListenableWorkerBuilder.from(app, SingleLocationJob.class).build();
        ForegroundInfo info = worker.getForegroundInfoAsync().get();

        // The worker posts its foreground notification under this fixed ID.
        assertEquals(9942585, info.getNotificationId());
        assertEquals(NotificationHelper.CHANNEL_ID, info.getNotification().getChannelId());
        // Getting the foreground info registers the library's channel as a side effect.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(NotificationHelper.CHANNEL_ID));
    }

    @Test
    public void badParametersFailWithTheCheckMessage() throws Exception {
        grantLocation();
        // Each case sets one parameter out of range; the third column is text that the failure
        // message must contain.
        Object[][] cases = {
                {SingleLocationJob.KEY_PRIORITY, 99, "priority"},
                {SingleLocationJob.KEY_GRANULARITY, 7, "granularity"},
                {SingleLocationJob.KEY_MAX_UPDATE_AGE_MS, -1L, "maxUpdateAgeMillis must be greater than or equal to 0"},
                {SingleLocationJob.KEY_DURATION_MS, 0L, "durationMillis must be greater than 0"},
        };
        int action = 0;
        for (Object[] c : cases) {
            Data params = new Data.Builder().put((String) c[0], c[1]).build();
            // Each case gets a fresh action so that its unique work is read on its own.
            SingleLocationJob.enqueue(app, ++action, params);
            locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 0));
            idle(Duration.ZERO);
            // WorkManager shows only FAILED, so the same input is then run directly on a worker to
            // read the exception.
            assertEquals((String) c[0], WorkInfo.State.FAILED, state(action));

            SingleLocationJob worker = TestListenableWorkerBuilder.from(app, SingleLocationJob.class)
                    .setInputData(params).build();
            try {
                // A failed check makes the future throw an ExecutionException whose cause carries
                // the check's message.
                worker.startWork().get();
                throw new AssertionError(c[0] + " passed");
            } catch (ExecutionException e) {
                assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains((String) c[2]));
            }
        }
        // No case may emit an event, even though a fix was simulated each time.
        assertTrue(events.isEmpty());
    }
}
