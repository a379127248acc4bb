// Stands in for the browser engine: an <option>; with none marked selected, a select's first option is the selected one.
package com.teamdev.jxbrowser.dom;

public final class OptionElement extends Element {
    OptionElement(Page page, org.jsoup.nodes.Element element) {
        super(page, element);
    }

    public boolean isSelected() {
        synchronized (page) {
            org.jsoup.nodes.Element select = el().closest("select");
            if (el().hasAttr("selected") || select == null || select.hasAttr("multiple")) {
                return el().hasAttr("selected");
            }
            org.jsoup.select.Elements all = select.select("option");
            return all.get(0) == el() && all.stream().noneMatch(o -> o.hasAttr("selected"));
        }
    }

    /** Selects this option; in a single select the others are unselected. */
    public void select() {
        synchronized (page) {
            org.jsoup.nodes.Element select = el().closest("select");
            if (select != null && !select.hasAttr("multiple")) {
                select.select("option").forEach(o -> o.removeAttr("selected"));
            }
            el().attr("selected", "");
        }
        page.changed();
    }
}
