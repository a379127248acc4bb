// Stands in for the browser engine: one loaded page: its jsoup DOM (lock: this object), DOM listeners and events.
package com.teamdev.jxbrowser.dom;

import com.teamdev.jxbrowser.dom.event.Event;
import com.teamdev.jxbrowser.dom.event.EventType;
import com.teamdev.jxbrowser.event.Observer;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import org.apache.log4j.Logger;

public final class Page {
    private static final Logger LOG = Logger.getLogger("jxbrowser");
    private final org.jsoup.nodes.Document doc;
    private final Runnable onChange;
    private final Executor events;
    private final Document document;
    private final Map<org.jsoup.nodes.Node, List<Listener>> listeners = new IdentityHashMap<>();

    private record Listener(EventType type, Observer<Event> observer, boolean capture) {
    }

    public Page(org.jsoup.nodes.Document doc, Runnable onChange, Executor events) {
        this.doc = doc;
        this.onChange = onChange;
        this.events = events;
        this.document = new Document(this, doc);
    }

    public Document document() {
        return document;
    }

    /** The parsed DOM; read and change it only while holding this page's lock. */
    public org.jsoup.nodes.Document jsoup() {
        return doc;
    }

    /** Marks the page changed: views redraw. */
    public void changed() {
        onChange.run();
    }

    /** The wrapper for a jsoup node: InputElement, SelectElement, OptionElement or Element by tag. */
    public Node wrap(org.jsoup.nodes.Node n) {
        if (n == null) {
            return null;
        }
        if (n == doc) {
            return document;
        }
        if (n instanceof org.jsoup.nodes.Element e) {
            return switch (e.normalName()) {
                case "input" -> new InputElement(this, e);
                case "select" -> new SelectElement(this, e);
                case "option" -> new OptionElement(this, e);
                default -> new Element(this, e);
            };
        }
        return new Node(this, n);
    }

    synchronized void listen(org.jsoup.nodes.Node n, EventType type, Observer<Event> observer, boolean capture) {
        listeners.computeIfAbsent(n, k -> new ArrayList<>()).add(new Listener(type, observer, capture));
    }

    public synchronized boolean hasListener(org.jsoup.nodes.Node n, EventType type) {
        return listeners.getOrDefault(n, List.of()).stream().anyMatch(l -> l.type == type);
    }

    /**
     * Queues the events, in order, on the browser's event thread; each goes to the capturing listeners from the root
     * down, then to the others from the target up. A listener that throws is logged.
     */
    public void dispatch(org.jsoup.nodes.Node target, EventType... types) {
        try {
            events.execute(() -> {
                for (EventType type : types) {
                    fire(target, type);
                }
            });
        } catch (RejectedExecutionException closed) {
            LOG.debug("Browser closed; event dropped");
        }
    }

    private void fire(org.jsoup.nodes.Node target, EventType type) {
        List<Observer<Event>> run = new ArrayList<>();
        Event event;
        synchronized (this) {
            event = new Event(type, wrap(target));
            List<org.jsoup.nodes.Node> path = new ArrayList<>();
            for (org.jsoup.nodes.Node n = target; n != null; n = n.parentNode()) {
                path.add(n);
            }
            for (int i = path.size() - 1; i >= 0; i--) {
                collect(path.get(i), type, true, run);
            }
            for (org.jsoup.nodes.Node n : path) {
                collect(n, type, false, run);
            }
        }
        for (Observer<Event> o : run) {
            try {
                o.on(event);
            } catch (RuntimeException e) {
                LOG.error("DOM " + type + " listener failed", e);
            }
        }
    }

    private void collect(org.jsoup.nodes.Node n, EventType type, boolean capture, List<Observer<Event>> out) {
        for (Listener l : listeners.getOrDefault(n, List.of())) {
            if (l.type == type && l.capture == capture) {
                out.add(l.observer);
            }
        }
    }
}
