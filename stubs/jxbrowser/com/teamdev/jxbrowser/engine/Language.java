// Stands in for the browser engine: the language the engine would use for its own texts.
package com.teamdev.jxbrowser.engine;

import java.util.Optional;

public final class Language {
    public static final Language ENGLISH_US = new Language("en", "US");
    private final String language;
    private final String country;

    private Language(String language, String country) {
        this.language = language;
        this.country = country;
    }

    /** A language for an ISO 639 code and an ISO 3166 country; empty when the code is not two letters. */
    public static Optional<Language> of(String language, String country) {
        if (language == null || !language.matches("[A-Za-z]{2}")) {
            return Optional.empty();
        }
        return Optional.of(new Language(language.toLowerCase(), country == null ? "" : country.toUpperCase()));
    }

    @Override
    public String toString() {
        return country.isEmpty() ? language : language + "-" + country;
    }
}
