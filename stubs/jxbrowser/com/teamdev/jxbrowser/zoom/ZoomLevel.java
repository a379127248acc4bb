// Stands in for the browser engine: the zoom levels a page can be shown at.
package com.teamdev.jxbrowser.zoom;

public enum ZoomLevel {
    P_25(25), P_33(33), P_50(50), P_67(67), P_75(75), P_80(80), P_90(90), P_100(100),
    P_110(110), P_125(125), P_150(150), P_175(175), P_200(200);

    private final double percent;

    ZoomLevel(double percent) {
        this.percent = percent;
    }

    /** The level in percent; larger means bigger. */
    public double value() {
        return percent;
    }
}
