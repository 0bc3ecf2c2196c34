/*
 * Runs a single location fix as WorkManager work. startWork hands WorkManager a future whose
 * completer is stored before requestLocation builds a CurrentLocationRequest from the input Data.
 * A non-null fix is emitted directly. A null fix, a failed task or a SecurityException falls back
 * to getLastLocation, which is accepted only if no older than fallbackMaxAgeMs; otherwise a null
 * location is emitted. Each emit posts a SingleLocationResult and completes the work with success,
 * while onStopped cancels the request and completes it with failure. The completed flag lets only
 * the first of these set the result.
 */
package com.dorbefen.locationmanager.workers;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.ListenableWorker.Result;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Context;
import android.location.Location;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Granularity;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.common.util.concurrent.ListenableFuture;

import com.dorbefen.locationmanager.notification.NotificationHelper;
import com.dorbefen.locationmanager.event.SingleLocationResult;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.TSEventBus;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * WorkManager Worker for single location requests.
 * Obtains a location fix using FusedLocationProviderClient.getCurrentLocation()
 * and emits result via TSEventBus.
 *
 * Input data:
 * - action: int (action ID)
 * - maxUpdateAgeMs: long, max age of cached location in ms (default 0)
 * - fallbackMaxAgeMs: long, max age of getLastLocation() if getCurrentLocation fails (default 60000)
 * - durationMs: long, max duration for location request (default 30000)
 * - priority: int, location priority (default 100)
 * - granularity: int, location granularity (default 2)
 */

public class SingleLocationJob extends ListenableWorker {

    /**
     * Keys read from the input Data; enqueue writes KEY_ACTION itself and then copies the caller's
     * Data over it.
     */
    public static final String KEY_ACTION = "action";
    public static final String KEY_MAX_UPDATE_AGE_MS = "maxUpdateAgeMs";
    public static final String KEY_FALLBACK_MAX_AGE_MS = "fallbackMaxAgeMs";
    public static final String KEY_DURATION_MS = "durationMs";
    public static final String KEY_PRIORITY = "priority";
    public static final String KEY_GRANULARITY = "granularity";

    /**
     * A zero max update age asks getCurrentLocation for a newly computed fix rather than a cached
     * one.
     */
    public static final long DEFAULT_MAX_UPDATE_AGE_MS = 0L;
    public static final long DEFAULT_FALLBACK_MAX_AGE_MS = 60_000L;
    public static final long DEFAULT_DURATION_MS = 30_000L;
    public static final int DEFAULT_PRIORITY = Priority.PRIORITY_HIGH_ACCURACY;
    public static final int DEFAULT_GRANULARITY = Granularity.GRANULARITY_FINE;

    /**
     * Guards finish so that the completer is set at most once even when onStopped races a location
     * callback.
     */
    public final AtomicBoolean completed = new AtomicBoolean(false);
    /**
     * Its token is passed to getCurrentLocation, so cancel() in onStopped aborts that pending
     * request.
     */
    public final CancellationTokenSource cancellationHolder = new CancellationTokenSource();

    /**
     * Set by attachCallback before requestLocation runs, so listeners that finish the work find it
     * in place.
     */
    public Completer<Result> callback;

    public SingleLocationJob(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public void onStopped() {
        // Cancels the pending getCurrentLocation request.
        cancellationHolder.cancel();
        // If this runs first, a later emitResult still posts its event, but its success result is
        // ignored.
        finish(Result.failure());
    }

    /**
     * WorkManager calls this to obtain the result future for this worker.
     * We return a Future that will be completed when the location request finishes.
     */
    @Override
    public ListenableFuture<Result> startWork() {
        // getFuture calls attachCallback synchronously with the completer for the returned future.
        return CallbackToFutureAdapter.getFuture(this::attachCallback);
    }

    /**
     * Supplies the foreground notification for this worker.
     */
    @Override
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
        Notification notification = NotificationHelper.getNotification(getApplicationContext());
        return CallbackToFutureAdapter.getFuture(completer -> provideForegroundInfo(notification, completer));
    }

