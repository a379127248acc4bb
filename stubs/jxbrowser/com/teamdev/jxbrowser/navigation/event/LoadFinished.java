// Stands in for the browser engine: fired when a page and everything it names have loaded.
package com.teamdev.jxbrowser.navigation.event;

import com.teamdev.jxbrowser.navigation.Navigation;

public final class LoadFinished {
    private final Navigation navigation;

    public LoadFinished(Navigation navigation) {
        this.navigation = navigation;
    }

    public Navigation navigation() {
        return navigation;
    }
}
