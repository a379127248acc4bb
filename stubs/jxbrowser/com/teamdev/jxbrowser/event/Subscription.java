// Stands in for the browser engine: the handle of one registered observer.
package com.teamdev.jxbrowser.event;

@FunctionalInterface
public interface Subscription {
    void unsubscribe();
}
