// Stands in for the browser engine: a browser holding one loaded page, its zoom, callbacks and event thread.
package com.teamdev.jxbrowser.browser;

import com.teamdev.jxbrowser.browser.event.BrowserClosed;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.event.Observers;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.Navigation;
import com.teamdev.jxbrowser.zoom.Zoom;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class Browser {
    private static final AtomicInteger COUNT = new AtomicInteger();
    private final Navigation navigation = new Navigation(this);
    private final Zoom zoom;
    private final Observers observers = new Observers();
    private final Map<Class<?>, Object> callbacks = new ConcurrentHashMap<>();
    private final List<Runnable> changeListeners = new CopyOnWriteArrayList<>();
    /** Loads and DOM event listeners run here, one at a time, off the Swing thread, as in the engine. */
    private final ExecutorService events;
    private volatile Frame mainFrame;
    private volatile String url = "about:blank";
    private volatile boolean closed;

    public Browser(Engine engine) {
        this.zoom = new Zoom(engine.zoomLevels(), this::changed);
        String name = "jxbrowser-events-" + COUNT.incrementAndGet();
        events = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
    }

    public Navigation navigation() {
        return navigation;
    }

    public Optional<Frame> mainFrame() {
        return Optional.ofNullable(mainFrame);
    }

    public String url() {
        return url;
    }

    public Zoom zoom() {
        return zoom;
    }

    public <E> Subscription on(Class<E> eventType, Observer<E> observer) {
        return observers.add(eventType, observer);
    }

    /** Registers a callback, e.g. PressKeyCallback; it replaces the one of the same kind. */
    public <C> void set(Class<C> callbackType, C callback) {
        callbacks.put(callbackType, callback);
    }

    public <C> Optional<C> callback(Class<C> callbackType) {
        return Optional.ofNullable(callbackType.cast(callbacks.get(callbackType)));
    }

    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        events.shutdown();
        mainFrame = null;
        changed();
        observers.fire(new BrowserClosed(this));
    }

    public boolean isClosed() {
        return closed;
    }

    /** Stand-in: the thread that loads pages and runs DOM event listeners. */
    public ExecutorService eventThread() {
        return events;
    }

    /** Stand-in: a page finished loading in the main frame. */
    public void loaded(String url, Frame frame) {
        this.url = url;
        this.mainFrame = frame;
        changed();
    }

    /** Stand-in: the page, its DOM or the zoom changed; views redraw. */
    public void changed() {
        changeListeners.forEach(Runnable::run);
    }

    /** Stand-in: a view asks to hear of changes. */
    public void onChange(Runnable listener) {
        changeListeners.add(listener);
    }
}
