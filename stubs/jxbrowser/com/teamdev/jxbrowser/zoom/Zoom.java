// Stands in for the browser engine: one browser's zoom level (the engine default until it is set).
package com.teamdev.jxbrowser.zoom;

public final class Zoom {
    private final ZoomLevels defaults;
    private final Runnable onChange;
    private volatile ZoomLevel level;

    public Zoom(ZoomLevels defaults, Runnable onChange) {
        this.defaults = defaults;
        this.onChange = onChange;
    }

    public ZoomLevel level() {
        ZoomLevel l = level;
        return l != null ? l : defaults.defaultLevel();
    }

    public void level(ZoomLevel level) {
        this.level = level;
        onChange.run();
    }
}
