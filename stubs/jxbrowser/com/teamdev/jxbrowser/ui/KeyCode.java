// Stands in for the browser engine: the key codes of key events.
package com.teamdev.jxbrowser.ui;

public enum KeyCode {
    KEY_CODE_UNKNOWN, KEY_CODE_RETURN
}
