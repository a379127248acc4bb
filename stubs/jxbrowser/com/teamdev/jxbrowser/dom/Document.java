// Stands in for the browser engine: the DOM document of a loaded page.
package com.teamdev.jxbrowser.dom;

import java.util.Optional;

import org.jsoup.nodes.TextNode;

public final class Document extends Node {
    Document(Page page, org.jsoup.nodes.Document doc) {
        super(page, doc);
    }

    public Optional<Element> documentElement() {
        synchronized (page) {
            org.jsoup.nodes.Element root = ((org.jsoup.nodes.Document) node).firstElementChild();
            return Optional.ofNullable((Element) page.wrap(root));
        }
    }

    /** A new, unattached element: an InputElement for "input", SelectElement for "select", OptionElement for "option". */
    public Element createElement(String tagName) {
        synchronized (page) {
            return (Element) page.wrap(((org.jsoup.nodes.Document) node).createElement(tagName));
        }
    }

    public Node createTextNode(String text) {
        return page.wrap(new TextNode(text));
    }
}
