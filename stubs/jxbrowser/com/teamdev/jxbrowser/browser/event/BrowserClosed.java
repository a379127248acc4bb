// Stands in for the browser engine: fired once when a browser is closed.
package com.teamdev.jxbrowser.browser.event;

import com.teamdev.jxbrowser.browser.Browser;

public final class BrowserClosed {
    private final Browser browser;

    public BrowserClosed(Browser browser) {
        this.browser = browser;
    }

    public Browser browser() {
        return browser;
    }
}
