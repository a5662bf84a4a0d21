// Stand-in for the juno library (not on Maven Central): one event as delivered to an OnMessage listener.
package juno.concurrent;

public final class Message<T> {

    private final T value;

    public Message(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
