// Stands in for the browser engine: asked before a key pressed in the view reaches the page.
package com.teamdev.jxbrowser.browser.callback.input;

import com.teamdev.jxbrowser.ui.event.KeyPressed;

@FunctionalInterface
public interface PressKeyCallback {
    Response on(Params params);

    @FunctionalInterface
    interface Params {
        KeyPressed event();
    }

    final class Response {
        private static final Response PROCEED = new Response(false);
        private static final Response SUPPRESS = new Response(true);
        private final boolean suppressed;

        private Response(boolean suppressed) {
            this.suppressed = suppressed;
        }

        public static Response proceed() {
            return PROCEED;
        }

        public static Response suppress() {
            return SUPPRESS;
        }

        public boolean isSuppressed() {
            return suppressed;
        }
    }
}
