// Stand-in for the juno library (not on Maven Central): one event as delivered to an OnMessage listener.
package juno.concurrent;

public final class Message<T> {

    private final String name;
    private final T value;

    public Message(String name, T value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public T getValue() {
        return value;
    }
}
