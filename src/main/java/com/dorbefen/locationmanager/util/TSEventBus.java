package com.dorbefen.locationmanager.util;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Process-wide event bus. emit hands the payload to every listener of that event name, on the
 * emitting thread.
 */
public class TSEventBus {
    public static final TSEventBus instance = new TSEventBus();

    public final ConcurrentHashMap<String, List<Consumer<Object>>> listeners = new ConcurrentHashMap<>();

    public static TSEventBus get() {
        return instance;
    }

    public void subscribe(String event, Consumer<Object> listener) {
        listeners.computeIfAbsent(event, key -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void emit(String event, Object payload) {
        for (Consumer<Object> listener : listeners.getOrDefault(event, List.of())) {
            listener.accept(payload);
        }
    }
}
