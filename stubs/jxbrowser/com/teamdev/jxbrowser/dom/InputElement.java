// Stands in for the browser engine: an <input> element; its value and checked state are its attributes.
package com.teamdev.jxbrowser.dom;

import com.teamdev.jxbrowser.dom.event.EventType;

public final class InputElement extends Element {
    InputElement(Page page, org.jsoup.nodes.Element element) {
        super(page, element);
    }

    public String value() {
        return attributeValue("value");
    }

    public void value(String value) {
        putAttribute("value", value);
    }

    public boolean isCheckbox() {
        return attributeValue("type").equalsIgnoreCase("checkbox");
    }

    public boolean isRadioButton() {
        return attributeValue("type").equalsIgnoreCase("radio");
    }

    public boolean isChecked() {
        return hasAttribute("checked");
    }

    /** Checks the box; a radio button unchecks the others of its name. Fires no event. */
    public void check() {
        synchronized (page) {
            String name = el().attr("name");
            if (isRadioButton() && !name.isEmpty()) {
                for (org.jsoup.nodes.Element other : el().root().select("input")) {
                    if (other.attr("type").equalsIgnoreCase("radio") && other.attr("name").equals(name)) {
                        other.removeAttr("checked");
                    }
                }
            }
            el().attr("checked", "");
        }
        page.changed();
    }

    public void uncheck() {
        removeAttribute("checked");
    }

    /** A click toggles a checkbox, checks a radio button, then fires CLICK, INPUT and CHANGE. */
    @Override
    public void click() {
        if (isDisabledControl()) {
            return;
        }
        if (isCheckbox() || isRadioButton()) {
            if (isCheckbox() && isChecked()) {
                uncheck();
            } else {
                check();
            }
            page.dispatch(node, EventType.CLICK, EventType.INPUT, EventType.CHANGE);
        } else {
            page.dispatch(node, EventType.CLICK);
        }
    }
}
