// Stands in for the browser engine: the engine's default zoom level, used by browsers whose level was not set.
package com.teamdev.jxbrowser.zoom;

public final class ZoomLevels {
    private final Runnable onChange;
    private volatile ZoomLevel defaultLevel = ZoomLevel.P_100;

    public ZoomLevels(Runnable onChange) {
        this.onChange = onChange;
    }

    public ZoomLevel defaultLevel() {
        return defaultLevel;
    }

    public void defaultLevel(ZoomLevel level) {
        defaultLevel = level;
        onChange.run();
    }
}
