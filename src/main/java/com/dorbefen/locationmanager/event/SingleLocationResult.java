package com.dorbefen.locationmanager.event;

import android.location.Location;

import androidx.work.Data;

/**
 * Payload of the "singleLocation" event. location is null when no usable fix was found.
 */
public class SingleLocationResult {
    public final int action;
    public final Location location;
    public final Data input;

    public SingleLocationResult(int action, Location location, Data input) {
        this.action = action;
        this.location = location;
        this.input = input;
    }
}
