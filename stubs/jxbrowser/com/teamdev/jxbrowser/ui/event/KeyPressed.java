// Stands in for the browser engine: a key pressed in the browser view.
package com.teamdev.jxbrowser.ui.event;

import com.teamdev.jxbrowser.ui.KeyCode;

public final class KeyPressed {
    private final KeyCode keyCode;

    public KeyPressed(KeyCode keyCode) {
        this.keyCode = keyCode;
    }

    public KeyCode keyCode() {
        return keyCode;
    }
}
