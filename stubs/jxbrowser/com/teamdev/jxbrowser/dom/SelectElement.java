// Stands in for the browser engine: a <select> element.
package com.teamdev.jxbrowser.dom;

import java.util.List;

public final class SelectElement extends Element {
    SelectElement(Page page, org.jsoup.nodes.Element element) {
        super(page, element);
    }

    /** The options, in order, also those inside an optgroup. */
    public List<OptionElement> options() {
        return findElementsByTagName("option").stream().map(OptionElement.class::cast).toList();
    }
}
