// Stands in for the browser engine: loads a local HTML file into the browser and tells the observers.
package com.teamdev.jxbrowser.navigation;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.dom.Page;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.event.Observers;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.event.FrameDocumentLoadFinished;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.RejectedExecutionException;

import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public final class Navigation {
    private static final Logger LOG = Logger.getLogger("jxbrowser");
    private final Browser browser;
    private final Observers observers = new Observers();

    public Navigation(Browser browser) {
        this.browser = browser;
    }

    public Browser browser() {
        return browser;
    }

    public <E> Subscription on(Class<E> eventType, Observer<E> observer) {
        return observers.add(eventType, observer);
    }

    /**
     * Loads a local page, given as a path (Windows "\" separators accepted) or a file: URL, on the browser's event
     * thread, then fires FrameDocumentLoadFinished and LoadFinished. A file that cannot be read gives an error page.
     */
    public void loadUrl(String url) {
        try {
            browser.eventThread().execute(() -> load(url));
        } catch (RejectedExecutionException closed) {
            LOG.debug("Browser closed; not loading " + url);
        }
    }

    private void load(String url) {
        String location = url;
        Document doc;
        try {
            String s = url.trim().replace('\\', '/');
            Path path = s.regionMatches(true, 0, "file:", 0, 5) ? Paths.get(URI.create(s.replace(" ", "%20"))) : Paths.get(s);
            location = path.toAbsolutePath().normalize().toUri().toString();
            doc = Jsoup.parse(path.toFile(), "UTF-8", location);
        } catch (IOException | RuntimeException e) {
            LOG.error("Cannot load " + url, e);
            doc = Jsoup.parse("<html><body><p></p></body></html>", location);
            doc.body().child(0).text("Cannot load " + url + ": " + e);
        }
        Frame frame = new Frame(new Page(doc, browser::changed, browser.eventThread()));
        browser.loaded(location, frame);
        observers.fire(new FrameDocumentLoadFinished(this, frame));
        observers.fire(new LoadFinished(this));
    }
}
