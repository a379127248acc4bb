package com.belnozo.model.resource;

/**
 * A language the front end can be shown in: its display name and its ISO 639 language and
 * ISO 3166 country codes.
 */
public class FrontEndLanguage {

    public String languageName;

    public String iso639_a2;

    public String iso3166_a2;

    /** True for the language used when the configuration names none. */
    public boolean isDefault;

    public FrontEndLanguage(String languageName, String iso639_a2, String iso3166_a2) {
        this(languageName, iso639_a2, iso3166_a2, false);
    }

    public FrontEndLanguage(String languageName, String iso639_a2, String iso3166_a2, boolean isDefault) {
        this.languageName = languageName;
        this.iso639_a2 = iso639_a2;
        this.iso3166_a2 = iso3166_a2;
        this.isDefault = isDefault;
    }
}
