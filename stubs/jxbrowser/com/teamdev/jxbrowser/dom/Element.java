// Stands in for the browser engine: a DOM element; attribute names are case-insensitive, a missing one reads "".
package com.teamdev.jxbrowser.dom;

import com.teamdev.jxbrowser.dom.event.EventType;

import java.util.Set;

public class Element extends Node {
    private static final Set<String> FORM_CONTROLS = Set.of("button", "input", "select", "textarea");

    Element(Page page, org.jsoup.nodes.Element element) {
        super(page, element);
    }

    final org.jsoup.nodes.Element el() {
        return (org.jsoup.nodes.Element) node;
    }

    /** The attribute's value, "" when the element has no such attribute. */
    public String attributeValue(String name) {
        synchronized (page) {
            return el().attr(name);
        }
    }

    public boolean hasAttribute(String name) {
        synchronized (page) {
            return el().hasAttr(name);
        }
    }

    public void putAttribute(String name, String value) {
        synchronized (page) {
            el().attr(name, value);
        }
        page.changed();
    }

    public void removeAttribute(String name) {
        synchronized (page) {
            el().removeAttr(name);
        }
        page.changed();
    }

    public String innerHtml() {
        synchronized (page) {
            return el().html();
        }
    }

    /** Replaces the content with the parsed markup. */
    public void innerHtml(String html) {
        synchronized (page) {
            el().html(html);
        }
        page.changed();
    }

    /** The rendered text, whitespace collapsed. */
    public String innerText() {
        synchronized (page) {
            return el().text();
        }
    }

    public void innerText(String text) {
        textContent(text);
    }

    /** Clicks the element: CLICK goes to the listeners on the event thread; a disabled control ignores it. */
    public void click() {
        if (!isDisabledControl()) {
            page.dispatch(node, EventType.CLICK);
        }
    }

    final boolean isDisabledControl() {
        synchronized (page) {
            return FORM_CONTROLS.contains(el().normalName()) && el().hasAttr("disabled");
        }
    }
}
