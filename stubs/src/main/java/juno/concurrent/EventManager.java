// Stand-in for the juno library (not on Maven Central): named event channels. Senders notify before
// their state changes and listeners touch Swing, so each delivery runs later on the Swing event thread.
package juno.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

public final class EventManager {

    private static final Map<String, EventManager> INSTANCES = new ConcurrentHashMap<>();

    private final Map<String, List<OnMessage<?>>> listeners = new ConcurrentHashMap<>();

    private EventManager() {
    }

    public static EventManager get(String name) {
        return INSTANCES.computeIfAbsent(name, k -> new EventManager());
    }

    public static EventManager get(Class<?> cls) {
        return get(cls.getName());
    }

    public <T> void on(String event, OnMessage<T> listener) {
        listeners.computeIfAbsent(event, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    @SuppressWarnings("unchecked")
    public <T> void send(String event, T value) {
        Message<T> message = new Message<>(value);
        for (OnMessage<?> listener : new ArrayList<>(listeners.getOrDefault(event, List.of()))) {
            SwingUtilities.invokeLater(() -> ((OnMessage<T>) listener).onMessage(message));
        }
    }
}