    public static Object provideForegroundInfo(Notification notification, Completer<ForegroundInfo> completer) {
        // Foreground service type 0 is passed; WorkManager uses this info when the expedited
        // request must run as a foreground service.
        completer.set(new ForegroundInfo(9942585, notification, 0));
        // The returned string only labels the future for debugging.
        return "SingleLocationJob.getForegroundInfoAsync";
    }

    /**
     * Stores the completer and starts the location request.
     */
    public final Object attachCallback(Completer<Result> completer) {
        this.callback = completer;
        requestLocation();
        // The label includes the action and work id so the future can be told apart in logs.
        return "[SingleLocationJob action=" + getInputData().getInt(KEY_ACTION, 0) + " workId=" + getId() + "]";
    }

    @SuppressLint("MissingPermission")
    public final void requestLocation() {
        Data input = getInputData();
        final int action = input.getInt(KEY_ACTION, 0);
        final long fallbackMaxAgeMs = input.getLong(KEY_FALLBACK_MAX_AGE_MS, DEFAULT_FALLBACK_MAX_AGE_MS);
        final int priority = input.getInt(KEY_PRIORITY, DEFAULT_PRIORITY);
        CurrentLocationRequest.Builder requestBuilder = new CurrentLocationRequest.Builder().setPriority(priority);
        final int granularity = input.getInt(KEY_GRANULARITY, DEFAULT_GRANULARITY);
        requestBuilder.setGranularity(granularity);
        long maxUpdateAgeMs = input.getLong(KEY_MAX_UPDATE_AGE_MS, DEFAULT_MAX_UPDATE_AGE_MS);
        // Invalid ages or durations throw IllegalArgumentException here, before any location
        // request is made.
        Preconditions.checkArgument(maxUpdateAgeMs >= 0L, "maxUpdateAgeMillis must be greater than or equal to 0");
        long durationMs = input.getLong(KEY_DURATION_MS, DEFAULT_DURATION_MS);
        Preconditions.checkArgument(durationMs > 0L, "durationMillis must be greater than 0");

        CurrentLocationRequest request = requestBuilder.setMaxUpdateAgeMillis(maxUpdateAgeMs)
                .setDurationMillis(durationMs).build();
        FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(getApplicationContext());
        try {
            Task<Location> task = client.getCurrentLocation(request, cancellationHolder.getToken());
            // Success callbacks run on the main thread, and the failure listener has no executor,
            // which for Play services Tasks is also the main thread.
            task.addOnSuccessListener(TaskExecutors.MAIN_THREAD,
                    location -> handleLocation(action, input, client, fallbackMaxAgeMs, location));
            task.addOnFailureListener(e -> onCurrentLocationFailure(client, action, fallbackMaxAgeMs, input, e));
        } catch (SecurityException e) {
            // A permission failure does not end the work; the last-location fallback still runs
            // and emits null if it also fails.
            TSLog.logger.error(TSLog.error("SingleLocationJob SecurityException: " + e.getMessage()));
            fallbackToLastLocation(client, action, fallbackMaxAgeMs, input);
        }

    }

    public final void handleLocation(final int action, final Data input, final FusedLocationProviderClient client, final long fallbackMaxAgeMs, final Location location) {
        // getCurrentLocation can succeed with a null location when no fix arrives within
        // durationMs.
        if (location != null) {
            emitResult(action, location, input);
        } else {
            fallbackToLastLocation(client, action, fallbackMaxAgeMs, input);
        }
    }

    public final void onCurrentLocationFailure(final FusedLocationProviderClient client, final int action, final long fallbackMaxAgeMs, final Data input, final Exception e) {
        TSLog.logger.warn(TSLog.warn("SingleLocationJob: getCurrentLocation failure: " + e.getMessage()));
        fallbackToLastLocation(client, action, fallbackMaxAgeMs, input);
    }

