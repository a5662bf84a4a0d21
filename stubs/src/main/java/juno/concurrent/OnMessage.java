// Stand-in for the juno library (not on Maven Central): a listener of EventManager events.
package juno.concurrent;

@FunctionalInterface
public interface OnMessage<T> {

    void onMessage(Message<T> message);
}
