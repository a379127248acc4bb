// Stands in for the browser engine: makes browsers and keeps their default zoom level.
package com.teamdev.jxbrowser.engine;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.event.BrowserClosed;
import com.teamdev.jxbrowser.zoom.ZoomLevels;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Engine {
    private final List<Browser> browsers = new CopyOnWriteArrayList<>();
    private final ZoomLevels zoomLevels = new ZoomLevels(() -> browsers.forEach(Browser::changed));
    private volatile boolean closed;

    private Engine() {
    }

    public static Engine newInstance(EngineOptions options) {
        // The options are ignored in this stub, unlike JxBrowser, which starts its Chromium
        // process with them.
        return new Engine();
    }

    public Browser newBrowser() {
        if (closed) {
            throw new IllegalStateException("The engine is closed.");
        }
        Browser browser = new Browser(this);
        browser.on(BrowserClosed.class, e -> browsers.remove(browser));
        browsers.add(browser);
        return browser;
    }

    /** The open browsers, a snapshot. */
    public List<Browser> browsers() {
        return List.copyOf(browsers);
    }

    public ZoomLevels zoomLevels() {
        return zoomLevels;
    }

    public void close() {
        closed = true;
        browsers().forEach(Browser::close);
    }

    public boolean isClosed() {
        return closed;
    }
}
