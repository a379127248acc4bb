// Stands in for the browser engine: the options an engine is started with; the licence key is taken and not checked.
package com.teamdev.jxbrowser.engine;

import java.nio.file.Path;

/** The stand-in shows pages as Swing controls, runs no script and keeps no profile, so no option changes it. */
public final class EngineOptions {
    private EngineOptions() {
    }

    public static Builder newBuilder(RenderingMode renderingMode) {
        return new Builder();
    }

    public static final class Builder {
        private Builder() {
        }

        /** Taken and not checked: the stand-in is no licensed engine. */
        public Builder licenseKey(String licenseKey) {
            return this;
        }

        public Builder userDataDir(Path dir) {
            return this;
        }

        public Builder chromiumDir(Path dir) {
            return this;
        }

        public Builder disableWebSecurity() {
            return this;
        }

        public Builder allowFileAccessFromFiles() {
            return this;
        }

        public Builder language(Language language) {
            return this;
        }

        public EngineOptions build() {
            return new EngineOptions();
        }
    }
}
