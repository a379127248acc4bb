// Stands in for the browser engine: the observers registered with on(Class, Observer), by event class.
package com.teamdev.jxbrowser.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public final class Observers {
    private static final Logger LOG = Logger.getLogger("jxbrowser");
    private final Map<Class<?>, List<Observer<?>>> map = new ConcurrentHashMap<>();

    public <E> Subscription add(Class<E> type, Observer<E> observer) {
        List<Observer<?>> list = map.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>());
        list.add(observer);
        return () -> list.remove(observer);
    }

    /** Calls the observers of the event's class; one that throws is logged and the others still run. */
    @SuppressWarnings("unchecked")
    public void fire(Object event) {
        for (Observer<?> o : map.getOrDefault(event.getClass(), List.of())) {
            try {
                ((Observer<Object>) o).on(event);
            } catch (RuntimeException e) {
                LOG.error("Observer of " + event.getClass().getSimpleName() + " failed", e);
            }
        }
    }
}
