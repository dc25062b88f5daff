/*
 * Lets listeners subscribe to and unsubscribe from an owner's lifecycle callbacks.
 */
package lct.vdispatch.appBase.activities.core;

public interface LifeCircleEventSource {

    void addListener(LifeCircleEventSourceListener listener);
    void removeListener(LifeCircleEventSourceListener listener);
}