    @SuppressLint("MissingPermission")
    public final void fallbackToLastLocation(final FusedLocationProviderClient client,
                                             final int action,
                                             final long fallbackMaxAgeMs,
                                             final Data input) {
        // A value of zero or less turns the fallback off, so the job reports a null location at
        // once.
        if (fallbackMaxAgeMs <= 0) {
            TSLog.logger.warn(TSLog.warn("SingleLocationJob: fallback disabled; emitting null location"));
            emitResult(action, null, input);
            return;
        }
        try {
            Task<Location> task = client.getLastLocation();
            OnSuccessListener<Location> onSuccess = location -> {
                if (location == null) {
                    TSLog.logger.warn(TSLog.warn("SingleLocationJob: getLastLocation null"));
                    emitResult(action, null, input);
                    return;
                }
                // For example, with the default of 60000 a fix taken 50 s ago has age 50000 and is
                // emitted; one taken 90 s ago is logged as "age=90s > 60s" and replaced by null.
                long age = System.currentTimeMillis() - location.getTime();
                if (age > fallbackMaxAgeMs) {
                    TSLog.logger.warn(TSLog.warn("SingleLocationJob: getLastLocation stale (age=" + (age / 1000) + "s > " + (fallbackMaxAgeMs / 1000) + "s)"));
                    emitResult(action, null, input);
                    return;
                }
                emitResult(action, location, input);
            };
            task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, onSuccess);
            // Without this listener a failed getLastLocation task would never complete the work.
            task.addOnFailureListener(e -> onLastLocationFailure(action, input, e));
        } catch (SecurityException e) {
            TSLog.logger.error(TSLog.error("SingleLocationJob: getLastLocation SecurityException: " + e.getMessage()));
            emitResult(action, null, input);
        }
    }

    public final void onLastLocationFailure(int action, Data input, Exception e) {
        TSLog.logger.error(TSLog.error("SingleLocationJob: getLastLocation failure: " + e.getMessage()));
        emitResult(action, null, input);
    }

    public final void emitResult(int action, Location location, Data input) {
        // Listeners receive the original input Data along with the action and location.
        TSEventBus.get().emit("singleLocation", new SingleLocationResult(action, location, input));
        // Success is reported even when the location is null; failure comes only from onStopped.
        finish(Result.success());
    }

    public final void finish(Result result) {
        // The first caller flips the flag; every later call returns without touching the
        // completer.
        if (completed.compareAndSet(false, true)) {
            Completer<Result> cb = this.callback;
            // If finish runs before attachCallback, no result is set and later calls are still
            // ignored.
            if (cb != null) {
                try {
                    // Errors from setting the completer are swallowed so they cannot escape a
                    // location callback.
                    cb.set(result);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Enqueue a single location request.
     *
     * @param context The application context
     * @param action  The action ID
     * @param params  Location request parameters (can be null for defaults)
     */
    public static void enqueue(
            Context context,
            int action,
            Data params
    ) {
        Data.Builder inputData = new Data.Builder();
        inputData.putInt(SingleLocationJob.KEY_ACTION, action);
        if (params != null) {
            // Entries from params overwrite the action written above if they use the same key.
            inputData.putAll(params);
        }
        Data input = inputData.build();

        // One-time work request; its work spec is marked expedited and carries the input data
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(SingleLocationJob.class);
        // When the expedited quota is used up, the work runs as ordinary work instead of being
        // rejected.
        builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
        builder.setInputData(input);
        OneTimeWorkRequest request = builder.build();

        // Enqueue as unique work named by the action
        WorkManager workManager = WorkManager.getInstance(context);
        // One name per action, e.g. action 3 gives "single-location:3"; REPLACE cancels pending or
        // running work with that name, which triggers its onStopped, and enqueues this request in
        // its place.
        String uniqueWorkName = "single-location:" + action;
        workManager.enqueueUniqueWork(uniqueWorkName, ExistingWorkPolicy.REPLACE, request);
    }
}
