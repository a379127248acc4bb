// Stands in for the browser engine: a frame holding a document; it runs no script.
package com.teamdev.jxbrowser.frame;

import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.Page;

import java.util.Optional;

import org.apache.log4j.Logger;

public final class Frame {
    private static final Logger SCRIPT_LOG = Logger.getLogger("jxbrowser.script");
    private final Page page;

    public Frame(Page page) {
        this.page = page;
    }

    public Optional<Document> document() {
        return Optional.of(page.document());
    }

    /** Runs no script: logs it on one line and returns null, as the engine does for an undefined result. */
    public <T> T executeJavaScript(String javaScript) {
        SCRIPT_LOG.info(javaScript.replaceAll("\\s*[\\r\\n]+\\s*", " "));
        return null;
    }

    /** Stand-in: the page the view draws. */
    public Page page() {
        return page;
    }
}
