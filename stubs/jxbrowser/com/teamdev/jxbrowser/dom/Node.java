// Stands in for the browser engine: a DOM node (a jsoup node); wrappers of the same node are equal.
package com.teamdev.jxbrowser.dom;

import com.teamdev.jxbrowser.dom.event.Event;
import com.teamdev.jxbrowser.dom.event.EventType;
import com.teamdev.jxbrowser.event.Observer;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.jsoup.nodes.TextNode;

public class Node {
    final Page page;
    final org.jsoup.nodes.Node node;

    Node(Page page, org.jsoup.nodes.Node node) {
        this.page = page;
        this.node = node;
    }

    /** A path of tag names from the root, e.g. /html/body/div[2]/button; [n] counts same-named siblings. */
    public String xPath() {
        synchronized (page) {
            StringBuilder path = new StringBuilder();
            for (org.jsoup.nodes.Node n = node; n != null && !(n instanceof org.jsoup.nodes.Document); n = n.parentNode()) {
                String step = step(n);
                org.jsoup.nodes.Node parent = n.parentNode();
                if (parent != null) {
                    int index = 0;
                    int count = 0;
                    for (org.jsoup.nodes.Node sibling : parent.childNodes()) {
                        if (step(sibling).equals(step)) {
                            count++;
                            if (sibling == n) {
                                index = count;
                            }
                        }
                    }
                    if (count > 1) {
                        step += "[" + index + "]";
                    }
                }
                path.insert(0, "/" + step);
            }
            return path.toString();
        }
    }

    private static String step(org.jsoup.nodes.Node n) {
        return n instanceof org.jsoup.nodes.Element e ? e.normalName() : n instanceof TextNode ? "text()" : "node()";
    }

    /** The child nodes, text nodes included, as a snapshot. */
    public List<Node> children() {
        synchronized (page) {
            return node.childNodes().stream().map(page::wrap).toList();
        }
    }

    public Optional<Node> parent() {
        synchronized (page) {
            return Optional.ofNullable(page.wrap(node.parentNode()));
        }
    }

    /** Appends the node, moving it from where it was; false (no throw) when it would contain itself. */
    public boolean appendChild(Node child) {
        return insertChild(child, null);
    }

    /** Inserts the node before a child of this node, or appends it when the reference is null. */
    public boolean insertChild(Node child, Node before) {
        synchronized (page) {
            if (!(node instanceof org.jsoup.nodes.Element parent) || contains(child.node, node)
                    || before != null && before.node.parentNode() != node) {
                return false;
            }
            if (before != null && before.node == child.node) {
                return true;
            }
            child.node.remove();
            if (before == null) {
                parent.appendChild(child.node);
            } else {
                before.node.before(child.node);
            }
        }
        page.changed();
        return true;
    }

    private static boolean contains(org.jsoup.nodes.Node ancestor, org.jsoup.nodes.Node n) {
        for (; n != null; n = n.parentNode()) {
            if (n == ancestor) {
                return true;
            }
        }
        return false;
    }

    /** Removes a direct child; false (no throw) for any other node. */
    public boolean removeChild(Node child) {
        synchronized (page) {
            if (child.node.parentNode() != node) {
                return false;
            }
            child.node.remove();
        }
        page.changed();
        return true;
    }

    public String textContent() {
        synchronized (page) {
            return node instanceof org.jsoup.nodes.Element e ? e.wholeText()
                    : node instanceof TextNode t ? t.getWholeText() : "";
        }
    }

    /** Replaces the content with one text node. */
    public void textContent(String text) {
        synchronized (page) {
            if (node instanceof org.jsoup.nodes.Element e) {
                e.text(text);
            } else if (node instanceof TextNode t) {
                t.text(text);
            }
        }
        page.changed();
    }

    /** The listener runs on the browser's event thread when the event reaches this node. */
    public void addEventListener(EventType type, Observer<Event> listener, boolean useCapture) {
        page.listen(node, type, listener, useCapture);
    }

    public Optional<Element> findElementById(String id) {
        return first(e -> e.id().equals(id));
    }

    public List<Element> findElementsById(String id) {
        return find(e -> e.id().equals(id), false);
    }

    /** The first descendant carrying every class in the space-separated list. */
    public Optional<Element> findElementByClassName(String classNames) {
        return first(hasClasses(classNames));
    }

    public List<Element> findElementsByClassName(String classNames) {
        return find(hasClasses(classNames), false);
    }

    public Optional<Element> findElementByTagName(String tag) {
        return first(e -> e.normalName().equalsIgnoreCase(tag));
    }

    public List<Element> findElementsByTagName(String tag) {
        return find(e -> e.normalName().equalsIgnoreCase(tag), false);
    }

    private static Predicate<org.jsoup.nodes.Element> hasClasses(String classNames) {
        List<String> wanted = List.of(classNames.trim().split("\\s+"));
        return e -> !wanted.get(0).isEmpty() && e.classNames().containsAll(wanted);
    }

    private Optional<Element> first(Predicate<org.jsoup.nodes.Element> test) {
        return find(test, true).stream().findFirst();
    }

    /** Descendant elements (not this one) in document order. */
    private List<Element> find(Predicate<org.jsoup.nodes.Element> test, boolean firstOnly) {
        List<Element> found = new ArrayList<>();
        synchronized (page) {
            if (node instanceof org.jsoup.nodes.Element root) {
                for (org.jsoup.nodes.Element e : root.getAllElements()) {
                    if (e != root && test.test(e)) {
                        found.add((Element) page.wrap(e));
                        if (firstOnly) {
                            break;
                        }
                    }
                }
            }
        }
        return found;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Node n && n.node == node;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(node);
    }

    @Override
    public String toString() {
        return xPath();
    }
}
