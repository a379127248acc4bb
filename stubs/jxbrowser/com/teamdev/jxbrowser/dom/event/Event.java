// Stands in for the browser engine: a DOM event passed to listeners.
package com.teamdev.jxbrowser.dom.event;

import com.teamdev.jxbrowser.dom.Node;

public final class Event {
    private final EventType type;
    private final Node target;

    public Event(EventType type, Node target) {
        this.type = type;
        this.target = target;
    }

    public EventType type() {
        return type;
    }

    public Node target() {
        return target;
    }
}
