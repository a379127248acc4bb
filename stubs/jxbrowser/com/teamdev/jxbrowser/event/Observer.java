// Stands in for the browser engine: an observer of one kind of event.
package com.teamdev.jxbrowser.event;

@FunctionalInterface
public interface Observer<E> {
    void on(E event);
}
