// Stands in for the browser engine: how pages are rendered (the stand-in always uses plain Swing controls).
package com.teamdev.jxbrowser.engine;

public enum RenderingMode {
    HARDWARE_ACCELERATED, OFF_SCREEN
}
