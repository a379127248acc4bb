// Stands in for the browser engine: the DOM event types pages listen for.
package com.teamdev.jxbrowser.dom.event;

public enum EventType {
    CLICK, MOUSE_UP, CHANGE, INPUT, KEY_UP
}
