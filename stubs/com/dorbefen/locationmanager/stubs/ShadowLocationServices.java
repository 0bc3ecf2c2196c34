/*
 * Stand-in for Google Play services' fused location provider, which this machine does not have.
 * A Robolectric shadow of LocationServices hands out a client that answers the two calls
 * SingleLocationJob makes from Android's LocationManager, as Robolectric serves it; every other
 * call is refused. Like the device's service, it refuses an app that holds no location permission.
 */
package com.dorbefen.locationmanager.stubs;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.CancellationSignal;
import android.os.SystemClock;

import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocationServices.class)
public class ShadowLocationServices {

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        LocationManager manager = context.getSystemService(LocationManager.class);
        return (FusedLocationProviderClient) Proxy.newProxyInstance(
                FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[] {FusedLocationProviderClient.class},
                (proxy, method, args) -> {
                    if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        throw new SecurityException("Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission");
                    }
                    switch (method.getName()) {
                        case "getCurrentLocation":
                            return getCurrentLocation(context, manager, (CurrentLocationRequest) args[0], (CancellationToken) args[1]);
                        case "getLastLocation":
                            return Tasks.forResult(getLastLocation(manager));
                        // Every other client method throws here, unlike Play services'
                        // FusedLocationProviderClient, which implements them.
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    static Task<Location> getCurrentLocation(Context context, LocationManager manager,
                                             CurrentLocationRequest request, CancellationToken token) {
        Location last = getLastLocation(manager);
        if (last != null && SystemClock.elapsedRealtime() - last.getElapsedRealtimeMillis() < request.getMaxUpdateAgeMillis()) {
            return Tasks.forResult(last);
        }
        TaskCompletionSource<Location> result = new TaskCompletionSource<>(token);
        CancellationSignal signal = new CancellationSignal();
        token.onCanceledRequested(signal::cancel);
        // Here only the priority picks a provider, GPS for high accuracy and network for all else,
        // and the request's granularity is ignored, whereas Play services' fused provider combines
        // sources and honors granularity.
        String provider = request.getPriority() == Priority.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        LocationRequest locationRequest = new LocationRequest.Builder(0)
                .setDurationMillis(request.getDurationMillis()).build();
        if (manager.hasProvider(provider)) {
            manager.getCurrentLocation(provider, locationRequest, signal, context.getMainExecutor(), result::trySetResult);
        } else {
            // A device without that provider cannot serve the request: the task fails.
            result.trySetException(new IllegalStateException("No " + provider + " provider"));
        }
        return result.getTask();
    }

    /** The newest fix that any provider holds, or null. */
    static Location getLastLocation(LocationManager manager) {
        Location newest = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getElapsedRealtimeNanos() > newest.getElapsedRealtimeNanos())) {
                newest = location;
            }
        }
        return newest;
    }
}
