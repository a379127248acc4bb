// Stands in for the browser engine: fired when a frame's document has been parsed and can be used.
package com.teamdev.jxbrowser.navigation.event;

import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.Navigation;

public final class FrameDocumentLoadFinished {
    private final Navigation navigation;
    private final Frame frame;

    public FrameDocumentLoadFinished(Navigation navigation, Frame frame) {
        this.navigation = navigation;
        this.frame = frame;
    }

    public Navigation navigation() {
        return navigation;
    }

    public Frame frame() {
        return frame;
    }
}
